/*
 * Drives the onboarding activity through Robolectric, checking the initial statuses, the key check
 * against a MockWebServer, the intent each button fires, and the one-time error dialog. Views are
 * reached by rebinding the content view's first child. Asynchronous results are awaited by pumping
 * the main looper until the key status leaves its checking text.
 */
package ru.torrevio.neowhisper

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView

import okhttp3.mockwebserver.MockResponse

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings

import ru.torrevio.neowhisper.databinding.ActivityMainBinding

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val groq = GroqServer()
    private val server get() = groq.server

    /**
     * setup() runs create, start and resume, so refresh and showNewError have already run when it
     * returns.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * The activity's binding is private, so a view binding is rebuilt over the inflated root.
     */
    private fun bindingOf(a: MainActivity) = ActivityMainBinding.bind(a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

    private fun text(a: MainActivity, v: TextView, id: Int) = assertEquals(a.getString(id), v.text.toString())

    private fun awaitCheck(a: MainActivity, b: ActivityMainBinding) =
        awaitMain { b.keyStatus.text != a.getString(R.string.status_key_checking) }

    @Test
    fun screenOpensWithEveryStep() {
        // Only the overlay is granted. The microphone is not, and no accessibility instance
        // exists, so both read as denied.
        ShadowSettings.setCanDrawOverlays(true)
        val a = open().get()
        val b = bindingOf(a)
        text(a, b.keyStatus, R.string.status_key_empty)
        text(a, b.micStatus, R.string.status_denied)
        text(a, b.overlayStatus, R.string.status_granted)
        text(a, b.accessibilityStatus, R.string.status_denied)
        text(a, b.startBtn, R.string.start_bubble)
        text(a, b.checkKeyBtn, R.string.check_save_key)
        assertEquals(a.getString(R.string.key_hint), b.keyInput.hint.toString())
    }

    @Test
    fun keyCheckSavesOnlyValidKey() {
        val a = open().get()
        val b = bindingOf(a)
        // With blank input, no request reaches the server.
        b.checkKeyBtn.performClick()
        text(a, b.keyStatus, R.string.status_key_empty)
        assertEquals(0, server.requestCount)

        server.enqueue(MockResponse().setResponseCode(401))
        b.keyInput.setText("gsk_bad")
        b.checkKeyBtn.performClick()
        // Right after the click the status shows checking, before the background call returns.
        text(a, b.keyStatus, R.string.status_key_checking)
        awaitCheck(a, b)
        text(a, b.keyStatus, R.string.status_key_bad)
        // A rejected key is not stored, so a fresh Prefs reads an empty key.
        assertEquals("", Prefs(a).groqKey)

        server.enqueue(MockResponse().setBody("{\"data\":[]}"))
        b.keyInput.setText("gsk_good")
        b.checkKeyBtn.performClick()
        awaitCheck(a, b)
        text(a, b.keyStatus, R.string.status_key_ok)
        assertEquals("gsk_good", Prefs(a).groqKey)
        // The first queued request belongs to the rejected key; the second carries the good one.
        server.takeRequest()
        assertEquals("Bearer gsk_good", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun buttonsStartTheirIntents() {
        val a = open().get()
        val b = bindingOf(a)
        val shadow = shadowOf(a)
        b.getKeyBtn.performClick()
        shadow.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(Uri.parse("https://console.groq.com/keys"), it.data)
        }
        b.overlayBtn.performClick()
        shadow.nextStartedActivity.let {
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action)
            assertEquals(Uri.parse("package:ru.torrevio.neowhisper"), it.data)
        }
        b.accessibilityBtn.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadow.nextStartedActivity.action)

        b.micBtn.performClick()
        val asked = shadow.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // The grant is applied before the callback, so refresh sees the permission as granted.
        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        text(a, b.micStatus, R.string.status_granted)

        b.startBtn.performClick()
        // OverlayService was not running, so the click starts it and the label flips to stop.
        assertEquals(OverlayService::class.java.name, shadow.nextStartedService.component!!.className)
        text(a, b.startBtn, R.string.stop_bubble)
    }

    @Test
    fun newErrorShownOnceAndCleared() {
        val app = RuntimeEnvironment.getApplication()
        // Logged before the activity opens, so the first resume finds the entry.
        ErrorLog.log(app, "TRANSCRIBE", "Распознавание не удалось")
        val controller = open()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(ErrorLog.read(app), shadowOf(dialog).message.toString())
        controller.pause().resume()
        // The same dialog is still the latest, which shows the repeat resume did not show the
        // entry again.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Idles the main looper so the clear triggered by the negative button has run before the
        // log is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ErrorLog.read(app))
    }
}
