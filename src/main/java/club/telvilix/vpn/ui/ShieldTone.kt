/*
 * Enumerates five shield tones: OK, WARN, DANGER, INFO and OFF.
 */
package club.telvilix.vpn.ui

enum class ShieldTone {
    OK,
    WARN,
    DANGER,
    INFO,
    OFF
}
