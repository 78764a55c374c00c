/*
 * Serializes cache journal records into an okio Sink: a header block, then one line per commit,
 * read or remove. Each method builds its record in a fresh Buffer, passes it to the sink in one
 * write, checks that the buffer was drained, and flushes.
 */
package quavefen.cache

import okio.Buffer
import okio.Sink

/**
 * Appends mutations to `journal`:
 * `CM <key> <name> <size>…`, `RD <key>`, `RM <key>` + header lines written once.
 */
internal class JournalWriter(
    val sink: Sink,
) {
    fun writeHeader(appVersion: Int, valueCount: Int) {
        val b = Buffer()
        b.writeUtf8("quavefen.cache.DiskLruCache").writeByte('\n'.code)
        b.writeUtf8("1").writeByte('\n'.code)
        b.writeDecimalLong(appVersion.toLong()).writeByte('\n'.code)
        b.writeDecimalLong(valueCount.toLong()).writeByte('\n'.code)
        b.writeByte('\n'.code)
        sink.write(b, b.size)
        // Sink.write consumes the given bytes from the source, so the buffer must be empty
        // afterwards; otherwise this throws rather than leaving a partial line.
        check(b.size == 0L)
        sink.flush()
    }

    fun writeCommit(entry: FileCacheEntry) {
        val b = Buffer()
        b.writeUtf8("CM")
        b.writeByte(' '.code)
        b.writeUtf8(entry.key)
        b.writeByte(' '.code)
        // Key k with files (a,3),(b,7) yields "CM k a 3 b 7"; with no files the line keeps a
        // trailing space.
        entry.cleanFiles.forEachIndexed { index, (name, size) ->
            if (index > 0) b.writeByte(' '.code)
            b.writeUtf8(name)
            b.writeByte(' '.code)
            b.writeDecimalLong(size)
        }
        b.writeByte('\n'.code)
        sink.write(b, b.size)
        check(b.size == 0L)
        sink.flush()
    }

    fun writeRead(key: String) {
        val b = Buffer()
        b.writeUtf8("RD").writeByte(' '.code).writeUtf8(key).writeByte('\n'.code)
        sink.write(b, b.size)
        check(b.size == 0L)
        sink.flush()
    }

    fun writeRemove(key: String) {
        val b = Buffer()
        b.writeUtf8("RM").writeByte(' '.code).writeUtf8(key).writeByte('\n'.code)
        sink.write(b, b.size)
        check(b.size == 0L)
        sink.flush()
    }
}
