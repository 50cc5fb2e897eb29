package llc.itdev.incy.platform

interface SecretStore {
    fun store(key: String, value: String)
    fun retrieve(key: String): String?
    fun delete(key: String)
    /**
     * Moves values kept in older plain files into the store.
     */
    fun migrateToKeyring()
}
