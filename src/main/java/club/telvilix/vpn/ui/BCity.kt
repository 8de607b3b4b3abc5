/*
 * Wraps one BVec3, so equality and hashing follow its components.
 */
package club.telvilix.vpn.ui

internal data class BCity(val vector: BVec3)
