/*
 * Defines a fixed light Material 3 color scheme and a type scale from the top-level color values,
 * and Fang8754Theme applies both to whatever composable content it wraps. The colors are public so
 * screens can use them directly, as the tools screen does with muted2. The scheme and typography
 * are private and reach content only through MaterialTheme. Only a light scheme is built, so the
 * theme ignores the system dark setting.
 */
package com.dalnevan.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val ink = Color(0xFF0B2B20)
val ink2 = Color(0xFF10241B)
val green = Color(0xFF00B578)
val greenDark = Color(0xFF007A43)
val greenLight = Color(0xFFE9F9F0)
val orange = Color(0xFFF26B2E)
val textMain = Color(0xFF16241D)
val muted = Color(0xFF8A9A93)
val muted2 = Color(0xFFA3B0A9)
val line = Color(0xFFEDF3EF)
val bg = Color(0xFFF2F5F3)
val cardBg = Color(0xFFFFFFFF)

/**
 * Roles not named here keep lightColorScheme's defaults; outline takes the line color, so borders
 * drawn from the scheme's outline match dividers that use line directly.
 */
private val LightColors = lightColorScheme(
    primary = green,
    onPrimary = Color.White,
    primaryContainer = greenLight,
    onPrimaryContainer = greenDark,
    secondary = greenDark,
    onSecondary = Color.White,
    tertiary = orange,
    onTertiary = Color.White,
    background = bg,
    onBackground = textMain,
    surface = cardBg,
    onSurface = textMain,
    surfaceVariant = Color(0xFFF3F7F5),
    onSurfaceVariant = muted,
    error = Color(0xFFD33A3A),
    outline = line,
)

/**
 * Each style sets its own color, so Text using these styles keeps textMain, muted or muted2 even
 * inside containers that provide another content color; styles not listed keep Material defaults.
 */
private val AppTypography = Typography(
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, color = textMain),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, color = textMain),
    titleSmall = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = textMain),
    bodyLarge = TextStyle(fontSize = 14.sp, color = textMain),
    bodyMedium = TextStyle(fontSize = 13.sp, color = textMain),
    bodySmall = TextStyle(fontSize = 11.sp, color = muted),
    labelSmall = TextStyle(fontSize = 9.5.sp, color = muted2),
)

@Composable
fun Fang8754Theme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        typography = AppTypography,
        content = content,
    )
}
