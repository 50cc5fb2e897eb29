package llc.itdev.incy.service

/**
 * Where log lines go besides the app log file: standard error.
 */
object LogSink {
    enum class Level { DEBUG, INFO, WARNING, ERROR }

    fun log(level: Level, message: String, source: String) = append("$source ${level.name.first()} $message")

    fun append(line: String) = System.err.println(line)
}
