// Stand-in for kmpcommon.log.Logger, the logging interface of the larger client's kmpcommon library,
// which no registry serves: only the members quavefen calls.
package kmpcommon.log

fun interface Logger {
    enum class Level { DEBUG, WARN }

    fun log(level: Level, message: String, throwable: Throwable?)
}
