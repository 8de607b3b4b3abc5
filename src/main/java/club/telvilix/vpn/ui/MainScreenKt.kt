package club.telvilix.vpn.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.VpnProfile
import club.telvilix.vpn.data.parseVlessUri

internal fun getImportKeyDialogInput(inputState: MutableState<String>): String = inputState.value
private fun getImportKeyDialogLoading(loadingState: MutableState<Boolean>): Boolean = loadingState.value
internal fun setImportKeyDialogLoading(loadingState: MutableState<Boolean>, value: Boolean) { loadingState.value = value }

@Composable
private fun ProfilesSheet(
    profiles: List<VpnProfile>, activeProfileId: String,
    onDismiss: () -> Unit, onSelect: (VpnProfile) -> Unit, onDelete: (VpnProfile) -> Unit, onAddNew: () -> Unit,
) {
    val language = LocalAppLanguage.current
    // skipPartiallyExpanded opens the sheet straight to full height instead of stopping halfway.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = surface1, dragHandle = { Box(Modifier.padding(top = 8.dp, bottom = 4.dp).size(width = 32.dp, height = 4.dp).clip(RoundedCornerShape(2.dp)).background(surface2)) }) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp), Arrangement.Top, Alignment.Start) {
            Text(pick(language, "Profiles", "Профили", "配置"), color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 16.dp))
            // On an empty list a placeholder replaces the rows, and the add button below is still
            // shown.
            if (profiles.isEmpty()) {
                Text(pick(language, "No saved profiles yet", "Нет сохранённых профилей", "暂无已保存配置"), color = textMuted, fontSize = 14.sp, modifier = Modifier.padding(vertical = 20.dp))
            } else {
                profiles.forEach { profile ->
                    val active = profile.id == activeProfileId
                    // Parsing runs again for each profile on every recomposition of the sheet.
                    val parsed = parseVlessUri(profile.vlessUri)
                    // If the stored URI fails to parse, the row falls back to the profile's saved
                    // name, so an unreadable entry is still listed and selectable.
                    val serverName = parsed?.let { language.resolveServerDisplayName(it) } ?: profile.name
                    // The clip comes before clickable so the press ripple stays inside the rounded
                    // corners; the active row gets a light accent fill and border, others none.
                    Surface(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(12.dp)).clickable { onSelect(profile) }, shape = RoundedCornerShape(12.dp), color = if (active) accent.copy(alpha = 0.08f) else surface2, border = if (active) BorderStroke(1.dp, accent.copy(alpha = 0.3f)) else null) {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                            // A single line keeps every row the same height even for long server
                            // names.
                            Text(serverName, color = if (active) textPrimary else textMuted, fontSize = 14.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Button(onClick = onAddNew, modifier = Modifier.fillMaxWidth().height(44.dp), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text(pick(language, "+ Add profile", "+ Добавить профиль", "+ 添加配置"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}
