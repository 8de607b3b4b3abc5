package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.AccelProfile
import club.telvilix.vpn.data.VpnPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Exo 2 font family used by the settings sheet texts
val Exo2Family: FontFamily = appExo2Family

// Accelerator profile card: shows the profile derived from the saved protocol and
// multipath setting and lets the user apply one of the presets.
@Composable
private fun AccelProfileCard(
    language: AppLanguage,
    scope: CoroutineScope,
    context: Context,
    isConnected: Boolean
) {
    // Until the stored value arrives, the initial "auto"/false pair is resolved, so the first
    // frame can briefly show a preset other than the saved one.
    val savedProtocolId by VpnPrefs.getProtocol(context).collectAsState(initial = "auto")
    val savedMultipath by VpnPrefs.getMultipathEnabled(context).collectAsState(initial = false)
    // Keyed on both stored values, so the profile is resolved again only when the protocol or the
    // multipath flag changes.
    val currentProfile = remember(savedProtocolId, savedMultipath) {
        AccelProfile.resolve(savedProtocolId, savedMultipath)
    }
    // Resolved during composition so the click coroutine receives a plain string in the current
    // language.
    val vpnReconnectedHint = pick(
        language,
        "VPN reconnected",
        "VPN переподключён",
        "VPN 已重新连接"
    )

    SettingsCard(
        title = pick(language, "Profile", "Профиль", "加速方案"),
        icon = Icons.Default.Settings
    ) {
        // Current state / hint
        val baseHint = when (currentProfile) {
            AccelProfile.CUSTOM -> pick(
                language,
                "Custom settings active. Tap a preset to apply it.",
                "Активны ручные настройки. Нажмите пресет для применения.",
                "手动设置已激活。点击预设以应用。"
            )
            else -> accelProfileSubtitle(language, currentProfile)
        }
        Text(
            baseHint,
            color = appTextMuted,
            fontSize = 11.sp,
            fontFamily = Exo2Family,
            lineHeight = 15.sp,
            modifier = Modifier.padding(bottom = 12.dp)
        )

        // Three preset chips. CUSTOM is shown only in the hint above;
        // direct selection is through the three presets.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // This order sets the chips from left to right. Each chip gets an equal third of the
            // row through `weight(1f)`.
            listOf(AccelProfile.BALANCED, AccelProfile.TURBO, AccelProfile.GAMING).forEach { profile ->
                val selected = currentProfile == profile
                // Preset theme: Balanced → accent, Turbo → violet, Gaming → teal.
                // Unselected chips stay neutral.
                val activeColor: Color = when (profile) {
                    AccelProfile.TURBO -> if (isNight()) Color(0xFF7C3AED) else Color(0xFF6D28D9)
                    AccelProfile.GAMING -> if (isNight()) Color(0xFF0F766E) else Color(0xFF0D9488)
                    // CUSTOM never reaches this branch because it is not in the chip list. It is
                    // listed only to keep the `when` exhaustive.
                    AccelProfile.CUSTOM,
                    AccelProfile.BALANCED -> appAccent
                }
                // When unselected, the fill is a faint translucent overlay (white at night, black
                // by day), so the card background shows through.
                val containerColor = if (selected) activeColor else Color(if (isNight()) 0x12FFFFFF else 0x0A000000)
                val borderColor = when {
                    selected && profile == AccelProfile.TURBO -> if (isNight()) Color(0xFFA78BFA) else Color(0xFF7C3AED)
                    selected && profile == AccelProfile.GAMING -> if (isNight()) Color(0xFF2DD4BF) else Color(0xFF0F766E)
                    selected -> appAccentLight
                    else -> appBorder
                }
                val labelColor = if (selected) Color.White else appTextSecondary
                // This is remembered per loop position. That is stable because the chip list is a
                // fixed three-element list.
                val interactionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(containerColor, RoundedCornerShape(12.dp))
                        .border(1.dp, borderColor, RoundedCornerShape(12.dp))
                        .clickable(interactionSource = interactionSource, indication = null) {
                            // `isConnected` is the value captured at the last composition, not
                            // read at tap time. The apply call runs in the caller's scope, so it
                            // is cancelled with that scope.
                            scope.launch {
                                applyAccelProfileReconnect(context, profile, isConnected, vpnReconnectedHint)
                            }
                        }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Themed glyph above each chip — distinguishes profiles at a glance.
                        Text(
                            text = when (profile) {
                                AccelProfile.TURBO -> "⚡"
                                AccelProfile.GAMING -> "🎯"
                                AccelProfile.CUSTOM -> "✎"
                                AccelProfile.BALANCED -> "⚖"
                            },
                            color = labelColor,
                            fontSize = 14.sp
                        )
                        Spacer(Modifier.height(4.dp))
                        // Labels are limited to one line because each chip is only a third of the
                        // row wide.
                        Text(
                            accelProfileLabel(language, profile),
                            color = labelColor,
                            fontSize = 11.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            fontFamily = Exo2Family,
                            maxLines = 1
                        )
                    }
                }
            }
        }

        // Raw stored values are shown only for CUSTOM, since a matching preset is already
        // identified by its highlighted chip.
        if (currentProfile == AccelProfile.CUSTOM) {
            Spacer(Modifier.height(8.dp))
            Text(
                pick(
                    language,
                    "Current: ${savedProtocolId.uppercase()} · multipath ${if (savedMultipath) "on" else "off"}",
                    "Текущий: ${savedProtocolId.uppercase()} · multipath ${if (savedMultipath) "вкл" else "выкл"}",
                    "当前：${savedProtocolId.uppercase()} · 多路径${if (savedMultipath) "开" else "关"}"
                ),
                color = appTextMuted,
                fontSize = 10.sp,
                fontFamily = Exo2Family,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
    }
}
