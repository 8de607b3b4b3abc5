/*
 * Stores a named city's coordinates in degrees and radians, plus a Vec3 value.
 */
package club.telvilix.vpn.ui

private data class CityNode(
    val name: String,
    val latDeg: Float,
    val lonDeg: Float,
    val latRad: Float,
    val lonRad: Float,
    val vector: Vec3
)
