/*
 * Registers the native view "ReactScannerView": each JS instance gets a new CameraView, and the
 * two direct events CameraView sends are exposed to JS under the same names.
 */
package com.lanlabex

import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.lanlabex.camera.CameraView

class ScanTestViewManager : ViewGroupManager<CameraView>() {
    override fun getName() = "ReactScannerView"

    override fun createViewInstance(reactContext: ThemedReactContext): CameraView {
        return CameraView(reactContext)
    }

    /**
     * These keys must match the event names CameraView passes to receiveEvent, or JS never sees
     * the events.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? {
        return MapBuilder.of(
            "onOrientationChange",
            MapBuilder.of("registrationName", "onOrientationChange"),
            "onCompleteDataMatrixCode",
            MapBuilder.of("registrationName", "onCompleteDataMatrixCode")
        )
    }
}
