package lol.thedihmaster.sonava.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Material theme over the palette of Surfaces.kt, dark or light as the system is set; the accent
 * gradient's colours are primary and secondary, and LocalIsDarkTheme tells the surfaces which.
 */
@Composable
fun SonavaTheme(content: @Composable () -> Unit) {
    val isDark = isSystemInDarkTheme()
    val accent = if (isDark) AccentDark else AccentLight
    val colors = if (isDark) {
        darkColorScheme(primary = accent[0], secondary = accent[1])
    } else {
        lightColorScheme(primary = accent[0], secondary = accent[1])
    }
    CompositionLocalProvider(LocalIsDarkTheme provides isDark) {
        MaterialTheme(
            colorScheme = colors.copy(
                background = appGround(isDark),
                surface = cardColor(isDark),
                surfaceVariant = wellColor(isDark),
            ),
            content = content,
        )
    }
}
