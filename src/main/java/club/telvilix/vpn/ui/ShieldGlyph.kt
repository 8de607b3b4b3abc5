/*
 * Enumerates the icon glyphs that a module row spec can name for drawing.
 */
package club.telvilix.vpn.ui

// ─── Glyph enum ──────────────────────────────────────────────────────────────

internal enum class ShieldGlyph {
    SHIELD_CHECK, BOLT, USER_CHECK, GLOBE,
    BROADCAST, WALLET, CHEVRON, ALERT, SCAN,
}
