/*
 * Supplies the app's light and dark surface palette for Compose. A composition local carries the
 * dark flag, and each color helper, modifier and gradient reads it by default, so a caller can
 * override the theme on a single call by passing isDark. Ground, card and well surfaces pick from
 * private light and dark color pairs, and cards also get a tinted shadow. The avatar draws one
 * letter over the accent gradient.
 */
package lol.thedihmaster.sonava.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Defaults to true, so a read with no value provided anywhere above it gets the dark palette.
 */
val LocalIsDarkTheme: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

private val GroundLight = Color(0xFFE8EDF6)
private val GroundDark = Color(0xFF171B26)
private val CardLight = Color(0xFFFFFFFF)
private val CardDark = Color(0xFF232939)
private val WellLight = Color(0xFFF3F6FB)
private val WellDark = Color(0xFF1E2432)
/**
 * Two-stop gradient colors for accentGradient.
 */
internal val AccentLight = listOf(Color(0xFF4F7DFB), Color(0xFF6A45F5))
internal val AccentDark = listOf(Color(0xFF6B93FF), Color(0xFF8B6BFF))

val PlayScrimColor = Color(0x9E0F1424)

@Composable
fun appGround(isDark: Boolean = LocalIsDarkTheme.current): Color =
    if (isDark) GroundDark else GroundLight

@Composable
fun cardColor(isDark: Boolean = LocalIsDarkTheme.current): Color =
    if (isDark) CardDark else CardLight

@Composable
fun wellColor(isDark: Boolean = LocalIsDarkTheme.current): Color =
    if (isDark) WellDark else WellLight

@Composable
fun AppBackground(content: @Composable () -> Unit) {
    // Fills all space the parent allows and paints the ground color behind the content.
    Box(modifier = Modifier.fillMaxSize().background(appGround())) { content() }
}

@Composable
fun Modifier.card(
    shape: Shape = RoundedCornerShape(20.dp),
    isDark: Boolean = LocalIsDarkTheme.current,
): Modifier {
    // Keyed on isDark, so these colors are rebuilt only when the theme flips.
    val cardBg = remember(isDark) { if (isDark) CardDark else CardLight }
    val spot   = remember(isDark) { if (isDark) Color(0xCC000000) else Color(0x8FA3B1C6) }
    val amb    = remember(isDark) { if (isDark) Color(0x99000000) else Color(0x59A3B1C6) }
    // The shadow comes first with clip = false so it can draw outside the shape. The clip that
    // follows confines the background and the content to the shape. The elevation is 8.dp in dark
    // mode and 7.dp in light mode.
    return this
        .shadow(elevation = if (isDark) 8.dp else 7.dp, shape = shape, clip = false, ambientColor = amb, spotColor = spot)
        .clip(shape)
        .background(cardBg, shape)
}

@Composable
fun Modifier.well(
    shape: Shape = RoundedCornerShape(14.dp),
    isDark: Boolean = LocalIsDarkTheme.current,
): Modifier = this.clip(shape).background(remember(isDark) { if (isDark) WellDark else WellLight }, shape)

@Composable
fun accentGradient(isDark: Boolean = LocalIsDarkTheme.current): Brush =
    remember(isDark) {
        // With no start or end given, the gradient runs diagonally across the whole drawing area.
        Brush.linearGradient(
            colors = if (isDark) AccentDark else AccentLight,
        )
    }

@Composable
fun AvatarCircle(letter: String, size: Dp = 64.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(accentGradient()), contentAlignment = Alignment.Center) {
        // take(1) shows only the first character, and an empty letter shows nothing. The explicit
        // fontSize overrides the style's size: a 64.dp circle gives 22.4.sp.
        Text(
            letter.take(1),
            color = Color.White,
            fontSize = (size.value * 0.35f).sp,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
