/*
 * Exercises GroqClient against a MockWebServer that the GroqServer rule installs as the API base.
 * It covers the multipart transcription request and the cleanup of its transcript, and the JSON
 * chat request for correction together with its answer guard. It also covers HTTP errors surfacing
 * as IOException with a labelled status, and key validation through the models endpoint.
 */
package ru.torrevio.neowhisper

import java.io.File
import java.io.IOException

import okhttp3.mockwebserver.MockResponse

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GroqClientTest {
    @get:Rule val groq = GroqServer()
    private val server get() = groq.server
    private val dictionary = Dictionary.load(RuntimeEnvironment.getApplication())
    private val client = GroqClient("k1", dictionary)

    @Test
    fun transcribeSendsFormWithKeyAndReturnsCleanedText() {
        // Surrounding spaces, a repeated sentence and a trailing framing phrase are all removed,
        // leaving one sentence.
        server.enqueue(MockResponse().setBody("""{"text":" Пишу на котлин. Пишу на котлин. Спасибо за просмотр! "}"""))
        val wav = File.createTempFile("rec", ".wav").apply { writeBytes(byteArrayOf(82, 73, 70, 70)) }
        assertEquals("Пишу на котлин.", client.transcribe(wav))
        val req = server.takeRequest()
        assertEquals("/openai/v1/audio/transcriptions", req.path)
        assertEquals("Bearer k1", req.getHeader("Authorization"))
        val body = req.body.readUtf8()
        // Model and language are matched as whole form values, framed by the multipart blank line
        // and a line end. The file part must carry the temp file's name, and the file's bytes must
        // reach the body.
        for (part in listOf("\r\n\r\nwhisper-large-v3\r\n", "\r\n\r\nru\r\n", dictionary.glossaryPrompt(),
            "name=\"file\"; filename=\"${wav.name}\"", "RIFF")) {
            assertTrue(part, body.contains(part))
        }
    }

    @Test
    fun httpErrorThrowsIOExceptionWithStatus() {
        server.enqueue(MockResponse().setResponseCode(500).setBody("down"))
        val e = assertThrows(IOException::class.java) { client.transcribe(File.createTempFile("rec", ".wav")) }
        assertTrue(e.message!!.startsWith("STT HTTP 500"))
        server.enqueue(MockResponse().setResponseCode(429))
        // Transcription errors carry the STT label and chat errors the LLM label, each followed by
        // the status code.
        assertTrue(assertThrows(IOException::class.java) { client.correct("x") }.message!!.startsWith("LLM HTTP 429"))
    }

    @Test
    fun correctSendsMappingAndMarkedTextAndGuardsAnswer() {
        server.enqueue(completion("Пишу на Kotlin."))
        assertEquals("Пишу на Kotlin.", client.correct("пишу на котлин"))
        val sent = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals(GroqClient.LLM_MODEL, sent.getString("model"))
        val messages = sent.getJSONArray("messages")
        assertTrue(messages.getJSONObject(0).getString("content").endsWith(dictionary.mappingLines()))
        assertTrue(messages.getJSONObject(1).getString("content").endsWith("---НАЧАЛО---\nпишу на котлин\n---КОНЕЦ---"))

        // A "length" finish reason marks a cut-off answer, so correct returns the raw input
        // unchanged.
        server.enqueue(completion("Пишу на", "length"))
        assertEquals("пишу на котлин", client.correct("пишу на котлин"))
    }

    @Test
    fun validateKeyAsksModels() {
        server.enqueue(MockResponse().setBody("""{"data":[]}"""))
        // Surrounding spaces are trimmed before the key goes into the header.
        assertTrue(GroqClient.validateKey(" good "))
        val req = server.takeRequest()
        assertEquals("/openai/v1/models", req.path)
        assertEquals("Bearer good", req.getHeader("Authorization"))
        server.enqueue(MockResponse().setResponseCode(401))
        assertFalse(GroqClient.validateKey("bad"))
        assertFalse(GroqClient.validateKey("  "))
        // The blank key is rejected without a request, so only two requests reached the server.
        assertEquals(2, server.requestCount)
    }

}
