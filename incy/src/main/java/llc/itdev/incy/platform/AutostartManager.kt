package llc.itdev.incy.platform

interface AutostartManager {
    /**
     * Setting it turns autostart on or off.
     */
    var isEnabled: Boolean
        get() = false
        set(value) {
            if (value) enable() else disable()
        }

    fun enable()
    fun disable()
}
