/*
 * Builds the split-tunnelling block of a settings card: a toggle row, a summary box with the
 * selected-app count and a hint, and a row of action buttons. Whether the block counts as on
 * depends only on splitModeState equalling "exclude", and that one flag drives the hint text, the
 * edit button's enabled state and whether the apply button exists. Clicks do not change UI state
 * directly: the toggle and the apply button launch work in the given scope, and the edit button
 * only raises showSplitTunnelPickerState for an observer to act on.
 */
package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The ColumnScope receiver means this can only be called inside a Column's content, so the row,
 * spacer and surface below stack in the caller's column.
 */
@Composable
internal fun ColumnScope.splitTunnelingCardContent(
    language: AppLanguage,
    scope: CoroutineScope,
    context: Context,
    splitModeState: State<String>,
    visibleSplitApps: Set<String>,
    isConnected: Boolean,
    showSplitTunnelPickerState: MutableState<Boolean>,
) {
        // Any other mode string counts as off, which disables editing and hides the apply button.
        val splitEnabled = splitModeState.value == "exclude"
        // The switch reads from splitModeState, not the tap. It flips only once SplitTunnelModeUpdate
        // has changed that state.
        PrismSettingRow(
            title = pick(
                language,
                "Apps outside VPN",
                "Приложения вне VPN",
                "VPN 外的应用",
            ),
            subtitle = pick(
                language,
                "Exclude banks and local services from the VPN.",
                "Исключайте банки и локальные сервисы из VPN",
                "将银行和本地服务排除在 VPN 之外。",
            ),
            checked = splitEnabled,
            onCheckedChange = { enabled -> scope.launch { SplitTunnelModeUpdate(context, enabled)() } },
            accent = appAccent,
            isFirst = true,
        )
        Spacer(Modifier.height(8.dp))
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = appSurface3,
            border = BorderStroke(1.dp, appBorder),
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                // The count is visibleSplitApps.size as passed in, so the caller decides which
                // apps are counted; three entries show "Selected apps: 3".
                Text(
                    pick(
                        language,
                        "Selected apps: ${visibleSplitApps.size}",
                        "Выбрано приложений: ${visibleSplitApps.size}",
                        "已选择应用：${visibleSplitApps.size}",
                    ),
                    color = appTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(4.dp))
                // The hint depends only on the mode, not on the count, so an empty list while on
                // still shows the edit-or-reconnect hint.
                Text(
                    if (splitEnabled) {
                        pick(
                            language,
                            "Edit the exclusion list or reconnect to apply it.",
                            "Измените список исключений или примените переподключение.",
                            "编辑排除列表或重新连接以应用。",
                        )
                    } else {
                        pick(
                            language,
                            "Enable split tunneling to choose apps.",
                            "Включите split tunneling, чтобы выбрать приложения.",
                            "启用分流后即可选择应用。",
                        )
                    },
                    color = appTextSecondary,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The border colour follows the same flag as enabled, so a disabled button
                    // drops the accent outline.
                    OutlinedButton(
                        onClick = { showSplitTunnelPickerState.value = true },
                        modifier = Modifier.weight(1f),
                        enabled = splitEnabled,
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, if (splitEnabled) appAccent else appBorder),
                    ) {
                        // The label object is invoked with this button's RowScope as its receiver.
                        SplitEditLabel(visibleSplitApps, language, splitEnabled)(this)
                    }
                    // Applying needs a live connection with the mode on; while disconnected the
                    // button does not exist at all.
                    if (splitEnabled && isConnected) {
                        Button(
                            onClick = { scope.launch { VpnReconnectNotice(context, language)() } },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp),
                            colors = prismPrimaryButtonColors(),
                        ) {
                            with(ApplyButtonLabel(language)) { Label() }
                        }
                    }
                }
            }
        }
    }
