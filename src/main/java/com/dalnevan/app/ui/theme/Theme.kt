package com.dalnevan.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val Ink = Color(0xFF0B2B20)
val Ink2 = Color(0xFF10241B)
val Green = Color(0xFF00B578)
val GreenDark = Color(0xFF007A43)
val GreenLight = Color(0xFFE9F9F0)
val Orange = Color(0xFFF26B2E)
val TextMain = Color(0xFF16241D)
val Muted = Color(0xFF8A9A93)
val Muted2 = Color(0xFFA3B0A9)
val Line = Color(0xFFEDF3EF)
val Bg = Color(0xFFF2F5F3)
val CardBg = Color(0xFFFFFFFF)

/**
 * Only this light scheme exists and Fang8754Theme always applies it, so the UI stays light even
 * when the system uses dark mode.
 */
private val LightColors = lightColorScheme(
    primary = Green,
    onPrimary = Color.White,
    primaryContainer = GreenLight,
    onPrimaryContainer = GreenDark,
    secondary = GreenDark,
    onSecondary = Color.White,
    tertiary = Orange,
    onTertiary = Color.White,
    background = Bg,
    onBackground = TextMain,
    surface = CardBg,
    onSurface = TextMain,
    surfaceVariant = Color(0xFFF3F7F5),
    onSurfaceVariant = Muted,
    error = Color(0xFFD33A3A),
    outline = Line,
)

/**
 * Styles not listed here keep the Material 3 defaults. Because these styles carry a color, Text
 * using them shows that color rather than LocalContentColor unless a color is passed explicitly.
 */
private val AppTypography = Typography(
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, color = TextMain),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, color = TextMain),
    titleSmall = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = TextMain),
    bodyLarge = TextStyle(fontSize = 14.sp, color = TextMain),
    bodyMedium = TextStyle(fontSize = 13.sp, color = TextMain),
    bodySmall = TextStyle(fontSize = 11.sp, color = Muted),
    labelSmall = TextStyle(fontSize = 9.5.sp, color = Muted2),
)

@Composable
fun Fang8754Theme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        typography = AppTypography,
        content = content,
    )
}
