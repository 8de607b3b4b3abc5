/*
 * Names the globe's two themes, Day and Night.
 */
package club.telvilix.vpn.ui

enum class GlobeTheme { Day, Night }
