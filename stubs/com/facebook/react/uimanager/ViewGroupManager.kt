// Stand-in for React Native, the host program: just the members that this library and its host use.
package com.facebook.react.uimanager

import android.content.Context
import android.view.ViewGroup
import com.facebook.react.bridge.ReactContext

/** The context a view is created in: the host's base context, with the app's React context. */
class ThemedReactContext(reactContext: ReactContext, base: Context) : ReactContext(base) {
    override var currentActivity by reactContext::currentActivity
    override var javaScript by reactContext::javaScript
}

abstract class ViewGroupManager<T : ViewGroup> {
    abstract fun getName(): String

    protected abstract fun createViewInstance(reactContext: ThemedReactContext): T

    /** Event names mapped to the JavaScript props that receive them. */
    open fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? = null

    /** How the host creates a view: its id is the tag that events name. */
    fun createView(reactTag: Int, reactContext: ThemedReactContext): T = createViewInstance(reactContext).apply { id = reactTag }
}
