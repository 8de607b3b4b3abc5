/*
 * Renders the settings part of the connection card as six toggle rows followed by an editor for
 * trusted Wi-Fi names, laid into the caller's column. Each row's checked value is read from a
 * State the caller passes in, or from a flow collected here for auto-select. A tap launches a
 * coroutine on the caller's scope that writes the new value through VpnPrefs, so a switch only
 * changes when that State later holds the stored value, not at the moment of the tap. Turning on
 * Wi-Fi auto-connect without location permission starts a permission request instead of a write.
 * The trusted list is shown sorted, and each entry is removed or added through VpnPrefs in the
 * same fire-and-forget way.
 */
package club.telvilix.vpn.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.ConnectionLog
import club.telvilix.vpn.data.VpnPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Being an extension on ColumnScope, the rows and editor are placed directly into the caller's
 * Column rather than into a column of their own. Every State argument is read through .value
 * inside this body, so a change to any of them recomposes the card. The isConnected flag and the
 * two direct-apps texts are plain values, fixed at the moment of each call.
 */
@Composable
internal fun ColumnScope.connectionCardContent(
    appLanguage: AppLanguage,
    scope: CoroutineScope,
    context: Context,
    locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    directAppsTitleText: String,
    directAppsSubtitleText: String,
    isConnected: Boolean,
    autoConnect: State<Boolean>,
    killSwitch: State<Boolean>,
    autoConnectWifi: State<Boolean>,
    enableWifiAfterPermission: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    blockAds: State<Boolean>,
    bypassRu: State<Boolean>,
    trustedSsids: State<Set<String>>
) {
                                    // Every label is looked up through pick with appLanguage on
                                    // each recomposition, so when the caller passes a different
                                    // language every row's text follows with no other state to
                                    // reset.
                                    val autoConnectOnBootTitle = pick(
                                        appLanguage,
                                        en = "Auto-connect on startup",
                                        ru = "Автоподключение при запуске",
                                        zh = "启动时自动连接"
                                    )
                                    val autoConnectOnBootSubtitle = pick(
                                        appLanguage,
                                        en = "Restores VPN automatically after the device boots.",
                                        ru = "Автоматически восстанавливает VPN после загрузки устройства",
                                        zh = "设备启动后自动恢复 VPN。"
                                    )
                                    // This is the only row passed isFirst = true. The remember
                                    // keyed on scope and context keeps the same callback instance
                                    // across recompositions and builds a new one only when either
                                    // key changes.
                                    PrismSettingRow(
                                        title = autoConnectOnBootTitle,
                                        subtitle = autoConnectOnBootSubtitle,
                                        checked = autoConnect.value,
                                        accent = appAccent,
                                        onCheckedChange = remember(scope, context) {
                                            { checked: Boolean ->
                                                scope.launch {
                                                    // The tap handler returns at once and the write
                                                    // happens later in the coroutine. If a user taps
                                                    // twice quickly, two writes are launched, one for
                                                    // each checked value.
                                                    VpnPrefs.setAutoConnect(context, checked)
                                                }
                                            }
                                        },
                                        isFirst = true
                                    )

                                    val killSwitchRowTitle = pick(
                                        appLanguage,
                                        en = "Leak protection",
                                        ru = "Защита от утечек",
                                        zh = "防泄漏保护"
                                    )
                                    val killSwitchRowSubtitle = pick(
                                        appLanguage,
                                        en = "Blocks internet access if the VPN disconnects.",
                                        ru = "Блокирует интернет, если VPN отключится",
                                        zh = "如果 VPN 断开则阻止联网。"
                                    )
                                    PrismSettingRow(
                                        title = killSwitchRowTitle,
                                        subtitle = killSwitchRowSubtitle,
                                        checked = killSwitch.value,
                                        accent = appRed,
                                        onCheckedChange = remember(scope, context) {
                                            { checked: Boolean ->
                                                scope.launch {
                                                    // Stored under "kill_switch", the key the VPN
                                                    // service reads the kill switch setting from.
                                                    VpnPrefs.setKillSwitch(context, checked)
                                                }
                                            }
                                        },
                                        isFirst = false
                                    )

                                    // Unlike the other toggles, this row reads its own stored flow
                                    // instead of taking a State from the caller. Until the first
                                    // value arrives the row shows checked, because collectAsState
                                    // is given an initial value of true.
                                    val autoServer by VpnPrefs.getAutoServer(context).collectAsState(initial = true)
                                    PrismSettingRow(
                                        title = pick(appLanguage, en = "Auto-select", ru = "Автовыбор", zh = "自动选择"),
                                        subtitle = pick(
                                            appLanguage,
                                            en = "Connects to the fastest server. Turn off to choose one yourself.",
                                            ru = "Подключает к самому быстрому серверу. Отключите, чтобы выбрать самому",
                                            zh = "连接最快的服务器。关闭后可手动选择。"
                                        ),
                                        checked = autoServer,
                                        accent = appAccent,
                                        onCheckedChange = remember(scope, context) {
                                            { checked: Boolean ->
                                                scope.launch { VpnPrefs.setAutoServer(context, checked) }
                                            }
                                        },
                                        isFirst = false
                                    )

                                    val autoConnectWifiRowTitle = pick(
                                        appLanguage,
                                        en = "Auto-connect on Wi-Fi",
                                        ru = "Автоподключение на Wi-Fi",
                                        zh = "在 Wi‑Fi 上自动连接"
                                    )
                                    val autoConnectWifiRowSubtitle = pick(
                                        appLanguage,
                                        en = "Starts VPN automatically on untrusted Wi-Fi networks.",
                                        ru = "Запускает VPN в недоверенных Wi-Fi сетях",
                                        zh = "在不受信任的 Wi‑Fi 上自动启动 VPN。"
                                    )
                                    // The remember keys list every outside value the lambda reads
                                    // that can change its behaviour: the context, the scope, the
                                    // language and the launcher. When any of them changes, a fresh
                                    // callback is built with the new values.
                                    PrismSettingRow(
                                        title = autoConnectWifiRowTitle,
                                        subtitle = autoConnectWifiRowSubtitle,
                                        checked = autoConnectWifi.value,
                                        accent = appAccent,
                                        onCheckedChange = remember(
                                            context,
                                            scope,
                                            appLanguage,
                                            locationPermissionLauncher
                                        ) {
                                            { checked: Boolean ->
                                                if (checked && !hasLocationPermission(context)) {
                                                    // This path is taken only when switching on while
                                                    // hasLocationPermission returns false. No write
                                                    // happens here, so the stored Wi-Fi setting keeps
                                                    // its old value and the switch stays as it was. The
                                                    // enableWifiAfterPermission state and
                                                    // resumeAfterGrant = true are handed to
                                                    // requestLocationPermissionForWifi along with the
                                                    // snackbar host.
                                                    requestLocationPermissionForWifi(
                                                        scope = scope,
                                                        launcher = locationPermissionLauncher,
                                                        state = enableWifiAfterPermission,
                                                        snackbarHostState = snackbarHostState,
                                                        language = appLanguage,
                                                        resumeAfterGrant = true
                                                    )
                                                } else {
                                                    // Both turning off and turning on with permission
                                                    // already granted end up here. Switching off never
                                                    // asks for permission.
                                                    scope.launch {
                                                        updateAutoConnectWifi(context, checked)
                                                    }
                                                }
                                            }
                                        },
                                        isFirst = false
                                    )

                                    val adsRowTitle = pick(
                                        appLanguage,
                                        en = "Ad blocking",
                                        ru = "Блокировка рекламы",
                                        zh = "广告拦截"
                                    )
                                    val adsRowSubtitle = pick(
                                        appLanguage,
                                        en = "AdGuard DNS plus domain filtering.",
                                        ru = "AdGuard DNS + фильтр доменов",
                                        zh = "AdGuard DNS 与域名过滤。"
                                    )
                                    // Same pattern as the rows above: checked mirrors
                                    // blockAds.value, and a tap only launches the write through
                                    // VpnPrefs.
                                    PrismSettingRow(
                                        title = adsRowTitle,
                                        subtitle = adsRowSubtitle,
                                        checked = blockAds.value,
                                        accent = appAmber,
                                        onCheckedChange = remember(scope, context) {
                                            { checked: Boolean ->
                                                scope.launch {
                                                    VpnPrefs.setBlockAds(context, checked)
                                                }
                                            }
                                        },
                                        isFirst = false
                                    )

                                    // Unlike the other rows, these two labels arrive from the
                                    // caller already as text and are not chosen through pick here.
                                    val directAppsTitle = directAppsTitleText
                                    val directAppsSubtitle = directAppsSubtitleText
                                    // isConnected is one of the remember keys, so the callback is
                                    // rebuilt whenever the connection state changes. Without it,
                                    // the lambda would keep the value from when it was first built
                                    // and could show or skip the reconnect toast wrongly.
                                    PrismSettingRow(
                                        title = directAppsTitle,
                                        subtitle = directAppsSubtitle,
                                        checked = bypassRu.value,
                                        accent = appGreen,
                                        onCheckedChange = remember(
                                            scope,
                                            context,
                                            isConnected,
                                            appLanguage
                                        ) {
                                            { checked: Boolean ->
                                                scope.launch {
                                                    // The write, the log entry and the toast run in
                                                    // sequence inside a single coroutine. If the write
                                                    // throws, the coroutine ends before anything is
                                                    // logged or shown.
                                                    VpnPrefs.setBypassRu(context, checked)
                                                    ConnectionLog.step(
                                                        "SETTINGS",
                                                        "Slipway toggled enabled=${checked}"
                                                    )
                                                    // The toast appears only while connected, since a
                                                    // disconnected VPN has nothing to reapply. The check
                                                    // uses the isConnected value captured when this
                                                    // callback was built.
                                                    if (isConnected) {
                                                        Toast.makeText(
                                                            context,
                                                            pick(
                                                                appLanguage,
                                                                en = "Reconnect VPN to apply this change.",
                                                                ru = "Переподключите VPN, чтобы применить изменение",
                                                                zh = "重新连接 VPN 以应用该设置。"
                                                            ),
                                                            Toast.LENGTH_SHORT
                                                        ).show()
                                                    }
                                                }
                                            }
                                        },
                                        isFirst = false
                                    )

                                    // Trusted Wi-Fi networks editor.
                                    Spacer(Modifier.height(12.dp))
                                    // This Column and the Surface below it are separate siblings
                                    // in the caller's column. The heading and description
                                    // therefore sit above the bordered box and not inside it.
                                    androidx.compose.foundation.layout.Column(
                                        modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp)
                                    ) {
                                        Text(
                                            text = pick(
                                                appLanguage,
                                                en = "Trusted Wi-Fi networks",
                                                ru = "На каких Wi-Fi не включать VPN",
                                                zh = "可信 Wi‑Fi 网络"
                                            ),
                                            color = appTextPrimary,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                        Spacer(Modifier.height(4.dp))
                                        // The caller's descriptive text is split into two Text
                                        // nodes so each can have its own color and size, with
                                        // lineHeight keeping the wrapped lines close.
                                        Text(
                                            text = pick(
                                                appLanguage,
                                                en = "VPN starts automatically on public networks like cafes and airports. Add your home or work Wi-Fi below so it stays out of the way there.",
                                                ru = "VPN автоматически запускается в публичных сетях (кафе, аэропорт). Добавьте домашнюю/рабочую Wi-Fi ниже, чтобы VPN не мешал.",
                                                zh = "VPN 会在咖啡馆、机场等公共网络自动启动。把家里或办公室的 Wi‑Fi 添加到下方，就不会被打扰。"
                                            ),
                                            color = appTextSecondary,
                                            fontSize = 12.sp,
                                            lineHeight = 16.sp
                                        )
                                    }
                                    // The bordered box holds both the list of stored names and the
                                    // input row, so the add field shows even when the list is
                                    // empty.
                                    Surface(
                                        color = appSurface3,
                                        shape = RoundedCornerShape(14.dp),
                                        border = BorderStroke(1.dp, appBorder)
                                    ) {
                                        // Surface draws its content in no particular layout, so
                                        // this inner Column is what stacks the rows vertically.
                                        Column(Modifier.padding(10.dp)) {
                                            // A set has no fixed order, so the names are copied
                                            // and sorted to keep rows in a stable order between
                                            // recompositions. The sort is by plain String
                                            // comparison, so it is case-sensitive: "Zed" comes
                                            // before "alpha" because uppercase letters sort first.
                                            // An empty set renders no rows here, leaving only the
                                            // input row.
                                            trustedSsids.value.toList().sorted().forEach { ssid ->
                                                Row(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .padding(vertical = 3.dp),
                                                    verticalAlignment = Alignment.CenterVertically
                                                ) {
                                                    // weight(1f) gives the name all the width the remove
                                                    // button does not use, which keeps every button
                                                    // aligned at the right edge.
                                                    Text(
                                                        text = ssid,
                                                        color = appTextPrimary,
                                                        fontSize = 13.sp,
                                                        modifier = Modifier.weight(1f)
                                                    )
                                                    // Each row's click handler captures its own ssid, so
                                                    // pressing a button removes only the name shown
                                                    // beside it.
                                                    TextButton(
                                                        onClick = {
                                                            scope.launch {
                                                                // Removal edits the stored set when the coroutine
                                                                // runs. Removing a name that is already gone writes
                                                                // the same set back unchanged.
                                                                VpnPrefs.removeTrustedSsid(context, ssid)
                                                            }
                                                        },
                                                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
                                                    ) {
                                                        Text("✕", color = appTextSecondary, fontSize = 13.sp)
                                                    }
                                                }
                                            }

                                            // This Row is the same layout as the imported Row,
                                            // written with its full package name. It lines up the
                                            // input field and the Add button on one line.
                                            androidx.compose.foundation.layout.Row(
                                                verticalAlignment = Alignment.CenterVertically,
                                                modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                                            ) {
                                                // The draft text is kept with remember and no keys,
                                                // so it lasts across recompositions. It goes back to
                                                // empty if this content leaves the composition.
                                                var newSsid by remember { mutableStateOf("") }
                                                // The field is controlled: it displays newSsid and
                                                // every edit is written back to it. singleLine keeps
                                                // a name from wrapping across lines.
                                                TextField(
                                                    value = newSsid,
                                                    onValueChange = { newSsid = it },
                                                    placeholder = {
                                                        Text(
                                                            pick(
                                                                appLanguage,
                                                                en = "Add Wi-Fi name",
                                                                ru = "Добавить Wi-Fi",
                                                                zh = "添加 Wi‑Fi 名称"
                                                            ),
                                                            fontSize = 13.sp
                                                        )
                                                    },
                                                    singleLine = true,
                                                    colors = androidx.compose.material3.TextFieldDefaults.colors(
                                                        focusedContainerColor = appSurface3,
                                                        unfocusedContainerColor = appSurface3,
                                                        focusedIndicatorColor = appAccent,
                                                        unfocusedIndicatorColor = appBorder
                                                    ),
                                                    modifier = Modifier.weight(1f)
                                                )
                                                Spacer(Modifier.width(8.dp))
                                                // The input is trimmed before checking, so "  Home
                                                // " is stored as "Home". Input made only of spaces
                                                // trims to empty, and then nothing happens. A name
                                                // already in the set also does nothing, and in both
                                                // of those cases the field keeps its text. The
                                                // comparison is exact, so "home" and "Home" count as
                                                // two different names.
                                                TextButton(
                                                    onClick = {
                                                        val trimmed = newSsid.trim()
                                                        if (trimmed.isNotEmpty() && trimmed !in trustedSsids.value) {
                                                            // The write is launched before the field is cleared,
                                                            // and the clear does not wait for it. The new name
                                                            // shows up in the list above only once trustedSsids
                                                            // holds it.
                                                            scope.launch {
                                                                // The stored set is edited inside the coroutine rather
                                                                // than rebuilt from the check above, so an edit made
                                                                // in between is kept. Adding a name already present
                                                                // leaves the set unchanged.
                                                                VpnPrefs.addTrustedSsid(context, trimmed)
                                                            }
                                                            // The field is cleared only when an add was actually
                                                            // launched, so rejected input stays in place for the
                                                            // user to edit.
                                                            newSsid = ""
                                                        }
                                                    }
                                                ) {
                                                    Text(
                                                        pick(appLanguage, en = "Add", ru = "Добавить", zh = "添加"),
                                                        color = appAccent,
                                                        fontWeight = FontWeight.Bold,
                                                        fontSize = 13.sp
                                                    )
                                                }
                                            }
                                        }
                                    }
    }
