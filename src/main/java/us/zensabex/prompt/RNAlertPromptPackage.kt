/*
 * Registers the prompt module with a React Native host and no view managers; the explicit element
 * type lets the empty list satisfy the signature.
 */
package us.zensabex.prompt

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewGroupManager

/**
 * Hands the host the RNAlertPrompt module.
 */
class RNAlertPromptPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(RNAlertPromptModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext) = listOf<ViewGroupManager<*>>()
}
