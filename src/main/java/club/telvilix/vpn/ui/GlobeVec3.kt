/*
 * Immutable three-component float vector with data-class value equality.
 */
package club.telvilix.vpn.ui

internal data class GlobeVec3(val x: Float, val y: Float, val z: Float)
