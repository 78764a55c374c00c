package quavefen.internal

import okio.Buffer
import okio.Sink
import okio.Timeout

/**
 * Pass-through [Sink] base that forwards every call to [delegate]; subclasses override what they
 * need to observe.
 */
internal open class ForwardingOkioSink(private val delegate: Sink) : Sink {
    /**
     * Byte count and buffer pass through unchanged; overrides must still forward them for data to
     * reach the delegate.
     */
    override fun write(source: Buffer, byteCount: Long) = delegate.write(source, byteCount)
    override fun flush() = delegate.flush()
    override fun timeout(): Timeout = delegate.timeout()
    override fun close() = delegate.close()
}
