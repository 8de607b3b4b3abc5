/*
 * Hosts the app's single Compose screen and routes incoming intents, both at creation and in
 * onNewIntent, into state the UI observes or into coroutines on lifecycleScope. Those intents
 * carry import deep links, open-servers requests, and debug-only automation and server-selection
 * extras. Lifecycle callbacks keep VpnStateHolder, UiMemoryCoordinator and WalletManager in step
 * with foreground and background changes, and tell a running VPN service whether the UI is
 * visible. Connecting goes through requestVpnPermissionAndConnect, which either shows the system
 * VPN consent screen or calls startVpn; startVpn snapshots and clears the automation override
 * fields before handing them to launchVpn. Key import runs one at a time under an AtomicBoolean,
 * parses on the calling thread and writes on the IO dispatcher. The automation speed test waits
 * for the tunnel and a proxy probe, then writes one AUTOMATION_SPEEDTEST_RESULT log line.
 */
package club.telvilix.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import club.telvilix.vpn.data.ConnectSnapshot
import club.telvilix.vpn.data.MlabSpeedTest
import club.telvilix.vpn.data.Ndt7Client
import club.telvilix.vpn.data.TransportCatalog
import club.telvilix.vpn.data.VlessConfig
import club.telvilix.vpn.data.parseVlessUriDetailed
import club.telvilix.vpn.data.loadConnectSnapshot
import club.telvilix.vpn.ui.EZclubTheme
import club.telvilix.vpn.ui.tr
import club.telvilix.vpn.ui.UiMemoryCoordinator
import club.telvilix.vpn.vpn.EZclubVpnService
import club.telvilix.vpn.vpn.VpnRuntimeBridge
import club.telvilix.vpn.vpn.VpnRuntimeSnapshot
import club.telvilix.vpn.vpn.VpnState
import club.telvilix.vpn.vpn.VpnStateHolder
import club.telvilix.vpn.wallet.AuthApi
import club.telvilix.vpn.wallet.AuthManager
import club.telvilix.vpn.wallet.SubscriptionGate
import club.telvilix.vpn.wallet.WalletManager
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ─────────────────────────────────────────────────────────────────────────────
// EZclub VPN — Main Activity
// ─────────────────────────────────────────────────────────────────────────────
class MainActivity : ComponentActivity() {

    /**
     * Pending automation overrides: startVpn copies them into its launch, and
     * clearPendingAutomationLaunchOverrides resets them (the server override only on request). A
     * value of 0 here means no record fragmentation was requested.
     */
    internal var automationChRecordFrag = 0
    /**
     * Three states: null means no override, so an explicit false stays distinct from an absent
     * extra.
     */
    internal var automationMultipathOverride: Boolean? = null
    internal var automationProtocolOverride: String? = null
    internal var automationRouteOverride: String? = null
    /**
     * Set on every handled automation intent, including to null when the server extra is absent,
     * and read once by startVpn.
     */
    private var automationServerOverride: String? = null
    /**
     * startVpn copies this flag but does not reset it; in this class it returns to false only when
     * the VPN permission is denied.
     */
    internal var automationSuppressProbes = false
    internal var automationWarpCredsB64: String? = null
    internal var automationWrapperOverride: String? = null
    // Observed by the main screen, which asks the user to confirm the import.
    internal var pendingDeepLinkUri by mutableStateOf<String?>(null)

    // ═════════════════════════════════════════════════════════════════════════
    // Lifecycle
    // ═════════════════════════════════════════════════════════════════════════

    override fun onCreate(savedInstanceState: Bundle?) {
        // The state holder is subscribed before setContent so the first composition already reads
        // live VPN state.
        super.onCreate(savedInstanceState)
        VpnStateHolder.ensureSubscribed(applicationContext)
        UiMemoryCoordinator.onForegrounded()
        WalletManager.attach(ActivityResultSender(this), this)
        AuthManager.refresh(this)
        // Refresh the account entitlement in the background.
        lifecycleScope.launch { SubscriptionGate.refreshAccountEntitlement(applicationContext) }
        AuthApi.initDeviceFp(this)
        // The same four handlers run in onNewIntent, so a link or extra is handled whether it
        // starts the activity or reaches an existing one.
        handleDeepLink(intent)
        handleAutomationIntent(intent)
        handleOpenServersIntent(intent)
        handleDebugSelectServerIntent(intent)
        setContent {
            EZclubTheme {
                MainEZclubActivityContent(this)
            }
        }
        // Posting defers the permission prompt until onCreate has returned and the decor view's
        // queue runs it.
        window.decorView.post { requestNotificationPermission() }
    }

    override fun onStart() {
        super.onStart()
        // Refreshing on every start lets the UI pick up connection changes made while the activity
        // was hidden.
        VpnStateHolder.refresh(applicationContext)
        UiMemoryCoordinator.onForegrounded()
        // Tells a running service that the UI is visible; onStop sends the matching false.
        notifyTelemetryUiVisibility(true)
    }

    override fun onResume() {
        super.onResume()
        UiMemoryCoordinator.onForegrounded()
        // Let the wallet know the app is back in the foreground.
        WalletManager.notifyForegroundReturn()
    }

    override fun onPause() {
        // Marked as backgrounded before super.onPause, mirroring onResume, which marks it
        // foregrounded after super.
        UiMemoryCoordinator.onBackgrounded()
        super.onPause()
    }

    override fun onStop() {
        // Visibility is reported before super.onStop, while the activity is still fully set up.
        notifyTelemetryUiVisibility(false)
        UiMemoryCoordinator.onBackgrounded()
        super.onStop()
        // Release drawing caches and renderer memory once the activity is stopped.
        window.decorView.post {
            window.decorView.destroyDrawingCache()
            // 20 is the value of TRIM_MEMORY_UI_HIDDEN, so stopping trims renderer memory as if
            // that level had been reported.
            UiMemoryCoordinator.trimRendererMemory(20)
            Runtime.getRuntime().runFinalization()
            Runtime.getRuntime().gc()
            System.gc()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        UiMemoryCoordinator.onTrimMemory(level)
        // TRIM_MEMORY_UI_HIDDEN is 20; the running-low levels (5, 10, 15) go only to
        // UiMemoryCoordinator, while 20 and the background levels (40, 60, 80) also drop caches
        // and request collection.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            window.decorView.destroyDrawingCache()
            UiMemoryCoordinator.trimRendererMemory(level)
            Runtime.getRuntime().runFinalization()
            Runtime.getRuntime().gc()
            System.gc()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this intent. The handlers remove the extras they
        // consume, so a recreated activity's onCreate does not replay them.
        setIntent(intent)
        handleDeepLink(intent)
        handleAutomationIntent(intent)
        handleOpenServersIntent(intent)
        handleDebugSelectServerIntent(intent)
    }

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as the
     * activity-result API requires.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            startVpn()
        } else {
            // On denial every pending override, including the server and probe suppression, is
            // dropped so a later manual connect does not inherit them.
            clearPendingAutomationLaunchOverrides(clearServerOverride = true)
            automationSuppressProbes = false
            Toast.makeText(
                this,
                tr(
                    "VPN permission denied — allow it in Android settings",
                    "VPN разрешение отклонено — разрешите в настройках Android",
                    "VPN 权限被拒绝 — 请在 Android 设置中允许",
                ),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Only shows the system prompt; the app works the same either way.
     */
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        // The outcome is not used.
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older versions
        // grant notifications without a prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.POST_NOTIFICATIONS
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun handleDeepLink(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        // The parsed scheme and host are checked first, then the raw string must also start with
        // the exact prefix before anything is cut off.
        if (uri.scheme != "ezclub" || uri.host != "import") return

        val raw = intent.dataString?.trim() ?: return
        // The 16-character prefix must be followed by at least one character, and the whole string
        // must stay under MAX_DEEP_LINK_LEN, i.e. 17 to 4096 characters.
        if (raw.length <= DEEP_LINK_PREFIX.length || raw.length >= MAX_DEEP_LINK_LEN) return
        if (!raw.startsWith(DEEP_LINK_PREFIX)) return
        val vlessUri = raw.substring(DEEP_LINK_PREFIX.length)

        val parsed = if (vlessUri.startsWith("vless://")) parseVlessUriDetailed(vlessUri)
                     else Result.failure<VlessConfig>(IllegalArgumentException(tr(
                         "Key must start with vless://",
                         "Ключ должен начинаться с vless://",
                         "密钥必须以 vless:// 开头",
                     )))

        if (parsed.isSuccess) {
            // The toast names the target as address:port so the user can see which server the link
            // points to.
            val serverName = parsed.getOrNull()?.let { "${it.address}:${it.port}" }
                ?: tr("unknown server", "неизвестный сервер", "未知服务器")
            Toast.makeText(
                this,
                tr(
                    "Import key for $serverName? Open the app and confirm.",
                    "Импортировать ключ для $serverName? Откройте приложение и подтвердите.",
                    "为 $serverName 导入密钥？请打开应用并确认。",
                ),
                Toast.LENGTH_LONG,
            ).show()
            // A second link arriving before confirmation replaces this value, so only the latest
            // link can be confirmed.
            pendingDeepLinkUri = vlessUri
        } else {
            Toast.makeText(
                this,
                tr(
                    "Key is invalid or expired — import a new one",
                    "Ключ недействителен или устарел — импортируйте новый",
                    "密钥无效或已过期 — 请导入新密钥",
                ),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /** Imports the key held from a deep link once the user confirms it. */
    fun confirmPendingDeepLink() {
        // Taking and clearing the value before importing makes a repeated confirm find null and do
        // nothing.
        val uri = pendingDeepLinkUri ?: return
        pendingDeepLinkUri = null
        importKey(uri)
    }

    /**
     * Two exclusive paths: a wire-probe request is forwarded to the VPN service and returns,
     * otherwise the connection and speed-test overrides are parsed and handed to
     * handleAutomationIntentSpeedtest.
     */
    private fun handleAutomationIntent(intent: Intent?) {
        // This activity is exported: only a debuggable build takes automation and debug extras.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        val wireProbeMode = intent
            ?.getStringExtra("automation_wire_probe")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        if (!wireProbeMode.isNullOrEmpty() && intent != null) {
            val serviceIntent = Intent(this, EZclubVpnService::class.java).apply {
                putExtra("automation_wire_probe", wireProbeMode)
                intent.getStringExtra("server")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { putExtra("server", it) }
                if (intent.hasExtra("automation_wire_probe_port")) {
                    // The extra is copied only when present; the 443 fallback applies only when
                    // the extra is not an int.
                    putExtra("automation_wire_probe_port", intent.getIntExtra("automation_wire_probe_port", 443))
                }
                if (intent.hasExtra("automation_wire_probe_local_port")) {
                    putExtra(
                        "automation_wire_probe_local_port",
                        intent.getIntExtra("automation_wire_probe_local_port", 0),
                    )
                }
            }
            android.util.Log.i("EZclubVPN", "Automation wire probe requested: mode=$wireProbeMode")
            // A foreground-service start obliges the service to call startForeground shortly after
            // it starts, or the system stops it.
            startForegroundService(serviceIntent)
            // The probe extras and "server" are removed so a recreated activity does not send the
            // probe again.
            intent.removeExtra("automation_wire_probe")
            intent.removeExtra("automation_wire_probe_port")
            intent.removeExtra("automation_wire_probe_local_port")
            intent.removeExtra("server")
            return
        }
        val protocolOverride = intent?.getStringExtra("protocol")?.trim()?.takeIf { it.isNotEmpty() }
        // Multipath override, only when the extra is present.
        val mpOverridePending = if (intent?.hasExtra("multipath") == true) {
            intent.getBooleanExtra("multipath", false)
        } else null
        val wrapperOverride = intent?.getStringExtra("wrapper")?.trim()?.takeIf { it.isNotEmpty() }
        val routeOverrideRaw = intent?.getStringExtra("route")?.trim()?.takeIf { it.isNotEmpty() }
        // Catalog ids resolve to the catalog's own id, legacy ids are remapped, and anything else
        // becomes null. Example: "sc-strict-legacy" gives "sc-strict", "cf" gives "off", and "foo"
        // gives null and is logged below as unknown.
        val routeOverride = when {
            routeOverrideRaw == null -> null
            TransportCatalog.routes.any { it.id == routeOverrideRaw } ->
                TransportCatalog.route(routeOverrideRaw).id
            // Legacy route ids: sc-strict-legacy maps onto sc-strict, retired
            // routes fall back to "off".
            routeOverrideRaw == "sc-strict-legacy" -> "sc-strict"
            routeOverrideRaw == "yc" ||
                routeOverrideRaw == "yc-relay" ||
                routeOverrideRaw == "yc-exit" ||
                routeOverrideRaw == "cf" ||
                routeOverrideRaw == "ipv6" ||
                TransportCatalog.isLegacyRedShieldRoute(routeOverrideRaw) -> "off"
            else -> null
        }
        val serverOverride = intent?.getStringExtra("server")?.trim()?.takeIf { it.isNotEmpty() }
        // Tri-state like multipath: null when absent; the true fallback applies only when the
        // extra exists but is not a boolean.
        val bypassRuOverride = if (intent?.hasExtra("bypass_ru") == true) {
            intent.getBooleanExtra("bypass_ru", true)
        } else null
        // These three fields are assigned before the early-return check. An intent without them
        // therefore resets them (server to null, fragment size to 0), and an intent carrying only
        // warp_creds_b64 or ch_record_frag stores them without starting anything.
        automationServerOverride = serverOverride
        automationWarpCredsB64 = intent?.getStringExtra("warp_creds_b64")?.trim()?.takeIf { it.isNotEmpty() }
        automationChRecordFrag = intent?.getIntExtra("ch_record_frag", 0) ?: 0
        // Lowercasing with Locale.US makes the match case-insensitive regardless of the device
        // locale, so "Compare" selects Compare.
        val requestedSpeedTestMode = intent
            ?.getStringExtra("speedtest")
            ?.trim()
            ?.lowercase(java.util.Locale.US)
        // A blank extra trims to "" and maps to null like an absent one; unknown words are logged
        // and ignored.
        val speedTestMode = when (requestedSpeedTestMode) {
            null -> null
            "direct" -> MlabSpeedTest.Mode.DirectOnly
            "vpn" -> MlabSpeedTest.Mode.VpnOnly
            "compare" -> MlabSpeedTest.Mode.Compare
            "" -> null
            else -> {
                android.util.Log.w("EZclubVPN", "Ignoring unknown automation speedtest mode")
                null
            }
        }
        // Each URL may arrive raw or percent-encoded; see automationUrlExtra for which one wins.
        val speedTestDownloadUrl = intent?.automationUrlExtra(
            "speedtest_download_url",
            "speedtest_download_url_encoded",
        )
        val speedTestUploadUrl = intent?.automationUrlExtra(
            "speedtest_upload_url",
            "speedtest_upload_url_encoded",
        )
        val speedTestServer = intent
            ?.getStringExtra("speedtest_server")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        // Counts the raw route, so an unrecognised route still lets the intent proceed, with
        // overrideRoute passed as null.
        val semanticOverrideProvided =
            protocolOverride != null ||
                mpOverridePending != null ||
                wrapperOverride != null ||
                routeOverrideRaw != null
        // Probes are suppressed for this launch when requested.
        val noProbesMode = intent?.getBooleanExtra("automation_no_probes", false) ?: false
        // A locate override needs both URLs; the server label falls back to "M-Lab" when none is
        // given.
        val automationSpeedTestLocateOverride = if (speedTestDownloadUrl != null && speedTestUploadUrl != null) {
            Ndt7Client.LocateResult(
                speedTestDownloadUrl,
                speedTestUploadUrl,
                speedTestServer ?: "M-Lab",
            )
        } else {
            null
        }
        if (routeOverrideRaw != null && routeOverride == null) {
            android.util.Log.w(
                "EZclubVPN",
                "Ignoring unknown automation route override: $routeOverrideRaw",
            )
        }
        // True when exactly one of the two URLs was supplied, the case the override above
        // discards.
        if ((speedTestDownloadUrl == null) != (speedTestUploadUrl == null)) {
            android.util.Log.w("EZclubVPN", "Ignoring incomplete automation speedtest locate override")
        }
        // When nothing in the intent asks for automation, no extras are removed and no coroutine
        // starts.
        if (
            !semanticOverrideProvided &&
            speedTestMode == null &&
            automationSpeedTestLocateOverride == null &&
            serverOverride == null &&
            bypassRuOverride == null &&
            !noProbesMode
        ) {
            return
        }

        intent?.removeExtra("protocol")
        intent?.removeExtra("multipath")
        intent?.removeExtra("wrapper")
        intent?.removeExtra("route")
        intent?.removeExtra("server")
        intent?.removeExtra("speedtest")
        intent?.removeExtra("speedtest_download_url")
        intent?.removeExtra("speedtest_upload_url")
        intent?.removeExtra("speedtest_download_url_encoded")
        intent?.removeExtra("speedtest_upload_url_encoded")
        intent?.removeExtra("speedtest_server")
        intent?.removeExtra("automation_no_probes")
        intent?.removeExtra("bypass_ru")
        intent?.removeExtra("warp_creds_b64")
        // Probes are suppressed when explicitly requested or when any speed test is requested;
        // startVpn later copies this flag into the launch.
        automationSuppressProbes = noProbesMode || speedTestMode != null || automationSpeedTestLocateOverride != null
        lifecycleScope.launch {
            // Receives both the resolved route id and the raw requested id, so it can tell an
            // absent route from an unknown one.
            handleAutomationIntentSpeedtest(
                overrideProtocol = protocolOverride,
                overrideMultipath = mpOverridePending,
                overrideWrapper = wrapperOverride,
                overrideRoute = routeOverride,
                requestedRoute = routeOverrideRaw,
                speedtestMode = speedTestMode,
                speedtestLocateOverride = automationSpeedTestLocateOverride,
                overrideBypassRu = bypassRuOverride,
                overrideServer = serverOverride,
            )
        }
    }

    // ── Signal to navigate to Servers tab ────────────────────────────────────
    internal var openServersSignal by mutableIntStateOf(0)
        /**
         * Only this class can change the value; observers react to each change, so every request
         * increments it rather than setting a flag.
         */
        private set

    /**
     * Guards importKey; it is set on entry and cleared when parsing fails or after the import
     * coroutine shows its toast.
     */
    private val isImporting = AtomicBoolean(false)

    private fun handleOpenServersIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_OPEN_SERVERS, false) == true) {
            openServersSignal++
            intent.removeExtra(EXTRA_OPEN_SERVERS)
        }
    }

    /**
     * Debug-only server or protocol selection. A missing id is passed on as an empty string, and
     * the request is dropped only when both are empty.
     */
    private fun handleDebugSelectServerIntent(intent: Intent?) {
        if (intent?.action != ACTION_DEBUG_SELECT_SERVER) return
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        val serverId = intent.getStringExtra(EXTRA_SERVER_ID)?.trim().orEmpty()
        val protocolId = intent.getStringExtra(EXTRA_PROTOCOL_ID)?.trim().orEmpty()
        if (serverId.isEmpty() && protocolId.isEmpty()) return
        lifecycleScope.launch {
            applyDebugSelection(serverId = serverId, protocolId = protocolId)
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // VPN logic
    // ═════════════════════════════════════════════════════════════════════════

    internal suspend fun runAutomationSpeedTest(
        mode: MlabSpeedTest.Mode,
        locateOverride: Ndt7Client.LocateResult? = null,
    ) {
        // Converts the mode to the label used in log lines, e.g. Compare becomes "compare".
        val automationMode = when (mode) {
            MlabSpeedTest.Mode.DirectOnly -> "direct"
            MlabSpeedTest.Mode.VpnOnly -> "vpn"
            MlabSpeedTest.Mode.Compare -> "compare"
        }
        // The selection is read on the IO dispatcher, and the log lines report these saved ids
        // rather than any override.
        val normalized = withContext(Dispatchers.IO) { loadNormalizedAutomationState() }
        val protocolId = normalized.protocolId
        val wrapperId = normalized.wrapperId
        val routeId = normalized.routeId
        // A direct-only test does not need the tunnel, so it waits one second and skips all
        // readiness checks.
        if (mode == MlabSpeedTest.Mode.DirectOnly) {
            delay(1000L)
        } else {
            // prism2 / prism-bolt get 200 ticks of 500 ms, other protocols 120.
            val deadlineTicks = if (protocolId == "prism2" || protocolId == "prism-bolt") 200 else 120
            var connected = isVpnRunning(true)
            var transportReady = currentTransport(true).isNotBlank()
            var waited = 0
            var proxyReady = false
            // Each tick re-reads the connection and transport and, once both are present, runs the
            // proxy probe. A failing probe adds its timeout to the tick, so a prism2 tunnel whose
            // 15 s probes keep failing can wait far longer than 100 s.
            while (waited < deadlineTicks) {
                // Wait until the tunnel's transport passes a readiness probe.
                if (connected) {
                    val transport = currentTransport(true)
                    transportReady = transport.isNotBlank()
                    if (transportReady) {
                        // h2-cdn and the prism transports get a longer probe timeout
                        val probeTimeoutMs = when (transport) {
                            "h2-cdn", "prism2", "prism-bolt" -> 15000
                            else -> 1500
                        }
                        proxyReady = withContext(Dispatchers.IO) {
                            automationProbeProxyReady(probeTimeoutMs)
                        }
                        if (proxyReady) break
                    }
                }
                delay(500)
                connected = isVpnRunning(true)
                waited++
            }
            // The first failing check decides the reason. A tunnel that connected but never
            // reported a transport still has proxyReady false, so it is reported as
            // speedtest_proxy_not_ready.
            val skipReason = when {
                !connected -> "vpn_not_connected"
                !proxyReady -> "speedtest_proxy_not_ready"
                !transportReady -> "speedtest_transport_not_ready"
                else -> null
            }
            if (skipReason != null) {
                // DirectOnly never reaches this point; VpnOnly has nothing to measure without a
                // tunnel, so it logs the reason and stops.
                if (mode != MlabSpeedTest.Mode.Compare) {
                    android.util.Log.e(
                        "EZclubVPN",
                        "AUTOMATION_SPEEDTEST_RESULT: " +
                            automationContext(automationMode, protocolId, wrapperId, routeId, "disconnected") +
                            " error=$skipReason",
                    )
                    return
                }
                // Compare mode without a usable tunnel: measure the direct path only.
                try {
                    // The result line keeps the usual shape, with fixed placeholders for the VPN
                    // side and vpn_error carrying the skip reason.
                    val directOnlyResult = withContext(Dispatchers.IO) {
                        automationMeasureDirectOnly(locateOverride)
                    }
                    val direct = directOnlyResult.direct
                    val summary = automationContext(
                        automationMode,
                        protocolId,
                        wrapperId,
                        routeId,
                        currentTransport(true).ifBlank { "disconnected" },
                    )
                    val server = directOnlyResult.server
                    // -1 marks a missing measurement in the log line.
                    val directPing = direct?.pingMs ?: -1L
                    val directConnect = direct?.connectMs ?: -1L
                    // Locale.US keeps a dot as the decimal separator for log parsing, e.g. 12.345
                    // becomes "12.3" and a missing value becomes "-1.0".
                    val directDown = String.format(Locale.US, "%.1f", direct?.downloadMbps ?: -1.0)
                    val directUp = String.format(Locale.US, "%.1f", direct?.uploadMbps ?: -1.0)
                    Log.i(
                        "EZclubVPN",
                        "AUTOMATION_SPEEDTEST_RESULT: $summary server=$server" +
                            " vpn_ping=-1 vpn_connect=-1 vpn_down=0.0 vpn_up=0.0" +
                            " direct_ping=$directPing direct_connect=$directConnect" +
                            " direct_down=$directDown direct_up=$directUp vpn_error=$skipReason",
                    )
                } catch (e: Exception) {
                    Log.e(
                        "EZclubVPN",
                        "AUTOMATION_SPEEDTEST_RESULT: " +
                            automationContext(automationMode, protocolId, wrapperId, routeId, "disconnected") +
                            " error=$skipReason direct_error=${e.javaClass.simpleName}:${e.message}",
                    )
                }
                return
            }
        }

        // The label is captured before the test so a START line and any error line show the
        // transport seen at start.
        val transport = if (mode == MlabSpeedTest.Mode.DirectOnly) "direct" else currentTransport(true).ifBlank { "unknown" }
        android.util.Log.i(
            "EZclubVPN",
            "AUTOMATION_SPEEDTEST_START: " +
                automationContext(automationMode, protocolId, wrapperId, routeId, transport),
        )
        // Any exception from the measurement becomes one error log line carrying its class name
        // and message, rather than escaping the coroutine.
        try {
            val result = withContext(Dispatchers.IO) {
                automationRunSpeedTest(mode, locateOverride)
            }
            val vpn = result.vpn
            val direct = result.direct
            // The transport is re-read after the test because it may have changed during it; when
            // it is blank, the label from the start is kept.
            val resultTransport = if (mode != MlabSpeedTest.Mode.DirectOnly) {
                currentTransport(true).ifBlank { transport }
            } else {
                "direct"
            }
            val summary = automationContext(automationMode, protocolId, wrapperId, routeId, resultTransport)
            val server = result.server
            val vpnPing = vpn?.pingMs ?: -1L
            val vpnConnect = vpn?.connectMs ?: -1L
            val vpnDown = String.format(Locale.US, "%.1f", vpn?.downloadMbps ?: -1.0)
            val vpnUp = String.format(Locale.US, "%.1f", vpn?.uploadMbps ?: -1.0)
            val directPing = direct?.pingMs ?: -1L
            val directConnect = direct?.connectMs ?: -1L
            val directDown = String.format(Locale.US, "%.1f", direct?.downloadMbps ?: -1.0)
            val directUp = String.format(Locale.US, "%.1f", direct?.uploadMbps ?: -1.0)
            Log.i(
                "EZclubVPN",
                "AUTOMATION_SPEEDTEST_RESULT: $summary server=$server" +
                    " vpn_ping=$vpnPing vpn_connect=$vpnConnect vpn_down=$vpnDown vpn_up=$vpnUp" +
                    " direct_ping=$directPing direct_connect=$directConnect" +
                    " direct_down=$directDown direct_up=$directUp",
            )
        } catch (e: Exception) {
            android.util.Log.e(
                "EZclubVPN",
                "AUTOMATION_SPEEDTEST_RESULT: " +
                    automationContext(automationMode, protocolId, wrapperId, routeId, transport) +
                    " error=${e.javaClass.simpleName}:${e.message}",
            )
        }
    }

    internal suspend fun loadNormalizedConnectSnapshot(): ConnectSnapshot =
        loadConnectSnapshot(this)

    /**
     * Keeps only the three ids that the automation log lines report.
     */
    private suspend fun loadNormalizedAutomationState(): NormalizedAutomationState {
        val snapshot = loadNormalizedConnectSnapshot()
        return NormalizedAutomationState(
            protocolId = snapshot.protocolId,
            wrapperId = snapshot.wrapperId,
            routeId = snapshot.routeId,
        )
    }

    /**
     * The protocol and route are normalised together first, and the wrapper is then checked
     * against that normalised pair, so the wrapper always matches the final protocol and route.
     */
    internal fun normalizeAutomationState(
        protocolId: String,
        wrapperId: String,
        routeId: String,
    ): NormalizedAutomationState {
        val normalized = TransportCatalog.normalizeSelections(protocolId, routeId)
        return NormalizedAutomationState(
            protocolId = normalized.protocolId,
            wrapperId = TransportCatalog.normalizeWrapper(
                protocolId = normalized.protocolId,
                routeId = normalized.routeId,
                wrapperId = wrapperId,
            ),
            routeId = normalized.routeId,
        )
    }

    /**
     * Import entry point shared by deep-link confirmation and the clipboard. A second call while
     * one is running returns silently.
     */
    internal fun importKey(vlessUri: String) {
        // Prevent concurrent imports
        if (!isImporting.compareAndSet(false, true)) return

        // Validate on main thread
        val uri = parseVlessUriDetailed(vlessUri).getOrNull()
            ?: run {
                Toast.makeText(this, tr(
                    "Key is invalid or expired — import a new one",
                    "Ключ недействителен или устарел — импортируйте новый",
                    "密钥无效或已过期 — 请导入新密钥",
                ),
                    Toast.LENGTH_SHORT).show()
                isImporting.set(false)
                return
            }

        // Finish the import on the IO dispatcher
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                importVlessKey(vlessUri, uri)
            }
            // Clear the clipboard (best-effort only)
            try {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // clearPrimaryClip exists from API 28; older versions overwrite the clip with
                // empty text instead.
                if (Build.VERSION.SDK_INT >= 28) {
                    clipboard.clearPrimaryClip()
                } else {
                    clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
                }
            } catch (_: Exception) {}
            Toast.makeText(this@MainActivity, tr(
                "Key imported",
                "Ключ импортирован",
                "密钥已导入",
            ),
                Toast.LENGTH_SHORT).show()
            // Cleared only after the toast, so a second import cannot start while this one is
            // finishing.
            isImporting.set(false)
        }
    }

    internal fun importFromClipboard() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val text = clipboard.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.text?.toString()?.trim()
        if (!text.isNullOrEmpty() && text.startsWith("vless://")) {
            importKey(text)
        } else {
            Toast.makeText(this, tr(
                "No VLESS key in clipboard",
                "В буфере нет VLESS-ключа",
                "剪贴板中没有 VLESS 密钥",
            ),
                Toast.LENGTH_SHORT).show()
        }
    }

    // Asks for the VPN permission first when the system requires it.
    internal fun requestVpnPermissionAndConnect() {
        // prepare returns an intent while the user has not consented, or another VPN app holds the
        // slot, and null when this app may start a tunnel.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            vpnPermission.launch(prepareIntent)
        } else {
            startVpn()
        }
    }

    /** Starts the VPN service with any pending automation overrides. */
    private fun startVpn() {
        // The overrides are copied into locals and cleared before the coroutine starts, so this
        // launch keeps its snapshot and a later connect does not reuse it.
        val serverOverride = automationServerOverride
        val protocolOverride = automationProtocolOverride
        val wrapperOverride = automationWrapperOverride
        val routeOverride = automationRouteOverride
        val multipathOverride = automationMultipathOverride
        val suppressProbes = automationSuppressProbes
        clearPendingAutomationLaunchOverrides(clearServerOverride = true)
        lifecycleScope.launch {
            launchVpn(
                serverOverride = serverOverride,
                protocolOverride = protocolOverride,
                wrapperOverride = wrapperOverride,
                routeOverride = routeOverride,
                multipathOverride = multipathOverride,
                suppressProbes = suppressProbes,
            )
        }
    }

    internal fun clearPendingAutomationLaunchOverrides(
        clearServerOverride: Boolean = false,
        deleteRuntimeFileNow: Boolean = false,
    ) {
        automationProtocolOverride = null
        automationWrapperOverride = null
        automationRouteOverride = null
        automationMultipathOverride = null
        automationWarpCredsB64 = null
        automationChRecordFrag = 0
        if (clearServerOverride) automationServerOverride = null
        // The last session's status file would otherwise still report it running.
        if (deleteRuntimeFileNow) VpnRuntimeBridge.clear(applicationContext)
    }

    internal fun stopVpn() {
        // Stopping is a request: the service receives the DISCONNECT action through startService
        // and handles it itself.
        val stopIntent = Intent(this, EZclubVpnService::class.java).apply {
            action = "club.telvilix.vpn.DISCONNECT"
        }
        startService(stopIntent)
    }

    // ── Debug / automation helpers ───────────────────────────────────────────

    private fun notifyTelemetryUiVisibility(uiActive: Boolean) {
        val appContext = applicationContext
        // startService would create the service if it were not running, so visibility is reported
        // only to a live VPN process.
        if (!VpnRuntimeBridge.isVpnProcessAlive(appContext)) return
        val snapshot = runtimeSnapshot(refresh = true)
        // Only a running or connecting tunnel gets the notice; other states need no telemetry
        // change.
        if (!snapshot.isRunning && snapshot.state !is VpnState.Connecting) return
        appContext.startService(Intent(appContext, EZclubVpnService::class.java).apply {
            action = "club.telvilix.vpn.UI_VISIBILITY"
            putExtra("ui_active", uiActive)
        })
    }

    /**
     * With refresh, the state is re-read through VpnStateHolder.refresh; otherwise the holder's
     * current snapshot is used.
     */
    private fun runtimeSnapshot(refresh: Boolean = false): VpnRuntimeSnapshot =
        if (refresh) {
            VpnStateHolder.refresh(applicationContext)
        } else {
            VpnStateHolder.current(applicationContext)
        }

    /** Returns true when the VPN tunnel is active. */
    internal fun isVpnRunning(report: Boolean = false): Boolean = runtimeSnapshot(report).isRunning

    /** Returns the current transport name from VPN state. */
    internal fun currentTransport(report: Boolean = false): String = runtimeSnapshot(report).currentTransport

    /**
     * The three ids that identify a connection choice in automation logs and normalisation.
     */
    internal data class NormalizedAutomationState(
        val protocolId: String,
        val wrapperId: String,
        val routeId: String,
    )

    companion object {
        /**
         * Extra read by handleOpenServersIntent; a true value bumps openServersSignal once and is
         * then removed.
         */
        const val EXTRA_OPEN_SERVERS = "club.telvilix.vpn.OPEN_SERVERS"
        const val EXTRA_SERVER_ID = "server_id"
        const val EXTRA_PROTOCOL_ID = "protocol_id"
        const val ACTION_DEBUG_SELECT_SERVER = "club.telvilix.vpn.DEBUG_SELECT_SERVER"
        /**
         * Builds the shared prefix of automation log lines, e.g. "mode=vpn protocol=p wrapper=w
         * route=r transport=t".
         */
        private fun automationContext(
            mode: String,
            protocolId: String,
            wrapperId: String,
            routeId: String,
            transport: String,
        ): String =
            "mode=$mode protocol=$protocolId wrapper=$wrapperId route=$routeId transport=$transport"

        private fun Intent.automationUrlExtra(rawName: String, encodedName: String): String? {
            // Prefers the percent-encoded extra and falls back to the raw one;
            // surrounding whitespace and quotes are stripped.
            val encoded = getStringExtra(encodedName)?.trim()?.takeIf { it.isNotEmpty() }
            // The encoded value is used whenever it is non-blank, even if a raw value is also
            // present.
            val value = encoded?.let { Uri.decode(it) } ?: getStringExtra(rawName)
            return value?.trim()?.trim('\'', '"')?.takeIf { it.isNotEmpty() }
        }
        private const val DEEP_LINK_PREFIX = "ezclub://import/"
        /**
         * Deep-link strings must be shorter than this, so at most 4096 characters including the
         * 16-character prefix.
         */
        private const val MAX_DEEP_LINK_LEN = 4097
    }
}
