package llc.itdev.incy.platform

/**
 * The kill switch of this desktop: firewall rules on Windows, nothing elsewhere.
 */
object KillSwitch : VpnEngine by WinKillSwitch()
