/*
 * Holds one cache key, its (name, size) pairs, and its last committing editor id.
 */
package quavefen.cache

class FileCacheEntry(
  val key: String,
  val cleanFiles: List<Pair<String, Long>>,
  val latestCommitEditorId: Int = 0,
)
