// Stand-in for React Native, the host program: just the members that this library uses.
package com.facebook.react.common

object MapBuilder {
    @JvmStatic
    fun <K, V> of(k1: K, v1: V): Map<K, V> = hashMapOf(k1 to v1)

    @JvmStatic
    fun <K, V> of(k1: K, v1: V, k2: K, v2: V): Map<K, V> = hashMapOf(k1 to v1, k2 to v2)
}
