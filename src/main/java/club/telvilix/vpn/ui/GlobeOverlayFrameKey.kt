package club.telvilix.vpn.ui

/**
 * Example: yawBucket 3 of 12 gives 3/12 of 2π, or π/2, before normalizing.
 */
internal data class GlobeOverlayFrameKey(
    val sizePx: Int,
    val state: GlobeState,
    val theme: GlobeTheme,
    val yawBucket: Int,
    val bucketCount: Int,
    val includeBaseSphere: Boolean
) {
    // Bucket index mapped onto a full turn (2π)
    val quantizedYawRad get() = normalizeRadians(yawBucket.toFloat() / bucketCount * 6.2831855f)
}

/** Wraps an angle in radians into [0, 2π). */
internal fun normalizeRadians(radians: Float): Float {
    val turn = 6.2831855f
    val wrapped = radians % turn
    return if (wrapped < 0f) wrapped + turn else wrapped
}
