/*
 * Defines the theme modes and builds palettes from them. ThemeColors.create maps a mode to a
 * palette: GREEN and DARK share the dark helper and differ only in seven base colours, LIGHT is
 * written out in full, and SYSTEM asks the desktop through a child process and then recurses into
 * DARK or LIGHT. Hex colour parsing, font choices and whole-Typography transforms sit beside the
 * palette.
 */
package llc.itdev.incy.presentation.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import llc.itdev.incy.platform.OsDetector

/**
 * Serializable lets a chosen mode be stored and read back by its entry name.
 */
@Serializable
enum class ThemeMode {
    GREEN, DARK, LIGHT, SYSTEM;

    companion object {
        /** Asks the desktop whether it uses a dark appearance; false when it can't tell. */
        fun isSystemInDarkTheme(): Boolean = try {
            // One query command per OS; anything that is neither macOS nor Windows reads the GNOME
            // color-scheme key.
            val cmd = when {
                OsDetector.isMac -> listOf("defaults", "read", "-g", "AppleInterfaceStyle")
                OsDetector.isWindows -> listOf("reg", "query",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize", "/v", "AppsUseLightTheme")
                else -> listOf("gsettings", "get", "org.gnome.desktop.interface", "color-scheme")
            }
            val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            // The waitFor result is ignored, and readText has already blocked until the output
            // closed.
            p.waitFor(3, TimeUnit.SECONDS)
            // On Windows an AppsUseLightTheme value of 0x0 means light mode is off, so it counts
            // as dark. Elsewhere any "dark" in the output counts, such as macOS printing Dark or
            // GNOME printing 'prefer-dark'.
            if (OsDetector.isWindows) out.contains("0x0") else out.contains("dark", ignoreCase = true)
        } catch (_: Exception) {
            // Any failure to run or read the command falls back to light.
            false
        }
    }
}

/**
 * The palette. In the Material scheme built from it, tertiary is the background and error is the
 * colour drawn on top (text); alert is the error colour itself.
 */
data class ThemeColors(
    val primary: Color,
    val secondary: Color,
    val tertiary: Color,
    val background: Color,
    val surface: Color,
    val error: Color,
    val outline: Color,
    val surfaceVariant: Color,
    val alert: Color,
    val border: Color,
    val badge: Color,
    val text: Color,
    val textFaint: Color,
    val textMuted: Color,
    val textSecondary: Color,
    val accent: Color,
    val statusActive: Color,
    val statusInactive: Color,
    val useDynamic: Boolean = false,
    val fontName: String? = null,
    val fontSize: Float? = null,
) {
    /**
     * These getters alias or derive from stored fields on each access; iconBackground is accent at
     * 15% alpha.
     */
    val textPrimary: Color get() = text
    val dimBorder: Color get() = border
    val iconBackground: Color get() = accent.copy(alpha = 0.15f)
    val iconTint: Color get() = accent
    val titleColor: Color get() = text
    val messageColor: Color get() = textMuted

    /**
     * Because the companion is named factory, both ThemeColors.create and
     * ThemeColors.factory.create reach it.
     */
    companion object factory {
        fun create(mode: ThemeMode): ThemeColors = when (mode) {
            // The arguments are, in order, primary, background, surface, border, text, muted and
            // accent.
            ThemeMode.GREEN -> dark(Color(0xFFB8DA48), Color(0xFF0A1410), Color(0xFF13211B), Color(0xFF243A30),
                Color(0xFFE6F0E9), Color(0xFF9DB3A7), Color(0xFF2F8F5B))
            ThemeMode.DARK -> dark(Color(0xFF8AB4F8), Color(0xFF111318), Color(0xFF1B1E25), Color(0xFF2C313B),
                Color(0xFFE8EAED), Color(0xFFA0A6B1), Color(0xFF3A6FD8))
            ThemeMode.LIGHT -> ThemeColors(
                primary = Color(0xFF1F5FD1), secondary = Color(0xFF5A6B85), tertiary = Color(0xFFF7F8FA),
                background = Color(0xFFF7F8FA), surface = Color(0xFFFFFFFF), error = Color(0xFF1A1C20),
                outline = Color(0xFFCCD2DB), surfaceVariant = Color(0xFFE3E8F0), alert = Color(0xFFC62828),
                border = Color(0xFFDDE2EA), badge = Color(0xFF9CC2FF), text = Color(0xFF1A1C20),
                textFaint = Color(0xFF8A909A), textMuted = Color(0xFF5B616B), textSecondary = Color(0xFF3F4550),
                accent = Color(0xFF1F5FD1), statusActive = Color(0xFF1E8E3E), statusInactive = Color(0xFFC62828),
            )
            // SYSTEM starts a new process on every create call, so the result follows the
            // desktop's current setting.
            ThemeMode.SYSTEM -> create(if (ThemeMode.isSystemInDarkTheme()) ThemeMode.DARK else ThemeMode.LIGHT)
        }

        /**
         * Both dark modes share one red for alert and statusInactive and one green for
         * statusActive. secondary reuses muted, and textFaint and textSecondary are muted at 60%
         * and text at 80%.
         */
        private fun dark(primary: Color, background: Color, surface: Color, border: Color, text: Color,
                         muted: Color, accent: Color) = ThemeColors(
            primary = primary, secondary = muted, tertiary = background, background = background, surface = surface,
            error = text, outline = border, surfaceVariant = primary.copy(alpha = 0.15f), alert = Color(0xFFEF5350),
            border = border, badge = primary, text = text, textFaint = muted.copy(alpha = 0.6f), textMuted = muted,
            textSecondary = text.copy(alpha = 0.8f), accent = accent, statusActive = Color(0xFF4CC38A),
            statusInactive = Color(0xFFEF5350),
        )
    }
}

object ColorParser {
    /** "#RRGGBB" or "#AARRGGBB"; null for anything else. */
    fun parse(value: String?): Color? {
        // A null input returns null; surrounding spaces and one leading "#" are dropped.
        val hex = value?.trim()?.removePrefix("#") ?: return null
        val argb = when (hex.length) {
            // Six digits get an opaque alpha ORed in, so "#336699" becomes 0xFF336699.
            6 -> hex.toLongOrNull(16)?.or(0xFF000000)
            // Eight digits are taken as given, with alpha first.
            8 -> hex.toLongOrNull(16)
            else -> null
        } ?: return null
        // toInt keeps the low 32 bits, which hold the full ARGB value that Color(Int) reads.
        return Color(argb.toInt())
    }
}

object ThemeFonts {
    fun fontFamily(): FontFamily = FontFamily.SansSerif
    fun serifFamily(): FontFamily = FontFamily.Serif
    /**
     * Applies the sans-serif family to every style of a default Material Typography.
     */
    fun typography(): Typography = Typography().withFamily(fontFamily())
}

object AppTheme {
    /**
     * Reads LocalColors, so it can only be called from composition.
     */
    @Composable
    fun sidebarColor(): Color = LocalColors.current.surface
}

/**
 * Passes the fifteen styles positionally, so their order must match the Typography constructor's
 * parameter order, or styles land in the wrong slots.
 */
private fun Typography.map(change: (TextStyle) -> TextStyle) = Typography(
    change(displayLarge), change(displayMedium), change(displaySmall), change(headlineLarge),
    change(headlineMedium), change(headlineSmall), change(titleLarge), change(titleMedium), change(titleSmall),
    change(bodyLarge), change(bodyMedium), change(bodySmall), change(labelLarge), change(labelMedium),
    change(labelSmall),
)

/**
 * Only fontFamily changes; size, weight and spacing of each style are kept.
 */
fun Typography.withFamily(family: FontFamily): Typography = map { it.copy(fontFamily = family) }

fun Typography.withStyle(style: PlatformTextStyle): Typography = map { it.copy(platformStyle = style) }
