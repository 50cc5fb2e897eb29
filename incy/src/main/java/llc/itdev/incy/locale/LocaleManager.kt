/*
 * Picks the translated string set and layout direction from a language code and passes both to
 * nested composables through composition locals, resolving "system" to the device language.
 */
package llc.itdev.incy.locale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import java.util.Locale

val locales=listOf(LocaleInfo("system","System","🌐"),LocaleInfo("en","English","🇬🇧"),LocaleInfo("ru","Русский","🇷🇺"),LocaleInfo("zh","简体中文","🇨🇳"),LocaleInfo("fa","فارسی","🇮🇷"))
/**
 * Reads outside any ProvideStrings get EnglishStrings.
 */
val LocalStrings: ProvidableCompositionLocal<AppStrings> = compositionLocalOf<AppStrings> { EnglishStrings }
@Composable fun ProvideStrings(code:String, content:@Composable ()->Unit){
    // Example: "system" on a Russian device resolves to "ru"; an unlisted code such as "de" falls
    // back to English.
    val resolved=if(code=="system") Locale.getDefault().language else code
    val strings=when(resolved){"ru"->RussianStrings;"fa"->PersianStrings;"zh"->ChineseStrings;else->EnglishStrings}
    // Right-to-left scripts flip the layout direction
    val dir=if(resolved in listOf("fa","ar","he","ur")) LayoutDirection.Rtl else LayoutDirection.Ltr
    // An "ar" code gets right-to-left layout but English text.
    CompositionLocalProvider(LocalStrings provides strings, LocalLayoutDirection provides dir) { content() }
}
