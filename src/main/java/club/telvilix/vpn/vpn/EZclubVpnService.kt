/*
 * Runs the VPN session: onStartCommand turns intents into a ConnectRequest, and connect resolves
 * the key, server and transport, opens the TUN through TunnelController and starts the native
 * engine with a config from ProtocolResolver. After a successful start, connect launches the
 * watchdog, the telemetry loop and the probes, and the watchdog can re-run connect through
 * ConnectionManager's reconnect scheduling. A generation counter is shared by all of these: each
 * connect and each shutdown increments it, and every async step compares its own number before
 * acting, so stale work stops itself. State and telemetry go into VpnRuntimeStore and are pushed
 * out through VpnRuntimeBridge. Session byte totals are reported as usage on shutdown and when a
 * new connect follows earlier traffic.
 */
package club.telvilix.vpn.vpn

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.text.format.Formatter
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import club.telvilix.vpn.EZclubApp
import club.telvilix.vpn.R
import club.telvilix.vpn.data.ConnectionLog
import club.telvilix.vpn.data.MultipathConfig
import club.telvilix.vpn.data.RemoteServerCatalog
import club.telvilix.vpn.data.ServerEndpoint
import club.telvilix.vpn.data.ShadowPathConfig
import club.telvilix.vpn.data.TransportCatalog
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.wallet.SubscriptionGate
import club.telvilix.vpn.data.loadConnectSnapshot
import club.telvilix.vpn.data.parseVlessUri
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * Serializes a ShadowPathConfig under keys equal to its field names; each backup_pool endpoint
 * becomes one object with seven fields, in pool order.
 */
internal fun shadowPathConfigJson(config: ShadowPathConfig): JSONObject {
    return JSONObject().apply {
        put("enabled", config.enabled)
        put("max_active_backups", config.max_active_backups)
        put("cascade_strategy", config.cascade_strategy)
        put(
            "backup_pool",
            JSONArray().apply {
                config.backup_pool.forEach { endpoint: ServerEndpoint ->
                    put(
                        JSONObject().apply {
                            put("id", endpoint.id)
                            put("label", endpoint.label)
                            put("host", endpoint.host)
                            put("port", endpoint.port)
                            put("priority", endpoint.priority)
                            put("geo", endpoint.geo)
                            put("estimated_rtt_ms", endpoint.estimated_rtt_ms)
                        }
                    )
                }
            }
        )
    }
}

// Decodes a URL-safe base64 key (padding restored); falls back to the raw UTF-8 bytes if it isn't base64.
internal fun decodeRealityPubkeyForHash(pubkey: String): ByteArray {
    val normalized = pubkey.trim()
    // Pads to a multiple of four: a 43-char key gets (4 - 43 % 4) % 4 = 1 "=", while a 44-char key
    // gets 0 because the outer % 4 turns 4 into 0.
    val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
    return try {
        // Android's Base64.decode throws IllegalArgumentException on malformed input, and the
        // catch then hashes the trimmed text itself, so some bytes are returned for any input.
        Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP)
    } catch (e: IllegalArgumentException) {
        normalized.toByteArray(Charsets.UTF_8)
    }
}

/**
 * Lowercase hex, two digits per byte, so 64 characters; the mask makes a negative byte such as -1
 * print as "ff".
 */
internal fun sha256Hex(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    return digest.joinToString("") { b -> "%02x".format(Locale.US, b.toInt() and 0xff) }
}

/**
 * Trims, removes one leading lowercase "0x" and lowercases the rest, so " 0xAB12 " becomes "ab12";
 * removePrefix runs before lowercase, so an uppercase "0X" is kept.
 */
internal fun String.toRealityShortIdHex(): String {
    val trimmed = trim().removePrefix("0x").lowercase(Locale.US)
    return trimmed
}

/**
 * True when a dead-engine report for [generation] should be acted on: the connect is still the
 * current one, the tunnel runs, no disconnect is under way and the caller agrees.
 */
internal fun guard(
    generation: Long,
    service: EZclubVpnService,
    shouldHandleDeadEngine: () -> Boolean,
    reason: String,
): Boolean {
    // The cheap checks come first, so shouldHandleDeadEngine only runs for the current generation
    // of a running, non-disconnecting session.
    if (!service.isCurrentConnectGeneration(generation)) return false
    if (!EZclubVpnService.isRunning || service.connectionManager.isDisconnecting()) return false
    if (!shouldHandleDeadEngine()) return false
    Log.w("EZclubVPN", "Engine dead ($reason), generation=$generation")
    return true
}

/**
 * The VPN service: builds the TUN through [TunnelController], starts the native engine with the
 * config from [ProtocolResolver], and publishes its state through [VpnRuntimeBridge].
 */
class EZclubVpnService : VpnService() {

    /** What a connect was asked for, from the CONNECT extras or the saved settings. */
    private data class ConnectRequest(
        val serverId: String?,
        val protocolId: String,
        val routeId: String,
        val multipath: Boolean,
        val noProbes: Boolean,
    )

    /**
     * Shared gate and scope: tryEnterConnect and clearEngineGuard bracket connect, beginDisconnect
     * blocks a second disconnect, and every background job here runs in its scope(); internal so
     * guard() can ask isDisconnecting.
     */
    internal val connectionManager = ConnectionManager(watchdogIntervalMs = 5_000L, maxReconnect = 5)
    private val tunnelController = TunnelController(this)
    private val protocolResolver = ProtocolResolver()
    private val multipathManager = MultipathManager(this)
    /**
     * Lambdas are passed instead of values so the monitor reads live state; a handover re-runs
     * connect with the last request, which has already started a new generation.
     */
    private val networkMonitor = NetworkMonitor(
        service = this,
        scopeProvider = { connectionManager.scope() },
        isRunning = { isRunning },
        isDisconnecting = { connectionManager.isDisconnecting() },
        isMultipathEnabled = { multipathManager.enabled },
        restartForHandover = { request?.let { connect(it) } },
        onWaitingForNetwork = { updateNotification(getString(R.string.notification_protocol_format, modeLabel), connected = false) },
    )
    /**
     * Each connect and each shutdown increments it. For example, a connect holding 3 whose TUN
     * comes up after a disconnect moved the counter to 4 tears that TUN down again.
     */
    private val connectGeneration = AtomicLong(0L)

    /**
     * The last request, kept so reconnects and handovers can repeat it; shutdown leaves it in
     * place.
     */
    @Volatile private var request: ConnectRequest? = null
    /**
     * Set by UI_VISIBILITY intents; it picks a 1 s telemetry tick while true and 5 s while false.
     */
    @Volatile private var uiActive = true
    @Volatile private var currentTransport = ""
    @Volatile private var modeLabel = ""
    private var latencyProbe: LatencyProbe? = null
    private var telemetryJob: Job? = null
    /**
     * Session byte totals built from the per-tick engine counts; connect and shutdown each swap
     * them to zero before reporting them.
     */
    private var totalDown = 0L
    private var totalUp = 0L

    override fun onCreate() {
        super.onCreate()
        // onDestroy clears this only while it still points at this instance, so a newer instance's
        // registration survives.
        RustTun.vpnService = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // These two actions return before startForeground and never connect.
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                disconnect()
                return START_NOT_STICKY
            }
            ACTION_UI_VISIBILITY -> {
                uiActive = intent.getBooleanExtra("ui_active", true)
                return START_NOT_STICKY
            }
        }
        // Every other start came through startForegroundService (or the system's always-on start).
        startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.notification_state_connecting), null))
        // A wire-probe start only times a raw TCP connect and returns NOT_STICKY, so the system
        // will not restart the service for it.
        val wireProbe = intent?.getStringExtra("automation_wire_probe")
        if (wireProbe != null) {
            connectionManager.scope().launch { runWireProbe(wireProbe, intent) }
            return START_NOT_STICKY
        }
        // A null intent, as in a system restart of a sticky service, or a missing extra keeps the
        // previous value.
        uiActive = intent?.getBooleanExtra("ui_active", uiActive) ?: uiActive
        // The request is built and connected inside this block; the early return after the gate
        // fails skips connect once disconnect() has begun teardown.
        connectionManager.prepareForStart {
            // CONNECT carries its settings; START_VPN (Wi-Fi, boot) and a system restart use the saved ones.
            val req = if (intent?.action == ACTION_CONNECT) {
                // Missing extras default to protocol "auto" and route "off"; a null server makes
                // connect use the key's own address.
                ConnectRequest(
                    serverId = intent.getStringExtra("server"),
                    protocolId = intent.getStringExtra("protocol") ?: "auto",
                    routeId = intent.getStringExtra("route") ?: "off",
                    multipath = intent.getBooleanExtra("multipath", false),
                    noProbes = intent.getBooleanExtra("automation_no_probes", false),
                )
            } else {
                val snap = loadConnectSnapshot(this)
                // Starts without the activity (Wi-Fi, boot) pass the subscription gate the connect button passes.
                val gate = SubscriptionGate.resolve(this, snap.selectedServerId)
                if (gate !is SubscriptionGate.Resolution.Connect) {
                    disconnect()
                    return@prepareForStart
                }
                // A blank server id from the gate becomes null, so connect falls back to the key's
                // address.
                ConnectRequest(
                    serverId = gate.serverId.takeIf { it.isNotBlank() },
                    protocolId = snap.protocolId,
                    routeId = snap.routeId,
                    multipath = snap.multipathEnabled,
                    noProbes = false,
                )
            }
            connect(req)
        }
        // Sticky, so a killed service is restarted with a null intent, which takes the
        // saved-settings branch above.
        return START_STICKY
    }

    override fun onRevoke() {
        disconnect()
    }

    override fun onDestroy() {
        // After disconnect() has run shutdown, isRunning is false, so the teardown is not repeated
        // here.
        if (isRunning) shutdown(VpnState.Idle)
        if (RustTun.vpnService === this) RustTun.vpnService = null
        super.onDestroy()
    }

    /**
     * VpnService.Builder is an inner class, so code outside the service gets builders through this
     * instance.
     */
    fun newBuilder(): Builder = Builder()

    fun protectSocketFd(fd: Int): Boolean = tunnelController.protectSocketFd(fd)

    fun bindSocketFdToNetwork(fd: Int, networkHandle: Long): Boolean =
        multipathManager.bindSocketFd(fd, networkHandle)

    /**
     * 0 when the monitor knows no underlying network.
     */
    fun currentActiveUnderlyingNetworkHandle(): Long =
        networkMonitor.currentUnderlyingNetwork()?.networkHandle ?: 0L

    fun isCurrentConnectGeneration(generation: Long): Boolean = connectGeneration.get() == generation

    private suspend fun connect(req: ConnectRequest) {
        // A refused connect returns here and does nothing; every accepted one reaches
        // clearEngineGuard in finally, whether it succeeds, fails or is cancelled.
        if (!connectionManager.tryEnterConnect()) return
        // The new number is taken first, so older connects, watchdogs and telemetry loops become
        // stale at once.
        val generation = connectGeneration.incrementAndGet()
        request = req
        try {
            // Clears any previous engine and TUN, which is what makes reconnects and handovers
            // reuse this same path.
            stopTunnel()
            // A missing saved URI, or one parseVlessUri gives null for, ends the connect through
            // fail.
            val key = VpnPrefs.getVlessUri(this).first()?.let { parseVlessUri(it) }
                ?: return fail(generation, "No VPN key")
            val entry = req.serverId?.let { RemoteServerCatalog.awaitEntry(this, it) }
            // The host is the catalogue entry's host when it is non-blank, else the key's address;
            // the display name is the entry's alias, else that host.
            val host = entry?.host?.takeIf { it.isNotBlank() } ?: key.address
            val server = entry?.alias ?: host
            // "auto" follows the catalogue's auto chain, else what the key itself describes.
            val transport = if (req.protocolId == TransportCatalog.protocol("auto").id) {
                TransportCatalog.remoteAutoChain?.firstOrNull()
                    ?: if (key.publicKey.isNotEmpty()) "reality" else key.network
            } else {
                req.protocolId
            }
            val warp = VpnPrefs.getWarpMode(this).first()
            currentTransport = transport
            modeLabel = protocolResolver.resolveModeLabel(req.protocolId, transport, req.protocolId, req.routeId, "", warp)
            // Connecting is published before the slow preference reads and TUN setup, so observers
            // see progress at once.
            setState(VpnState.Connecting(req.protocolId, transport, server))
            updateNotification(getString(R.string.notification_connecting_to_format, server), connected = false)

            val shield = VpnPrefs.getShieldEnabled(this).first()
            if (shield) syncBlocklistQuietly(this)
            val ipStack = readIpStack(this)
            val dns = tunnelController.resolveDnsSelection(
                VpnPrefs.getDnsProvider(this).first(),
                VpnPrefs.getCustomDns(this).first(),
            )
            // The flag is written on every connect, so a request without multipath turns off
            // multipath left on by an earlier session.
            multipathManager.enabled = req.multipath
            if (req.multipath) {
                multipathManager.register()
                multipathManager.awaitActiveInterfaces()
            }
            // Exactly one IP family is used: stack "ipv6" gives IPv6 only, and any other value
            // gives IPv4 only; the server host is the one excluded address.
            val setup = TunnelSetup(
                sessionName = getString(R.string.app_name),
                mtu = MTU,
                useV4 = ipStack != "ipv6",
                useV6 = ipStack == "ipv6",
                dnsSelection = dns,
                excludedIps = listOf(host),
                killSwitch = VpnPrefs.getKillSwitch(this).first(),
                underlyingNetwork = networkMonitor.refreshUnderlyingNetwork(),
                bypassRu = VpnPrefs.getBypassRu(this).first(),
                splitMode = VpnPrefs.getSplitTunnelMode(this).first(),
                splitApps = VpnPrefs.getSplitTunnelApps(this).first(),
            )
            // A null from establish is reported as a missing VPN permission.
            val pfd = tunnelController.establish(setup) ?: return fail(generation, "VPN permission not granted")
            // A disconnect while the TUN came up has already stopped everything else.
            if (!isCurrentConnectGeneration(generation)) return stopTunnel()

            // TURN data is fetched only for those two transports; a failed fetch becomes null, and
            // empty strings go into the config instead of aborting.
            val turn = if (transport == "vk-turn") runCatching { fetchTurnCreds() }.getOrNull() else null
            val telemost = if (transport == "telemost-turn") runCatching { fetchTurnBootstrap() }.getOrNull() else null
            val storm = VpnPrefs.getStormEnabled(this).first()
            // Address, port, uuid, sni, path, REALITY key and short id come from the key; the
            // other fields come from preferences, the transport choice or fixed empty or zero
            // values.
            val configJson = protocolResolver.buildConfigJson(
                ProtocolConfigInput(
                    serverAddr = host,
                    serverPort = key.port,
                    uuid = key.uuid,
                    sni = key.sni,
                    transport = transport,
                    mieruUsername = "",
                    mieruPassword = "",
                    bypassRu = setup.bypassRu,
                    blockAds = VpnPrefs.getBlockAds(this).first(),
                    cdnDomain = "",
                    warpEnabled = warp,
                    turnServer = turn?.server.orEmpty(),
                    turnUsername = turn?.username.orEmpty(),
                    turnPassword = turn?.password.orEmpty(),
                    telemostJoinLink = telemost?.joinLink.orEmpty(),
                    telemostDisplayName = telemost?.displayName.orEmpty(),
                    shadowTlsPassword = "",
                    quicObfsKey = "",
                    prism2ServerX25519Pubkey = "",
                    prism2ServerMlkemPubkey = "",
                    prism2TlsLanes = 0,
                    prism2QuicDatagramMode = 0,
                    prismBoltServerPublic = "",
                    xhttpLanes = 0,
                    enablePrismEdgeHybrid = false,
                    enableShadowPath = VpnPrefs.getShadowPathEnabled(this).first(),
                    shadowPathMinLanes = 0,
                    multipathConfig = MultipathConfig(enabled = req.multipath),
                    enableStorm = storm,
                    enableStormXhttp = storm && transport == "xhttp",
                    stormProfile = "",
                    enableShield = shield,
                    shieldThreatApiKey = "",
                    shieldHeliusApiKey = "",
                    shieldCollectionId = "",
                    shieldClientTimeoutMs = 0L,
                    httpTransportPath = key.path,
                    allowInsecure = false,
                    useWsFrames = transport == "ws",
                    realityPubkey = key.publicKey,
                    realityShortId = key.shortId.toRealityShortIdHex(),
                    congestionMode = "",
                ),
            )
            if (key.publicKey.isNotEmpty()) {
                // Only a SHA-256 of the decoded key goes to the log, never the key text.
                Log.i(TAG, "REALITY key sha256=${sha256Hex(decodeRealityPubkeyForHash(key.publicKey))}")
            }
            // A non-null result is the engine's error message and fails the connect; the selected
            // IPv4 DNS server is handed to the engine.
            val error = RustTun.startEngine(pfd.fd, configJson, MTU, dns.ipv4)
            if (error != null) return fail(generation, error)
            if (req.multipath) RustTun.pushMultipathWeights(multipathManager.buildNativeConfigJson().toString())
            // A second staleness check is needed because a disconnect may have landed while the
            // engine was starting; stopTunnel then stops that engine as well.
            if (!isCurrentConnectGeneration(generation)) return stopTunnel()

            // Set only after the engine has started and this generation is still current; the
            // watchdog and guard() read it.
            isRunning = true
            // A reconnect skips shutdown, so the previous session's traffic is reported here:
            // after 10 MB down the report carries 10 MB and the totals restart at 0.
            val prevDown = totalDown
            val prevUp = totalUp
            totalDown = 0L
            totalUp = 0L
            if (prevDown > 0L || prevUp > 0L) reportUsage(prevDown, prevUp)
            VpnRuntimeStore.setTelemetry(
                VpnTelemetry(
                    connectedAt = System.currentTimeMillis(),
                    ipv4Enabled = true,
                    dnsLabel = dns.label,
                    dnsServer = dns.ipv4,
                    multipathEnabled = req.multipath,
                ),
            )
            setState(VpnState.Connected(req.protocolId, transport, server, "", -1L))
            updateNotification(getString(R.string.notification_protocol_format, modeLabel), connected = true)
            // Invoked on the main thread here, while disconnect() invokes it on its caller's
            // thread.
            withContext(Dispatchers.Main) { onStateChange?.invoke(true) }
            networkMonitor.register()
            startWatchdog(generation)
            startTelemetry(generation)
            // Automation starts with noProbes skip the exit-IP test and the latency probe.
            if (!req.noProbes) {
                connectionManager.scope().launch { runExitIpTest(this@EZclubVpnService) }
                latencyProbe = LatencyProbe(host).also { it.startProbing(connectionManager.scope()) }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a connect failure.
            throw e
        } catch (e: Exception) {
            // establish() throws when an app the setup excludes is not installed, for one.
            fail(generation, e.message ?: e.javaClass.simpleName)
        } finally {
            connectionManager.clearEngineGuard()
        }
    }

    /**
     * A stale generation only logs, so a late failure of an old connect cannot shut down a newer
     * session.
     */
    private fun fail(generation: Long, message: String) {
        Log.e(TAG, "Connect failed: $message")
        if (isCurrentConnectGeneration(generation)) shutdown(VpnState.Error(message))
    }

    /**
     * onDead returns whether the death was acted on; a handled death schedules a reconnect after 1
     * s under the same generation, so it lapses if a newer connect or shutdown happens first.
     */
    private fun startWatchdog(generation: Long) {
        connectionManager.startWatchdog(
            isRunning = { isRunning },
            isEngineAlive = { RustTun.isEngineAlive() },
            onDead = { confirmDead ->
                // A speed test saturates the engine; its silence then is no death.
                val handled = WatchdogStateCallback(generation, this) {
                    confirmDead() && !automationSpeedtestActive
                }.run()
                if (handled) scheduleReconnect(1_000L, generation)
                handled
            },
        )
    }

    /**
     * Nothing happens without a stored request. VpnService.prepare returns null only while this
     * app holds VPN consent; without it the session ends Idle, and exhausted attempts end in
     * Error.
     */
    fun scheduleReconnect(delayMs: Long, generation: Long) {
        val req = request ?: return
        connectionManager.scheduleReconnect(
            delayMs = delayMs,
            shouldProceed = { isCurrentConnectGeneration(generation) && !connectionManager.isDisconnecting() },
            canOwnVpnSession = { VpnService.prepare(this) == null },
            onCannotReconnect = { giveUp(VpnState.Idle) },
            onExhausted = { giveUp(VpnState.Error("Reconnect failed")) },
            onBeforeReconnect = { isRunning = false },
            onStatus = { attempt, _ -> Log.w(TAG, "Reconnect attempt $attempt") },
            connectBlock = { connect(req) },
        )
    }

    /**
     * Runs in its own IO scope rather than connectionManager.scope(), then publishes the final
     * state through shutdown.
     */
    private fun giveUp(state: VpnState) {
        CoroutineScope(Dispatchers.IO).launch {
            scheduleReconnectStateOff()
            shutdown(state)
        }
    }

    /**
     * Only a Connected state takes the IP; any other state is left as it is, but a snapshot is
     * still published.
     */
    fun publishExitIp(ip: String) {
        VpnRuntimeStore.updateState { state ->
            if (state is VpnState.Connected) state.copy(publicIp = ip) else state
        }
        publish()
    }

    private fun startTelemetry(generation: Long) {
        // At most one loop runs; it ends as soon as the generation changes.
        telemetryJob?.cancel()
        telemetryJob = connectionManager.scope().launch {
            var last = System.currentTimeMillis()
            while (isCurrentConnectGeneration(generation)) {
                delay(if (uiActive) 1_000L else 5_000L)
                val now = System.currentTimeMillis()
                // The floor of 1 ms prevents a division by zero.
                val elapsedMs = (now - last).coerceAtLeast(1L)
                last = now
                // The engine values are added to the totals each tick, so they are treated as
                // bytes since the previous query.
                val down = RustTun.queryDown()
                val up = RustTun.queryUp()
                totalDown += down
                totalUp += up
                // Bytes per second: for example, 2 000 000 bytes over 2 000 ms gives 1 000 000
                // B/s.
                val downBps = down * 1000L / elapsedMs
                val upBps = up * 1000L / elapsedMs
                val mp = multipathManager.sampleCounters(downBps, upBps)
                VpnRuntimeStore.updateTelemetry {
                    it.copy(
                        durationSeconds = (now - it.connectedAt) / 1000L,
                        downBytesPerSecond = downBps,
                        upBytesPerSecond = upBps,
                        totalDownBytes = totalDown,
                        totalUpBytes = totalUp,
                        multipathActive = mp.active,
                        wifiDownBytesPerSecond = mp.wifiDownBytesPerSecond,
                        wifiUpBytesPerSecond = mp.wifiUpBytesPerSecond,
                        cellularDownBytesPerSecond = mp.cellularDownBytesPerSecond,
                        cellularUpBytesPerSecond = mp.cellularUpBytesPerSecond,
                        multipathTotalDownBytesPerSecond = mp.totalDownBytesPerSecond,
                        multipathTotalUpBytesPerSecond = mp.totalUpBytesPerSecond,
                    )
                }
                // A zero RTT (no reply yet, or a stopped probe) leaves the last ping in the state
                // untouched.
                latencyProbe?.lastRttMs?.takeIf { it > 0 }?.let { rtt ->
                    VpnRuntimeStore.updateState { state ->
                        if (state is VpnState.Connected) state.copy(pingMs = rtt.toLong()) else state
                    }
                }
                publish()
                updateNotification(
                    getString(
                        R.string.notification_traffic_format,
                        Formatter.formatShortFileSize(this@EZclubVpnService, downBps) + "/s",
                        Formatter.formatShortFileSize(this@EZclubVpnService, upBps) + "/s",
                    ),
                    connected = true,
                )
            }
        }
    }

    private fun disconnect() {
        // False means a disconnect is already under way, so the second one is ignored.
        if (!connectionManager.beginDisconnect()) return
        setState(VpnState.Disconnecting)
        shutdown(VpnState.Idle)
        onStateChange?.invoke(false)
    }

    /** Stops everything, publishes [finalState] and ends the service; the usage of the session is reported. */
    private fun shutdown(finalState: VpnState) {
        // Incremented before teardown, so loops and in-flight connects see they are stale before
        // resources go away.
        connectGeneration.incrementAndGet()
        // Captured and zeroed first, so the same bytes cannot be reported twice.
        val down = totalDown
        val up = totalUp
        totalDown = 0L
        totalUp = 0L
        stopTunnel()
        isRunning = false
        currentTransport = ""
        modeLabel = ""
        VpnRuntimeStore.setTelemetry(VpnTelemetry())
        setState(finalState)
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        reportUsage(down, up)
        connectionManager.shutdown()
    }

    /** Adds a session's traffic to the monthly total and sends the usage report. */
    private fun reportUsage(down: Long, up: Long) {
        // The coroutine holds the application context rather than the service that stopSelf is
        // ending.
        val app = applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            VpnPrefs.addMonthlyUsage(app, down, up)
            TelemetryUsageReport(down, up).run()
        }
    }

    private fun stopTunnel() {
        // Runs both before each connect and inside shutdown; it leaves isRunning, the state and
        // the counters alone.
        telemetryJob?.cancel()
        telemetryJob = null
        latencyProbe?.stop()
        latencyProbe = null
        networkMonitor.unregister()
        multipathManager.unregister()
        connectionManager.stopWatchdog()
        RustTun.stopEngine()
        tunnelController.closeVpnInterface("stop")
    }

    private fun setState(state: VpnState) {
        VpnRuntimeStore.setState(state)
        publish()
    }

    private fun publish() {
        // Combines the store's current state and telemetry with this service's own fields into one
        // snapshot.
        VpnRuntimeBridge.publish(
            this,
            VpnRuntimeSnapshot(
                state = VpnRuntimeStore.state.value,
                telemetry = VpnRuntimeStore.telemetry.value,
                isRunning = isRunning,
                currentTransport = currentTransport,
                modeLabel = modeLabel,
            ),
        )
    }

    /** Times a TCP connect to [host]:[port] outside the tunnel; null when it fails. */
    fun measureTcpConnectMs(host: String, port: Int, localPort: Int = 0): Long? = runCatching {
        Socket().use { socket ->
            if (localPort > 0) socket.bind(InetSocketAddress(localPort))
            // VpnService.protect sends this socket outside the tunnel; a bind, connect or protect
            // failure, or the 5 s timeout, yields null through runCatching.
            protect(socket)
            val start = System.nanoTime()
            socket.connect(InetSocketAddress(host, port), 5_000)
            (System.nanoTime() - start) / 1_000_000L
        }
    }.getOrNull()

    private suspend fun runWireProbe(mode: String, intent: Intent) {
        val serverId = intent.getStringExtra("server")
        // The host comes from the catalogue entry for the server extra, else from the saved key;
        // the port defaults to 443.
        val host = serverId?.let { RemoteServerCatalog.awaitEntry(this, it)?.host }
            ?: VpnPrefs.getVlessUri(this).first()?.let { parseVlessUri(it)?.address }
        val port = intent.getIntExtra("automation_wire_probe_port", 443)
        val ms = host?.let { measureTcpConnectMs(it, port, intent.getIntExtra("automation_wire_probe_local_port", 0)) }
        ConnectionLog.step("WIRE_PROBE", "mode=$mode host=$host port=$port connect_ms=${ms ?: "failed"}")
        // The service is stopped only when no tunnel is running, so a probe made during a session
        // leaves it up.
        if (!isRunning) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun updateNotification(text: String, connected: Boolean) {
        val title = getString(
            if (connected) R.string.notification_state_connected else R.string.notification_state_connecting,
        )
        // Reusing NOTIFICATION_ID replaces the foreground notification in place.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(title, text))
    }

    private fun buildNotification(title: String, text: String?): Notification {
        // Distinct request codes 0 and 1 keep the open and disconnect intents apart.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val open = packageManager.getLaunchIntentForPackage(packageName)
            ?.let { PendingIntent.getActivity(this, 0, it, flags) }
        val disconnect = PendingIntent.getService(
            this,
            1,
            Intent(this, EZclubVpnService::class.java).setAction(ACTION_DISCONNECT),
            flags,
        )
        // setOnlyAlertOnce keeps the per-second traffic updates from alerting again.
        return NotificationCompat.Builder(this, EZclubApp.VPN_CHANNEL_ID)
            .setSmallIcon(R.drawable.pg_shield_mono)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(0, getString(R.string.notification_action_disconnect), disconnect)
            .build()
    }

    companion object {
        private const val TAG = "EZclubVPN"
        private const val NOTIFICATION_ID = 1
        private const val MTU = 1500
        private const val ACTION_CONNECT = "club.telvilix.vpn.CONNECT"
        private const val ACTION_DISCONNECT = "club.telvilix.vpn.DISCONNECT"
        private const val ACTION_UI_VISIBILITY = "club.telvilix.vpn.UI_VISIBILITY"

        /** True while the engine of this process runs a connected tunnel. */
        @Volatile
        var isRunning = false
            /**
             * Only this class changes it; connect sets it and shutdown and the reconnect path
             * clear it.
             */
            private set

        /** The exit IP found by [runExitIpTest]; empty when unknown. */
        @Volatile
        var runtimeExitIp = ""

        /** Told true when the tunnel comes up and false when it goes down. */
        @Volatile
        var onStateChange: ((Boolean) -> Unit)? = null

        /**
         * Set from outside the service and read by the watchdog to ignore engine silence during a
         * speed test.
         */
        @Volatile
        private var automationSpeedtestActive = false

        fun setAutomationSpeedtestActive(active: Boolean) {
            automationSpeedtestActive = active
        }
    }
}
