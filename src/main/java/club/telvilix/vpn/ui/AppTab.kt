/*
 * Defines six app tabs; ordinals follow declaration order, HOME being 0.
 */
package club.telvilix.vpn.ui

enum class AppTab {
    HOME,
    DIAGNOSTICS,
    SHIELD,
    SUBSCRIPTION,
    CABINET,
    SETTINGS,
}
