/*
 * Draws a screen header: a top row with the app logo and name on the left and icon buttons on the
 * right, and an optional large title line below it. The stored theme mode, read as a flow from
 * VpnPrefs, decides whether the logo is the dark or light variant. The current app language is
 * passed to pick to choose the button labels. The caller supplies the colors and click handlers
 * and decides whether the secondary action and the title appear.
 */
package club.telvilix.vpn.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import club.telvilix.vpn.data.VpnPrefs

/**
 * The app name and the title both use this one font family.
 */
private val PrismOrbitronFamily: FontFamily = appOrbitronFamily

/**
 * The default actionTint is derived from accent at 72% alpha. The secondary action is optional,
 * and onSettingsClick does nothing unless a handler is given.
 */
@Composable
fun PrismHeader(
    title: String? = null,
    modifier: Modifier = Modifier,
    accent: Color,
    horizontalPadding: Dp = 20.dp,
    actionTint: Color = accent.copy(alpha = 0.72f),
    secondaryTextColor: Color = accent,
    secondaryActionIcon: ImageVector? = null,
    @DrawableRes secondaryActionPainterRes: Int? = null,
    secondaryActionDescription: String? = null,
    onLeadingClick: (() -> Unit)? = null,
    onSettingsClick: () -> Unit = {}
) {
    val appLanguage = LocalAppLanguage.current
    // Until the flow emits, the initial "auto" makes the header follow the system theme, so the
    // logo can switch once the stored mode arrives.
    val modeState = VpnPrefs.getThemeMode(LocalContext.current).collectAsState(initial = "auto")
    val systemDarkTheme = isSystemInDarkTheme()
    // Trimming and lowercasing lets stored values such as " Dark" or "LIGHT" still match the
    // explicit modes.
    val normalizedMode = modeState.value.trim().lowercase()
    // An explicit theme preference wins; anything else follows the system setting
    val darkTheme = when (normalizedMode) {
        "dark" -> true
        "light" -> false
        else -> systemDarkTheme
    }
    // The logo resource is chosen from the resolved theme, not directly from the system setting.
    val logo = AppBranding.inAppLogo(darkTheme)
    // All three language variants are the same string, so the displayed name does not change with
    // the language.
    val appName = pick(appLanguage, "PrismGuard", "PrismGuard", "PrismGuard")

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this group all the width the buttons leave, which pushes the action
            // buttons to the end of the row.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The content description is a fixed string and is not localized through pick.
                Image(
                    painter = painterResource(logo),
                    contentDescription = "PrismVPN",
                    modifier = Modifier.size(26.dp),
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    text = appName,
                    color = accent,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = PrismOrbitronFamily
                )
            }

            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button appears only when there is a handler and at least one icon source.
                // For example, an icon with a null onLeadingClick shows nothing, and so does a
                // handler with no icon.
                if ((secondaryActionIcon != null || secondaryActionPainterRes != null) && onLeadingClick != null) {
                    IconButton(
                        onClick = onLeadingClick,
                        modifier = Modifier.size(42.dp)
                    ) {
                        // When both a drawable resource and a vector are given, the drawable is
                        // used and the vector is ignored.
                        if (secondaryActionPainterRes != null) {
                            Icon(
                                painter = painterResource(secondaryActionPainterRes),
                                contentDescription = secondaryActionDescription,
                                modifier = Modifier.size(22.dp),
                                tint = actionTint
                            )
                        } else if (secondaryActionIcon != null) {
                            Icon(
                                imageVector = secondaryActionIcon,
                                contentDescription = secondaryActionDescription,
                                modifier = Modifier.size(22.dp),
                                tint = actionTint
                            )
                        }
                    }
                }
                // The settings button is always rendered and shares the 42dp touch size and 22dp
                // icon size used by the secondary action.
                IconButton(onClick = onSettingsClick, modifier = Modifier.size(42.dp)) {
                    Icon(
                        imageVector = Icons.Default.Settings,
                        contentDescription = pick(appLanguage, "Settings", "Настройки", "设置"),
                        modifier = Modifier.size(22.dp),
                        tint = actionTint
                    )
                }
            }
        }

        // A null title removes the second line entirely. An empty string still takes up its
        // padding.
        if (title != null) {
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = horizontalPadding, vertical = 4.dp),
                color = secondaryTextColor,
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = PrismOrbitronFamily
            )
        }
    }
}
