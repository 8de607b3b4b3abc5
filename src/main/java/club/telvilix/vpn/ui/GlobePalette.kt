/*
 * Holds ten Compose colors for a globe scene: background gradient ends, globe shading, rim,
 * atmosphere, grid, city dots and arc.
 */
package club.telvilix.vpn.ui

import androidx.compose.ui.graphics.Color

data class GlobePalette(
    val backgroundStart: Color,
    val backgroundEnd: Color,
    val globeCenter: Color,
    val globeEdge: Color,
    val globeRim: Color,
    val atmosphere: Color,
    val grid: Color,
    val cityDot: Color,
    val cityGlow: Color,
    val arc: Color
)
