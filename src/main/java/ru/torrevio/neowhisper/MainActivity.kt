/*
 * Onboarding screen that guides the user through the Groq key, microphone, overlay and
 * accessibility steps, then starts or stops the bubble service. refresh recomputes every status
 * label on resume and after a permission answer, so coming back from a Settings screen updates the
 * screen. The key check runs in a main-thread coroutine scope that switches to the IO dispatcher
 * for the network call and is cancelled together with the activity. On each resume the latest
 * ErrorLog entry is shown in a dialog unless it was shown before.
 */
package ru.torrevio.neowhisper

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.torrevio.neowhisper.databinding.ActivityMainBinding

/** Onboarding: Groq key, microphone, overlay and accessibility steps, then the bubble. */
class MainActivity : Activity() {

    companion object {
        /**
         * Request code for the microphone prompt. onRequestPermissionsResult ignores it and simply
         * refreshes every status.
         */
        private const val REQ_MIC = 1
        private const val KEYS_URL = "https://console.groq.com/keys"
    }

    private lateinit var b: ActivityMainBinding
    private lateinit var prefs: Prefs
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Cancelling the scope in
     * onDestroy stops a pending key check from writing to the views after the screen is gone.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        prefs = Prefs(this)
        b.keyInput.setText(prefs.groqKey)
        b.checkKeyBtn.setOnClickListener { checkKey() }
        b.getKeyBtn.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(KEYS_URL))) }
        b.micBtn.setOnClickListener { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC) }
        b.overlayBtn.setOnClickListener {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        b.accessibilityBtn.setOnClickListener { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
        b.startBtn.setOnClickListener {
            // The service starts asynchronously, so the label follows the action taken, not isRunning.
            val stopping = OverlayService.isRunning()
            if (stopping) OverlayService.stop(this) else OverlayService.start(this)
            b.startBtn.setText(if (stopping) R.string.start_bubble else R.string.stop_bubble)
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
        showNewError()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        refresh()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun checkKey() {
        val key = b.keyInput.text.toString()
        // A blank key returns here, before any request is made.
        if (key.isBlank()) { b.keyStatus.setText(R.string.status_key_empty); return }
        b.keyStatus.setText(R.string.status_key_checking)
        scope.launch {
            // validateKey runs on the IO dispatcher, and the coroutine resumes on Main, so the
            // status write below runs on the UI thread.
            val ok = withContext(Dispatchers.IO) { GroqClient.validateKey(key) }
            // Only a key the API accepted is saved.
            if (ok) prefs.groqKey = key
            b.keyStatus.setText(if (ok) R.string.status_key_ok else R.string.status_key_bad)
        }
    }

    private fun refresh() {
        // Reflects the saved key, not whatever text is currently in the input field.
        b.keyStatus.setText(if (prefs.hasKey) R.string.status_key_ok else R.string.status_key_empty)
        b.micStatus.setText(status(checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED))
        b.overlayStatus.setText(status(Settings.canDrawOverlays(this)))
        // Counts as granted only while the service is connected and has published its instance.
        b.accessibilityStatus.setText(status(InsertionAccessibilityService.instance != null))
        b.startBtn.setText(if (OverlayService.isRunning()) R.string.stop_bubble else R.string.start_bubble)
    }

    private fun status(granted: Boolean) = if (granted) R.string.status_granted else R.string.status_denied

    /** Shows a new ErrorLog entry once; the dialog can clear it. */
    private fun showNewError() {
        val err = ErrorLog.read(this) ?: return
        // Compared with the last entry shown, so the same entry appears only once however often
        // the screen resumes.
        if (err == prefs.lastShownError) return
        // Stored before the dialog opens, so just closing the dialog still marks the entry as
        // shown, and only a different entry will appear later.
        prefs.lastShownError = err
        AlertDialog.Builder(this)
            .setTitle("Последняя ошибка")
            .setMessage(err)
            .setPositiveButton("Закрыть", null)
            .setNegativeButton("Очистить") { _, _ -> ErrorLog.clear(this) }
            .show()
    }
}
