/*
 * Fixed set of home-screen modes, each carrying its displayed title and subtitle text.
 */
package club.telvilix.vpn.ui

enum class HomeModePreset(
    val title: String,
    val subtitle: String
) {
    AUTO(
        title = "Auto",
        subtitle = "The app picks the best protocol"
    ),
    BYPASS(
        title = "Bypass",
        subtitle = "Strict Mode via Yandex Cloud"
    ),
    CUSTOM(
        title = "Custom",
        subtitle = "Manual protocol and route selection"
    )
}
