// Stand-in for React Native, the host program: just the members that this library and its host use.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewGroupManager

/** What the host asks a library for when it registers it. */
interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

    /**
     * This stub types the list as ViewGroupManager, where React Native's returns ViewManager.
     */
    fun createViewManagers(reactContext: ReactApplicationContext): List<ViewGroupManager<*>>
}
