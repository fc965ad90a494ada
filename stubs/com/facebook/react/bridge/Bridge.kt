// Stand-in for React Native's bridge, which is native phone code: just the members that this
// library and its host use. Maps and arrays are plain collections that the host reads.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

interface NativeModule {
    fun getName(): String
}

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/** A JavaScript function handed to a native method. */
fun interface Callback {
    fun invoke(vararg args: Any?)
}

open class ReactContext(base: Context) : ContextWrapper(base) {
    /** The activity in front, set by the host. */
    open var currentActivity: Activity? = null

    /** The host's JavaScript side: it gets every call made on a module from getJSModule. */
    open var javaScript: InvocationHandler? = null

    /**
     * Calls on the returned proxy go to the javaScript handler here, not across the bridge to
     * JavaScript as in React Native; a null handler makes newProxyInstance throw.
     */
    fun <T> getJSModule(type: Class<T>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type), javaScript))
}

class ReactApplicationContext(base: Context) : ReactContext(base)

abstract class ReactContextBaseJavaModule(private val reactApplicationContext: ReactApplicationContext) : NativeModule {
    protected val currentActivity: Activity?
        get() = reactApplicationContext.currentActivity

    open fun canOverrideExistingModule() = false
}

interface ReadableMap {
    fun toHashMap(): HashMap<String, Any?>
}

interface ReadableArray {
    fun size(): Int

    fun getMap(index: Int): ReadableMap?

    fun toArrayList(): ArrayList<Any?>
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putInt(key: String, value: Int)
    fun putDouble(key: String, value: Double)
    fun putBoolean(key: String, value: Boolean)
    fun putMap(key: String, value: ReadableMap?)
    fun putArray(key: String, value: ReadableArray?)
}

interface WritableArray : ReadableArray {
    fun pushString(value: String?)
    fun pushInt(value: Int)
    fun pushDouble(value: Double)
    fun pushBoolean(value: Boolean)
    fun pushMap(value: ReadableMap?)
    fun pushArray(value: ReadableArray?)
}

/** Nested maps and arrays become HashMaps and ArrayLists, as JavaScript would see them. */
private fun plain(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap()
    is ReadableArray -> value.toArrayList()
    else -> value
}

class WritableNativeMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun toHashMap() = values.mapValuesTo(LinkedHashMap()) { plain(it.value) }
    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
    override fun putArray(key: String, value: ReadableArray?) { values[key] = value }
}

class WritableNativeArray : WritableArray {
    private val values = ArrayList<Any?>()

    override fun size() = values.size
    override fun getMap(index: Int) = values[index] as ReadableMap?
    override fun toArrayList() = values.mapTo(ArrayList()) { plain(it) }
    override fun pushString(value: String?) { values += value }
    override fun pushInt(value: Int) { values += value }
    override fun pushDouble(value: Double) { values += value }
    override fun pushBoolean(value: Boolean) { values += value }
    override fun pushMap(value: ReadableMap?) { values += value }
    override fun pushArray(value: ReadableArray?) { values += value }
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = WritableNativeMap()
}
