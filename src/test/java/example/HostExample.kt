/*
 * Plays a React Native app under Robolectric so the two packages' native code runs as on a device,
 * and records every callback and event as a text line. Host builds an activity and a React
 * context, collects the modules and view managers the packages create, and offers calls shaped
 * like JavaScript's: scan and prompt for the modules, showScanner then touch, turn and frame for
 * the scanner view. It reaches private fields of the view and of CameraX by reflection to inject
 * taps, sensor data and frames, and idles the main looper after each step so posted work and
 * events finish before anything is checked.
 */
package example

import android.Manifest
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.CameraControlInternal
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.gson.GsonBuilder
import com.lanlabex.ScanTestModule
import com.lanlabex.ScanTestPackage
import com.lanlabex.camera.CameraView
import java.lang.reflect.InvocationHandler
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.StreamConfigurationMapBuilder
import us.zensabex.prompt.R
import us.zensabex.prompt.RNAlertPromptModule
import us.zensabex.prompt.RNAlertPromptPackage

/**
 * The start: does a React Native host's part under Robolectric and prints every callback and event.
 * mvn test -Dtest=HostExample with -Dimage=PATH [-Dtoken=JSON], or -Dprompt=TITLE [-Dmessage=TEXT]
 * [-Dbuttons=A,B:destructive,...] [-Dtype=secure-text] [-Ddefault=TEXT] [-Dkeyboard=numeric]
 * [-Dinput=TEXT] [-Dpress=N], or -Dview[=denied] [-Dframe=PATH].
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
    @Test
    fun run() {
        val host = Host()
        // Each property group runs on its own in this order, so one invocation can scan, prompt
        // and show the view together.
        System.getProperty("image")?.let { host.scan(it, System.getProperty("token")) }
        System.getProperty("prompt")?.let {
            // Without -Dbuttons a single OK button is shown, and without -Dpress the first button
            // is pressed.
            host.prompt(
                it, System.getProperty("message"), System.getProperty("buttons", "OK").split(","),
                System.getProperty("type"), System.getProperty("default"), System.getProperty("keyboard"),
                System.getProperty("input"), System.getProperty("press", "0").toInt(),
            )
        }
        System.getProperty("view")?.let { view ->
            val scanner = host.showScanner(granted = view != "denied")
            // touch, turn and frame need a bound camera, so they are skipped when the permission
            // is denied.
            if (host.cameraOf(scanner) != null) {
                host.touch(scanner, 100f, 120f)
                host.turn(-9.81f, 0f)
                host.turn(0f, 9.81f)
                System.getProperty("frame")?.let { host.frame(scanner, it) }
            }
        }
        host.close()
    }
}

/** The host app: an AppCompatActivity, a React context over it, and the code registered from its package classes. */
class Host {
    /**
     * setup takes the activity through create, start and resume, so it can show views at once.
     */
    private val app = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    val activity: AppCompatActivity = app.get()
    /**
     * Every callback and event line in order; tests compare its last entries.
     */
    val printed = mutableListOf<String>()
    val context = ReactApplicationContext(activity.application).apply {
        currentActivity = activity
        // JavaScript's side of RCTEventEmitter.receiveEvent(tag, name, event).
        javaScript = InvocationHandler { _, _, args -> print("${args[1]} ${json(args[2])}") }
    }
    private val packages = listOf(ScanTestPackage(), RNAlertPromptPackage())
    /**
     * Keyed by getName, so the lookups by ReactScannerModule and RNAlertPrompt rely on the names
     * the modules report.
     */
    val modules: Map<String, NativeModule> = packages.flatMap { it.createNativeModules(context) }.associateBy { it.getName() }
    private val viewManagers = packages.flatMap { it.createViewManagers(context) }.associateBy { it.getName() }
    /**
     * Same order as in PromptDialog, so press N clicks the button made from the Nth option.
     */
    private val buttonIds = intArrayOf(R.id.button1, R.id.button2, R.id.button3)
    private val sensors = activity.getSystemService(SensorManager::class.java)
    /**
     * Built once so the sensor showScanner adds is the one turn sends events from.
     */
    private val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()

    /** The app closes: the view leaves the window and lets the camera go. */
    fun close() {
        // Idling afterwards runs the work the teardown posted.
        app.pause().stop().destroy()
        idle()
    }

    fun print(line: String) {
        printed += line
        println(line)
    }

    /**
     * Callback arguments arrive as an array whose maps are converted; any other value must be a
     * ReadableMap, as event payloads are. Nulls are kept and HTML characters left unescaped, so
     * the printed JSON matches the tests' strings.
     */
    private fun json(value: Any?): String = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
        .toJson(if (value is Array<*>) value.map { (it as? ReadableMap)?.toHashMap() ?: it } else (value as ReadableMap).toHashMap())

    fun idle(until: () -> Boolean = { true }) {
        // Runs the main looper until the condition holds, giving up quietly after about 20
        // seconds; with the default condition it idles once.
        val end = System.currentTimeMillis() + 20000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            // The pause lets work posted from other threads arrive between rounds.
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** scanPrescriptionPicture as JavaScript calls it; returns what the callback got. */
    fun scan(path: String, token: String? = null): List<Any?> {
        val calls = mutableListOf<List<Any?>>()
        // A JSON object whose values are string arrays becomes a map of string arrays:
        // {"urls":["a","b"]} gives urls with a and b; a non-array value makes getJSONArray throw.
        val collectionToken = token?.let { JSONObject(it) }?.let { json ->
            WritableNativeMap().apply {
                json.keys().forEach { key ->
                    val urls = json.getJSONArray(key)
                    putArray(key, WritableNativeArray().apply { for (i in 0 until urls.length()) pushString(urls.getString(i)) })
                }
            }
        }
        (modules.getValue("ReactScannerModule") as ScanTestModule).scanPrescriptionPicture(path, collectionToken, 10000.0) { args ->
            calls += args.toList()
            print("scanPrescriptionPicture ${json(args)}")
        }
        idle()
        // single fails unless the callback ran exactly once while idling.
        return calls.single()
    }

    /** prompt as JavaScript calls it; types the input, presses a button and returns what the callback got. */
    fun prompt(title: String, message: String?, buttons: List<String>, type: String?, defaultValue: String?,
               keyboardType: String?, input: String?, press: Int): List<Any?> {
        val calls = mutableListOf<List<Any?>>()
        val options = WritableNativeArray()
        for (button in buttons) {
            // Appending default gives every button two parts: A becomes (A, default), and
            // B:destructive stays (B, destructive).
            val (text, style) = (button.split(":") + "default").take(2)
            options.pushMap(WritableNativeMap().apply { putString("text", text); putString("style", style) })
        }
        (modules.getValue("RNAlertPrompt") as RNAlertPromptModule).prompt(title, message, options, type, defaultValue, keyboardType) { args ->
            calls += args.toList()
            print("prompt ${json(args)}")
        }
        // The prompt call is expected to have shown a dialog, and this takes the most recent one.
        val dialog = ShadowDialog.getLatestDialog()
        val field = dialog.requireViewById<EditText>(R.id.input)
        // A hidden message prints as null.
        val message = dialog.requireViewById<TextView>(R.id.message).takeIf { it.visibility == View.VISIBLE }?.text
        val shown = buttonIds.take(buttons.size).map { dialog.requireViewById<Button>(it).text }
        print("dialog showing=${dialog.isShowing} title=${dialog.requireViewById<TextView>(R.id.title).text} message=$message " +
            "input=${field.text} hidden=${field.transformationMethod is PasswordTransformationMethod} inputType=${field.inputType} buttons=$shown")
        // The typed text replaces the default before the press, so the callback reports it.
        input?.let { field.setText(it) }
        dialog.requireViewById<Button>(buttonIds[press]).performClick()
        // The dialog's isShowing check lets one press call back only once.
        return calls.single()
    }

    /** Creates ReactScannerView through its manager in the activity, the camera permission granted or not. */
    fun showScanner(granted: Boolean): CameraView {
        // Granted before the view is created, so the granted case prints no permission request.
        if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        addCamera()
        // Added before the view attaches, so an accelerometer exists when it looks for one.
        shadowOf(sensors).addSensor(accelerometer)
        val view = viewManagers.getValue("ReactScannerView").createView(11, ThemedReactContext(context, activity)) as CameraView
        activity.setContentView(view)
        // When granted, waits for binding to fill the view's camera field; otherwise one idle pass
        // lets the permission request happen.
        if (granted) idle { cameraOf(view) != null } else idle()
        shadowOf(activity).lastRequestedPermission?.let { print("requestPermissions ${it.requestedPermissions.toList()} ${it.requestCode}") }
        // Binding can finish before the camera reaches OPEN, so that state is awaited on its own.
        cameraOf(view)?.let { camera ->
            idle { camera.cameraInfo.cameraState.value?.type == CameraState.Type.OPEN }
            print("camera bound to the activity: ${camera.cameraInfo.cameraState.value?.type}")
        }
        return view
    }

    /** The back camera of Robolectric's camera stand-in. */
    private fun addCamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val camera = shadowOf(characteristics)
        // A back-facing lens at sensor orientation 90 with a 320 by 240 active array, the size of
        // the frames the tests draw.
        camera.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        camera.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        camera.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 320, 240))
        camera.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
        camera.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AE_MODE_ON))
        camera.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AWB_MODE_AUTO))
        // One region each for auto-focus, exposure and white balance, so a tap can set the focus
        // regions touch reads back.
        camera.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
        camera.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
        camera.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1)
        camera.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-2, 2))
        camera.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 2))
        val streams = StreamConfigurationMapBuilder.newBuilder()
        // The formats from 0x21 to 0x23 each offer only 320 by 240.
        for (format in 0x21..0x23) streams.addOutputSize(format, Size(320, 240))
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build())
        // Registered under id 0 with the activity's CameraManager.
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /**
     * Null until the view has bound a camera, which tells binding apart from refusal.
     */
    fun cameraOf(view: CameraView) = field<Camera>(view, "camera")

    /** A private field, where the phone's part must reach into the view or CameraX. */
    private fun <T> field(owner: Any, name: String): T? {
        var type: Class<*> = owner.javaClass
        // Walks up from the runtime class to the first class that declares the name, so fields of
        // superclasses are found too.
        while (type.declaredFields.none { it.name == name }) type = type.superclass
        // The cast is unchecked: a wrong T fails only where the value is used.
        return type.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T?
    }

    /** A finger on the preview. */
    fun touch(view: CameraView, x: Float, y: Float) {
        // The down event goes to the view's first child, in that child's coordinates.
        view.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        // The camera's own focus state, as the device would show it: the regions of its auto-focus.
        val camera2 = (cameraOf(view)!!.cameraControl as CameraControlInternal).implementation
        val focus = camera2.javaClass.getMethod("getFocusMeteringControl").invoke(camera2)!!
        // The regions may fill only after queued work runs, so they are awaited before printing.
        idle { field<Array<*>>(focus, "mAfRects")!!.isNotEmpty() }
        print("focus ${field<Array<*>>(focus, "mAfRects")!!.toList()}")
    }

    /** The device held so that gravity reads (x, y, 0) on the accelerometer. */
    fun turn(x: Float, y: Float) {
        // Goes to every listener on the shared accelerometer; (-9.81, 0) reads as orientation 3
        // and (0, 9.81) as 0 in the view test.
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, 0f)).setTimestamp(System.nanoTime()).build()
        )
        idle()
    }

    /** A picture given to the view's analyzer on its thread, as the camera would give a frame: its Y plane. */
    fun frame(view: CameraView, path: String) {
        val bitmap = BitmapFactory.decodeFile(path)
        // One byte per pixel, width times height, matching the row stride of width and pixel
        // stride of 1 given below.
        val luma = ByteBuffer.allocateDirect(bitmap.width * bitmap.height)
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
            val pixel = bitmap.getPixel(x, y)
            // The weights sum to 1000, so white gives 255; the pink paper (247, 198, 211) gives
            // 214133 / 1000 = 214, kept as the byte -42 with the same bits.
            luma.put(((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000).toByte())
        }
        // Writing left the position at the end; rewinding lets the reader start from the first
        // pixel.
        luma.rewind()
        // A single-plane image over the luma buffer; close does nothing, so the analyzer may close
        // it freely.
        val image = object : Image() {
            override fun getFormat() = 0x23
            override fun getWidth() = bitmap.width
            override fun getHeight() = bitmap.height
            override fun getTimestamp() = 0L
            override fun close() {}
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf<Plane>(object : Plane() {
                override fun getRowStride() = bitmap.width
                override fun getPixelStride() = 1
                override fun getBuffer() = luma
            })
        }
        // Wrapped in CameraX's own proxy class, reached by reflection, because the analyzer takes
        // an ImageProxy.
        val proxy = Class.forName("androidx.camera.core.AndroidImageProxy").getDeclaredConstructor(Image::class.java)
            .apply { isAccessible = true }.newInstance(image) as ImageProxy
        // The view's ImageAnalysis holds the wrapper that keeps the subscribed analyzer and its
        // executor.
        val analyzer = field<Any>(field<Any>(view, "imageAnalyzer")!!, "mImageAnalysisAbstractAnalyzer")!!
        // Runs on the analyzer's own executor; get blocks until analyze returns and rethrows any
        // failure it raised.
        FutureTask { field<ImageAnalysis.Analyzer>(analyzer, "mSubscribedAnalyzer")!!.analyze(proxy) }
            .also { field<Executor>(analyzer, "mUserExecutor")!!.execute(it) }.get()
        // Idling then runs what analyze left for the main thread, such as events.
        idle()
    }
}
