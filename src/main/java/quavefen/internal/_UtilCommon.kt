package quavefen.internal

import java.io.Closeable
import java.io.InterruptedIOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Runs [block] on [context] (default [Dispatchers.IO]) and, on cancellation, **interrupts the blocking
 * thread** so a stuck blocking call (a socket read, a disk flush) unwinds instead of running to
 * completion.
 *
 * An [InterruptedIOException] raised after the caller's own job ([kotlinx.coroutines.job], read inside
 * `withContext`) was cancelled is rethrown as an [InterruptedException], which `runInterruptible`
 * reports as cancellation.
 */
@InternalApi
public suspend fun <T> runIoInterruptible(context: CoroutineContext = Dispatchers.IO, block: () -> T): T =
    withContext(context) {
        // Taken inside withContext so it is the job that is cancelled when the caller cancels.
        val job = coroutineContext.job
        // On cancellation runInterruptible interrupts the thread running block.
        runInterruptible {
            try {
                block()
            } catch (e: InterruptedIOException) {
                // Guard on `job.isActive`: a blocking call that independently times out also surfaces as
                // this type while [job] is still running — let that propagate unchanged.
                if (job.isActive) throw e
                // runInterruptible turns InterruptedException into cancellation; the cause keeps
                // the original I/O error.
                throw InterruptedException().initCause(e)
            }
        }
    }

/** Marks the library's internal-but-public API: callers outside it opt in. */
@RequiresOptIn(level = RequiresOptIn.Level.ERROR)
@Retention(AnnotationRetention.BINARY)
annotation class InternalApi

/** Closes this, swallowing the failure. */
internal fun Closeable.closeQuietly() {
    // Only Exception is swallowed; an Error still propagates.
    try {
        close()
    } catch (e: Exception) {
    }
}
