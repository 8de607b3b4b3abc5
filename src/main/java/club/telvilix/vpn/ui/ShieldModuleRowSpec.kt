package club.telvilix.vpn.ui

import androidx.compose.ui.graphics.Color

/** Per-module row spec (icon glyph + sub-copy + accent). */
internal data class ShieldModuleRowSpec(
    val glyph: ShieldGlyph,
    val name: String,
    val sub: String,
    val accent: Color,
)
