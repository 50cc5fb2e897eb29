/*
 * Reads and writes the subscriptions table with hand-written SQL on the given driver. select wraps
 * a query in a Query object whose listeners are registered under the "subscriptions" key. Every
 * write calls notifyQueries with that key, so flows from observeAll query the table again. Rows
 * pass from cursor to the Subscriptions row class to the Subscription model and back through the
 * two toRow functions and toModel. Calls that block run on Dispatchers.IO through io.
 */
package llc.itdev.incy.data.local

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import llc.itdev.incy.Subscriptions
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionUserInfo

/**
 * The subscriptions table, read and written through the Subscriptions row class.
 */
class SubscriptionLocalDataSource(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * The column order must match the cursor indices in toRow(cursor) and the order of the values
     * list in write; a new column must be added in all three places.
     */
    private val columns = "id, name, customName, profileName, routingProfileName, url, hwid, isEnabled, " +
        "lastUpdated, updateInterval, serversCount, supportURL, webPageURL, announceURL, announce, " +
        "userInfoUpload, userInfoDownload, userInfoTotal, userInfoExpire, createdAt, orderIndex, showOnHome, " +
        "importedViaCrypt1, fallbackHostsCsv, hideUrl, hideCheck, bannerText, bannerButtonText, " +
        "bannerButtonUrl, bannerBgColor, bannerButtonColor"

    /**
     * where is spliced into the SQL text, and args are bound as strings to its ? marks in order.
     * Results are always sorted by orderIndex, then by createdAt.
     */
    private fun select(where: String = "", vararg args: String): Query<Subscription> =
        object : Query<Subscription>({ cursor -> toModel(toRow(cursor)) }) {
            // The "subscriptions" key matches the one each write passes to notifyQueries; that
            // match is what makes asFlow emit again after writes.
            override fun addListener(listener: Listener) = driver.addListener("subscriptions", listener = listener)
            override fun removeListener(listener: Listener) = driver.removeListener("subscriptions", listener = listener)
            override fun <R> execute(mapper: (SqlCursor) -> app.cash.sqldelight.db.QueryResult<R>) =
                driver.executeQuery(null, "SELECT $columns FROM subscriptions $where ORDER BY orderIndex ASC, createdAt ASC",
                    mapper, args.size) { args.forEachIndexed { i, a -> bindString(i, a) } }
        }

    /**
     * asFlow emits when collected and again after each notify; mapToList runs the query on
     * Dispatchers.IO.
     */
    fun observeAll(): Flow<List<Subscription>> = select().asFlow().mapToList(Dispatchers.IO)

    /**
     * Filtering happens in memory, so disabled rows are still read from the table.
     */
    fun observeActive(): Flow<List<Subscription>> = observeAll().map { list -> list.filter { it.isEnabled } }

    suspend fun existsByUrl(url: String): Boolean = io { select("WHERE url = ?", url).executeAsList().isNotEmpty() }

    /**
     * Returns null when no row matches; executeAsOneOrNull raises an error if more than one row
     * matches.
     */
    suspend fun getById(id: String): Subscription? = io { select("WHERE id = ?", id).executeAsOneOrNull() }

    /**
     * MAX on an empty table is NULL, so COALESCE gives 0. For example, rows with indexes 0, 1 and
     * 4 give 5.
     */
    suspend fun getNextOrder(): Int = io {
        driver.executeQuery(null, "SELECT COALESCE(MAX(orderIndex) + 1, 0) FROM subscriptions",
            { c -> app.cash.sqldelight.db.QueryResult.Value(if (c.next().value) c.getLong(0)!!.toInt() else 0) }, 0).value
    }

    /**
     * INSERT OR REPLACE replaces a row that collides on a unique or primary key, which is why
     * update simply reuses insert.
     */
    suspend fun insert(sub: Subscription) = io { write("INSERT OR REPLACE", toRow(sub)) }

    suspend fun update(sub: Subscription) = insert(sub)

    suspend fun delete(id: String) = io {
        driver.execute(null, "DELETE FROM subscriptions WHERE id = ?", 1) { bindString(0, id) }
        // Without this notify, observeAll would keep showing the deleted row.
        notifyQueries(1) { it("subscriptions") }
    }

    /**
     * Only this row's index changes; a caller that reorders must update every row whose position
     * moves.
     */
    suspend fun updateOrder(id: String, order: Int) = io {
        driver.execute(null, "UPDATE subscriptions SET orderIndex = ? WHERE id = ?", 2) {
            bindLong(0, order.toLong())
            bindString(1, id)
        }
        notifyQueries(1) { it("subscriptions") }
    }

    private fun write(verb: String, r: Subscriptions) {
        val values: List<Any?> = listOf(r.id, r.name, r.customName, r.profileName, r.routingProfileName, r.url, r.hwid,
            r.isEnabled, r.lastUpdated, r.updateInterval, r.serversCount, r.supportURL, r.webPageURL, r.announceURL,
            r.announce, r.userInfoUpload, r.userInfoDownload, r.userInfoTotal, r.userInfoExpire, r.createdAt,
            r.orderIndex, r.showOnHome, r.importedViaCrypt1, r.fallbackHostsCsv, r.hideUrl, r.hideCheck, r.bannerText,
            r.bannerButtonText, r.bannerButtonUrl, r.bannerBgColor, r.bannerButtonColor)
        // One ? per value; with 31 columns the statement has 31 placeholders.
        driver.execute(null, "$verb INTO subscriptions ($columns) VALUES (${values.joinToString { "?" }})", values.size) {
            // A null also passes the `is Long?` test and is bound with bindLong as NULL; every
            // non-Long value is bound as a string.
            values.forEachIndexed { i, v -> if (v is Long?) bindLong(i, v) else bindString(i, v as String?) }
        }
        notifyQueries(1) { it("subscriptions") }
    }

    /**
     * Index i reads the i-th name in columns. The !! marks columns that must never be NULL; a NULL
     * there throws when the row is read.
     */
    private fun toRow(c: SqlCursor) = Subscriptions(
        c.getString(0)!!, c.getString(1)!!, c.getString(2), c.getString(3), c.getString(4), c.getString(5)!!,
        c.getString(6), c.getLong(7)!!, c.getLong(8), c.getLong(9), c.getLong(10)!!, c.getString(11), c.getString(12),
        c.getString(13), c.getString(14), c.getLong(15), c.getLong(16), c.getLong(17), c.getLong(18), c.getLong(19)!!,
        c.getLong(20)!!, c.getLong(21), c.getLong(22)!!, c.getString(23)!!, c.getLong(24)!!, c.getLong(25)!!,
        c.getString(26), c.getString(27), c.getString(28), c.getString(29), c.getString(30)
    )

    /**
     * Booleans are stored as 1 or 0.
     */
    private fun Boolean.toFlag() = if (this) 1L else 0L

    /**
     * Int fields are widened to Long, and fallbackHosts is stored joined by commas; for example,
     * [a, b] becomes "a,b" and an empty list becomes "".
     */
    private fun toRow(s: Subscription) = Subscriptions(
        s.id, s.name, s.customName, s.profileName, s.routingProfileName, s.url, s.hwid, s.isEnabled.toFlag(), s.lastUpdated,
        s.updateInterval, s.serversCount.toLong(), s.supportURL, s.webPageURL, s.announceURL, s.announce,
        s.userInfo?.upload, s.userInfo?.download, s.userInfo?.total, s.userInfo?.expire, s.createdAt,
        s.orderIndex.toLong(), s.showOnHome?.toFlag(), s.importedViaCrypt1.toFlag(), s.fallbackHosts.joinToString(","),
        s.hideUrl.toFlag(), s.hideCheck.toFlag(), s.bannerText, s.bannerButtonText, s.bannerButtonUrl, s.bannerBgColor,
        s.bannerButtonColor
    )

    private fun toModel(r: Subscriptions) = Subscription(
        id = r.id, name = r.name, customName = r.customName, profileName = r.profileName,
        routingProfileName = r.routingProfileName, url = r.url, hwid = r.hwid, isEnabled = r.isEnabled != 0L,
        lastUpdated = r.lastUpdated, updateInterval = r.updateInterval, serversCount = r.serversCount.toInt(),
        userInfo = r.userInfoTotal?.let {
            SubscriptionUserInfo(r.userInfoUpload ?: 0, r.userInfoDownload ?: 0, it, r.userInfoExpire ?: 0)
        },
        supportURL = r.supportURL, webPageURL = r.webPageURL, announceURL = r.announceURL, announce = r.announce,
        bannerText = r.bannerText, bannerButtonText = r.bannerButtonText, bannerButtonUrl = r.bannerButtonUrl,
        bannerBgColor = r.bannerBgColor, bannerButtonColor = r.bannerButtonColor, createdAt = r.createdAt,
        orderIndex = r.orderIndex.toInt(), showOnHome = r.showOnHome?.let { it != 0L },
        importedViaCrypt1 = r.importedViaCrypt1 != 0L, hideUrl = r.hideUrl != 0L, hideCheck = r.hideCheck != 0L,
        fallbackHosts = r.fallbackHostsCsv.split(",").filter { it.isNotBlank() }
    )

    /**
     * Moves the blocking driver call off the caller's thread.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
}
