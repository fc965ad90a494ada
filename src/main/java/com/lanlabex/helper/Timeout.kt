/*
 * Logs the start of a wait, then logs its end after delay milliseconds on the main thread's
 * looper.
 */
package com.lanlabex.helper

import android.os.Handler
import android.os.Looper
import android.util.Log

class Timeout(var delay: Long) {
    fun run() {
        Handler(Looper.getMainLooper()).postDelayed({ Log.i("TimeoutHandler", "Delay of " + this.delay + " milliseconds is over") }, delay)

        // Printed first, because postDelayed returns at once without waiting.
        Log.i("TimeoutHandler", "Delay of " + this.delay + " milliseconds has begun")
    }

}
