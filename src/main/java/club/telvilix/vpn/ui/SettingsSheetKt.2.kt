/*
 * Renders a selectable option as a themed card with a bold title and a muted subtitle. Its border
 * and title colors depend on the selected flag. The chip keeps no state of its own: the caller
 * owns the selection and changes it through onClick.
 */
package club.telvilix.vpn.ui

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.R
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.vpn.PrismVpnTileService
import club.telvilix.vpn.wallet.SubscriptionGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Copies the shared app font families into file-private values so the Text calls below can refer
 * to them by short names.
 */
private val OrbitronFamily: FontFamily = appOrbitronFamily
private val Exo2Family: FontFamily = appExo2Family

/**
 * Because the chip is stateless, tapping it changes nothing by itself. The caller must update its
 * own selection in onClick so the chip recomposes with the new colors. The modifier goes straight
 * to the card, so callers control the chip's size and placement.
 */
@Composable
internal fun PrismDnsChip(
    title: String,
    subtitle: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // When selected, the card gets the accent border and the title uses the primary text color.
    // Otherwise it gets the normal card border and the secondary text color. The subtitle stays
    // muted either way, and its fixed 13sp line height keeps wrapped lines evenly spaced.
    PrismCard(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        borderColor = if (selected) appAccent else appCardBorder,
        gradientStart = appCardGradientStart,
        gradientMiddle = appCardGradientMiddle,
        gradientEnd = appCardGradientEnd,
        padding = 12.dp,
        onClick = onClick,
        content = {
            Text(title, color = if (selected) appTextPrimary else appTextSecondary, fontSize = 13.sp, fontFamily = OrbitronFamily, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
            Spacer(Modifier.height(6.dp))
            Text(subtitle, color = appTextMuted, fontSize = 10.sp, fontFamily = Exo2Family, letterSpacing = 0.4.sp, lineHeight = 13.sp)
        },
    )
}
