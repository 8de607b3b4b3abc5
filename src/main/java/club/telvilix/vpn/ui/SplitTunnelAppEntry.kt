/*
 * Data class pairing a package name with a label; equality compares both.
 */
package club.telvilix.vpn.ui

internal data class SplitTunnelAppEntry(val packageName: String, val label: String)
