/*
 * Shows a timed splash screen. A coroutine flips three boolean states in sequence, and each state
 * drives a float animation for the alpha or scale of the title, the version text or the whole
 * screen. Once the final fade has had time to run, the coroutine calls onFinished. Because the
 * effect is keyed on Unit, the sequence runs once while the screen stays in composition.
 */
package llc.itdev.incy.presentation.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import llc.itdev.incy.presentation.theme.ThemeFonts

private val backgroundColor = Color(0xFF0A1410)
private val accentColor = Color(0xFF6B9080)

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // The states are remembered so that recomposition keeps the progress; the effect only ever
    // sets them from false to true.
    var titleVisible by remember { mutableStateOf(false) }
    var versionVisible by remember { mutableStateOf(false) }
    var fadingOut by remember { mutableStateOf(false) }

    // Reveal title, then version, then fade the whole screen out before finishing.
    LaunchedEffect(Unit) {
        // Cumulative timing: the title shows at 100 ms, the version at 500 ms, the fade-out starts
        // at 1800 ms and onFinished runs at 2100 ms.
        delay(100)
        titleVisible = true
        delay(400)
        versionVisible = true
        delay(1300)
        fadingOut = true
        // This matches the 300 ms fade tween, so onFinished runs once the screen reaches zero
        // alpha; a shorter delay would cut the fade short.
        delay(300)
        onFinished()
    }

    val contentAlpha by animateFloatAsState(
        targetValue = if (titleVisible) 1f else 0f,
        animationSpec = tween(500),
        label = "contentAlpha"
    )
    // The title grows from 80% to full size over the same 500 ms as its fade-in.
    val contentScale by animateFloatAsState(
        targetValue = if (titleVisible) 1f else 0.8f,
        animationSpec = tween(500),
        label = "contentScale"
    )
    val versionAlpha by animateFloatAsState(
        targetValue = if (versionVisible) 1f else 0f,
        animationSpec = tween(400),
        label = "versionAlpha"
    )
    // Stays at 1 until fadingOut is set, then fades the background and content out together.
    val fadeOut by animateFloatAsState(
        targetValue = if (fadingOut) 0f else 1f,
        animationSpec = tween(300),
        label = "fadeOut"
    )

    Box(
        modifier = Modifier.fillMaxSize().background(backgroundColor).alpha(fadeOut),
        contentAlignment = Alignment.Center
    ) {
        // Scale and alpha here apply to both texts, so the version text's own alpha multiplies
        // with contentAlpha.
        Column(
            modifier = Modifier.scale(contentScale).alpha(contentAlpha),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "INCY",
                color = Color(0xFFB8DA48),
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = ThemeFonts.fontFamily()
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The version text is laid out from the start and hidden only by alpha, so the column
            // does not shift when it appears.
            Text(
                text = "v3.3.9",
                color = accentColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                modifier = Modifier.alpha(versionAlpha)
            )
        }
    }
}
