/*
 * Lays out the scrollable body of the server-choice sheet from state its caller passes in: a
 * header with a refresh button, a hint, a recommendation line, an auto card and one card per
 * server. Nothing is stored here; changes go out through the handles and callbacks it was given,
 * with refreshEpoch and showLoadHelp changed in place and onSelect called when a card is chosen.
 * Which card looks selected depends on autoServer first and on selectedServerId second. hasSub
 * together with SubscriptionGate.FREE_SERVER_IDS decides which servers are locked.
 */
package club.telvilix.vpn.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.wallet.SubscriptionGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the server list bottom sheet: header, recommendation line, auto entry and the server list.
 */
internal class ServerListSheetContent(
    private val appLanguage: AppLanguage,
    private val sortedServers: List<ServerOption>,
    private val refreshEpoch: MutableIntState,
    private val recommendedServer: ServerOption?,
    private val serverLatencies: SnapshotStateMap<String, Long?>,
    private val showLoadHelp: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onSelect: (ServerOption) -> Unit,
    private val autoServer: State<Boolean>,
    private val selectedServerId: String,
    private val hasSub: Boolean,
) {
    /**
     * Reads autoServer.value and showLoadHelp.value while composing, so Compose redraws this body
     * whenever either of those caller-owned states changes.
     */
    @Composable
    fun Body() {
                // Scrolls vertically because the card count grows with sortedServers and can
                // exceed the sheet height.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp)
                        .padding(bottom = 32.dp),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each pick call gets appLanguage plus the English, Russian and Chinese
                        // text of the same label.
                        Text(
                            pick(
                                appLanguage,
                                "Server locations",
                                "Локации серверов",
                                "服务器节点",
                            ),
                            modifier = Modifier.weight(1f),
                            color = appTextPrimary,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Only increments the shared refreshEpoch counter; this body never reads
                        // it, so any actual refresh comes from whoever observes that state.
                        TextButton(onClick = { refreshEpoch.intValue += 1 }) {
                            ServerListSheetRefreshLabel(appLanguage)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        pick(
                            appLanguage,
                            "Choose the server for new connections. If VPN is active, the tunnel will reconnect to the new endpoint.",
                            "Выберите сервер для новых подключений. Если VPN уже активен, туннель переподключится на новый endpoint.",
                            "选择新的连接节点。如果 VPN 已连接，隧道会重连到新的 endpoint。",
                        ),
                        color = appTextSecondary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    // The recommendation is taken once into a local and drives a three-way choice
                    // of text below.
                    val recommended = recommendedServer
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Cases: a recommendation with load info shows city, ping and load; one
                        // without load info shows a "Recommended" line with ping only; no
                        // recommendation shows the measuring text. The safe-call comparison to
                        // true sends a null recommendation past the first branch.
                        Text(
                            text = if (recommended?.hasLoadInfo() == true) {
                                // The ping value comes from serverLatencies by server id and may
                                // be null, either as a stored null or as a missing key.
                                pick(
                                    appLanguage,
                                    "${recommended.city(appLanguage)} — ${recommended.latency(appLanguage, serverLatencies[recommended.id])} ping + ${recommended.loadPercentLabel()} load",
                                    "${recommended.city(appLanguage)} — пинг ${recommended.latency(appLanguage, serverLatencies[recommended.id])} + загрузка ${recommended.loadPercentLabel()}",
                                    "${recommended.city(appLanguage)} — ${recommended.latency(appLanguage, serverLatencies[recommended.id])} 延迟 + ${recommended.loadPercentLabel()} 负载",
                                )
                            } else if (recommended != null) {
                                pick(
                                    appLanguage,
                                    "Recommended: ${recommended.city(appLanguage)} — ${recommended.latency(appLanguage, serverLatencies[recommended.id])} ping",
                                    "Рекомендуем: ${recommended.city(appLanguage)} — пинг ${recommended.latency(appLanguage, serverLatencies[recommended.id])}",
                                    "推荐：${recommended.city(appLanguage)} — ${recommended.latency(appLanguage, serverLatencies[recommended.id])} 延迟",
                                )
                            } else {
                                pick(
                                    appLanguage,
                                    "Measuring server load...",
                                    "Измеряем загрузку серверов...",
                                    "正在测量服务器负载...",
                                )
                            },
                            modifier = Modifier.weight(1f),
                            color = appAccentLight,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Flips the caller-owned showLoadHelp flag, so the help text stays open or
                        // closed across recompositions of this sheet.
                        TextButton(
                            onClick = { showLoadHelp.value = !showLoadHelp.value },
                            content = { Text("(?)", color = appTextSecondary, fontSize = 11.sp) },
                        )
                    }
                    // The explanation is composed only while the flag is true.
                    if (showLoadHelp.value) {
                        Text(
                            pick(
                                appLanguage,
                                "Load combines server CPU and active connections versus capacity. Above 100% means speed may be reduced.",
                                "Загрузка — это CPU сервера и активные подключения относительно ёмкости. >100% означает возможное снижение скорости.",
                                "负载结合服务器 CPU 与活跃连接数相对容量。超过 100% 表示速度可能下降。",
                            ),
                            color = appTextSecondary,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // The auto card falls back to the first sorted server when there is no
                    // recommendation; it is null only when both are absent, e.g. an empty list
                    // before any recommendation exists.
                    val listForAuto = recommendedServer ?: sortedServers.firstOrNull()
                    // Highlight of the auto card follows autoServer alone, not selectedServerId.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .clickable {
                                // launch returns at once, so onSelect below runs without waiting
                                // for the launched helper to finish.
                                scope.launch {
                                    ServerListSheetLaunchRecommended(context)
                                }
                                // With no candidate server the click still starts the helper but
                                // selects nothing.
                                if (listForAuto != null) onSelect(listForAuto)
                            },
                        shape = RoundedCornerShape(16.dp),
                        color = if (autoServer.value) appAccent.copy(alpha = 0.12f) else appSurface2,
                        border = BorderStroke(1.dp, if (autoServer.value) appAccent.copy(alpha = 0.34f) else appBorder.copy(alpha = 0.7f)),
                    ) {
                        // Receives autoServer as State so the card content can read the current
                        // flag itself.
                        ServerListSheetSelected(appLanguage, listForAuto, autoServer)
                    }
                    // Rows keep the order of sortedServers; each is built fresh on every
                    // recomposition.
                    sortedServers.forEach { server ->
                        val selected = !autoServer.value && server.id == selectedServerId
                        val hasLoad = server.hasLoadInfo()
                        // With a subscription nothing is locked; without one, any id outside
                        // FREE_SERVER_IDS is locked. E.g. hasSub false and an id not in that set
                        // gives locked true.
                        val locked = !hasSub && server.id !in SubscriptionGate.FREE_SERVER_IDS
                        // A locked row is drawn at half opacity but stays clickable so the tap can
                        // explain why it cannot be chosen.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .alpha(if (locked) 0.5f else 1f)
                                .clickable {
                                    // The locked branch only shows a toast; it neither launches
                                    // the helper nor calls onSelect, so the selection stays as it
                                    // was.
                                    if (locked) {
                                        Toast.makeText(
                                            context,
                                            pick(
                                                appLanguage,
                                                "Available with a subscription — open Account",
                                                "Доступен по подписке — откройте Account",
                                                "需订阅 — 打开 Account",
                                            ),
                                            Toast.LENGTH_LONG,
                                        ).show()
                                    } else {
                                        // Same order as the auto card: the helper is started on
                                        // the caller's scope first, then the selection is reported
                                        // synchronously.
                                        scope.launch { ServerListSheetLaunchServer(context) }
                                        onSelect(server)
                                    }
                                },
                            shape = RoundedCornerShape(16.dp),
                            color = if (selected) appAccent.copy(alpha = 0.12f) else appSurface2,
                            border = BorderStroke(1.dp, if (selected) appAccent.copy(alpha = 0.34f) else appBorder.copy(alpha = 0.7f)),
                        ) {
                            // The row content gets the lock flag and the latency map so it can
                            // show the same ping source as the recommendation line.
                            ServerListSheetItem(locked, server, appLanguage, serverLatencies, hasLoad)
                        }
                    }
                }
    }

}
