package club.telvilix.vpn.data

import android.content.Context
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import club.telvilix.vpn.ui.ServerOption
import club.telvilix.vpn.ui.UiMemoryCoordinator
import club.telvilix.vpn.vpn.VpnState
import club.telvilix.vpn.vpn.VpnStateHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

private const val CATALOG_URL = "https://catalog.example:7443/api/servers.json"
/**
 * Five minutes: 300_000 ms.
 */
private const val REFRESH_INTERVAL_MS = 300_000L
private const val REMOTE_CATALOG_ENABLED = true
private const val TAG = "RemoteServerCatalog"

// Bundled fallback catalog used when no remote copy is available.
private val DEFAULT_TRANSPORTS =
    listOf("xhttp", "reality", "prism-bolt", "shadow-tls", "quic-obfs")

/**
 * Every fallback entry is marked online and shares the same transports list.
 */
internal val BUNDLED_FALLBACK: List<RemoteServerEntry> = listOf(
    fallbackServer("nl2", "203.0.113.1", "Amsterdam", "NL"),
    fallbackServer("de1", "203.0.113.2", "Frankfurt", "DE"),
    fallbackServer("de2", "203.0.113.3", "Dusseldorf", "DE"),
    fallbackServer("de-fra-free", "203.0.113.4", "Frankfurt", "DE", free = true),
    fallbackServer("fi-hel-opus1", "203.0.113.5", "Helsinki", "FI"),
    fallbackServer("us1", "203.0.113.6", "Ashburn", "US"),
    fallbackServer("us2", "203.0.113.7", "Seattle", "US"),
    fallbackServer("sg1", "203.0.113.8", "Singapore", "SG"),
    fallbackServer("wdc", "203.0.113.9", "Washington DC", "US"),
    fallbackServer("uk1", "203.0.113.10", "London", "GB"),
)

/**
 * alias copies id, maxUsers is fixed at 50, version is empty, and free defaults to false.
 */
private fun fallbackServer(
    id: String,
    host: String,
    city: String,
    cc: String,
    free: Boolean = false,
): RemoteServerEntry =
    RemoteServerEntry(
        id = id,
        alias = id,
        host = host,
        city = city,
        countryCode = cc,
        status = "online",
        free = free,
        maxUsers = 50,
        transports = DEFAULT_TRANSPORTS,
        version = "",
    )

/** A catalogue entry as a connect endpoint (ShadowPath pool, server selection). */
private fun RemoteServerEntry.toEndpoint(): ServerEndpoint =
    ServerEndpoint(
        id = id,
        label = alias,
        host = host,
        geo = countryCode,
        disablePq = disablePq,
        enableFec = enableFec,
        fecRedundancyPercent = fecRedundancyPercent,
    )

/** ShadowPath failover pool: the bundled servers. */
val DEFAULT_SHADOWPATH_BACKUP_POOL: List<ServerEndpoint> = BUNDLED_FALLBACK.map { it.toEndpoint() }

/** The endpoint of a server id, alias or host; an unknown id resolves to the first catalogue server. */
fun resolveSelectedServerEndpoint(serverId: String): ServerEndpoint =
    (RemoteServerCatalog.findEntry(serverId)
        ?: RemoteServerCatalog.servers.value.firstOrNull()
        ?: BUNDLED_FALLBACK.first()).toEndpoint()

/** The endpoint of an automation server override, or null when nothing in the catalogue matches. */
fun resolveServerOverrideEndpoint(server: String): ServerEndpoint? =
    RemoteServerCatalog.findEntry(server)?.toEndpoint()

/**
 * Fetches the server list from the backend and exposes it as a StateFlow.
 *
 *  - DataStore caches the last valid payload (offline fallback).
 *  - Refreshes only run while the UI is active or the tunnel is connected.
 *    While that holds, a failed fetch is retried with exponential backoff
 *    (15 s -> 300 s cap); after a successful fetch the next poll waits 300 s.
 *  - When the gate turns on again, an immediate fetch runs.
 */
object RemoteServerCatalog {

    private const val TAG = "RemoteServerCatalog"
    private const val BASE_URL = "https://catalog.example:7443/api/servers.json"
    // Poll cadence while the refresh gate is on: start fast, back off on failures.
    private const val POLL_INITIAL_MS = 15_000L
    private const val POLL_MAX_MS = 300_000L

    private val KEY_CACHED_VERSION = stringPreferencesKey("remote_server_catalog_version")
    private val KEY_CACHED_JSON = stringPreferencesKey("remote_server_catalog_json")

    /**
     * Holds BUNDLED_FALLBACK until the cache or a fetch replaces it.
     */
    private val _servers = MutableStateFlow(BUNDLED_FALLBACK)
    val servers: StateFlow<List<RemoteServerEntry>> = _servers.asStateFlow()

    /** "remote" if last fetch succeeded this session, "cache" if loaded from DataStore, "bundled" for fallback */
    private val _lastFetchSource = MutableStateFlow("bundled")
    val lastFetchSource: StateFlow<String> = _lastFetchSource.asStateFlow()

    /**
     * SupervisorJob keeps one failed launch from cancelling the polling loop or other refreshes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val connectRefreshInFlight = AtomicBoolean(false)
    /**
     * A fetch can block up to 5 s connecting and 8 s per read.
     */
    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * True while the UI is active or the tunnel is connected; remote
     * refreshes only run while this gate is on.
     */
    private val refreshGate =
        combine(
            UiMemoryCoordinator.uiActive,
            VpnStateHolder.state,
        ) { uiActive, vpnState ->
            uiActive || vpnState is VpnState.Connected
        }.distinctUntilChanged()

    fun init(context: Context) {
        // Each call starts another polling loop that runs for the life of this scope.
        scope.launch {
            // Load DataStore cache first so UI has real data immediately
            val cached = loadFromCache(context)
            if (cached != null) {
                _servers.value = cached
                _lastFetchSource.value = "cache"
                Log.i(TAG, "Loaded ${cached.size} servers from cache")
            }

            // Fetch as soon as the gate is on, then poll with backoff
            // while it stays on.
            while (true) {
                // Suspends until the UI is active or the tunnel is connected; each time the gate
                // turns on again a non-silent fetch runs at once.
                refreshGate.first { it }
                var lastOk = refresh(context, silent = false)
                var backoffMs = POLL_INITIAL_MS

                // first() reads the current gate value without waiting for a change.
                while (refreshGate.first()) {
                    // After a success the next poll waits 300 s; after failures the waits run 15,
                    // 30, 60, 120, 240, then 300 s. backoffMs is only reset when the gate turns
                    // off and on again.
                    val nextMs = if (lastOk) POLL_MAX_MS else backoffMs
                    if (!lastOk) {
                        backoffMs = (backoffMs * 2).coerceAtMost(POLL_MAX_MS)
                    }

                    val timedOut = waitUntilTimeoutOrGateOff(nextMs)
                    // The gate turned off: leave the poll loop and wait for it to turn on again.
                    if (!timedOut) break
                    lastOk = refresh(context, silent = true)
                }
            }
        }
    }

    /** Returns true when [timeoutMs] elapses with the gate still on, false when the gate turns off first. */
    private suspend fun waitUntilTimeoutOrGateOff(timeoutMs: Long): Boolean {
        // Null means the timeout fired with the gate still on, which maps to true; the block
        // itself yields false when the gate turns off first.
        val lostGate = withTimeoutOrNull(timeoutMs) {
            refreshGate.first { !it }
            false
        } ?: true
        return lostGate
    }

    /** Manual refresh. */
    fun manualRefresh(context: Context) {
        scope.launch { refresh(context, silent = false) }
    }

    /**
     * Refreshes the catalog in the background, applying the remote list even
     * when its version is not newer than the cached one. Only one such
     * refresh runs at a time.
     */
    private fun refreshFromConnectInBackground(context: Context) {
        // The application context keeps the background coroutine from holding an Activity.
        val appContext = context.applicationContext
        // Only the caller that flips false to true launches; calls made while a refresh runs are
        // dropped, not queued.
        if (!connectRefreshInFlight.compareAndSet(false, true)) return
        scope.launch {
            try {
                refresh(appContext, silent = true, allowSameVersion = true)
            } finally {
                // Cleared in finally so a failed or cancelled refresh does not block later ones.
                connectRefreshInFlight.set(false)
            }
        }
    }

    private suspend fun refresh(
        context: Context,
        silent: Boolean,
        allowSameVersion: Boolean = false,
    ): Boolean {
        return try {
            val json = fetchRemoteJson()
            val entries = parseJson(json)
            if (entries.isEmpty()) {
                Log.w(TAG, "Remote returned empty server list, keeping existing")
                // Also reached when the payload fails to parse, since parseJson then returns an
                // empty list; false makes the poller back off.
                return false
            }

            // Check version
            val remoteVersion = runCatching {
                JSONObject(json).optString("version", "")
            }.getOrDefault("")

            val cachedVersion = withContext(Dispatchers.IO) {
                context.ezclubDataStore.data.first()[KEY_CACHED_VERSION] ?: ""
            }
            // Versions are compared as strings, character by character. An empty version on either
            // side always applies the update, and allowSameVersion applies it whatever the
            // versions.
            if (!allowSameVersion && remoteVersion.isNotEmpty() && cachedVersion.isNotEmpty() && remoteVersion <= cachedVersion) {
                Log.i(TAG, "Remote version $remoteVersion <= cached $cachedVersion, skipping update")
                // Counts as success so the poller waits the full 300 s instead of backing off.
                return true   // fetch succeeded, data is just unchanged
            }

            // Update state
            _servers.value = entries
            _lastFetchSource.value = "remote"
            Log.i(TAG, "Remote fetch OK: ${entries.size} servers (v=$remoteVersion)")

            // Parse auto_chain from server
            try {
                // An absent "auto_chain" passes null, the same as a malformed one below.
                val chainArr = JSONObject(json).optJSONArray("auto_chain")
                val chain = chainArr?.let {
                    (0 until it.length()).map { i -> it.getString(i) }
                }
                TransportCatalog.setRemoteAutoChain(chain)
            } catch (e: Exception) {
                Log.w(TAG, "auto_chain parse error: ${e.message}, using default chain")
                TransportCatalog.setRemoteAutoChain(null)
            }

            // Save to cache
            saveToCache(context, json, remoteVersion)

            true
        } catch (e: Exception) {
            // silent only suppresses the log; the result is false either way.
            if (!silent) Log.w(TAG, "Remote fetch failed: ${e.message}, using fallback chain")
            false
        }
    }

    private suspend fun fetchRemoteJson(): String = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(BASE_URL).build()
        // use closes the response whether or not the body is read.
        okHttp.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            resp.body?.string() ?: throw IllegalStateException("Empty body")
        }
    }

    private fun parseJson(json: String): List<RemoteServerEntry> {
        return try {
            val root = JSONObject(json)
            // A missing "servers" array, or any entry that is not an object, throws and discards
            // the whole list, not just that entry.
            val arr = root.getJSONArray("servers")
            val result = mutableListOf<RemoteServerEntry>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val id = o.optString("id")
                // Entries with a blank or missing id are skipped.
                if (id.isBlank()) continue

                val transportsArr = o.optJSONArray("transports")
                val transports = if (transportsArr != null) {
                    (0 until transportsArr.length()).map { transportsArr.getString(it) }
                } else {
                    // This default applies only when the key is absent; an empty array yields no
                    // transports.
                    listOf("xhttp", "reality", "prism-bolt", "shadow-tls", "quic-obfs", "prism2")
                }

                val disabledArr = o.optJSONArray("disabled_transports")
                val disabledTransports = if (disabledArr != null) {
                    (0 until disabledArr.length()).map { disabledArr.getString(it) }
                } else {
                    emptyList()
                }

                // load block is optional
                val loadObj = o.optJSONObject("load")
                // A NaN value maps to the same -1 as a missing one, so the effective load never
                // becomes NaN.
                val loadCpuPct = loadObj?.optDouble("cpu_pct", -1.0)?.let { if (it.isNaN()) -1.0 else it } ?: -1.0
                val loadNetMbps = loadObj?.optDouble("net_mbps", 0.0)?.let { if (it.isNaN()) 0.0 else it } ?: 0.0
                val loadConnCount = loadObj?.optInt("conn_count", -1) ?: -1

                // "enable_fec" and "fec_redundancy_percent" fall back to "fec" and
                // "fec_redundancy"; the percent is clamped to 1..100, so 0 becomes 1 and 250
                // becomes 100.
                result.add(
                    RemoteServerEntry(
                        id = id,
                        alias = o.optString("alias", id),
                        host = o.optString("host", ""),
                        city = o.optString("city", ""),
                        countryCode = o.optString("country_code", ""),
                        status = o.optString("status", "online"),
                        free = o.optBoolean("free", false),
                        maxUsers = o.optInt("max_users", 50),
                        transports = transports,
                        version = o.optString("version", ""),
                        disabledTransports = disabledTransports,
                        disablePq = o.optBoolean("disable_pq", false),
                        enableFec = o.optBoolean("enable_fec", o.optBoolean("fec", false)),
                        fecRedundancyPercent = o.optInt(
                            "fec_redundancy_percent",
                            o.optInt("fec_redundancy", 30),
                        ).coerceIn(1, 100),
                        loadCpuPct = loadCpuPct,
                        loadNetMbps = loadNetMbps,
                        loadConnCount = loadConnCount,
                    )
                )
            }
            result
        } catch (e: Exception) {
            Log.e(TAG, "JSON parse error: ${e.message}")
            emptyList()
        }
    }

    private suspend fun loadFromCache(context: Context): List<RemoteServerEntry>? {
        return try {
            // A missing key returns null without touching the current list.
            val json = context.ezclubDataStore.data.first()[KEY_CACHED_JSON] ?: return null
            val entries = parseJson(json)
            // An empty or unparseable cache yields null so callers keep what they have.
            entries.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            Log.w(TAG, "Cache load failed: ${e.message}")
            null
        }
    }

    private suspend fun saveToCache(context: Context, json: String, version: String) {
        try {
            context.ezclubDataStore.edit { prefs ->
                prefs[KEY_CACHED_JSON] = json
                prefs[KEY_CACHED_VERSION] = version
            }
        } catch (e: Exception) {
            Log.w(TAG, "Cache save failed: ${e.message}")
        }
    }

    /** Server ids and hosts treated as policed. */
    private val POLICED_SERVER_IDS = setOf(
        "us1", "us2", "opus1", "fi-hel-opus1", "uk1",
    )
    private val POLICED_SERVER_HOSTS = setOf(
        "203.0.113.1",
        "203.0.113.2",
        "203.0.113.3",
        "203.0.113.4",
    )

    private fun isPolicedServer(entry: RemoteServerEntry): Boolean {
        val idLow = entry.id.lowercase()
        // Ids and aliases are lowercased before matching; hosts must match exactly.
        if (idLow in POLICED_SERVER_IDS || entry.alias.lowercase() in POLICED_SERVER_IDS) return true
        return entry.host in POLICED_SERVER_HOSTS
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Conversion to ServerOption
    // ─────────────────────────────────────────────────────────────────────────

    internal fun toServerOption(entry: RemoteServerEntry): ServerOption? {
        // Hide servers with an empty host
        if (entry.host.isBlank()) return null

        val flag = countryCodeToFlag(entry.countryCode)
        val (cityEn, cityRu, cityZh) = localizeCityName(entry.id, entry.city)
        val (cEn, cRu, cZh) = localizeCountry(entry.countryCode)
        val free = entry.free

        val freeTextEn = if (free) "Free server · available to all" else ""
        val freeTextRu = if (free) "Бесплатный сервер · доступен всем" else ""
        val freeTextZh = if (free) "免费服务器 · 所有人可用" else ""

        // Ids not listed get 150 ms.
        val fallbackLat = knownFallbackLatency(entry.id)

        // Physical server status (separate from tunnel VpnState)
        val serverStatusColor = when (entry.status) {
            "online" -> Color(0xFF22C55E)
            else     -> Color(0xFF6B7280)  // anything other than "online" — gray
        }

        // Effective load = max(cpu_pct, net_load_pct), where net_load_pct is
        // net_mbps normalized against 1000 Mbps.
        val netLoadPct = (entry.loadNetMbps / 1000.0 * 100.0).coerceIn(0.0, 100.0)
        // An unknown CPU load of -1 lets the network load win; e.g. cpu 40 and 600 Mbps give
        // max(40, 60) = 60, and with no load block max(-1, 0) = 0.
        val effLoad = max(entry.loadCpuPct, netLoadPct)

        return ServerOption(
            id = entry.id,
            flag = flag,
            cityEn = cityEn, cityRu = cityRu, cityZh = cityZh,
            countryEn = cEn, countryRu = cRu, countryZh = cZh,
            badgeEn = freeTextEn, badgeRu = freeTextRu, badgeZh = freeTextZh,
            host = entry.host,
            fallbackLatencyMs = fallbackLat,
            statusColor = serverStatusColor,
            disabledTransports = entry.disabledTransports,
            disablePq = entry.disablePq,
            enableFec = entry.enableFec,
            fecRedundancyPercent = entry.fecRedundancyPercent,
            loadPercent = effLoad,
            activeConnections = entry.loadConnCount,
        )
    }

    /** Finds an entry in the current catalog whose id, alias or host matches (case-insensitive). */
    fun findEntry(idOrAliasOrHost: String): RemoteServerEntry? {
        val key = idOrAliasOrHost.trim()
        if (key.isEmpty()) return null
        // The first entry matching any of the three fields wins, in list order.
        return servers.value.find { e ->
            e.id.equals(key, ignoreCase = true) ||
                e.alias.equals(key, ignoreCase = true) ||
                e.host.equals(key, ignoreCase = true)
        }
    }

    /**
     * Returns the current catalog match, loading the DataStore cache if nothing
     * matches in memory, and may start a non-blocking background refresh.
     */
    suspend fun awaitEntry(
        context: Context,
        idOrAliasOrHost: String,
        fallbackHost: String = "",
    ): RemoteServerEntry? {
        val appContext = context.applicationContext
        // The fallback host is tried only when the primary key matches nothing.
        val inMemory = findEntry(idOrAliasOrHost)
            ?: fallbackHost.takeIf { it.isNotBlank() }?.let { findEntry(it) }
        inMemory?.let { entry ->
            if (!entry.disablePq && !entry.enableFec) {
                refreshFromConnectInBackground(appContext)
            }
            return entry
        }
        // Only reached when nothing matched in memory; a non-empty cache replaces the whole
        // in-memory list, including one fetched remotely this session.
        loadFromCache(appContext)?.let { cached ->
            _servers.value = cached
            _lastFetchSource.value = "cache"
        }
        val fromCache = findEntry(idOrAliasOrHost)
            ?: fallbackHost.takeIf { it.isNotBlank() }?.let { findEntry(it) }
        // Not awaited; the caller gets the cache result at once and any refreshed list later
        // through servers.
        refreshFromConnectInBackground(appContext)
        return fromCache
    }

    /** Polls the current catalog for a match every 100 ms until [timeoutMs] elapses. */
    suspend fun awaitEntry(
        idOrAliasOrHost: String,
        fallbackHost: String = "",
        timeoutMs: Long = 2500L,
    ): RemoteServerEntry? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The lookup runs before the deadline check, so it runs at least once even when
            // timeoutMs is zero or negative.
            findEntry(idOrAliasOrHost)?.let { return it }
            if (fallbackHost.isNotBlank()) {
                findEntry(fallbackHost)?.let { return it }
            }
            if (System.currentTimeMillis() >= deadline) return null
            delay(100)
        }
    }

    private fun countryCodeToFlag(code: String): String {
        // Anything not exactly two characters gets the globe.
        if (code.length != 2) return "🌍"
        // Letters map to regional indicator symbols starting at U+1F1E6; e.g. "de" gives U+1F1E9
        // U+1F1EA. Case is folded, but non-letters are not rejected.
        val first = Character.toUpperCase(code[0]) - 'A' + 0x1F1E6
        val second = Character.toUpperCase(code[1]) - 'A' + 0x1F1E6
        return String(Character.toChars(first)) + String(Character.toChars(second))
    }

    // Localized city names (en, ru, zh) by server id.
    private fun localizeCityName(id: String, fallback: String): Triple<String, String, String> = when (id) {
        "de-fra-free"   -> Triple("Frankfurt 2", "Франкфурт 2", "法兰克福 2")
        "de1"           -> Triple("Frankfurt 1", "Франкфурт 1", "法兰克福 1")
        "de2"           -> Triple("Dusseldorf", "Дюссельдорф", "杜塞尔多夫")
        "wdc"           -> Triple("Washington DC", "Вашингтон", "华盛顿")
        "fi-hel-opus1"  -> Triple("Helsinki", "Хельсинки", "赫尔辛基")
        "nl"            -> Triple("Amsterdam 1", "Амстердам 1", "阿姆斯特丹 1")
        "nl2"           -> Triple("Amsterdam", "Амстердам", "阿姆斯特丹")
        "sg1"           -> Triple("Singapore", "Сингапур", "新加坡")
        "us1"           -> Triple("Ashburn", "Эшберн", "阿什本")
        "us2"           -> Triple("Seattle", "Сиэтл", "西雅图")
        "uk1"           -> Triple("London", "Лондон", "伦敦")
        else            -> Triple(fallback, fallback, fallback)
    }

    // Localized country names (en, ru, zh) by country code.
    private fun localizeCountry(code: String): Triple<String, String, String> = when (code.uppercase()) {
        "DE"    -> Triple("Germany", "Германия", "德国")
        "NL"    -> Triple("Netherlands", "Нидерланды", "荷兰")
        "FI"    -> Triple("Finland", "Финляндия", "芬兰")
        "SG"    -> Triple("Singapore", "Сингапур", "新加坡")
        "GB"    -> Triple("United Kingdom", "Великобритания", "英国")
        "US"    -> Triple("United States", "США", "美国")
        "FR"    -> Triple("France", "Франция", "法国")
        "JP"    -> Triple("Japan", "Япония", "日本")
        else    -> Triple(code, code, code)
    }

    // Hardcoded fallback latencies by server id.
    internal fun knownFallbackLatency(id: String): Int = when (id) {
        "de-fra-free"   -> 49
        "de1"           -> 39
        "de2"           -> 46
        "wdc"           -> 141
        "fi-hel-opus1"  -> 52
        "nl"            -> 32
        "nl2"           -> 34
        "sg1"           -> 186
        "us1"           -> 128
        "us2"           -> 143
        "uk1"           -> 61
        else            -> 150
    }
}
