package quavefen.internal

import kmpcommon.log.Logger
import kotlin.concurrent.atomics.AtomicLong
import kotlin.concurrent.atomics.incrementAndFetch
import kotlin.time.TimeSource

/**
 * A per-request correlated logger that prefixes every line with the call's stage and monotonic
 * elapsed time since the call began. Using a stable sequence number (`#id`) instead of a thread name
 * means a request's events stay greppable **across threads** — merged into the one [logger] yet
 * unambiguously tied to their call.
 */
internal class HttpCallLog(
    private val logger: Logger,
    private val label: String,
) {
    /**
     * Ids start at 1 and come from a counter shared by every instance, so each call has its own
     * number.
     */
    private val id: Long = nextId.incrementAndFetch()
    /**
     * Monotonic time ignores wall-clock changes, so elapsed values never go backwards.
     */
    private val start = TimeSource.Monotonic.markNow()

    /** Logs one call phase with the call id, elapsed milliseconds and label. */
    fun log(level: Logger.Level, stage: String, throwable: Throwable? = null) {
        // Example: "http#3 request sent +42ms GET /a".
        logger.log(level, "http#$id $stage +${start.elapsedNow().inWholeMilliseconds}ms $label", throwable)
    }

    private companion object {
        val nextId = AtomicLong(0)
    }
}
