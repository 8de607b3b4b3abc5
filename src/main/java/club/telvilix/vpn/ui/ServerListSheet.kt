/*
 * Shows a modal bottom sheet for picking a VPN server, either as one pinned recommendation when
 * auto-select is on or as the full list when it is off. The server list comes from the remote
 * catalog, or from the bundled list when the catalog yields nothing, and the free server is hidden
 * for subscribers outside admin builds. Latency probes launched by refreshPings write into a
 * shared state map, and each write recomposes the sheet, which re-sorts the rows and re-picks the
 * recommendation. The flag helpers check each catalog flag before it is drawn and rebuild it from
 * the country name when it fails the check.
 */
package club.telvilix.vpn.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.BuildConfig
import club.telvilix.vpn.data.RemoteServerCatalog
import club.telvilix.vpn.data.ServerPingProbe
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.wallet.SubscriptionGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Same id as the first entry of the bundled list below.
 */
const val DEFAULT_SERVER_ID = "nl"

/**
 * Bundled fleet fallback — used whenever the remote catalog yields no
 * servers. Once [RemoteServerCatalog] delivers data, the dynamic list
 * replaces this entirely.
 */
val PrismServerFleet = listOf(
    ServerOption("nl", "🇳🇱", "Amsterdam 1", "Амстердам 1", "阿姆斯特丹 1", "Netherlands", "Нидерланды", "荷兰", "EU low-latency", "EU low-latency", "EU low-latency", "203.0.113.1", 32, Color(0xFF22C55E)),
    ServerOption("nl2", "🇳🇱", "Amsterdam", "Амстердам", "阿姆斯特丹", "Netherlands", "Нидерланды", "荷兰", "Burst edge", "Burst edge", "Burst edge", "203.0.113.2", 34, Color(0xFF22C55E)),
    ServerOption("de1", "🇩🇪", "Frankfurt 1", "Франкфурт 1", "法兰克福 1", "Germany", "Германия", "德国", "EU core route", "EU core route", "EU core route", "203.0.113.3", 39, Color(0xFF22C55E)),
    ServerOption("de2", "🇩🇪", "Dusseldorf", "Дюссельдорф", "杜塞尔多夫", "Germany", "Германия", "德国", "West Europe", "West Europe", "West Europe", "203.0.113.4", 46, Color(0xFF22C55E)),
    ServerOption("de-fra-free", "🇩🇪", "Frankfurt 2", "Франкфурт 2", "法兰克福 2", "Germany", "Германия", "德国", "Free server · available to all", "Бесплатный сервер · доступен всем", "免费服务器 · 所有人可用", "203.0.113.5", 49, Color(0xFFF59E0B)),
    ServerOption("fi-hel-opus1", "🇫🇮", "Helsinki", "Хельсинки", "赫尔辛基", "Finland", "Финляндия", "芬兰", "Northern Europe", "Северная Европа", "北欧", "203.0.113.6", 52, Color(0xFFF59E0B)),
    ServerOption("us1", "🇺🇸", "Ashburn", "Эшберн", "阿什本", "United States", "США", "美国", "US east coast", "US east coast", "US east coast", "203.0.113.7", 128, Color(0xFF22C55E)),
    ServerOption("us2", "🇺🇸", "Seattle", "Сиэтл", "西雅图", "United States", "США", "美国", "US west coast", "US west coast", "US west coast", "203.0.113.8", 143, Color(0xFF22C55E)),
    ServerOption("sg1", "🇸🇬", "Singapore", "Сингапур", "新加坡", "Singapore", "Сингапур", "新加坡", "Asia edge", "Asia edge", "Asia edge", "203.0.113.9", 186, Color(0xFF22C55E)),
    ServerOption("wdc", "🇺🇸", "Washington DC", "Вашингтон", "华盛顿", "United States", "США", "美国", "Capital route", "Capital route", "Capital route", "203.0.113.10", 141, Color(0xFF22C55E)),
    ServerOption("uk1", "🇬🇧", "London", "Лондон", "伦敦", "United Kingdom", "Великобритания", "英国", "UK transit", "UK transit", "UK transit", "203.0.113.11", 61, Color(0xFF22C55E))
)

/**
 * Searches only the bundled list, not the remote catalog, so an unknown id falls back to its first
 * entry ("nl", Amsterdam 1) instead of returning null.
 */
fun resolveServerOption(serverId: String): ServerOption =
    PrismServerFleet.firstOrNull { it.id == serverId } ?: PrismServerFleet.first()

// ============================================================================
//  FLAG SAFETY
//  Catalog flags are untrusted: keep a flag only if it is a real
//  regional-indicator pair, otherwise derive it from the country name.
// ============================================================================

private fun countryNameToCode(country: String): String? {
    // Lowercasing makes the English checks case-insensitive. Cyrillic letters lowercase too, and
    // the Chinese names have no case.
    val t = country.lowercase()
    return when {
        // Checks are substring matches tried top to bottom, and the first hit wins. So "The
        // Netherlands" and "Нидерланды" both give "NL", and "Great Britain" reaches the "britain"
        // check and gives "GB".
        t.contains("netherland") || t.contains("нидерланд") || t.contains("荷兰") -> "NL"
        t.contains("german")    || t.contains("герман")  || t.contains("德国") -> "DE"
        t.contains("finland")   || t.contains("финлянд") || t.contains("芬兰") -> "FI"
        t.contains("united states") || t.contains("сша") || t.contains("美国") -> "US"
        t.contains("singapore") || t.contains("сингапур") || t.contains("新加坡") -> "SG"
        t.contains("united kingdom") || t.contains("britain") ||
            t.contains("великобрит") || t.contains("британ") || t.contains("英国") -> "GB"
        t.contains("france") || t.contains("франц") || t.contains("法国") -> "FR"
        t.contains("japan") || t.contains("япони") || t.contains("日本") -> "JP"
        t.contains("sweden") || t.contains("швец") || t.contains("瑞典") -> "SE"
        t.contains("poland") || t.contains("польш") || t.contains("波兰") -> "PL"
        else -> {
            // Treat the country string itself as a country code if it looks like one
            val raw = country.trim()
            // Any other name becomes a code only if it is exactly two ASCII letters after
            // trimming. For example " fr " becomes "FR", while "F1" or "Italy" give null.
            if (raw.length == 2 && raw.all { it in 'a'..'z' || it in 'A'..'Z' }) raw.uppercase() else null
        }
    }
}

/**
 * Maps each letter to its Unicode regional indicator symbol, counting up from the one for 'A'. For
 * "NL", 'N'-'A' = 13 and 'L'-'A' = 11 give 0x1F1F3 and 0x1F1F1, which render together as the Dutch
 * flag. Callers pass only two-letter codes, because index 0 and 1 are read unchecked.
 */
private fun codeToRegionalIndicatorFlag(code: String): String {
    val base = 0x1F1E6
    val first = base + (code[0].uppercaseChar() - 'A')
    val second = base + (code[1].uppercaseChar() - 'A')
    return String(Character.toChars(first)) + String(Character.toChars(second))
}

/**
 * Counts code points, not chars. A flag emoji is four UTF-16 chars but two code points, and each
 * indicator lies outside the BMP.
 */
private fun isValidFlag(flag: String): Boolean {
    val cps = flag.codePoints().toArray()
    // Must be exactly two regional indicator code points
    return cps.size == 2 && cps.all { it in 0x1F1E6..0x1F1FF }
}

/**
 * Returns the catalog flag if it passes the check, otherwise a flag built from the country name,
 * and the globe when no code can be derived.
 */
private fun safeFlag(flag: String, country: String): String {
    if (isValidFlag(flag)) return flag
    val code = countryNameToCode(country)
    return if (code != null && code.length == 2)
        codeToRegionalIndicatorFlag(code)
    else "🌐"
}

// ============================================================================
//  LOAD HELPERS — convert load percent to a tint and a label
// ============================================================================

private fun loadTintForPercent(loadPercent: Double): Color = when {
    // Thresholds are tested from highest down, so 100 gives red even though it also clears 85 and
    // 60. For example 72 gives the orange tint and 59.9 gives green.
    loadPercent >= 100.0 -> appRed
    loadPercent >= 85.0  -> appAmber
    loadPercent >= 60.0  -> Color(0xFFF97316)
    else                 -> appGreen
}

/**
 * Uses the same cut-offs as loadTintForPercent, so a row's label and its tint colour always move
 * together. For example 85.0 gives "busy" in the amber tint.
 */
private fun loadSpeedLabel(loadPercent: Double, language: AppLanguage): String = when {
    loadPercent >= 100.0 -> pick(language,
        "reduced speed",
        "скорость снижена",
        "速度降低")
    loadPercent >= 85.0  -> pick(language, "busy", "загружен", "繁忙")
    loadPercent >= 60.0  -> pick(language, "moderate", "средняя", "中等")
    else                 -> pick(language, "fast", "быстрый", "快速")
}

// ============================================================================
//  MAIN SHEET
// ============================================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerListSheet(
    selectedServerId: String,
    onDismiss: () -> Unit,
    onSelect: (ServerOption) -> Unit
) {
    // The current language is passed to every pick call and to the city and country lookups below.
    val L = LocalAppLanguage.current
    val ctx = LocalContext.current

    // Subscribers and admin builds may pick any server.
    val hasSub = SubscriptionGate.hasActiveSubscription(ctx) || BuildConfig.ADMIN

    // ---- Best server pinned + ping flow ----
    val scope = rememberCoroutineScope()
    // Starts as true until the preference emits, so the first frame draws the auto-select layout.
    val autoServer by VpnPrefs.getAutoServer(ctx).collectAsState(initial = true)
    // Holds server id to latency in ms, or -1 when the probe failed. A missing key means no result
    // yet. The map survives recomposition, so a re-probe overwrites entries instead of clearing
    // them.
    val pingMap = remember { mutableStateMapOf<String, Long>() }
    var showPingDetail by remember { mutableStateOf(false) }
    // Bumped to re-run the latency probe. Starts at 0; any later value forces
    // fresh measurements.
    var refreshNonce by remember { mutableIntStateOf(0) }
    // Live remote catalog. Falls back to the bundled fleet when it yields no
    // servers.
    val remoteServers by RemoteServerCatalog.servers.collectAsState()
    // Subscribers (outside admin builds) don't get the free server in the list.
    val hideFreeServer =
        SubscriptionGate.hasActiveSubscription(ctx) && !BuildConfig.ADMIN
    // Entries the catalog converter returns null for are dropped. The free-server filter runs
    // after the fallback, so it also hides the bundled free server. A subscriber outside admin
    // builds never sees it, while an admin build keeps it even with a subscription.
    val fleet = remoteServers
        .mapNotNull { RemoteServerCatalog.toServerOption(it) }
        .ifEmpty { PrismServerFleet }
        .filter { !hideFreeServer || !SubscriptionGate.isFreeServer(it.id) }
    // Keyed on the nonce, so it runs once on first composition with cached results allowed, and
    // again after each ⟳ tap with forceFresh true. The probes run in the remembered scope rather
    // than this effect's scope, so a second tap does not cancel probes that are still running.
    LaunchedEffect(refreshNonce) {
        try {
            // Uses the fleet captured when the effect started. The try only covers launching,
            // since each probe catches its own failure inside refreshPings.
            refreshPings(fleet, scope, pingMap, forceFresh = refreshNonce > 0)
        } catch (_: Throwable) { /* pings are best-effort */ }
    }
    // Re-probe whenever the catalog arrives/changes so new servers get a ping
    // and the best-server pick stays accurate.
    LaunchedEffect(remoteServers) {
        // Once the user has pressed refresh, catalog changes no longer start probes from here. The
        // ⟳ effect owns probing from then on.
        if (refreshNonce == 0) {
            try { refreshPings(fleet, scope, pingMap, forceFresh = false) } catch (_: Throwable) {}
        }
    }

    // Free-tier users see the free server first. After that: measured latency
    // (unprobed servers before failed ones), then the catalog latency.
    val sortByFreeFirst = !SubscriptionGate.hasActiveSubscription(ctx) // free/basic only
    // The first key is false for the free server when free-first applies, and false sorts before
    // true. So that server always heads the list regardless of ping.
    val sorted = fleet.sortedWith(
        compareBy<ServerOption> { !(sortByFreeFirst && SubscriptionGate.isFreeServer(it.id)) }
            .thenBy {
                val ms = pingMap[it.id]
                when {
                    // MAX_VALUE-1 for unprobed and MAX_VALUE for failed keeps unprobed servers
                    // above failed ones. With pings a=40, b=missing, c=-1, the order is a, b, c,
                    // and ties fall to the catalog latency.
                    ms == null -> Long.MAX_VALUE - 1
                    ms < 0     -> Long.MAX_VALUE
                    else       -> ms
                }
            }
            .thenBy { it.fallbackLatencyMs }
    )

    // ---- Best recommended server ----
    // Lowest measured latency wins (catalog latency where there is no
    // measurement); servers at >= 85% load and servers the user cannot use are skipped.
    val affordable = sorted.filter {
        // A negative load counts as 0. The check is strict, so a server at exactly 85.0 is
        // skipped. Servers the user cannot select are skipped too, which leaves a free user only
        // the free server as a candidate.
        it.loadPercent.coerceAtLeast(0.0) < 85.0 && (hasSub || SubscriptionGate.isFreeServer(it.id))
    }
    // This is null when the fleet is empty or no usable server is below 85% load. The pinned row
    // then shows the star and "Pick for me" text. A failed probe (-1) falls back to the catalog
    // latency the same way a missing one does. For example, a server measured at 40 ms loses to an
    // unprobed one listing 32.
    val recommended = affordable.minWithOrNull(
        compareBy<ServerOption> { server ->
            pingMap[server.id]?.takeIf { it >= 0 } ?: server.fallbackLatencyMs.toLong()
        }
            .thenBy { it.loadPercent.coerceAtLeast(0.0) }
    )

    // skipPartiallyExpanded opens the sheet straight to full height. Dismissing it only calls
    // onDismiss, so the caller decides whether the sheet stays shown.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = appSurface1,
        dragHandle = { BottomSheetDefaults.DragHandle(color = appTextMuted.copy(alpha = 0.4f)) }
    ) {
        // Only the header row and one of the two bodies below are placed in this column.
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 18.dp, end = 18.dp, top = 8.dp, bottom = 12.dp)
            ) {
                // Weight 1 lets the title take the spare width, which pushes the two action texts
                // to the right edge.
                Text(
                    if (autoServer) pick(L, "Recommended", "Рекомендуем", "推荐")
                    else pick(L, "Choose a server", "Выберите сервер", "选择服务器"),
                    color = appTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Toggles the per-server millisecond readouts
                Text(
                    pick(L, "Details", "Подробнее", "详情"),
                    color = appAccent,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clickable { showPingDetail = !showPingDetail }
                        .padding(6.dp)
                )
                // Re-probes every server with fresh measurements
                Text(
                    "⟳",
                    color = appAccent,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .clickable { refreshNonce++ }
                        .padding(6.dp)
                )
            }

            // Auto-select hides the list entirely, so onSelect is never called from this branch.
            // The pinned row has no click handler.
            if (autoServer) {
                // Auto-select mode: the best server is pinned up top, read-only.
                val server = recommended
                // The 0.0 fallback is never displayed, because the load line below only appears
                // when a server exists.
                val load = server?.loadPercent?.coerceAtLeast(0.0) ?: 0.0
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(appAccent.copy(alpha = 0.12f))
                        .padding(horizontal = 18.dp, vertical = 14.dp)
                ) {
                    // Passes the localized country name, which the name lookup recognises in all
                    // three languages. So the flag still resolves whatever language L is.
                    Text(
                        if (server != null) safeFlag(server.flag, server.country(L)) else "⭐",
                        fontSize = 28.sp
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // With no recommendation, the row shows the star and the "Pick for me"
                        // text.
                        Text(
                            server?.city(L) ?: pick(L, "Pick for me", "Выбрать за меня", "为我选择"),
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(3.dp))
                        // Hidden with no recommendation, so the empty row shows no load line.
                        if (server != null) {
                            Text(
                                "${server.country(L)} · ${loadSpeedLabel(load, L)}",
                                color = loadTintForPercent(load),
                                fontSize = 11.sp
                            )
                        }
                    }
                    // Shows a dash for both an unprobed and a failed server, since -1 is filtered
                    // out like a missing entry.
                    if (showPingDetail && server != null) {
                        val ms = pingMap[server.id]
                        Text(
                            if (ms != null && ms >= 0) "$ms ms" else "—",
                            color = appTextMuted,
                            fontSize = 11.sp
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Points to the setting that switches this sheet into the manual list below.
                Text(
                    pick(
                        L,
                        "Picks the fastest available server. To choose one yourself, turn off Auto-select in Settings.",
                        "Автоматически выбирает сервер с наименьшим пингом. Чтобы выбрать самому, отключите Автовыбор в Настройках.",
                        "自动选择速度最快的服务器。若要手动选择，请在设置中关闭自动选择。"
                    ),
                    color = appTextMuted,
                    fontSize = 10.sp,
                    lineHeight = 14.sp,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp)
                )
            } else {
                // Manual mode: show the full fleet.
                sorted.forEach { server ->
                    val available = hasSub || SubscriptionGate.isFreeServer(server.id)
                    // Compared against the caller's id. If that server was filtered out of the
                    // fleet, no row shows the check mark.
                    val selected = server.id == selectedServerId
                    // The clamped value drives both the tint and the label, so a negative catalog
                    // load reads as "fast".
                    val load = server.loadPercent.coerceAtLeast(0.0)
                    // clickable comes first, so the whole row including padding takes taps. alpha
                    // comes last and only dims the content, so the selection background keeps its
                    // full strength on a locked row.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Locked rows stay tappable and explain why with a toast instead
                                // of calling onSelect.
                                if (available) {
                                    onSelect(server)
                                } else {
                                    Toast.makeText(
                                        ctx,
                                        pick(
                                            L,
                                            "Premium required — subscribe to connect to this server, or use the free server.",
                                            "Требуется Premium — оформите подписку, чтобы подключиться к этому серверу, или используйте бесплатный сервер.",
                                            "需要高级版——订阅后即可连接此服务器，或使用免费服务器。"
                                        ),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                            .background(if (selected) appAccent.copy(alpha = 0.06f) else Color.Transparent)
                            .padding(horizontal = 18.dp, vertical = 12.dp)
                            .alpha(if (available) 1f else 0.4f)
                    ) {
                        // Same flag check as the pinned row, applied to every server in the list.
                        Text(safeFlag(server.flag, server.country(L)), fontSize = 24.sp)
                        Spacer(Modifier.width(12.dp))
                        // The weighted column pushes the ping text and the check mark to the right
                        // edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                server.city(L),
                                color = if (available) appTextPrimary else appTextMuted,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "${server.country(L)} · ${loadSpeedLabel(load, L)}",
                                color = loadTintForPercent(load),
                                fontSize = 10.sp
                            )
                        }
                        // Same readout rule as the pinned row: milliseconds only for a successful
                        // probe.
                        if (showPingDetail) {
                            val ms = pingMap[server.id]
                            Text(
                                if (ms != null && ms >= 0) "$ms ms" else "—",
                                color = appTextMuted,
                                fontSize = 11.sp
                            )
                        }
                        // The extra spacer is only added when the check mark appears, so
                        // unselected rows keep their ping text flush right.
                        if (selected) {
                            Spacer(Modifier.width(8.dp))
                            Text("✓", color = appAccent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

// ============================================================================
//  PING HELPERS
// ============================================================================

// Probes every server in its own coroutine; a failed probe is stored as -1.
private fun refreshPings(
    servers: List<ServerOption>,
    scope: CoroutineScope,
    pingMap: SnapshotStateMap<String, Long>,
    forceFresh: Boolean
) {
    // One coroutine per server, all running at once. Results arrive in any order, and each one
    // triggers a re-sort as soon as it lands.
    servers.forEach { server ->
        scope.launch {
            // Any throwable from the probe becomes -1, so a single bad host cannot stop the other
            // probes.
            val ms = runCatching {
                ServerPingProbe.measureServerLatency(server.host, forceRefresh = forceFresh)
            }.getOrElse { -1L }
            // Writing to the snapshot map from the coroutine is what makes the sheet recompose
            // with the new value.
            pingMap[server.id] = ms
        }
    }
}
