/*
 * Immutable three-float vector, and data class equality compares x, y and z.
 */
package club.telvilix.vpn.ui

internal data class BVec3(val x: Float, val y: Float, val z: Float)
