/*
 * Declares every text the UI shows as a property, so each language implementation must supply all
 * of them to compile. LocaleInfo describes one language that can be chosen.
 */
package llc.itdev.incy.locale

/**
 * Every text the UI shows, one implementation per language.
 */
interface AppStrings {
    val appName: String
    val footer: String
    val home: String
    val servers: String
    val settings: String
    val submitFailed: String
    val clipboardEmpty: String
    val clipboardError: String
    val addConfiguration: String
    val pasteVlessOrImportFile: String
    val pasteYourVlessUrlOr: String
    val paste: String
    val selectQrCodeImage: String
    val scanQr: String
    val importFile: String
    val clear: String
    val detectedType: String
    val cancel: String
    val import_: String
    val confirm: String
    val title: String
    val message: String
    val connect: String
    val disconnect: String
    val disconnected: String
    val connecting: String
    val connected: String
    val disconnecting: String
    val reconnecting: String
    val connectionError: String
    val selectedServer: String
    val noServerSelected: String
    val addServer: String
    val pasteFromClipboard: String
    val noServers: String
    val refresh: String
    val remove: String
    val edit: String
    val delete: String
    val selected: String
    val theme: String
    val themeGreen: String
    val themeDark: String
    val themeLight: String
    val themeSystem: String
    val language: String
    val systemLanguage: String
    val connectionMode: String
    val modeTun: String
    val modeSystemProxy: String
    val modeProxyOnly: String
    val killSwitch: String
    val allowLan: String
    val routing: String
    val routingEnabled: String
    val window: String
    val minimizeToTray: String
    val startMinimized: String
    val startWithSystem: String
    val welcomeTitle: String
    val welcomeText: String
    val getStarted: String
    val minimize: String
    val close: String
    val showWindow: String
    val exit: String
    /**
     * Contains a %s placeholder that UpdatePrompt replaces with the new version number.
     */
    val updateAvailable: String
    val dismiss: String
}

/**
 * One selectable language: its code, the name shown to the user and its flag text.
 */
data class LocaleInfo(val code: String, val name: String, val flag: String)
