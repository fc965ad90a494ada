/*
 * Registers one native module and one view manager with a React Native host, which Host later
 * finds by the names they report.
 */
package com.lanlabex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Hands the host ReactScannerModule and the ReactScannerView manager.
 */
class ScanTestPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(ScanTestModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext) = listOf(ScanTestViewManager())
}
