/*
 * Runs a foreground service that keeps a small draggable bubble window above other apps and drives
 * a dictation cycle from taps on it. A tap in idle or error state starts a WavRecorder. A second
 * tap, or the recorder's limit callback, stops it and sends the WAV to GroqClient on an IO
 * coroutine, with an optional correction pass. The text comes back on the main thread to deliver,
 * which copies it to the clipboard and tries insertion through InsertionAccessibilityService. The
 * state field is the single source for the bubble's look through renderState, and flashError
 * schedules a timed return to idle.
 */
package ru.torrevio.neowhisper

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Floating bubble over other apps. Tap = start recording, tap again = stop & process.
 * The result is inserted through the accessibility service and copied to the clipboard.
 */
class OverlayService : Service() {

    companion object {
        const val ACTION_STOP = "ru.torrevio.neowhisper.STOP"
        private const val NOTIF_ID = 42
        private const val CHANNEL = "neowhisper_overlay"

        @Volatile var running = false

        fun isRunning(): Boolean = running

        /**
         * startForegroundService obliges the service to call startForeground promptly, which
         * onStartCommand does before anything else on every non-stop intent.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, OverlayService::class.java))
        }

        /**
         * The stop request is delivered as an ordinary start command, and onStartCommand turns it
         * into stopSelf before any notification or bubble is created.
         */
        fun stop(context: Context) {
            context.startService(Intent(context, OverlayService::class.java).setAction(ACTION_STOP))
        }
    }

    /**
     * IDLE and ERROR both treat a tap as "start recording", while PROCESSING ignores taps until
     * delivery or an error moves the state on.
     */
    private enum class State { IDLE, RECORDING, PROCESSING, ERROR }

    private lateinit var wm: WindowManager
    private var bubble: TextView? = null
    /**
     * Kept apart from bubble being non-null because addView can throw, leaving a created but
     * unattached view.
     */
    private var bubbleAdded = false
    private lateinit var params: WindowManager.LayoutParams
    private var state = State.IDLE
    /**
     * Non-null only between a successful rec.start() and the stop in stopAndProcess.
     */
    private var recorder: WavRecorder? = null
    private lateinit var dictionary: Dictionary
    private lateinit var prefs: Prefs
    /**
     * The SupervisorJob keeps one failed job from cancelling the scope; onDestroy cancels it so
     * pending work does not outlive the service.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var tone: ToneGenerator? = null
    /**
     * Holds the pending revert posted by flashError so that setState or a later flashError can
     * remove it.
     */
    private var errorRevert: Runnable? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        prefs = Prefs(this)
        dictionary = Dictionary.load(this)
        // Creating a ToneGenerator can throw; a null leaves beep as a silent no-op. Volume 80 is
        // on ToneGenerator's 0–100 scale.
        tone = try { ToneGenerator(AudioManager.STREAM_MUSIC, 80) } catch (_: Exception) { null }
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        startForegroundNotification()
        // Repeated start commands reuse the existing bubble, and only the first one checks the
        // overlay permission and adds the view.
        if (bubble == null) {
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "Нет права «поверх других приложений»", Toast.LENGTH_LONG).show()
                stopSelf()
                return START_NOT_STICKY
            }
            addBubble()
        }
        return START_STICKY
    }

    private fun startForegroundNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every start command; registering a channel with the same id again does not
        // create a duplicate.
        val ch = NotificationChannel(CHANNEL, getString(R.string.notif_channel),
            NotificationManager.IMPORTANCE_LOW)
        nm.createNotificationChannel(ch)
        val stopIntent = PendingIntent.getService(this, 1,
            Intent(this, OverlayService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        val notif = Notification.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .addAction(Notification.Action.Builder(null, "Стоп", stopIntent).build())
            .setOngoing(true)
            .build()
        // The microphone service type is passed on Q and later so the service may record while in
        // the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    private fun addBubble() {
        val tv = TextView(this).apply {
            textSize = 13f
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_bubble)
        }
        bubble = tv
        // Converts 32 dp to pixels; for example, a density of 2.75 gives (32 × 2.75).toInt() = 88
        // px per side.
        val size = (32 * resources.displayMetrics.density).toInt()
        params = WindowManager.LayoutParams(
            size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = 24
            y = 240
        }
        // The listener and the look are set before addView; if attaching fails, the service stops
        // itself.
        attachTouch()
        renderState()
        try {
            wm.addView(tv, params)
            bubbleAdded = true
        } catch (e: Exception) {
            Toast.makeText(this, "Не удалось показать пузырёк: ${e.message}", Toast.LENGTH_LONG).show()
            stopSelf()
        }
    }

    /**
     * Retries attaching a bubble whose earlier addView failed; a second failure is swallowed and
     * the bubble stays detached.
     */
    private fun ensureBubble() {
        val b = bubble ?: return
        if (!bubbleAdded) {
            try { wm.addView(b, params); bubbleAdded = true } catch (_: Exception) {}
        }
    }

    private fun attachTouch() {
        val slop = ViewConfiguration.get(this).scaledTouchSlop
        // These locals are captured by the listener lambda, so they persist from ACTION_DOWN
        // through the rest of that gesture.
        var lastX = 0f; var lastY = 0f; var startX = 0; var startY = 0
        var downTime = 0L
        bubble?.setOnTouchListener { _, ev ->
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = ev.rawX; lastY = ev.rawY
                    startX = params.x; startY = params.y
                    downTime = System.currentTimeMillis()
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // The new position is the position at touch-down plus the finger's total
                    // offset, so the bubble follows the finger without jumping.
                    params.x = startX + (ev.rawX - lastX).toInt()
                    params.y = startY + (ev.rawY - lastY).toInt()
                    try { wm.updateViewLayout(bubble, params) } catch (_: Exception) {}
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // A tap needs the up point within slop of the down point and under 500 ms. For
                    // example, with a slop of 24 px, lifting 10 px away after 300 ms counts. Only
                    // the down and up positions are compared, not the path between them.
                    val moved = abs(ev.rawX - lastX) > slop || abs(ev.rawY - lastY) > slop
                    val quick = (System.currentTimeMillis() - downTime) < 500
                    if (!moved && quick) onBubbleTap()
                    true
                }
                else -> false
            }
        }
    }

    private fun onBubbleTap() {
        when (state) {
            State.RECORDING -> stopAndProcess()
            State.PROCESSING -> { /* ignore */ }
            else -> startRecording()
        }
    }

    private fun startRecording() {
        // Precondition failures only flash an error; no recorder is created and the state goes to
        // ERROR.
        if (!prefs.hasKey) { flashError("Нет ключа Groq — открой приложение"); return }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            flashError("Нет доступа к микрофону")
            return
        }
        val rec = WavRecorder(cacheDir).apply {
            // The guard keeps the limit callback from stopping again after a tap has already moved
            // the state to PROCESSING.
            onLimitReached = { if (state == State.RECORDING) stopAndProcess() }
        }
        if (!rec.start()) { flashError("Микрофон занят"); return }
        recorder = rec
        setState(State.RECORDING)
        beep(ToneGenerator.TONE_PROP_BEEP)
    }

    private fun stopAndProcess() {
        val rec = recorder ?: return
        // PROCESSING is set before stopping so that taps during the upload are ignored.
        setState(State.PROCESSING)
        beep(ToneGenerator.TONE_PROP_BEEP2)
        val wav = rec.stop()
        recorder = null
        if (wav == null) { flashError("Запись не удалась"); return }
        // The key and the correction flag are read on the main thread before the coroutine starts.
        val key = prefs.groqKey
        val correct = prefs.correctionEnabled
        scope.launch {
            try {
                val client = GroqClient(key, dictionary)
                val raw = client.transcribe(wav)
                // A blank transcript deletes the WAV and flashes an error without writing history.
                if (raw.isBlank()) { wav.delete()
                    withContext(Dispatchers.Main) { flashError("Тишина — ничего не распознал") }; return@launch }
                var text = raw
                if (correct) {
                    // If correction throws, the uncorrected transcript is used.
                    try { text = client.correct(raw) } catch (_: Exception) { /* keep raw */ }
                }
                // The duration is taken from the file before it is deleted below.
                val duration = rec.durationSeconds(wav)
                History.log(this@OverlayService, raw, text, duration)
                wav.delete()
                withContext(Dispatchers.Main) { deliver(text) }
            } catch (e: Exception) {
                ErrorLog.log(this@OverlayService, "TRANSCRIBE", "Распознавание не удалось", e)
                History.saveFailed(this@OverlayService, wav)
                wav.delete()
                withContext(Dispatchers.Main) {
                    flashError("Groq: " + (e.message ?: "ошибка") + " — открой NeoWhisper, там «Показать ошибку»")
                }
            }
        }
    }

    /**
     * The clipboard copy and the insertion are tried independently, and the toast depends on both
     * outcomes. For example, with the service present, insert false and clip true, the user is
     * told to paste manually.
     */
    private fun deliver(text: String) {
        var clip = false
        try {
            InsertionAccessibilityService.setClipboard(this, text)
            clip = true
        } catch (e: Exception) {
            ErrorLog.log(this, "CLIPBOARD", "Не удалось положить в буфер", e)
        }
        val svc = InsertionAccessibilityService.instance
        var inserted = false
        if (svc != null) {
            try {
                inserted = svc.insertIntoFocused(text)
            } catch (e: Exception) {
                ErrorLog.log(this, "INSERT", "Вставка в поле упала", e)
            }
        }
        val msg = when {
            inserted -> null
            svc == null && clip -> "Текст в буфере. Включи «Службу доступности» для авто-вставки."
            svc == null -> "Не удалось ни вставить, ни скопировать — открой NeoWhisper (Показать ошибку)."
            clip -> "Текст в буфере — вставь вручную (зажми поле → Вставить)."
            else -> "Не удалось вставить и буфер недоступен — открой NeoWhisper (Показать ошибку)."
        }
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
        // Re-attaches the bubble if needed before returning to IDLE.
        ensureBubble()
        setState(State.IDLE)
    }

    private fun setState(s: State) {
        state = s
        // Cancels any pending error revert so that a stale timer is not left queued.
        errorRevert?.let { bubble?.removeCallbacks(it) }
        renderState()
    }

    private fun flashError(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        beep(ToneGenerator.TONE_SUP_ERROR)
        state = State.ERROR
        renderState()
        errorRevert?.let { bubble?.removeCallbacks(it) }
        // The revert fires after 3000 ms and only acts if the state is still ERROR, so a recording
        // started in the meantime is not reset.
        val r = Runnable { if (state == State.ERROR) setState(State.IDLE) }
        errorRevert = r
        bubble?.postDelayed(r, 3000)
    }

    private fun renderState() {
        val b = bubble ?: return
        // The else branch covers IDLE.
        val (emoji, color) = when (state) {
            State.RECORDING -> "🔴" to R.color.bubble_rec
            State.PROCESSING -> "⏳" to R.color.bubble_proc
            State.ERROR -> "❗" to R.color.bubble_err
            else -> "🎙" to R.color.bubble_idle
        }
        b.text = emoji
        // Tints the existing background drawable rather than replacing it, keeping bg_bubble's
        // shape.
        b.background?.setTint(ContextCompat.getColor(this, color))
    }

    private fun beep(type: Int) {
        try { tone?.startTone(type, 150) } catch (_: Exception) { /* a beep must never break dictation */ }
    }

    override fun onDestroy() {
        running = false
        // The scope is cancelled first so an in-flight job cannot deliver into a destroyed
        // service. Then any active recording is stopped and the view is removed only if it was
        // attached.
        scope.cancel()
        recorder?.stop()
        try { if (bubble != null && bubbleAdded) wm.removeView(bubble) } catch (_: Exception) {}
        bubbleAdded = false
        tone?.release()
        super.onDestroy()
    }
}
