/*
 * Applies the overrides carried by an automation intent, optionally stops the running VPN session,
 * connects or skips the VPN, and runs a speed test. Preference reads and writes run on
 * Dispatchers.IO. The normalized protocol, wrapper and route are then held in the activity's
 * automation override fields. The service's speedtest-active flag is raised before the session
 * steps and cleared in a finally block, so it is reset even when connecting or the test throws.
 */
package club.telvilix.vpn

import android.util.Log
import club.telvilix.vpn.data.MlabSpeedTest
import club.telvilix.vpn.data.Ndt7Client
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.data.resolveServerOverrideEndpoint
import club.telvilix.vpn.vpn.EZclubVpnService
import club.telvilix.vpn.vpn.VpnStateHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * A null override keeps the current saved value; requestedRoute is only logged, while
 * overrideRoute is the value that gets normalized.
 */
internal suspend fun MainActivity.handleAutomationIntentSpeedtest(
    speedtestMode: MlabSpeedTest.Mode?,
    overrideProtocol: String?,
    overrideMultipath: Boolean?,
    overrideWrapper: String?,
    overrideRoute: String?,
    requestedRoute: String?,
    speedtestLocateOverride: Ndt7Client.LocateResult?,
    overrideBypassRu: Boolean?,
    overrideServer: String?,
) {
    withContext(Dispatchers.IO) {
        val snapshot = loadNormalizedConnectSnapshot()
        val currentState = MainActivity.NormalizedAutomationState(
            snapshot.protocolId,
            snapshot.wrapperId,
            snapshot.routeId,
        )
        // Each missing override falls back to the snapshot value, so normalization always gets a
        // full triple; with only overrideWrapper given, the saved protocol and route are checked
        // against that wrapper.
        val normalizedOverrides = normalizeAutomationState(
            overrideProtocol ?: currentState.protocolId,
            overrideWrapper ?: currentState.wrapperId,
            overrideRoute ?: currentState.routeId,
        )
        Log.i(
            "EZclubVPN",
            "Automation intent: requestedProtocol=${overrideProtocol ?: currentState.protocolId} " +
                "targetProtocol=${normalizedOverrides.protocolId} " +
                "requestedWrapper=${overrideWrapper ?: currentState.wrapperId} " +
                "targetWrapper=${normalizedOverrides.wrapperId} " +
                "requestedRoute=${requestedRoute ?: currentState.routeId} " +
                "targetRoute=${normalizedOverrides.routeId} " +
                "speedtest=${speedtestMode != null} " +
                "locateOverride=${speedtestLocateOverride != null}",
        )
        // Warns only when the caller supplied a protocol and normalization replaced it.
        if (overrideProtocol != null && overrideProtocol != normalizedOverrides.protocolId) {
            // Legacy protocol ids are mapped onto their replacements; anything else is dropped.
            if (overrideProtocol == "sc-poll" || overrideProtocol == "bypass-relay") {
                Log.i(
                    "EZclubVPN",
                    "Migrating legacy automation protocol override: $overrideProtocol -> ${normalizedOverrides.protocolId}",
                )
            } else {
                Log.w(
                    "EZclubVPN",
                    "Ignoring unknown or removed automation protocol override: $overrideProtocol -> ${normalizedOverrides.protocolId}",
                )
            }
        }
        // As with the protocol, a wrapper that normalization rejected is logged with its
        // replacement.
        if (overrideWrapper != null && overrideWrapper != normalizedOverrides.wrapperId) {
            Log.w(
                "EZclubVPN",
                "Adjusting incompatible automation wrapper override: $overrideWrapper -> ${normalizedOverrides.wrapperId}",
            )
        }
        // Preferences are written only where the normalized value differs from the snapshot, so
        // unchanged settings are not rewritten.
        if (currentState.protocolId != normalizedOverrides.protocolId) {
            VpnPrefs.setProtocol(this@handleAutomationIntentSpeedtest, normalizedOverrides.protocolId)
        }
        // Multipath and bypass are applied exactly as given, without normalization.
        if (overrideMultipath != null) {
            VpnPrefs.setMultipathEnabled(this@handleAutomationIntentSpeedtest, overrideMultipath)
        }
        if (currentState.wrapperId != normalizedOverrides.wrapperId) {
            VpnPrefs.setWrapper(this@handleAutomationIntentSpeedtest, normalizedOverrides.wrapperId)
        }
        if (currentState.routeId != normalizedOverrides.routeId) {
            VpnPrefs.setRuRelay(this@handleAutomationIntentSpeedtest, normalizedOverrides.routeId)
        }
        if (overrideBypassRu != null) {
            VpnPrefs.setBypassRu(this@handleAutomationIntentSpeedtest, overrideBypassRu)
        }
        if (overrideServer != null) {
            val endpoint = resolveServerOverrideEndpoint(overrideServer)
            // A server override that does not resolve is dropped, and the saved server stays
            // selected.
            if (endpoint != null) {
                VpnPrefs.setSelectedServer(this@handleAutomationIntentSpeedtest, endpoint.id)
                Log.i("EZclubVPN", "Automation server preference: $overrideServer -> ${endpoint.id}/${endpoint.host}")
            }
        }
        // These fields are set on every call, even when nothing changed; multipath falls back to
        // the snapshot value when no override was passed.
        automationProtocolOverride = normalizedOverrides.protocolId
        automationWrapperOverride = normalizedOverrides.wrapperId
        automationRouteOverride = normalizedOverrides.routeId
        automationMultipathOverride = overrideMultipath ?: snapshot.multipathEnabled
    }

    if (speedtestMode != null) {
        EZclubVpnService.setAutomationSpeedtestActive(true)
    }

    try {
        // Only DirectOnly runs without a VPN; any other mode, and a null mode, needs a session.
        val isDirectSpeedtestOnly = speedtestMode == MlabSpeedTest.Mode.DirectOnly
        val needsVpnSession = !isDirectSpeedtestOnly
        // Bypass and server overrides are not counted here, so they alone do not force a restart
        // of a running session.
        val hasPerRunProtocolOverrides =
            overrideProtocol != null ||
                overrideMultipath != null ||
                overrideWrapper != null ||
                overrideRoute != null
        if (isVpnRunning()) {
            VpnStateHolder.refresh(applicationContext)
        }
        // A direct test must not go through the tunnel, so a running session is stopped first.
        if (isDirectSpeedtestOnly && isVpnRunning()) {
            stopVpn()
            // Poll up to 40 times, 250 ms apart, until the previous session is fully down.
            var stopped = !isVpnRunning(report = true) && currentTransport(report = true).isBlank()
            // Once the session is seen as down, return@repeat only ends that pass; later passes
            // skip both branches without delaying, so the wait is at most about 40 × 250 ms = 10
            // s.
            repeat(40) {
                if (!stopped && !isVpnRunning(report = true) && currentTransport(report = true).isBlank()) {
                    stopped = true
                    return@repeat
                }
                if (!stopped) {
                    delay(250)
                }
            }
            // After the wait runs out, the code logs a warning and continues.
            if (!stopped) {
                Log.w(
                    "EZclubVPN",
                    "Automation direct speedtest: previous VPN session did not fully stop before direct run",
                )
            }
        } else if (
            needsVpnSession &&
            speedtestMode != null &&
            hasPerRunProtocolOverrides &&
            isVpnRunning()
        ) {
            // A running session is restarted only when a test is requested with per-run overrides;
            // otherwise the current session is reused.
            stopVpn()
            // Poll up to 40 times, 250 ms apart, until the previous session is fully down.
            var stopped = !isVpnRunning(report = true) && currentTransport(report = true).isBlank()
            repeat(40) {
                if (!stopped && !isVpnRunning(report = true) && currentTransport(report = true).isBlank()) {
                    stopped = true
                    return@repeat
                }
                if (!stopped) {
                    delay(250)
                }
            }
            if (!stopped) {
                Log.w(
                    "EZclubVPN",
                    "Automation reconnect: previous VPN session did not fully stop before restart",
                )
            }
        }
        if (needsVpnSession) {
            requestVpnPermissionAndConnect()
        } else {
            // With no VPN session, pending launch overrides are cleared at once and probes are
            // enabled again.
            clearPendingAutomationLaunchOverrides(deleteRuntimeFileNow = true)
            automationSuppressProbes = false
        }
        if (speedtestMode != null) {
            // The test starts only after the connect request or the cleanup above.
            runAutomationSpeedTest(speedtestMode, speedtestLocateOverride)
        }
    } finally {
        // Cleared only if it was set above, matching the earlier check on speedtestMode.
        if (speedtestMode != null) {
            EZclubVpnService.setAutomationSpeedtestActive(false)
        }
    }
}
