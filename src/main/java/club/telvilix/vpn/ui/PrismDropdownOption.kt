/*
 * Pairs a stable id with a display label and an optional description.
 */
package club.telvilix.vpn.ui

internal data class PrismDropdownOption(
    val id: String,
    val label: String,
    val description: String? = null
)
