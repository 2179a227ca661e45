package ru.torrevio.neowhisper

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/**
 * Захват микрофона напрямую в WAV 16 kHz mono PCM 16-bit.
 * Пишем PCM в файл в кеше, затем заголовок RIFF/WAVE.
 */
class WavRecorder(private val cacheDir: File) {

    companion object {
        // Жёсткий потолок длительности записи, секунды.
        const val MAX_SECONDS = 600
    }

    private val sampleRate = 16000
    private var recorder: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Cleared by stop() and by the writer loop itself, and read by both threads.
     */
    @Volatile private var recording = false
    private var outFile: File? = null
    private val main = Handler(Looper.getMainLooper())
    var onLimitReached: (() -> Unit)? = null

    fun isRecording() = recording

    /** @return true при успехе; false, если не удалось начать запись. */
    fun start(): Boolean {
        val minBuf = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuf <= 0) return false
        // 16000 samples × 2 bytes = 32000 bytes, one second of audio.
        val bufSize = maxOf(minBuf, sampleRate * 2) // мин. 1 с
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize
            )
        } catch (e: Exception) {
            return false
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            return false
        }

        val f = File.createTempFile("neowhisper_", ".wav", cacheDir)
        outFile = f
        val raf = RandomAccessFile(f, "rw")
        // Reserves the header so PCM starts at offset 44; the real sizes are known only after
        // capture ends.
        raf.write(ByteArray(44)) // заголовок-заглушка, позже переписываем

        recorder = rec
        recording = true
        try {
            rec.startRecording()
        } catch (e: Exception) {
            // Не удалось начать запись — освобождаем ресурсы и сообщаем о неудаче.
            recording = false
            rec.release()
            recorder = null
            raf.close()
            return false
        }

        val t = Thread {
            val buf = ByteArray(bufSize)
            var total = 0L
            // 16000 × 2 × 600 = 19,200,000 bytes; the check follows the write, so the file may
            // exceed this by less than one buffer.
            val maxBytes = sampleRate.toLong() * 2 * MAX_SECONDS
            try {
                while (recording) {
                    val n = rec.read(buf, 0, buf.size)
                    if (n > 0) {
                        raf.write(buf, 0, n)
                        total += n
                    } else if (n < 0) break // ошибка чтения: уходим из цикла, закрываем файл ниже
                    if (total >= maxBytes) {
                        // Жёсткий лимит: останавливаем запись и уведомляем через главный поток.
                        recording = false
                        // Posted so onLimitReached runs on the main thread, not the capture
                        // thread; the loop ends on its next check.
                        main.post { onLimitReached?.invoke() }
                    }
                }
            } catch (e: Exception) {
                // уходим из цикла, закрываем файл ниже
            } finally {
                // Runs in finally so the file gets a header matching the bytes actually written,
                // even after a read error.
                try { writeWavHeader(raf, total) } catch (e: Exception) { /* best effort */ }
                raf.close()
            }
        }
        t.start()
        thread = t
        return true
    }

    /** Остановить и вернуть WAV-файл; повторный вызов вернёт null. */
    fun stop(): File? {
        // No thread means never started or already stopped.
        val t = thread ?: return null
        recording = false
        // Waits at most 2.5 s for the writer to finish the header; stop() continues either way.
        try { t.join(2500) } catch (e: InterruptedException) { /* best effort */ }
        thread = null
        try { recorder?.stop() } catch (e: Exception) { /* могло уже оборваться */ }
        recorder?.release()
        recorder = null
        return outFile
    }

    /** Длительность готового WAV, секунды (= payload/sampleRate/2). */
    fun durationSeconds(wav: File): Int = try {
        (maxOf(0L, wav.length() - 44) / (sampleRate * 2)).toInt()
    } catch (e: Exception) { 0 }

    private fun writeWavHeader(raf: RandomAccessFile, pcmLen: Long) {
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        val byteRate = sampleRate * 2
        h.put("RIFF".toByteArray(Charsets.US_ASCII))
        // RIFF size excludes its own 8 bytes: 36 header bytes plus data, e.g. 32036 for one
        // second.
        h.putInt((36 + pcmLen).toInt())
        h.put("WAVE".toByteArray(Charsets.US_ASCII))
        h.put("fmt ".toByteArray(Charsets.US_ASCII))
        h.putInt(16)            // subchunk1 size
        h.putShort(1)           // PCM
        h.putShort(1)           // mono
        h.putInt(sampleRate)
        h.putInt(byteRate)
        h.putShort(2)           // block align
        h.putShort(16)          // bits per sample
        h.put("data".toByteArray(Charsets.US_ASCII))
        // Fits in Int: the cap limits data to 19.2 MB.
        h.putInt(pcmLen.toInt())
        raf.seek(0)
        raf.write(h.array())
    }
}
