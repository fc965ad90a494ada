/*
 * One prescribed item with pzn, an amount defaulting to 1, and an autIdem flag.
 */
package com.lanlabex.model

open class Prescription {
    var pzn: String? = null
    var amount: Int = 1
    var autIdem: Boolean = false
}
