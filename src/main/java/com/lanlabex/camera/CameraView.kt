/*
 * Shows a CameraX preview inside a React Native view and streams analysis frames to
 * DatamatrixCodeRecognition, sending each non-empty result to JS as onCompleteDataMatrixCode.
 * Attaching to a window with camera permission posts setupCamera. setupCamera waits for the
 * ProcessCameraProvider, starts a sensor listener that updates the capture rotation and emits
 * onOrientationChange, installs tap-to-focus, then binds preview, capture and analysis to the
 * AppCompatActivity's lifecycle. Detaching shuts down the analysis executor, disables the listener
 * and unbinds every use case; the next attach recreates the executor and runs setup again.
 */
package com.lanlabex.camera

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.SensorManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleObserver
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.lanlabex.recognition.DatamatrixCodeRecognition
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@SuppressLint("ViewConstructor", "MissingPermission")
class CameraView(private val currentContext: ThemedReactContext) : FrameLayout(currentContext), LifecycleObserver {
    companion object {
        private const val TAG = "CameraKit"
        /**
         * Reference long-side/short-side ratios that aspectRatio compares the screen against.
         */
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
    }

    private val viewFinder = PreviewView(context)
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var preview: Preview? = null
    /**
     * A var because onDetachedFromWindow shuts it down and onAttachedToWindow must replace it; it
     * runs the image analyzer, so barcode callbacks come from this thread.
     */
    private var cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Added above the preview and fully transparent at first, so it does not hide the camera
     * image.
     */
    private val effectLayer = View(context)
    private var imageAnalyzer: ImageAnalysis? = null
    /**
     * Stays null until bindCameraUseCases runs; the orientation listener ignores readings until it
     * exists.
     */
    private var imageCapture: ImageCapture? = null
    private var orientationListener: OrientationEventListener? = null
    private var lensType = CameraSelector.LENS_FACING_BACK
    /**
     * Only the value "off" changes behaviour: focusOnPoint then builds focus actions that do not
     * cancel automatically.
     */
    private var autoFocus = "on"

    /**
     * The !! throws if the React context has no current Activity, so callers must run while one is
     * attached.
     */
    private val activity: Activity
        get() = currentContext.currentActivity!!

    /**
     * The preview is added first and the overlay second, so the overlay draws on top.
     */
    init {
        viewFinder.layoutParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        // PreviewView adds its own surface children later; the fitter measures and lays them out,
        // because a child added that way would otherwise go unsized.
        installHierarchyFitter(viewFinder)
        addView(viewFinder)
        effectLayer.alpha = 0f
        effectLayer.setBackgroundColor(Color.BLACK)
        addView(effectLayer)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The last detach shut the camera thread down.
        if (cameraExecutor.isShutdown) cameraExecutor = Executors.newSingleThreadExecutor()

        // Setup runs here only if permission is already granted when the view attaches; otherwise
        // a request is issued and setup waits for a later attach.
        if (hasPermissions()) {
            // Set up the camera and its use cases
            viewFinder.post {
                setupCamera()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // shutdown stops new analyzer tasks from starting; unbindAll then releases the camera.
        cameraExecutor.shutdown()
        orientationListener?.disable()
        cameraProvider?.unbindAll()
    }

    private fun installHierarchyFitter(view: ViewGroup) {
        Log.d(TAG, "CameraView looking for ThemedReactContext")

        if (context is ThemedReactContext) {
            Log.d(TAG, "CameraView found ThemedReactContext")
            view.setOnHierarchyChangeListener(
                object : OnHierarchyChangeListener {
                    override fun onChildViewAdded(
                        parent: View?,
                        child: View?,
                    ) {
                        // measuredWidth and measuredHeight are CameraView's own sizes, so the
                        // PreviewView is forced to exactly fill this view and placed at its
                        // origin.
                        parent?.measure(
                            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY),
                        )
                        parent?.layout(0, 0, parent.measuredWidth, parent.measuredHeight)
                    }

                    override fun onChildViewRemoved(
                        parent: View?,
                        child: View?,
                    ) {
                    }
                },
            )
        }
    }

    private fun setupCamera() {
        // The provider arrives asynchronously; the listener below runs on the main thread once the
        // future completes.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)

        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()

            // Listening to the value of the sensor determines whether
            // the device is facing up or down, or left or right and
            // also its angle in degree so that the frames are
            // processed in a proper orientation
            orientationListener =
                object : OrientationEventListener(context, SensorManager.SENSOR_DELAY_UI) {
                    override fun onOrientationChanged(orientation: Int) {
                        val imageCapture = imageCapture ?: return

                        val currentRotation = imageCapture.targetRotation
                        // Each output covers 90 degrees centred on a quadrant: a reading of 90
                        // gives ROTATION_270, and 0 to 44 or 315 to 359 give ROTATION_0.
                        // ORIENTATION_UNKNOWN (-1) also falls to ROTATION_0.
                        val rotation =
                            when {
                                orientation in 45..134 -> Surface.ROTATION_270
                                orientation in 135..224 -> Surface.ROTATION_180
                                orientation in 225..314 -> Surface.ROTATION_90
                                else -> Surface.ROTATION_0
                            }

                        // Comparing with the current target rotation means JS hears only quadrant
                        // changes, not every sensor reading.
                        if (rotation != currentRotation) {
                            imageCapture.targetRotation = rotation
                            onOrientationChange(rotation)
                        }
                    }
                }
            orientationListener?.enable()

            // Attach listeners to the PreviewView so that we can control the actions
            // we want to support
            viewFinder.setOnTouchListener { _, event ->
                focusOnPoint(event.x, event.y)
                // Returning true consumes every touch event, so down, move and up each call
                // focusOnPoint with that event's coordinates.
                return@setOnTouchListener true
            }

            // Build and bind the camera use cases
            bindCameraUseCases()
        }, ContextCompat.getMainExecutor(activity))
    }

    /**
     * Declare and bind preview, capture and analysis use cases
     */
    private fun bindCameraUseCases() {
        // With no display the view is not attached, so nothing is bound and the camera stays idle.
        viewFinder.display ?: return

        val metrics =
            DisplayMetrics().also {
                viewFinder.display.getRealMetrics(it)
            }
        Log.d(TAG, "Screen metrics: ${metrics.widthPixels} x ${metrics.heightPixels}")

        val screenAspectRatio = aspectRatio(metrics.widthPixels, metrics.heightPixels)
        Log.d(TAG, "Preview aspect ratio: $screenAspectRatio")

        // Preview and capture both start with the display's current rotation; the orientation
        // listener later changes only the capture rotation.
        val rotation = viewFinder.display.rotation

        // Bind the CameraProvider to the LifeCycleOwner
        val cameraProvider =
            checkNotNull(cameraProvider) { "Camera initialization failed." }

        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensType).build()

        // Preview use case
        preview =
            Preview.Builder()
                .setTargetAspectRatio(screenAspectRatio)
                .setTargetRotation(rotation)
                .build()

        // Image capture use case
        @Suppress("DEPRECATION")
        imageCapture =
            ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(screenAspectRatio)
                .setTargetRotation(rotation)
                .build()

        // Image analysis use case
        imageAnalyzer =
            ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()

        // preview and imageCapture were both just built, so the cast list holds no nulls; the
        // analyzer is added to it below.
        val useCases =
            mutableListOf(
                preview,
                imageCapture,
            ) as MutableList<UseCase>

        // Empty barcode lists are dropped here, so onBarcodeRead always receives at least one
        // entry.
        val datamatrixcodeRecognition =
            DatamatrixCodeRecognition { barcodes ->
                if (barcodes.isNotEmpty()) {
                    onBarcodeRead(barcodes)
                }
            }
        imageAnalyzer?.setAnalyzer(cameraExecutor, datamatrixcodeRecognition)

        imageAnalyzer?.let { useCase ->
            useCases.add(useCase)
        }

        // Must unbind the use-cases before rebinding them
        cameraProvider.unbindAll()

        // A failed bind, including an Activity that is not an AppCompatActivity, is caught and
        // logged. In that case camera keeps its earlier value and the preview gets no surface
        // provider.
        try {
            // Bind all use cases to the camera with lifecycle
            camera =
                cameraProvider.bindToLifecycle(
                    activity as AppCompatActivity,
                    cameraSelector,
                    *useCases.toTypedArray() // Variable number of arguments
                )

            // Attach the viewfinder's surface provider to preview use case
            preview?.setSurfaceProvider(viewFinder.surfaceProvider)
        } catch (e: Exception) {
            Log.e(TAG, "Use case binding failed", e)
        }
    }

    /**
     *  The use cases take a value of [androidx.camera.core.AspectRatio],
     *  which is either 4:3 or 16:9.
     *
     *  Detecting the most suitable ratio for the given dimensions by comparing the absolute
     *  difference of the preview ratio to each of the two values.
     */
    private fun aspectRatio(
        width: Int,
        height: Int,
    ): Int {
        // Orientation does not matter because the long side is divided by the short side. For
        // example, 1080x2340 gives 2.167, which is 0.833 from 4:3 but 0.389 from 16:9, so 16:9 is
        // chosen; 1200x1600 gives exactly 4:3. Ties go to 4:3.
        val previewRatio = max(width, height).toDouble() / min(width, height)
        return if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            AspectRatio.RATIO_4_3
        } else {
            AspectRatio.RATIO_16_9
        }
    }

    /**
     * Maps view coordinates to a camera metering point and starts focus and metering there; a null
     * coordinate cancels any running focus action instead.
     */
    private fun focusOnPoint(
        x: Float?,
        y: Float?,
    ) {
        if (null != x && null != y) {
            val focusPoint = viewFinder.meteringPointFactory.createPoint(x, y)
            val action =
                FocusMeteringAction.Builder(focusPoint).apply {
                    if ("off" == this@CameraView.autoFocus) {
                        disableAutoCancel()
                    }
                }
            // Before a successful bind camera is null, so touches do nothing.
            camera?.cameraControl?.startFocusAndMetering(action.build())
        } else {
            camera?.cameraControl?.cancelFocusAndMetering()
        }
    }

    /**
     * Only the first barcode is sent, under the key "datamatrixcode". The view's id lets React
     * route the event to this component instance.
     */
    private fun onBarcodeRead(barcodes: List<WritableNativeMap>) {
        val event: WritableMap = Arguments.createMap()
        event.putMap("datamatrixcode", barcodes.first())
        currentContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            id,
            "onCompleteDataMatrixCode",
            event,
        )
    }

    /**
     * Surface.ROTATION_0 through ROTATION_270 are the constants 0 to 3, so the number sent equals
     * the input. Any other value is logged and no event is sent.
     */
    fun onOrientationChange(deviceOrientation: Int) {
        val orientation =
            when (deviceOrientation) {
                Surface.ROTATION_0 -> 0
                Surface.ROTATION_90 -> 1
                Surface.ROTATION_180 -> 2
                Surface.ROTATION_270 -> 3
                else -> {
                    Log.e(TAG, "CameraView: Unknown device orientation detected: $deviceOrientation")
                    return
                }
            }

        val event: WritableMap = Arguments.createMap()
        event.putInt("orientation", orientation)
        currentContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            id,
            "onOrientationChange",
            event,
        )
    }

    /**
     * Returns true only when camera permission is already granted. Otherwise it asks the Activity
     * to request it and returns false; the user's answer is delivered to the Activity, not to this
     * view.
     */
    private fun hasPermissions(): Boolean {
        val permission = arrayOf(Manifest.permission.CAMERA)
        if (ContextCompat.checkSelfPermission(context, permission[0]) == PackageManager.PERMISSION_GRANTED) {
            return true
        } else {
            ActivityCompat.requestPermissions(
                activity,
                permission,
                42,
            )
        }
        return false
    }
}
