package quavefen.cache

import java.io.IOException
import kmpcommon.log.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.Sink

class CacheStateTest {
  private fun entry(key: String, size: Long, editorId: Int = 0) = FileCacheEntry(key, listOf("$key.0" to size), editorId)

  private fun empty() = JournalFileState(1, 1, 0, true, linkedMapOf())

  @Test
  fun tracksSizeAndLruOrder() = runBlocking {
    CacheState(1000, 1).withState {
      init(JournalFileState(1, 1, 2, true, linkedMapOf("a" to entry("a", 5), "b" to entry("b", 7))))
      assertEquals(12, size)
      assertEquals(2, entriesCount())
      commitEntry(entry("a", 3, genEditorId()))
      assertEquals(10, size)
      assertEquals("b", getOldestEntry()?.key)
      touchEntry("b")
      assertEquals("a", getOldestEntry()?.key)
      removeEntry("a")
      assertEquals(7, size)
      assertEquals(listOf("b"), entriesIterator().asSequence().map { it.key }.toList())
    }
  }

  @Test
  fun journalWriteFailureWarnsOnceAndDropsTheWriter() = runBlocking {
    val warnings = mutableListOf<String>()
    val failing = object : Sink by Buffer() {
      override fun write(source: Buffer, byteCount: Long) = throw IOException("disk full")
    }
    CacheState(1000, 1, Logger { level, message, _ -> warnings += "$level $message" }).withState {
      init(empty())
      setJournalWriter(failing)
      commitEntry(entry("a", 1))
      assertTrue(hasJournalErrors())
      assertFalse(hasJournalWriter())
      journalError(IOException("again"))
      assertEquals(1, warnings.size)
      assertTrue(warnings.single().startsWith("WARN "))
      setJournalWriter(Buffer())
      assertFalse(hasJournalErrors())
    }
  }

  @Test
  fun closeClosesTheJournalAndRefusesChanges(): Unit = runBlocking {
    var sinkClosed = false
    val sink = object : Sink by Buffer() {
      override fun close() { sinkClosed = true }
    }
    CacheState(1000, 1).withState {
      init(empty())
      setJournalWriter(sink)
      close()
      assertTrue(sinkClosed)
      assertFailsWith<IllegalStateException> { commitEntry(entry("a", 1)) }
      assertFailsWith<IllegalStateException> { setJournalWriter(Buffer()) }
    }
  }
}
