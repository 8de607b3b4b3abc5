/*
 * Holds a subscription length in months, its discount percentage and a per-language label.
 */
package club.telvilix.vpn.ui

data class SubDuration(val months: Int, val discountPct: Int, val label: (AppLanguage) -> String)
