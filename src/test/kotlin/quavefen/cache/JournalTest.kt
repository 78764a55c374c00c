package quavefen.cache

import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okio.Buffer

class JournalTest {
  private val header = "quavefen.cache.DiskLruCache\n1\n1\n1\n\n"

  private fun read(journal: String, appVersion: Int = 1, valueCount: Int = 1) =
    Buffer().writeUtf8(journal).readJournalFile(appVersion, valueCount)

  @Test
  fun replaysWhatTheStateWroteInLruOrder() = runBlocking {
    val journal = Buffer()
    JournalWriter(journal).writeHeader(1, 1)
    val live = CacheState(1000, 1).withState {
      init(JournalFileState(1, 1, 0, true, linkedMapOf()))
      setJournalWriter(journal)
      for (key in listOf("alpha", "beta", "gamma")) commitEntry(FileCacheEntry(key, listOf("$key.0" to 10L), genEditorId()))
      touchEntry("alpha")
      removeEntry("beta")
      commitEntry(FileCacheEntry("gamma", listOf("gamma.0" to 20L), genEditorId()))
      entriesIterator().asSequence().map { it.key to it.cleanFiles }.toList()
    }
    val replayed = journal.readJournalFile(1, 1)
    assertEquals(listOf("alpha", "gamma"), live.map { it.first })
    assertEquals(live, replayed.entries.values.map { it.key to it.cleanFiles })
    assertEquals(6, replayed.opCount)
    assertTrue(replayed.isComplete)
  }

  @Test
  fun rejectsBadHeadersAndLines() {
    assertFailsWith<IOException> { read(header.replace("DiskLruCache", "Other")) }
    assertFailsWith<IOException> { read(header.replaceFirst("\n1\n", "\n2\n")) }
    assertFailsWith<IOException> { read(header, appVersion = 2) }
    assertFailsWith<IOException> { read(header, valueCount = 2) }
    for (line in listOf("XX a", "RD", "CM a a.0 1 a.1 2", "CM a a.0 big")) {
      assertFailsWith<IOException>(line) { read("$header$line\n") }
    }
  }

  @Test
  fun truncatedLastLineLeavesTheJournalIncomplete() {
    val state = read("${header}CM a a.0 5\nRM a\nCM b b.0 7\nCM c c.0")
    assertFalse(state.isComplete)
    assertEquals(3, state.opCount)
    assertEquals(listOf("b"), state.entries.keys.toList())
  }
}
