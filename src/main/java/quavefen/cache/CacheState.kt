/*
 * Holds the in-memory LRU index of cache entries, their summed byte size and the journal writer,
 * all behind one coroutine Mutex. Every access goes through withState, which runs a block on a
 * fresh StateAccessor while the lock is held, so map, size and op-count changes are serialized.
 * init must run once with a parsed journal before commitEntry or removeEntry. touchEntry,
 * commitEntry and removeEntry each update the map, append a journal record and bump the op count.
 * An IOException from a write drops the writer and stops journaling until a new writer is set.
 */
package quavefen.cache

import java.io.IOException
import java.util.LinkedHashMap

import kmpcommon.log.Logger

import quavefen.internal.closeQuietly

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okio.Sink

internal class CacheState(
  initialMaxSize: Long,
  private val valueCount: Int,
  logger: Logger? = null,
) {
  private val mutex = Mutex()

  // @GuardedBy(mutex)
  private val _lruEntriesByKeys: LinkedHashMap<String, FileCacheEntry> = linkedMapOf()

  // @GuardedBy(mutex)
  private var _fileSize: Long = 0

  // @GuardedBy(mutex)
  private var journalWriter: JournalWriter? = null

  // @GuardedBy(mutex)
  private var journalOpCount: Int = 0

  // @GuardedBy(mutex)
  private var hasJournalErrors: Boolean = false

  internal var logger: Logger? = logger
    private set

  private var initialized = false

  private var closed = false
  private var mostRecentTrimFailed = false
  private var mostRecentRebuildFailed = false
  private var maxSize: Long = initialMaxSize
  private var _editorInc = 0

  inner class StateAccessor internal constructor() {
    fun journalError(e: IOException) {
      // Only the first failure is logged; later failures while the flag stays set are silent.
      if (!this@CacheState.hasJournalErrors) {
        logger?.log(
          Logger.Level.WARN,
          "cache journal write failed — cache persistence disabled until restart",
          e,
        )
      }
      this@CacheState.hasJournalErrors = true
      // Dropping the writer closes its sink; later operations still update memory but skip journal
      // writes through the null writer.
      setJournalWriter(null)
    }

    val maxSize: Long
      get() = this@CacheState.maxSize
    val size: Long
      get() = _fileSize
    val isInitialized: Boolean
      get() = initialized

    fun init(journalFileState: JournalFileState) {
      check(!initialized)
      _lruEntriesByKeys.putAll(journalFileState.entries)
      // For example, entries with sizes [10, 5] and [7] give a total of 22.
      _fileSize = journalFileState.entries.values.sumOf { entry -> entry.cleanFiles.sumOf { it.second } }
      this@CacheState.journalOpCount = journalFileState.opCount
      initialized = true
    }

    val isClosed: Boolean
      get() = closed

    fun close() {
      closed = true
      setJournalWriter(null)
    }

    fun hasJournalErrors(): Boolean {
      return this@CacheState.hasJournalErrors
    }

    var mostRecentTrimFailed: Boolean
      get() = this@CacheState.mostRecentTrimFailed
      set(value) {
        this@CacheState.mostRecentTrimFailed = value
      }
    var mostRecentRebuildFailed: Boolean
      get() = this@CacheState.mostRecentRebuildFailed
      set(value) {
        this@CacheState.mostRecentRebuildFailed = value
      }
    var journalOpCount: Int
      get() = this@CacheState.journalOpCount
      set(value) {
        this@CacheState.journalOpCount = value
      }

    fun hasJournalWriter(): Boolean {
      return journalWriter != null
    }

    fun setJournalWriter(writer: Sink?) {
      // After close only clearing is allowed; installing a new writer throws
      // IllegalStateException.
      check(writer == null || !closed) { "Cache closed" }
      // The old sink is closed before replacement, and errors from closing it are ignored.
      journalWriter?.sink?.closeQuietly()
      journalWriter = writer?.let { JournalWriter(it) }
      writer?.let {
        // We throw away any errors on failed writes as soon as the journal
        // writer is recreated
        this@CacheState.hasJournalErrors = false
      }
    }

    fun getEntry(key: String): FileCacheEntry? {
      return _lruEntriesByKeys[key]
    }

    fun getOldestEntry(): FileCacheEntry? {
      // The first key in insertion order is the one least recently touched or committed.
      return _lruEntriesByKeys.entries.firstOrNull()?.value
    }

    fun entriesIterator(): Iterator<FileCacheEntry> {
      // This walks the live map oldest-first; changing the map structurally during iteration makes
      // the iterator throw ConcurrentModificationException.
      return _lruEntriesByKeys.values.iterator()
    }

    fun entriesCount(): Int {
      return _lruEntriesByKeys.size
    }

    fun genEditorId(): Int {
      // Pre-increment makes the first id 1, above the default latestCommitEditorId of 0.
      return ++_editorInc
    }

    suspend fun touchEntry(key: String): FileCacheEntry? {
      // Removing and reinserting moves the key to the end, which marks it most recent; an unknown
      // key changes nothing and writes no record.
      val entry = _lruEntriesByKeys.remove(key)
      if (entry != null) {
        _lruEntriesByKeys[key] = entry
        try {
          journalWriter?.writeRead(key)
          // With no writer the safe call skips the write, but the count still rises.
          this@CacheState.journalOpCount++
        } catch (e: IOException) {
          journalError(e)
        }
      }
      return entry
    }

    private fun checkOpen() {
      check(initialized) { "!initialized" }
      check(!closed) { "cache closed" }
    }

    suspend fun commitEntry(
      entry: FileCacheEntry,
    ) {
      checkOpen()

      // Insert the entry into the LRU list.
      check(entry.cleanFiles.size == valueCount)
      val oldEntry = _lruEntriesByKeys.remove(entry.key)
      // Commits for one key must carry strictly increasing editor ids.
      check(oldEntry == null || oldEntry.latestCommitEditorId < entry.latestCommitEditorId)
      _lruEntriesByKeys[entry.key] = entry

      // Update the journal file.
      val oldSize = oldEntry?.cleanFiles?.sumOf { it.second } ?: 0L
      val newSize = entry.cleanFiles.sumOf { it.second }
      // Only the difference is applied: an old size of 30 and a new size of 50 add 20.
      _fileSize += (newSize - oldSize)
      try {
        journalWriter?.writeCommit(entry)
        this@CacheState.journalOpCount++
      } catch (e: IOException) {
        journalError(e)
      }
    }

    suspend fun removeEntry(key: String): FileCacheEntry? {
      checkOpen()

      // Remove the entry from the LRU list.
      val entry = _lruEntriesByKeys.remove(key)
      if (entry != null) {
        // Update the journal file.
        _fileSize -= entry.cleanFiles.sumOf { it.second }
        try {
          journalWriter?.writeRemove(entry.key)
          this@CacheState.journalOpCount++
        } catch (e: IOException) {
          journalError(e)
        }
      }
      return entry
    }
  }

  /**
   * The accessor is an inner class, so it works directly on this instance's fields.
   */
  suspend fun <T> withState(block: suspend StateAccessor.() -> T): T = mutex.withLock { StateAccessor().block() }
}
