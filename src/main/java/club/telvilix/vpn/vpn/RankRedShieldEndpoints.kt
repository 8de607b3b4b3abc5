/*
 * Orders the red-shield relay endpoints by measured TCP connect time, reachable ones first, then
 * rotates the order by reconnect attempt.
 */
package club.telvilix.vpn.vpn

import club.telvilix.vpn.data.RelayEndpoint
import club.telvilix.vpn.data.TransportCatalog

internal fun rankRedShieldEndpoints(
    reconnectAttempt: Int,
    service: EZclubVpnService,
): List<RelayEndpoint> {
    // Each endpoint is measured once per call, in catalog order.
    val measured: List<Pair<RelayEndpoint, Long?>> = TransportCatalog.redShieldEndpoints.map { it to service.measureTcpConnectMs(it.address, it.port) }
    // Measured endpoints come first, fastest first; null times go last in catalog order, as the
    // sort is stable.
    val ranked =
        measured
            .sortedWith(
                compareBy<Pair<RelayEndpoint, Long?>> { if (it.second == null) 1 else 0 }
                    .thenBy { it.second ?: Long.MAX_VALUE },
            ).map { it.first }
    // Returning early here also avoids the modulo by zero below.
    if (ranked.isEmpty()) {
        return TransportCatalog.redShieldEndpoints
    }
    // Rotate the ranked list so each reconnect attempt starts from a different endpoint.
    val offset = reconnectAttempt.coerceAtLeast(0) % ranked.size
    // With four endpoints and attempt 5, the offset is 1, giving B, C, D, A; a negative attempt
    // acts as 0.
    return ranked.drop(offset) + ranked.take(offset)
}
