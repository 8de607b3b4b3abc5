/*
 * Holds a title and subtitle pair, the same fields HomeModePreset carries.
 */
package club.telvilix.vpn.ui

internal data class HomeModeSummary(
    val title: String,
    val subtitle: String
)
