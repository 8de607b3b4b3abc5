/*
 * Holds small UI helpers: a file-private font alias, an extension that opens a URL through an
 * external view intent, and a mapping from stored DNS provider keys to display labels.
 */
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
 * Parses the string into a Uri and starts an ACTION_VIEW intent for it.
 */
private fun Context.openExternalUrl(url: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}


/**
 * Matching is exact and case-sensitive, so "Google" or an empty key falls to the Cloudflare
 * default; "custom" shows the custom text, or "Custom" when that text is blank or whitespace.
 */
internal fun dnsDisplayName(provider: String, custom: String): String = when (provider) {
    "google" -> "Google"
    "adguard" -> "AdGuard"
    "custom" -> custom.ifBlank { "Custom" }
    else -> "Cloudflare"
}
