/*
 * Registers a process-wide crash handler at startup that logs each uncaught exception, then passes
 * it on.
 */
package ru.torrevio.neowhisper

import android.app.Application

class NeoWhisperApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Глобальный перехват необработанных падений → лог ошибок, затем прежний обработчик.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            ErrorLog.log(this, "CRASH", "Необработанный сбой в потоке ${t.name}", e)
            // When no handler was installed before, prev is null and the crash is only logged.
            prev?.uncaughtException(t, e)
        }
    }
}
