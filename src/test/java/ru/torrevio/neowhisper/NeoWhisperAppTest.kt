/*
 * Checks that the crash handler installed by the application in onCreate writes a CRASH entry with
 * the thread name and message to ErrorLog. The handler must then pass the same throwable on to the
 * handler that was installed before it.
 */
package ru.torrevio.neowhisper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NeoWhisperAppTest {

    @Test
    fun crashIsLoggedThenHandedOn() {
        val app = RuntimeEnvironment.getApplication() as NeoWhisperApp
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = ArrayList<Throwable>()
        try {
            // Installed before onCreate so the app wraps this recorder. The finally block restores
            // the JVM-wide handler for the other tests.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
            app.onCreate()
            val boom = IllegalStateException("boom")
            // Invoked directly, naming a thread that is never started, so no real crash takes
            // place.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker-7"), boom)
            val log = ErrorLog.read(app)!!
            assertTrue(log.contains("[CRASH]") && log.contains("worker-7") && log.contains("boom"))
            assertEquals(listOf<Throwable>(boom), handedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
