/*
 * Runs the prompt module under Robolectric and checks the dialog that ShadowDialog saw last. The
 * first test checks how the prompt is shown, and that a button press closes it and calls back
 * exactly once with the button's index and the typed text. The second checks that without an
 * activity no dialog appears and the callback gets an error message.
 */
package us.zensabex.prompt

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RNAlertPromptTest {
    @Test
    fun aButtonClosesThePromptAndCallsBackOnceWithItsIndexAndTheText() {
        val host = Host()
        val module = host.modules.getValue("RNAlertPrompt") as RNAlertPromptModule
        val buttons = WritableNativeArray()
        // The second button, Delete, is expected on R.id.button2 and reported back as index 1, in
        // the destructive colour.
        for ((text, style) in listOf("Cancel" to "cancel", "Delete" to "destructive")) {
            buttons.pushMap(WritableNativeMap().apply { putString("text", text); putString("style", style) })
        }
        val calls = mutableListOf<List<Any?>>()

        // A null message should leave the message view GONE, and the "secure-text" type should
        // hide the default text "12" behind a password transformation.
        module.prompt("Passcode", null, buttons, "secure-text", "12", "numeric") { args -> calls += args.toList() }

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Passcode", dialog.requireViewById<TextView>(R.id.title).text.toString())
        assertEquals(View.GONE, dialog.requireViewById<View>(R.id.message).visibility)
        val input = dialog.requireViewById<EditText>(R.id.input)
        assertEquals("12", input.text.toString())
        assertTrue(input.transformationMethod is PasswordTransformationMethod)
        val delete = dialog.requireViewById<Button>(R.id.button2)
        assertEquals("Delete", delete.text.toString())
        assertEquals(host.activity.getColor(R.color.destructive), delete.currentTextColor)

        input.setText("1234")
        // The second click checks that a closed prompt never calls back again: calls must hold
        // exactly one entry.
        delete.performClick()
        delete.performClick()

        assertFalse(dialog.isShowing)
        assertEquals(listOf(listOf<Any?>(1, "1234")), calls)
    }

    @Test
    fun withoutAnActivityThePromptCallsBackWithAnError() {
        val host = Host()
        // With no current activity the module must show no dialog, so getLatestDialog stays null.
        host.context.currentActivity = null
        val calls = mutableListOf<List<Any?>>()

        (host.modules.getValue("RNAlertPrompt") as RNAlertPromptModule)
            .prompt("Passcode", null, WritableNativeArray(), null, null, null) { args -> calls += args.toList() }

        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(listOf(listOf<Any?>("No current activity to show the prompt in")), calls)
    }
}
