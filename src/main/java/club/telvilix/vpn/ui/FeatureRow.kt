/*
 * Pairs a language-dependent label with free and basic table cells.
 */
package club.telvilix.vpn.ui

internal data class FeatureRow(val label: (AppLanguage) -> String, val free: TableCell, val basic: TableCell)
