/*
 * Computes globe yaw as the anchor yaw plus the seconds since the anchor times the current state's
 * speed. Both methods lock the instance, so the anchor fields and state stay consistent across
 * threads.
 */
package club.telvilix.vpn.ui

import android.os.SystemClock

internal class RotationClock {
    private var anchorYaw = -1.6580628f
    private var anchorNanos = SystemClock.elapsedRealtimeNanos()
    private var state = GlobeState.Off

    @Synchronized
    fun setState(newState: GlobeState) {
        if (newState == state) return
        // Re-anchor at the current yaw so the rotation stays continuous across speed changes
        val now = SystemClock.elapsedRealtimeNanos()
        anchorYaw = currentYaw(now)
        anchorNanos = now
        state = newState
    }

    @Synchronized
    fun currentYaw(nowNanos: Long = SystemClock.elapsedRealtimeNanos()): Float {
        // For example, 500_000_000 ns elapsed gives 0.5 s.
        val dt = (nowNanos - anchorNanos).toFloat() / 1_000_000_000f
        return normalizeRadians(anchorYaw + dt * rotationSpeed(state))
    }
}
