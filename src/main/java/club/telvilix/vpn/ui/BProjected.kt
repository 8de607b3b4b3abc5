/*
 * Pairs a Compose Offset with a separate z float, compared by value.
 */
package club.telvilix.vpn.ui

import androidx.compose.ui.geometry.Offset

internal data class BProjected(val offset: Offset, val z: Float)
