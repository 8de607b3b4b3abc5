/*
 * Lists three globe states, in ordinal order Off, Connecting, On.
 */
package club.telvilix.vpn.ui

enum class GlobeState {
    Off,
    Connecting,
    On
}
