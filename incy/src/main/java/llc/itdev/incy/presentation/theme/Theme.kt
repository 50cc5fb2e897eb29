/*
 * Builds the app's Compose theme from the view model's selected theme mode and its optional
 * provider theme. Both are collected as state, so any change recomposes the theme. When the
 * provider theme is enabled it supplies the colors and decides dark or light; otherwise the mode
 * does. The darkTheme flag only picks the typography and font family. The resulting colors reach
 * content through LocalColors and through the MaterialTheme that wraps it.
 */
package llc.itdev.incy.presentation.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.FontHinting
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.text.FontSmoothing
import androidx.compose.ui.text.PlatformParagraphStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontFamily
import llc.itdev.incy.presentation.viewmodel.AppModel

/**
 * This default is used only when the local is read outside IncyTheme's provider; it builds the
 * GREEN mode colors.
 */
val LocalColors = compositionLocalOf { defaultColors() }
/**
 * Private, so only this file can read it; IncyTheme sets it to the serif family when darkTheme is
 * true.
 */
private val LocalFontFamily = compositionLocalOf { defaultFontFamily() }

private fun defaultColors(): ThemeColors =
    ThemeColors.factory.create(ThemeMode.GREEN)

private fun defaultFontFamily(): FontFamily =
    ThemeFonts.fontFamily()

@Composable
fun IncyTheme(
    appModel: AppModel,
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // collectAsState subscribes during composition, so a new mode or provider theme recomposes
    // with fresh colors.
    val themeMode by appModel.themeMode.collectAsState()
    val providerTheme by appModel.providerTheme.collectAsState()

    // An enabled provider theme overrides the colors of the selected mode.
    val colors: ThemeColors = providerTheme?.let { pt ->
        if (!pt.enabled) return@let null
        // The base palette follows the provider's darkMode flag, not the app's mode. Any provider
        // color that ColorParser returns as null falls back to this base value.
        val base = ThemeColors.factory.create(
            if (pt.darkMode) ThemeMode.DARK else ThemeMode.LIGHT
        )
        // surfaceVariant is the provider primary, or the base primary, at 15% alpha, so an opaque
        // primary becomes a faint tint of itself.
        base.copy(
            primary = ColorParser.parse(pt.primaryColor) ?: base.primary,
            secondary = ColorParser.parse(pt.secondaryColor) ?: base.secondary,
            tertiary = ColorParser.parse(pt.tertiaryColor) ?: base.tertiary,
            background = ColorParser.parse(pt.backgroundColor) ?: base.background,
            surface = ColorParser.parse(pt.surfaceColor) ?: base.surface,
            error = ColorParser.parse(pt.errorColor) ?: base.error,
            outline = ColorParser.parse(pt.outlineColor) ?: base.outline,
            surfaceVariant = (ColorParser.parse(pt.primaryColor) ?: base.primary).copy(alpha = 0.15f),
            useDynamic = true,
            fontName = pt.fontName,
            fontSize = pt.fontSize,
        )
    } ?: ThemeColors.factory.create(themeMode)

    // A disabled or absent provider theme gives null here, so the elvis falls back to the mode.
    // LIGHT is light, SYSTEM asks the platform, and every other mode, GREEN included, counts as
    // dark.
    val isDark = providerTheme?.let { if (it.enabled) it.darkMode else null }
        ?: themeMode.let {
            when (it) {
                ThemeMode.LIGHT -> false
                ThemeMode.SYSTEM -> ThemeMode.isSystemInDarkTheme()
                else -> true
            }
        }

    // Both schemes are rebuilt on each composition from identical mappings; only the one matching
    // isDark is passed on.
    val dynamicDark = darkColorScheme(
        primary = colors.primary,
        onPrimary = colors.tertiary,
        secondary = colors.secondary,
        onSecondary = colors.error,
        background = colors.tertiary,
        onBackground = colors.error,
        surface = colors.surface,
        onSurface = colors.error,
        error = colors.alert,
        onError = colors.error,
    )
    val dynamicLight = lightColorScheme(
        primary = colors.primary,
        onPrimary = colors.tertiary,
        secondary = colors.secondary,
        onSecondary = colors.error,
        background = colors.tertiary,
        onBackground = colors.error,
        surface = colors.surface,
        onSurface = colors.error,
        error = colors.alert,
        onError = colors.error,
    )

    val systemColorScheme = when {
        isDark -> dynamicDark
        else -> dynamicLight
    }

    // Keyed only on darkTheme, so typography is rebuilt when that flag changes and not when colors
    // change.
    val systemTypography = remember(darkTheme) {
        if (darkTheme) {
            val base = ThemeFonts.typography()
            // For darkTheme, the serif family is applied with font smoothing off and full hinting.
            base.withFamily(ThemeFonts.serifFamily()).withStyle(
                PlatformTextStyle(
                    null,
                    PlatformParagraphStyle(
                        FontRasterizationSettings(
                            FontSmoothing.None,
                            FontHinting.Full,
                            false,
                            false,
                        )
                    )
                )
            )
        } else {
            ThemeFonts.typography()
        }
    }

    // Custom code reads the raw ThemeColors here, while Material components read the mapped scheme
    // below.
    CompositionLocalProvider(
        LocalColors provides colors,

        LocalFontFamily provides if (darkTheme) ThemeFonts.serifFamily() else ThemeFonts.fontFamily()
    ) {

        MaterialTheme(
            colorScheme = systemColorScheme,
            typography = systemTypography,
            content = content,
        )
    }
}
