/*
 * Shared test support. It provides a JUnit rule that points the app's Groq base address at a
 * MockWebServer through a system property, a builder for chat completion replies, and a loop that
 * waits for background work by pumping the main looper.
 */
package ru.torrevio.neowhisper

import android.os.Looper

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** MockWebServer as the Groq API, reached through the groq.base setting. */
class GroqServer : ExternalResource() {
    val server = MockWebServer()

    override fun before() {
        server.start()
        // Set after start so the URL holds the server's real port; cleared in after so no later
        // test reaches a server that has shut down.
        System.setProperty("groq.base", server.url("/openai/v1").toString())
    }

    override fun after() {
        System.clearProperty("groq.base")
        server.shutdown()
    }
}

/** A chat completion answer as the API gives it. */
fun completion(content: String, finish: String = "stop") = MockResponse().setBody(JSONObject().put("choices",
    JSONArray().put(JSONObject().put("message", JSONObject().put("content", content)).put("finish_reason", finish)))
    .toString())

/** Runs the main looper until the condition holds, while background threads do their work. */
fun awaitMain(done: () -> Boolean) {
    // A ten-second limit. Each round sleeps 20 ms to let background threads work, then runs the
    // queued main-thread work.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // The condition is checked once more so that a timeout fails the test.
    assertTrue("condition not reached", done())
}
