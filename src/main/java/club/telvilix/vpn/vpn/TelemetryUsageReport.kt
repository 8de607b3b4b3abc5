/*
 * Passes the down and up values to PaymentManager.reportUsage, and runCatching discards any
 * exception it throws.
 */
package club.telvilix.vpn.vpn

import club.telvilix.vpn.wallet.PaymentManager

/**
 * Telemetry usage report implementation.
 */
internal class TelemetryUsageReport(
    private val down: Long,
    private val up: Long
) {
    suspend fun run() {
        runCatching {
            PaymentManager.reportUsage(down, up)
        }
    }
}
