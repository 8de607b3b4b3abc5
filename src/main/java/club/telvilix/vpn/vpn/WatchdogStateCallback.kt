/*
 * Returns false when guard rejects this watchdog generation with the "main-state-callback" tag;
 * otherwise it invokes the onStateChange listener, if one is set, with false and returns true.
 */
package club.telvilix.vpn.vpn

/**
 * The watchdog's onStateChange main body implementation.
 */
internal class WatchdogStateCallback(
    private val watchdogGeneration: Long,
    private val service: EZclubVpnService,
    private val shouldHandleDeadEngine: () -> Boolean
) {
    suspend fun run(): Boolean {
        if (!guard(
                watchdogGeneration,
                service,
                shouldHandleDeadEngine,
                "main-state-callback"
            ) ) return false
        EZclubVpnService.onStateChange?.invoke(false)
        return true
    }
}
