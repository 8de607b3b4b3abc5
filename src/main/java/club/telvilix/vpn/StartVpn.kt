/*
 * Adds a MainActivity extension that, on the activity's lifecycle coroutine scope, loads the saved
 * connection snapshot off the main thread, picks a server, applies the subscription gate and sends
 * a CONNECT intent to the VPN foreground service. Each override argument replaces only its
 * matching snapshot field for this one launch. Automation fields on the activity feed the intent
 * and are reset after a successful start.
 */
package club.telvilix.vpn

import android.content.Intent
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import club.telvilix.vpn.data.resolveFastestServerId
import club.telvilix.vpn.vpn.EZclubVpnService
import club.telvilix.vpn.wallet.SubscriptionGate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Запуск VPN-сервиса с сохранёнными настройками и разовыми override-параметрами.
fun MainActivity.launchVpn(
    serverOverride: String? = null,
    protocolOverride: String? = null,
    wrapperOverride: String? = null,
    routeOverride: String? = null,
    multipathOverride: Boolean? = null,
    suppressProbes: Boolean = false,
) {
    // lifecycleScope cancels this coroutine if the activity is destroyed, and then no intent is
    // sent.
    lifecycleScope.launch {
        val snap = withContext(Dispatchers.IO) { loadNormalizedConnectSnapshot() }
        // An explicit serverOverride wins outright, and auto mode is only consulted without one.
        val requestedServerId = serverOverride ?: if (snap.autoServer) {
            // При ошибке выбора быстрейшего сервера остаётся выбранный вручную.
            withContext(Dispatchers.IO) {
                runCatching { resolveFastestServerId(this@launchVpn) }
                    .getOrDefault(snap.selectedServerId)
            }
        } else {
            snap.selectedServerId
        }

        // Гейт подписки проверяется только без явного сервера и не в админ-сборке.
        val gatedId: String? = if (serverOverride == null && !BuildConfig.ADMIN) {
            // The gate sees the requested id, and on Connect the id it returns is the one sent to
            // the service.
            when (val res = SubscriptionGate.resolve(this@launchVpn, requestedServerId)) {
                is SubscriptionGate.Resolution.Blocked -> {
                    Toast.makeText(
                        this@launchVpn,
                        when (res.reason) {
                            SubscriptionGate.Reason.NEED_WALLET ->
                                "Подключите кошелёк во вкладке Subscription, чтобы пользоваться VPN"
                            SubscriptionGate.Reason.NEED_SUBSCRIPTION ->
                                "Этот сервер — по подписке. Оформите её во вкладке Subscription"
                        },
                        Toast.LENGTH_LONG,
                    ).show()
                    // This ends only this coroutine, so nothing is started after the toast.
                    return@launch
                }
                is SubscriptionGate.Resolution.Connect -> res.serverId
            }
        } else {
            requestedServerId
        }

        val intent = Intent(this@launchVpn, EZclubVpnService::class.java).apply {
            action = "club.telvilix.vpn.CONNECT"
            putExtra("ui_active", true)
            // A null or blank id leaves the "server" extra out entirely.
            gatedId?.takeIf { it.isNotBlank() }?.let { putExtra("server", it) }
            // For example, with protocolOverride null, the snapshot's protocolId is sent.
            putExtra("protocol", protocolOverride ?: snap.protocolId)
            putExtra("wrapper", wrapperOverride ?: snap.wrapperId)
            putExtra("route", routeOverride ?: snap.routeId)
            putExtra("multipath", multipathOverride ?: snap.multipathEnabled)
            if (suppressProbes) putExtra("automation_no_probes", true)
            // Разовые параметры автоматизации передаются, только если заданы.
            automationWarpCredsB64?.takeIf { it.isNotEmpty() }
                ?.let { putExtra("warp_creds_b64", it) }
            // Zero or negative values leave the extra out.
            if (automationChRecordFrag > 0) {
                putExtra("ch_record_frag", automationChRecordFrag)
            }
        }
        try {
            startForegroundService(intent)
            // Разовые параметры автоматизации сбрасываются после запуска.
            automationSuppressProbes = false
            automationWarpCredsB64 = null
            automationChRecordFrag = 0
        } catch (t: Throwable) {
            // Any Throwable from the start call is caught and logged with only its class name and
            // message.
            Log.e("EZclubVPN", "Failed to start VPN foreground service: ${t.javaClass.simpleName}: ${t.message}")
            // On failure, the pending automation overrides go through this call instead of the
            // reset above.
            clearPendingAutomationLaunchOverrides(true)
            automationSuppressProbes = false
        }
    }
}
