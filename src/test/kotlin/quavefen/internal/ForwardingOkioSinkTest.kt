package quavefen.internal

import kotlin.test.Test
import kotlin.test.assertEquals
import okio.Buffer
import okio.Sink

class ForwardingOkioSinkTest {
    @Test
    fun forwardsWritesFlushAndClose() {
        val target = Buffer()
        val events = mutableListOf<String>()
        val delegate = object : Sink by target {
            override fun flush() { events += "flush" }
            override fun close() { events += "close" }
        }
        val sink = object : ForwardingOkioSink(delegate) {
            override fun write(source: Buffer, byteCount: Long) {
                events += "write $byteCount"
                super.write(source, byteCount)
            }
        }
        sink.write(Buffer().writeUtf8("hello"), 5)
        sink.flush()
        sink.close()
        assertEquals("hello", target.readUtf8())
        assertEquals(listOf("write 5", "flush", "close"), events)
    }
}
