package us.zensabex.prompt;

public final class R {
  private R() { }

  public static final class color {
    public static int button = 0x7f06003c;
    public static int destructive = 0x7f060095;
    public static int dialog_background = 0x7f060096;
    public static int input_background = 0x7f0600b3;
    public static int input_border = 0x7f0600b4;
    public static int input_cursor = 0x7f0600b5;
    public static int line = 0x7f0600cb;
    public static int message = 0x7f06027e;
    public static int text = 0x7f0602fa;

    private color() { }
  }

  public static final class dimen {
    public static int button = 0x7f070056;
    public static int button_space = 0x7f070057;
    public static int content_input_space = 0x7f070063;
    public static int content_space = 0x7f070064;
    public static int dialog_radius = 0x7f070097;
    public static int dialog_space = 0x7f070098;
    public static int input = 0x7f0700a6;
    public static int input_radius = 0x7f0700a7;
    public static int input_space_horizontal = 0x7f0700a8;
    public static int input_space_vertical = 0x7f0700a9;
    public static int message = 0x7f070174;
    public static int title = 0x7f07025e;

    private dimen() { }
  }

  public static final class drawable {
    public static int dialog_background = 0x7f080089;
    public static int input_background = 0x7f0800a1;
    public static int input_cursor = 0x7f0800a2;

    private drawable() { }
  }

  public static final class id {
    public static int button1 = 0x7f090071;
    public static int button2 = 0x7f090072;
    public static int button3 = 0x7f090073;
    public static int input = 0x7f090104;
    public static int message = 0x7f09012e;
    public static int title = 0x7f0901f1;

    private id() { }
  }

  public static final class layout {
    public static int button_1 = 0x7f0c0022;
    public static int button_2 = 0x7f0c0023;
    public static int button_3 = 0x7f0c0024;
    public static int dialog = 0x7f0c0037;

    private layout() { }
  }

  public static final class style {
    public static int AlertTheme = 0x7f110002;

    private style() { }
  }
}
