package llc.itdev.incy

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File

/**
 * Opens the SQLite database file and creates the servers and subscriptions tables it lacks.
 */
object IncyDatabase {
    fun open(file: File): SqlDriver {
        file.parentFile?.mkdirs()
        val driver = JdbcSqliteDriver("jdbc:sqlite:${file.absolutePath}")
        val schema = IncyDatabase::class.java.getResource("/schema.sql")!!.readText()
        schema.split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { driver.execute(null, it, 0) }
        return driver
    }
}
