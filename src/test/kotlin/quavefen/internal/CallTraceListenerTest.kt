package quavefen.internal

import kmpcommon.log.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.Request

class CallTraceListenerTest {
    @Test
    fun tracesOnlyTaggedCalls() = MockWebServer().use { server ->
        server.enqueue(MockResponse(code = 201))
        server.enqueue(MockResponse())
        server.start()
        val lines = mutableListOf<String>()
        val client = OkHttpClient.Builder().eventListenerFactory(CallTraceListener.factory).build()
        val log = HttpCallLog(Logger { _, message, _ -> lines += message }, "traced")
        client.newCall(Request(server.url("/")).withCallLog(log)).execute().close()
        val id = lines.first().substringBefore(' ')
        assertTrue(id.startsWith("http#") && lines.all { it.startsWith("$id ") && it.endsWith(" traced") }, "$lines")
        for (stage in listOf("call start", "connecting", "request sent", "response headers 201")) {
            assertTrue(lines.any { " $stage " in it }, stage)
        }
        val traced = lines.size
        client.newCall(Request(server.url("/"))).execute().close()
        assertEquals(traced, lines.size)
    }
}
