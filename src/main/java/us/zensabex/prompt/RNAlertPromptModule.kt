/*
 * React Native bridge module that lets JavaScript open a prompt dialog on the current activity.
 */
package us.zensabex.prompt

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

/**
 * The !! throws at construction if the context is null.
 */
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

        // The dialog needs a current activity. Without one the callback gets an error message alone.
        val activity = currentActivity ?: return callback.invoke("No current activity to show the prompt in")
        // The callback is handed to PromptDialog, so the reply comes from the dialog, not from
        // this method.
        PromptDialog(activity, title, message, buttonsOptions, type, defaultValue, keyboardType, callback).show()
    }

    /**
     * JavaScript looks up the module by this name.
     */
    override fun getName(): String {
        return "RNAlertPrompt"
    }
}
