package club.telvilix.vpn.ui

import androidx.compose.ui.geometry.Offset

/**
 * Pairs a 2D offset with its z value.
 */
private data class ProjectedPoint(
    val offset: Offset,
    val z: Float
)
