/*
 * Shows a settings block for marking the current Wi-Fi network as trusted and for removing
 * networks from the stored trusted list. On each recomposition the composable reads the connection
 * from WifiManager and works out whether Wi-Fi is connected; it reads the SSID only when location
 * permission is granted. Tapping the card either opens a permission dialog, which sets
 * enableWifiAfterPermission before launching the caller's permission launcher, or adds the SSID
 * through VpnPrefs in the given scope. The list below shows the caller's trustedSsids state, and
 * each row's remove button deletes its SSID through VpnPrefs.
 */
package club.telvilix.vpn.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.VpnPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only sets enableWifiAfterPermission and never clears it here, so reading and resetting it after
 * the permission result is left to the caller.
 */
@Composable
private fun trustedSsidsSection(
    context: Context,
    scope: CoroutineScope,
    language: AppLanguage,
    trustedSsids: State<Set<String>>,
    locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    enableWifiAfterPermission: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    Column(modifier = Modifier.padding(14.dp)) {
        // The system service is looked up once per composition, and `as?` gives null if the cast
        // fails. A null info makes isConnected false, so the card stays disabled.
        val wifiManager = remember {
            context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        }
        var showPermissionDialog by remember { mutableStateOf(false) }
        // The connection info is read on every recomposition and not remembered. Nothing in this
        // function watches for network changes, so the values are only as fresh as the last
        // recomposition.
        @Suppress("DEPRECATION")
        val info = wifiManager?.connectionInfo
        // Android reports "02:00:00:00:00:00" when the real BSSID is hidden or there is no connection
        // Without location permission the BSSID is always hidden, so the supplicant state is used instead
        val isConnected = info != null && (
            (info.networkId != -1 && info.bssid != null && info.bssid != "02:00:00:00:00:00") ||
                (!hasLocationPermission(context) && info.supplicantState == SupplicantState.COMPLETED)
            )
        // Without permission, a COMPLETED supplicant state makes isConnected true while
        // currentSsid stays null. The card then shows "Add the current Wi-Fi", and tapping it
        // opens the permission dialog.
        val currentSsid = if (
            isConnected &&
            hasLocationPermission(context) &&
            info != null
        ) {
            @Suppress("DEPRECATION")
            val raw = info.ssid
            // A quoted SSID such as "\"Home\"" becomes Home. Blank names and "<unknown ssid>"
            // become null.
            raw?.trim('"')?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
        } else {
            null
        }
        if (showPermissionDialog) {
            AlertDialog(
                onDismissRequest = { showPermissionDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        showPermissionDialog = false
                        enableWifiAfterPermission.value = true
                        try {
                            // The flag is set before launching, so it is already true when the
                            // result callback runs. If no activity can handle the request, a
                            // snackbar gives the reason instead, and the flag stays true.
                            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                        } catch (e: ActivityNotFoundException) {
                            scope.launch {
                                snackbarHostState.showSnackbar(
                                    pick(language, "Location permission is required to read the Wi-Fi name.", "Нужно разрешение на геолокацию, чтобы получить имя Wi-Fi.", "需要位置权限以读取 Wi-Fi 名称。")
                                )
                            }
                        }
                    }) {
                        Text(pick(language, "Allow", "Разрешить", "允许"))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showPermissionDialog = false }) {
                        Text(pick(language, "Cancel", "Отмена", "取消"))
                    }
                },
                title = {
                    Text(pick(language, "Location permission", "Разрешение на геолокацию", "位置权限"))
                },
                text = {
                    Text(pick(language, "Location permission is required to read the Wi-Fi name.", "Нужно разрешение на геолокацию, чтобы получить имя Wi-Fi.", "需要位置权限以读取 Wi-Fi 名称。"))
                }
            )
        }
        // Both the enabled state and the onClick body depend on isConnected, so a disconnected
        // card does nothing when tapped.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (isConnected) 1f else 0.68f),
            enabled = isConnected,
            shape = RoundedCornerShape(16.dp),
            color = if (isConnected) appAccent.copy(alpha = if (isNight()) 0.14f else 0.10f) else appSurface2,
            border = BorderStroke(1.dp, if (isConnected) appAccent.copy(alpha = 0.28f) else appBorder),
            onClick = {
                if (isConnected) {
                    // Permission is checked again at tap time instead of reusing the check made
                    // during composition, because the user may have granted it since then.
                    if (!hasLocationPermission(context)) {
                        showPermissionDialog = true
                    } else {
                        val ssid = currentSsid
                        if (ssid != null) {
                            // The write runs asynchronously. The new row appears only once
                            // trustedSsids emits the updated set.
                            scope.launch { VpnPrefs.addTrustedSsid(context, ssid) }
                        } else {
                            // Reached when permission is granted but the SSID could not be read,
                            // for example when Android reports "<unknown ssid>".
                            Toast.makeText(
                                context,
                                pick(language, "Could not detect the Wi-Fi name. Check the location permission.", "Не удалось определить имя Wi-Fi — проверьте разрешение локации", "无法识别 Wi\u2011Fi 名称，请检查位置权限。"),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
                Text(pick(language, "Trusted SSIDs", "Доверенные SSID", "可信 SSID"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    if (isConnected) {
                        // When connected but the SSID is unknown, a prompt is shown in place of a
                        // name.
                        currentSsid ?: pick(language, "Add the current Wi-Fi", "Добавить текущий Wi-Fi", "添加当前 Wi-Fi")
                    } else {
                        pick(language, "Connect to Wi-Fi first", "Сначала подключитесь к Wi-Fi", "请先连接 Wi-Fi")
                    },
                    color = appTextMuted,
                    fontSize = 12.sp
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        if (trustedSsids.value.isEmpty()) {
            Text(pick(language, "No trusted SSIDs yet.", "Список доверенных SSID пуст.", "可信 SSID 列表为空。"), color = appTextMuted, fontSize = 12.sp)
        } else {
            // The height is capped at 180dp, so a long list scrolls inside its own area.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 180.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Sorting uses String's natural order, which is case-sensitive, so "Zeta" comes
                // before "alpha". The values come from a Set, so each SSID is unique and can serve
                // as the item key.
                val sorted = trustedSsids.value.toList().sortedBy { it }
                items(sorted, key = { it }) { ssid ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(ssid, color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // The row is removed only after the caller's state reflects the deletion.
                        // The ssid captured in the lambda stays bound to this row's key.
                        TextButton(onClick = { scope.launch { VpnPrefs.removeTrustedSsid(context, ssid) } }) {
                            Text("✕", color = appTextMuted)
                        }
                    }
                }
            }
        }
    }
}
