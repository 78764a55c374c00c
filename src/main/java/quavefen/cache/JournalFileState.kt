/*
 * Carries the result of reading a journal: the surviving entries in LRU order, the record count,
 * and whether input ended cleanly.
 */
package quavefen.cache

import java.util.LinkedHashMap

class JournalFileState(
  private val appVersion: Int,
  private val valueCount: Int,
  val opCount: Int,
  val isComplete: Boolean,
  val entries: LinkedHashMap<String, FileCacheEntry>,
) {
  companion object
}
