/*
 * Describes a subscription tier: id, per-language name, integer USD price and per-language perks.
 */
package club.telvilix.vpn.ui

data class SubTier(
    val id: String,
    val name: (AppLanguage) -> String,
    val priceUsd: Int,
    val perks: (AppLanguage) -> List<String>,
)
