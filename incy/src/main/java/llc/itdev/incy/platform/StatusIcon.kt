/*
 * Draws a coloured disc for a connection state into a new ARGB BufferedImage and wraps it as a
 * Compose painter. Any exception while building it, such as a size of 0 that BufferedImage
 * rejects, makes createStatusIcon return null, so callers must handle a missing icon.
 */
package llc.itdev.incy.platform

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import llc.itdev.incy.domain.model.ConnectionState

/**
 * A filled circle whose colour tells the connection state: green connected, amber while
 * changing, red on error, grey when disconnected.
 */
fun createStatusIcon(state: ConnectionState, size: Int): Painter? = try {
    BitmapPainter(statusImage(state, size))
} catch (_: Exception) {
    null
}

private fun statusImage(state: ConnectionState, size: Int): ImageBitmap {
    // Any state other than the three named ones falls to the amber else branch.
    val color = when (state) {
        ConnectionState.CONNECTED -> Color(0xFF2E9E4F)
        ConnectionState.ERROR -> Color(0xFFD93F3F)
        ConnectionState.DISCONNECTED -> Color(0xFF8A8F98)
        else -> Color(0xFFE0A82E)
    }
    val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    // The true flag keeps the alpha byte from toArgb instead of forcing the colour opaque.
    g.color = java.awt.Color(color.toArgb(), true)
    // The one-pixel inset keeps the antialiased edge inside the image, so a size of 16 gives a
    // 14-pixel circle at (1,1).
    g.fillOval(1, 1, size - 2, size - 2)
    // The graphics context is released before the image is converted.
    g.dispose()
    return image.toComposeImageBitmap()
}
