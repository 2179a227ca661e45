/*
 * Runs the overlay bubble service end to end under Robolectric. The setup uses an audio source
 * that feeds a tone and a MockWebServer that answers the transcription call and then the chat call
 * in queue order. The bubble is found as the single view in the window manager, and taps and drags
 * are synthetic touch events. Because recording and network calls run on background threads, each
 * flow ends by pumping the main looper until the bubble, a toast or a file shows the result. setUp
 * grants overlay, key and microphone for every test, and tearDown destroys the service and clears
 * the accessibility instance.
 */
package ru.torrevio.neowhisper

import android.Manifest
import android.app.Notification
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioRecord
import android.media.ToneGenerator
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView

import java.io.File

import kotlin.math.sin

import okhttp3.mockwebserver.MockResponse

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule val groq = GroqServer()
    private val server get() = groq.server
    private lateinit var controller: ServiceController<OverlayService>

    @Before fun setUp() {
        ShadowSettings.setCanDrawOverlays(true)
        Prefs(app).groqKey = "gsk_test"
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A 300 Hz tone at speaking level; each read waits a little, as a microphone does.
        ShadowAudioRecord.setSourceProvider { _: AudioRecord -> object : ShadowAudioRecord.AudioRecordSource {
            // Sample counter kept across reads, so the wave continues smoothly from one buffer to
            // the next.
            var t = 0
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // The 20 ms pause paces reads like a live microphone, so a recording lasts until
                // the second tap instead of reaching its cap at once.
                Thread.sleep(20)
                for (i in 0 until size / 2) {
                    // Sample t of a sine wave at 300 cycles per 16000 samples, with amplitude
                    // 8000; for example, t = 0 gives 0.
                    val s = (8000 * sin(2 * Math.PI * 300 * t++ / 16000)).toInt()
                    // Each 16-bit sample is written low byte first, then high byte.
                    data[offset + 2 * i] = s.toByte(); data[offset + 2 * i + 1] = (s shr 8).toByte()
                }
                // Always reports that the whole requested size was filled.
                return size
            }
        } }
    }

    @After fun tearDown() {
        if (::controller.isInitialized) controller.destroy()
        InsertionAccessibilityService.instance = null
    }

    private fun start(): OverlayService {
        // Calls create, then a start command with flags 0 and start id 1. The controller is kept
        // so tearDown can destroy the service.
        controller = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
        return controller.get()
    }

    /**
     * The bubble is the only view the service adds to the window manager.
     */
    private fun bubble(svc: OverlayService) = Shadow.extract<ShadowWindowManagerImpl>(
        svc.getSystemService(Context.WINDOW_SERVICE)).views.single() as TextView

    private fun touch(v: TextView, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down and up carry the same time and point, so the service sees a tap rather than a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun tap(v: TextView) {
        touch(v, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(v, MotionEvent.ACTION_UP, 10f, 10f)
    }

    /** Tap, some speech, tap; then the main looper runs until the condition holds. */
    private fun dictate(v: TextView, done: () -> Boolean) {
        // The first tap starts recording, 150 ms of tone follows, and the second tap stops the
        // recording and sends it off.
        tap(v)
        Thread.sleep(150)
        tap(v)
        awaitMain(done)
    }

    private fun clipboard() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    /**
     * Counts recordings still lying in the cache directory; a finished or failed dictation should
     * leave none there.
     */
    private fun wavsLeft() = app.cacheDir.listFiles()!!.count { it.name.endsWith(".wav") }

    @Test
    fun dictationDeliversCorrectedText() {
        // An empty field with no cursor. Creating it also connects the accessibility service and
        // publishes its instance, so insertion is attempted.
        val field = InsertionAccessibilityServiceTest.connectedWithField("", -1, -1).second
        // The first answer goes to transcription and the second to correction.
        server.enqueue(MockResponse().setBody("""{"text":"пишу на котлин"}"""))
        server.enqueue(completion("Пишу на Kotlin."))
        val b = bubble(start())

        tap(b)
        assertEquals("🔴", b.text.toString())
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().last().type())
        Thread.sleep(150)
        tap(b)
        // The bubble returns to its idle mark only after the whole pipeline has finished.
        awaitMain { b.text.toString() == "🎙" }

        assertEquals("Пишу на Kotlin.", clipboard())
        assertEquals("Пишу на Kotlin.", shadowOf(field).performedActionsWithArgs.single().second
            .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())
        // One JSON line per dictation, holding the raw transcript, the final text and the recorded
        // seconds.
        val history = File(app.filesDir, "history.jsonl").readLines().map { JSONObject(it) }.single()
        assertEquals("пишу на котлин", history.getString("raw"))
        assertEquals("Пишу на Kotlin.", history.getString("final"))
        assertTrue(history.getInt("sec") > 0)
        assertEquals(0, wavsLeft())
        assertTrue(server.takeRequest().body.readUtf8().contains("RIFF"))
    }

    @Test
    fun recordingStopsItselfAtTheCap() {
        // The default source answers at once, so the recording reaches its cap without a second tap.
        ShadowAudioRecord.clearSource()
        server.enqueue(MockResponse().setBody("""{"text":"долгая запись"}"""))
        server.enqueue(completion("Долгая запись."))
        val b = bubble(start())
        tap(b)
        awaitMain { File(app.filesDir, "history.jsonl").exists() }
        // The recorded length equals the cap, which shows the recorder stopped on its own.
        assertEquals(WavRecorder.MAX_SECONDS, JSONObject(File(app.filesDir, "history.jsonl").readText()).getInt("sec"))
    }

    @Test
    fun dictationErrorsEndInTheirFlash() {
        val b = bubble(start())
        // The key is cleared after start. The tap reads it at that moment and refuses before any
        // recording begins.
        Prefs(app).groqKey = ""
        tap(b)
        assertEquals("Нет ключа Groq — открой приложение", ShadowToast.getTextOfLatestToast())
        assertEquals("❗", b.text.toString())
        assertEquals(ToneGenerator.TONE_SUP_ERROR, ShadowToneGenerator.getPlayedTones().last().type())
        // The refusal comes before any recording file is created.
        assertEquals(0, wavsLeft())

        Prefs(app).groqKey = "gsk_test"
        // Permission is removed to exercise the microphone check, then granted again for the later
        // steps.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        tap(b)
        assertEquals("Нет доступа к микрофону", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

        server.enqueue(MockResponse().setBody("""{"text":" "}"""))
        // A blank transcript ends in the silence toast and writes no history line.
        dictate(b) { ShadowToast.getTextOfLatestToast() == "Тишина — ничего не распознал" }
        assertFalse(File(app.filesDir, "history.jsonl").exists())

        server.enqueue(MockResponse().setResponseCode(500))
        // The server error text carries the Groq prefix and the client's STT label.
        dictate(b) { ShadowToast.getTextOfLatestToast().startsWith("Groq: STT HTTP 500") }
        assertTrue(ErrorLog.read(app)!!.contains("[TRANSCRIBE]"))
        // The failed recording is moved into the failed directory rather than left in the cache.
        assertEquals(1, File(app.filesDir, "failed").listFiles()!!.count { it.name.endsWith(".wav") })
        assertEquals(0, wavsLeft())

        server.enqueue(MockResponse().setBody("""{"text":"привет"}"""))
        server.enqueue(completion("Привет."))
        // No accessibility service is connected in this test, so the text goes only to the
        // clipboard, and a toast asks the user to enable the service.
        dictate(b) { ShadowToast.getTextOfLatestToast().startsWith("Текст в буфере. Включи") }
        assertEquals("Привет.", clipboard())
    }

    @Test
    fun foregroundNotificationStopActionAndDrag() {
        val svc = start()
        assertTrue(OverlayService.isRunning())
        val n = shadowOf(svc).lastForegroundNotification
        assertEquals(app.getString(R.string.notif_title), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notif_text), n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(OverlayService.ACTION_STOP, shadowOf(n.actions.single().actionIntent).savedIntent.action)

        val b = bubble(svc)
        val params = b.layoutParams as WindowManager.LayoutParams
        val (x, y) = params.x to params.y
        // A drag of 60 by 30 pixels moves the window by the same amounts.
        touch(b, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(b, MotionEvent.ACTION_MOVE, 160f, 130f)
        touch(b, MotionEvent.ACTION_UP, 160f, 130f)
        assertEquals(x + 60 to y + 30, params.x to params.y)
        // A drag does not start recording: the idle mark stays and no tone plays.
        assertEquals("🎙", b.text.toString())
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())

        // The notification's stop action is delivered as a new start command with start id 2.
        controller.withIntent(Intent(app, OverlayService::class.java).setAction(OverlayService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        controller.destroy()
        // isRunning turns false only once the service has been destroyed.
        assertFalse(OverlayService.isRunning())
    }

    @Test
    fun withoutOverlayPermissionItSaysSoAndStops() {
        // Without overlay permission, the service reports the problem and stops as soon as it
        // starts.
        ShadowSettings.setCanDrawOverlays(false)
        val svc = start()
        assertEquals("Нет права «поверх других приложений»", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }
}
