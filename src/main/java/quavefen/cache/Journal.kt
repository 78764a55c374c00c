/*
 * Replays a journal from an okio Source into the entries that survive, kept in LRU order. The five
 * header lines are checked, then each CM, RD or RM record is applied as a commit, a read or a
 * remove. Reading stops at end of input, and the buffer is closed on return.
 */
package quavefen.cache

import java.io.EOFException
import java.io.IOException

import okio.Source
import okio.buffer

fun Source.readJournalFile(
  expectAppVersion: Int,
  expectValueCount: Int,
): JournalFileState = buffer().use { reader ->
  require(expectValueCount > 0)
  val magic = reader.readUtf8LineStrict()
  val version = reader.readUtf8LineStrict()
  val appVersionString = reader.readUtf8LineStrict()
  val valueCountString = reader.readUtf8LineStrict()
  val blank = reader.readUtf8LineStrict()
  // A mismatch in the marker, the format "1", the app version or the value count rejects the whole
  // file, and so does a non-empty fifth line.
  if (
    "quavefen.cache.DiskLruCache" != magic ||
    "1" != version ||
    expectAppVersion.toString() != appVersionString ||
    expectValueCount.toString() != valueCountString ||
    blank.isNotEmpty()
  ) {
    throw IOException("unexpected journal header: [$magic, $version, $appVersionString, $valueCountString, $blank]")
  }
  val entriesByKeys = linkedMapOf<String, FileCacheEntry>()
  // Counts record lines, not distinct entries; this becomes opCount.
  var lineCount = 0
  try {
    while (true) {
      val line = reader.readUtf8LineStrict()
      val parts = line.split(' ')
      if (parts.size < 2) {
        throw IOException("unexpected journal line: $line")
      }
      val key = parts[1]
      when (parts[0]) {
        "CM" -> {
          // With expectValueCount 2, "CM k a 10 b 20" leaves 4 parts after the tag and key.
          if (parts.size - 2 != expectValueCount * 2) {
            throw IOException("unexpected journal line: $line")
          }
          val entry = FileCacheEntry(
            key,
            List(expectValueCount) { parts[2 + it * 2] to (parts[3 + it * 2].toLongOrNull() ?: throw IOException("unexpected journal line: $line")) },
          )
          // Removing before inserting moves a recommitted key to the end.
          entriesByKeys.remove(key)
          entriesByKeys[key] = entry
        }
        "RD" -> {
          // An RD for an unknown key is ignored but still counted.
          val entry = entriesByKeys.remove(key)
          if (entry != null) {
            entriesByKeys[key] = entry
          }
        }
        "RM" -> {
          entriesByKeys.remove(key)
        }
        else -> throw IOException("unexpected journal line: $line")
      }
      lineCount++
    }
  } catch (e: EOFException) {
    // Reaching the end of the journal finishes reading.
  }
  // isComplete is false when a final line lacks its newline, because readUtf8LineStrict leaves
  // those bytes unread.
  JournalFileState(
    expectAppVersion,
    expectValueCount,
    lineCount,
    isComplete = reader.exhausted(),
    entries = entriesByKeys,
  )
}
