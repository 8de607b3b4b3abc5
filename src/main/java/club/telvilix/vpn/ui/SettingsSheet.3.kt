package club.telvilix.vpn.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

private val Exo2Family = appExo2Family

/**
 * Trusted-network matching reads the Wi-Fi SSID, which Android withholds unless fine location is
 * granted.
 */
private fun Context.hasLocationPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

private fun Context.openExternalUrl(url: String) {
    // Android chooses the handling app from the URL scheme.
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * Provider is matched case-insensitively, and any unrecognised value, including an empty one, is
 * labelled as Cloudflare. A custom provider with a blank address shows "Custom DNS" instead of an
 * empty label.
 */
private fun dnsDisplayName(provider: String, customDns: String): String = when (provider.lowercase()) {
    "google" -> "Google 8.8.8.8"
    "quad9" -> "Quad9 9.9.9.9"
    "adguard" -> "AdGuard 94.140.14.14"
    "yandex" -> "Yandex 77.88.8.8"
    "custom" -> customDns.ifBlank { "Custom DNS" }
    else -> "Cloudflare 1.1.1.1 / 1.0.0.1"
}

@Composable
private fun PermissionJustificationBlock(language: AppLanguage) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(appSurface3, RoundedCornerShape(14.dp))
            .border(1.dp, appBorder, RoundedCornerShape(14.dp))
            .padding(12.dp)
    ) {
        // Strings are passed to pick in English, Russian, Chinese order.
        Text(pick(language, "Permission use", "Зачем нужны разрешения", "权限用途"), color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = Exo2Family)
        Spacer(Modifier.height(6.dp))
        Text(
            pick(
                language,
                "VPN permission creates the encrypted tunnel. Location is only used by Android to read Wi-Fi SSID for trusted networks. Notifications keep connection and Shield status visible.",
                "VPN-разрешение создаёт зашифрованный туннель. Геолокация нужна Android только для чтения SSID Wi-Fi в доверенных сетях. Уведомления показывают статус подключения и Shield.",
                "VPN 权限用于创建加密隧道。位置权限仅因 Android 读取可信 Wi-Fi SSID 所需。通知用于显示连接与 Shield 状态。"
            ),
            color = appTextSecondary, fontSize = 12.sp, fontFamily = Exo2Family, lineHeight = 17.sp
        )
    }
}

@Composable
private fun PrismExternalLinkRow(title: String, subtitle: String, onClick: (() -> Unit)? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight takes the remaining width, so long titles wrap and the trailing label stays at
        // the end.
        Column(Modifier.weight(1f)) {
            Text(title, color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = Exo2Family)
            Text(subtitle, color = appTextMuted, fontSize = 11.sp, fontFamily = Exo2Family, lineHeight = 15.sp)
        }
        // Rows without an action are shown as upcoming
        Text(
            if (onClick != null) "Open" else "Soon",
            color = if (onClick != null) appAccentLight else appTextMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Exo2Family
        )
    }
}
