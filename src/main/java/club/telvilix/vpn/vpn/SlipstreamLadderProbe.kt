/*
 * Runs after a slipstream connect attempt: it waits, measures whether the current path carries
 * traffic, and records the result in resolver-selection state held on the service. Each stage
 * re-checks the connect generation, the running flag and the disconnect state, so a probe left
 * over from an earlier connect changes nothing. In forced-recursive mode with a chosen resolver,
 * it measures bonded goodput once and only logs it. Otherwise, direct mode either stays or
 * switches to the recursive ladder and reconnects, while recursive mode scores the current rung
 * and then either locks that resolver or advances the ladder. If the engine is not connected, the
 * probe restarts itself up to three times.
 */
package club.telvilix.vpn.vpn

import club.telvilix.vpn.data.ConnectionLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Post-connect slipstream resolver ladder probe.
 */
internal class SlipstreamLadderProbe(
    private val recursive: Boolean,
    private val service: EZclubVpnService,
    private val generation: Long
) {
    suspend fun run() {
        // The recursive mode waits 4 s and the direct mode waits 9 s; the direct-mode fallback
        // message below quotes the same 9000 ms.
        delay(if (recursive) 4000L else 9000L)
        if (!service.isCurrentConnectGeneration(generation)) return
        if (!EZclubVpnService.isRunning || service.connectionManager.isDisconnecting()) return
        // The flag is set before the IO probe, so a later probe in the same state skips this block
        // even if this measurement is still running or fails.
        if (service.slipForceRecursive() &&
            service.slipstreamChosenResolver != null &&
            !service.slipstreamBondedMeasured
        ) {
            if (!RustTun.isEngineConnected()) return
            service.slipstreamBondedMeasured = true
            val legs = service.slipstreamRecursiveResolverSet()
            val goodput = withContext(Dispatchers.IO) { bondedGoodputProbe(service) }
            val gp = String.format(java.util.Locale.US, "%.2f", goodput)
            android.util.Log.i(
                "EZclubVPN",
                "SLIP_LADDER: BONDED legs=${legs.size} resolvers=[${legs.joinToString()}] goodput=$gp Mbit/s"
            )
            ConnectionLog.ok("SLIP_LADDER", "BONDED legs=${legs.size} $gp Mbit/s")
            return
        }
        // Once a resolver is locked, no further rung is probed.
        if (service.slipstreamChosenResolver != null) return
        if (!RustTun.isEngineConnected()) {
            // The counter lives on the service and survives across probe instances: failures 1 to
            // 3 each wait 1.5 s and start a fresh probe, and the fourth failure resets the counter
            // to 0.
            if (service.slipstreamProbeRetry < 3) {
                service.slipstreamProbeRetry++
                android.util.Log.w(
                    "EZclubVPN",
                    "SLIP_LADDER engine not ready, retry ${service.slipstreamProbeRetry}"
                )
                ConnectionLog.warn("SLIP_LADDER", "engine not ready, retry ${service.slipstreamProbeRetry}")
                delay(1500L)
                restartIfActive()
                return
            }
            service.slipstreamProbeRetry = 0
            // In direct mode a never-ready engine only stops probing; there is no ladder to
            // advance.
            if (recursive) {
                // Engine never became ready — treat as goodput failure so the sweep
                // advances to the next resolver instead of stalling on this rung.
                val pad = service.slipstreamResolverLadder()
                // Clamping keeps a stale index inside the ladder, so the ladder must be non-empty,
                // because coerceIn(0, -1) throws.
                val ri = service.slipstreamLadderIndex.coerceIn(0, pad.lastIndex)
                val sr = pad[ri]
                val dm = service.slipstreamActiveDomain()
                android.util.Log.w(
                    "EZclubVPN",
                    "SLIP_LADDER: engine never ready on resolver=$sr rung=$ri — treating as 0.0 Mbit/s and advancing"
                )
                ConnectionLog.warn("SLIP_LADDER", "engine never ready resolver=$sr — advancing")
                service.advanceSlipstreamLadderAfterRung(generation, pad, ri, sr, dm)
            }
            return
        }
        service.slipstreamProbeRetry = 0
        if (!recursive) {
            // Authoritative-direct is the default: check that it actually carries
            // traffic, otherwise switch to the recursive ladder and reconnect.
            val direct = withContext(Dispatchers.IO) { authoritativeDirectProbe(service) }
            // The IO probe suspends, so a disconnect, a newer generation or another probe may have
            // changed the state in the meantime.
            if (!service.isCurrentConnectGeneration(generation)) return
            if (!EZclubVpnService.isRunning || service.connectionManager.isDisconnecting()) return
            if (service.slipstreamChosenResolver != null || service.slipstreamUseRecursive) return
            if (direct) {
                ConnectionLog.ok(
                    "SLIPSTREAM",
                    "authoritative-direct verified live (>=262144B)"
                )
                android.util.Log.i(
                    "EZclubVPN",
                    "SLIP_LADDER: authoritative-direct carries traffic; staying"
                )
            } else {
                service.slipstreamUseRecursive = true
                // The sweep starts at rung 0, and the reconnect is scheduled 300 ms later under
                // the same generation.
                service.slipstreamLadderIndex = 0
                ConnectionLog.warn(
                    "SLIPSTREAM",
                    "authoritative-direct delivered <262144B in 9000ms (white-list?) — falling back to RECURSIVE ladder"
                )
                android.util.Log.w(
                    "EZclubVPN",
                    "SLIP_LADDER: authoritative-direct not carrying traffic — starting recursive ladder sweep"
                )
                service.updateNotification(
                    "Slipstream: строгий режим (рекурсивный DNS)…"
                )
                service.scheduleReconnect(300L, generation)
            }
            return
        }
        val pad = service.slipstreamResolverLadder()
        val ri = service.slipstreamLadderIndex.coerceIn(0, pad.lastIndex)
        val sr = pad[ri]
        val dm = service.slipstreamActiveDomain()
        val goodput = withContext(Dispatchers.IO) { recursiveGoodputProbe(service) }
        if (!service.isCurrentConnectGeneration(generation)) return
        if (!EZclubVpnService.isRunning || service.connectionManager.isDisconnecting()) return
        if (service.slipstreamChosenResolver != null) return
        val gp = String.format(java.util.Locale.US, "%.2f", goodput)
        android.util.Log.i("EZclubVPN", "SLIP_LADDER: domain=$dm resolver=$sr rung=$ri/${pad.lastIndex} measured=$gp Mbit/s")
        ConnectionLog.step("SLIP_LADDER", "domain=$dm resolver=$sr $gp Mbit/s")
        // The strict comparison keeps the earlier resolver on a tie, so 3.2 followed by 3.2 leaves
        // the first resolver as best.
        if (goodput > service.slipstreamBestMbps) {
            service.slipstreamBestMbps = goodput
            service.slipstreamBestResolver = sr
        }
        // For example, 2.4 Mbit/s marks the resolver usable (at least 1.0) but does not lock it
        // (below 5.0).
        if (goodput >= 1.0 && sr !in service.slipstreamUsableResolvers) {
            service.slipstreamUsableResolvers += sr
        }
        // When recursion is forced, no rung locks, so every measured rung falls through to the
        // ladder advance.
        if (goodput >= 5.0 && !service.slipForceRecursive()) {
                service.slipstreamChosenResolver = sr
                android.util.Log.i("EZclubVPN", "SLIP_LADDER: LOCK resolver=$sr ($gp Mbit/s >= 5.0) domain=$dm")
                ConnectionLog.ok("SLIP_LADDER", "lock $sr $gp Mbit/s")
                return
        }
        // This is reached for goodput below 5.0, or for any goodput when recursion is forced.
        service.advanceSlipstreamLadderAfterRung(generation, pad, ri, sr, dm)
    }

    /**
     * Starts a new probe for the same generation only while that generation is current, the
     * service is running and not disconnecting, and no resolver is locked.
     */
    private fun restartIfActive() {
        if (!service.isCurrentConnectGeneration(generation)) return
        if (EZclubVpnService.isRunning && !service.connectionManager.isDisconnecting()) {
            if (service.slipstreamChosenResolver != null) return
            service.startSlipstreamLadderProbe(generation)
        }
    }
}
