/*
 * Defines a fixed dark palette as top-level colors, maps part of it into a Material 3 dark color
 * scheme and a typography, and RbLiveTheme supplies both to the content it wraps.
 */
package online.ixmetec.rblive.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val Bg = Color(0xFF0B0E14)
val Surface1 = Color(0xFF111520)
val Surface2 = Color(0xFF161B28)
val Accent = Color(0xFF5B8AF5)
val AccentSoft = Color(0xFF7DA4FF)
val Text1 = Color(0xFFEDF0F7)
/**
 * Colors are ARGB, so the leading A6 makes this text about 65% opaque (166/255), and Text3's 66
 * gives 40%.
 */
val Text2 = Color(0xA6C8D2E6)
val Text3 = Color(0x665C6478)
val Gold = Color(0xFFE5A531)
val Like = Color(0xFFFB7185)

/**
 * Roles not set here keep the darkColorScheme defaults. The outline is white at about 8% alpha
 * (0x14 = 20/255). Gold, Like and AccentSoft are not mapped, so they apply only where code
 * references them directly.
 */
private val Scheme = darkColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    background = Bg,
    surface = Surface2,
    surfaceVariant = Surface1,
    onBackground = Text1,
    onSurface = Text1,
    onSurfaceVariant = Text2,
    outline = Color(0x14FFFFFF),
)

/**
 * Each style carries its own color, so that color applies wherever the style is used unless the
 * caller overrides it. Styles not set here keep the Material defaults.
 */
private val Type = androidx.compose.material3.Typography(
    headlineLarge = TextStyle(color = Text1, fontSize = 28.sp, fontWeight = FontWeight.Bold),
    titleLarge    = TextStyle(color = Text1, fontSize = 22.sp, fontWeight = FontWeight.Bold),
    titleMedium   = TextStyle(color = Text1, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge     = TextStyle(color = Text1, fontSize = 15.sp, lineHeight = 22.sp),
    bodyMedium    = TextStyle(color = Text2, fontSize = 13.sp),
    labelLarge    = TextStyle(color = Text1, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
)

@Composable
fun RbLiveTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, typography = Type, content = content)
}
