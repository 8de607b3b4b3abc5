/*
 * Holds a pair of integer indices, from one to another, compared by value.
 */
package club.telvilix.vpn.ui

internal data class ArcConnection(
    val fromIndex: Int,
    val toIndex: Int
)
