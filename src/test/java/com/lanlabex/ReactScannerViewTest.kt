/*
 * Drives the scanner view through Host and checks the lines it prints: permission handling, camera
 * binding, tap-to-focus, orientation events and Data Matrix reads from injected frames. Each test
 * gets a fresh Host, which is closed afterwards so the activity and camera are released.
 */
package com.lanlabex

import android.view.View
import com.lanlabex.Pictures.dataMatrix
import example.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.awt.Color

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReactScannerViewTest {
    private val host = Host()

    @After
    fun closeTheApp() = host.close()

    @Test
    fun withoutPermissionItAsksForItAndBindsNothing() {
        // Without the permission no camera is bound, and the only line printed is the permission
        // request.
        assertNull(host.cameraOf(host.showScanner(granted = false)))
        assertEquals(listOf("requestPermissions [android.permission.CAMERA] 42"), host.printed)
    }

    @Test
    fun withPermissionTheCameraBindsAndATouchFocusesThere() {
        val view = host.showScanner(granted = true)
        assertEquals("camera bound to the activity: OPEN", host.printed.single())
        host.touch(view, 100f, 120f)
        assertTrue(host.printed.last(), host.printed.last().startsWith("focus [(x:"))
    }

    @Test
    fun aTurnOfTheDeviceSendsItsOrientation() {
        val view = host.showScanner(granted = true)
        // Gravity along negative x reports orientation 3; gravity along positive y reports 0.
        host.turn(-9.81f, 0f)
        host.turn(0f, 9.81f)
        assertEquals(listOf("onOrientationChange {\"orientation\":3}", "onOrientationChange {\"orientation\":0}"), host.printed.takeLast(2))
    }

    @Test
    fun aFrameWithADataMatrixSendsItsURLs() {
        val view = host.showScanner(granted = true)
        host.frame(view, Pictures.save(Pictures.draw(320, 240, Color.WHITE) { dataMatrix(100, 60, "LOT 4711", module = 5) }))
        // A code without the urls JSON sends no event, so the last line is still the binding
        // message.
        assertEquals("camera bound to the activity: OPEN", host.printed.last())
        host.frame(view, Pictures.save(Pictures.draw(320, 240, Color.WHITE) { dataMatrix(100, 60, """{"urls":["Task/1","Task/2"]}""", module = 5) }))
        assertEquals("onCompleteDataMatrixCode {\"datamatrixcode\":{\"urls\":[\"Task/1\",\"Task/2\"]}}", host.printed.last())
    }

    @Test
    fun backInTheWindowTheViewStillReadsFrames() {
        val view = host.showScanner(granted = true)
        // Swapping in another view detaches the scanner, and setting it back reattaches it; frames
        // must still produce events afterwards.
        host.activity.setContentView(View(host.activity))
        host.activity.setContentView(view)
        host.idle()
        host.frame(view, Pictures.save(Pictures.draw(320, 240, Color.WHITE) { dataMatrix(100, 60, """{"urls":["Task/3"]}""", module = 5) }))
        assertEquals("onCompleteDataMatrixCode {\"datamatrixcode\":{\"urls\":[\"Task/3\"]}}", host.printed.last())
    }
}
