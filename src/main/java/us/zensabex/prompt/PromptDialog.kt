/*
 * Builds a themed alert with a text input from the options a React Native prompt call passes, and
 * answers through a JavaScript callback. The constructor fills title, message and input, then
 * inflates a button row whose layout matches the button count. Each button's handler dismisses the
 * dialog and hands back its index with the input's current text. The constructor never calls show,
 * and the handlers do nothing while the dialog is not showing, so the caller must show it.
 */
package us.zensabex.prompt

import android.app.Activity
import android.app.Dialog
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReadableArray

/**
 * The prompt: title, message, an input holding defaultValue, and one to three buttons from
 * buttonsOptions (maps with "text" and "style"). A button closes it and calls back once with the
 * button's index and the input's text.
 */
class PromptDialog(
    activity: Activity,
    title: String,
    message: String?,
    buttonsOptions: ReadableArray,
    type: String?,
    defaultValue: String?,
    keyboardType: String?,
    callback: Callback,
) : Dialog(activity, R.style.AlertTheme) {
    /**
     * Indexed by button count minus one, so two options inflate the two-button layout.
     */
    private val buttonLayouts = intArrayOf(R.layout.button_1, R.layout.button_2, R.layout.button_3)
    /**
     * Kept in option order, so a button's position here is the index passed to the callback.
     */
    private val buttonIds = intArrayOf(R.id.button1, R.id.button2, R.id.button3)

    init {
        val content = layoutInflater.inflate(R.layout.dialog, null) as LinearLayout
        content.requireViewById<TextView>(R.id.title).text = title
        content.requireViewById<TextView>(R.id.message).apply {
            text = message
            visibility = if (message == null) View.GONE else View.VISIBLE
        }
        val input = content.requireViewById<EditText>(R.id.input)
        // Any other keyboardType, null included, gets plain text.
        input.inputType = when (keyboardType) {
            "numeric" -> InputType.TYPE_CLASS_NUMBER
            "email-address" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            "phone-pad" -> InputType.TYPE_CLASS_PHONE
            else -> InputType.TYPE_CLASS_TEXT
        }
        if (type == "secure-text") {
            input.transformationMethod = PasswordTransformationMethod.getInstance()
        }
        input.setText(defaultValue)

        // Zero options still give one button, and more than three are cut to three; with five
        // options only the first three appear.
        val count = buttonsOptions.size().coerceIn(1, buttonLayouts.size)
        val buttons = layoutInflater.inflate(buttonLayouts[count - 1], content, false)
        for (index in 0 until count) {
            // A missing map becomes an empty one, leaving that button's text null and its colour
            // unchanged.
            val options = buttonsOptions.getMap(index)?.toHashMap().orEmpty()
            buttons.requireViewById<Button>(buttonIds[index]).apply {
                text = options["text"] as String?
                if (options["style"] == "destructive") {
                    setTextColor(context.getColor(R.color.destructive))
                }
                setOnClickListener {
                    // A second press before the dialog is gone calls back no more.
                    if (!isShowing) return@setOnClickListener
                    dismiss()
                    callback.invoke(index, input.text.toString())
                }
            }
        }
        content.addView(buttons)
        setContentView(content)
    }
}
