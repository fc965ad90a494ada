package us.zensabex.prompt

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

class RNAlertPromptModule(reactContext: ReactApplicationContext?) : ReactContextBaseJavaModule(reactContext!!) {

    @ReactMethod
    fun prompt(
            title: String,
            message: String?,
            buttonsOptions: ReadableArray,
            type: String?,
            defaultValue: String?,
            keyboardType: String?,
            callback: Callback) {

        // The dialog needs a current activity. Without one this throws NullPointerException before
        // any dialog is built.
        val activity = currentActivity!!
        PromptDialog(activity, title, message, buttonsOptions, type, defaultValue, keyboardType, callback).show()
    }

    override fun getName(): String {
        // JavaScript looks this module up under this name.
        return "RNAlertPrompt"
    }
}
