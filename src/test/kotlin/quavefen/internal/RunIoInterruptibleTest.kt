package quavefen.internal

import java.io.InterruptedIOException
import java.util.concurrent.CountDownLatch
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okio.Pipe
import okio.buffer
import org.junit.jupiter.api.Timeout

@OptIn(InternalApi::class)
@Timeout(30)
class RunIoInterruptibleTest {
    @Test
    fun cancellationInterruptsABlockedCall(): Unit = runBlocking {
        val blocked = CountDownLatch(1)
        val read = async(Dispatchers.Default) {
            runIoInterruptible {
                blocked.countDown()
                Pipe(8).source.buffer().readByte()
            }
        }
        blocked.await()
        read.cancel()
        assertFailsWith<CancellationException> { read.await() }
    }

    @Test
    fun timeoutWhileActiveComesOutUnchanged() = runBlocking {
        val failure = assertFailsWith<InterruptedIOException> { runIoInterruptible { throw InterruptedIOException("timeout") } }
        assertEquals("timeout", failure.message)
    }
}
