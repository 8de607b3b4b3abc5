/*
 * Renders the body of the settings sheet as one scrolling column: a title, a two-tab switcher, the
 * cards for the chosen tab, an amber reconnect notice shown only while connected, a footer and a
 * snackbar host. The caller owns every piece of state. This function reads the State values and
 * hands them, with the MutableState holders, the scope and the context, to the card content
 * helpers. The only state it writes itself is selectedTab, which changes when a tab label is
 * tapped.
 */
package club.telvilix.vpn.ui

import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.NormalizedSelection
import club.telvilix.vpn.data.ProtocolOption
import kotlinx.coroutines.CoroutineScope

/** Content of the settings bottom sheet with its "general" and "advanced" tabs. */
@Composable
internal fun ColumnScope.SettingsSheetContent(
    isSmallScreen: Boolean,
    titleText: String,
    appearanceCardText: String,
    languageCardText: String,
    connectionCardText: String,
    appLanguage: AppLanguage,
    scope: CoroutineScope,
    context: Context,
    customModeTitleText: String,
    customModeSubtitleText: String,
    protocolCardText: String,
    dnsCardText: String,
    splitTunnelingCardText: String,
    isConnected: Boolean,
    footerText: String,
    snackbarHostState: SnackbarHostState,
    generalTabText: String,
    advancedTabText: String,
    selectedTab: MutableIntState,
    themeLabelText: String,
    themeMode: State<String>,
    languageLabelText: String,
    languageId: State<String>,
    locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    directAppsTitleText: String,
    directAppsSubtitleText: String,
    autoConnect: State<Boolean>,
    killSwitch: State<Boolean>,
    autoConnectWifi: State<Boolean>,
    enableWifiAfterPermission: MutableState<Boolean>,
    blockAds: State<Boolean>,
    bypassRu: State<Boolean>,
    trustedSsids: State<Set<String>>,
    onOpenLegal: (String) -> Unit,
    advancedWarningText: String,
    availableProtocols: List<ProtocolOption>,
    normalizedSelection: NormalizedSelection,
    customDnsDraft: MutableState<String>,
    dnsProvider: State<String>,
    customDns: State<String>,
    splitMode: State<String>,
    visibleSplitApps: Set<String>,
    showSplitTunnelPicker: MutableState<Boolean>,
    reconnectNoticeText: String
) {
    // This renders the whole sheet body. Reading selectedTab.intValue here means a tab tap
    // recomposes and swaps the cards below.
        // Padding is applied before verticalScroll, so the 20dp sides and 32dp bottom sit outside
        // the scrolling viewport.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // The title uses smaller text and less top padding on small screens: 22sp with 10dp on
            // small screens, 28sp with 18dp otherwise.
            Text(
                text = titleText,
                modifier = Modifier.padding(top = if (isSmallScreen) 10.dp else 18.dp),
                color = appTextPrimary,
                fontSize = if (isSmallScreen) 22.sp else 28.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = OrbitronFamily,
                letterSpacing = (-0.5).sp
            )
            Spacer(Modifier.height(if (isSmallScreen) 8.dp else 12.dp))
            Column {
                // This is the colour for the underline half of the tab that is not selected. The
                // top byte of each ARGB value is a low alpha, about 6% in night mode and 10% in
                // day mode, so it shows as a faint track under the bright selected half.
                val colorTrack = Color(if (isNight()) 0x0FFFFFFF else 0x1A0C4A6E)
                Row {
                    // The list order sets the tab indices: general is 0 and advanced is 1. These
                    // indices must match the underline loop below and the content branch further
                    // down.
                    listOf(generalTabText, advancedTabText).forEachIndexed { index, tabText ->
                        val selected = selectedTab.intValue == index
                        // Each tab takes an equal share of the row through weight(1f). Because
                        // clickable comes before padding, the tap target includes the 10dp
                        // vertical padding as well as the label.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { selectedTab.intValue = index }
                                .padding(vertical = 10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The selected tab shows its label in the accent green with a heavier
                            // weight. The other tab uses the muted colour.
                            Text(
                                text = tabText,
                                color = if (selected) appGreen else appTextMuted,
                                fontSize = 14.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                                fontFamily = Exo2Family
                            )
                        }
                    }
                }
                // This 2dp strip is the tab underline. It is split into two equal boxes that line
                // up with the two labels above.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                ) {
                    // The indices 0 and 1 are written out here separately from the label list. A
                    // third tab would need an entry in both places, or the underline would no
                    // longer line up with the labels.
                    listOf(0, 1).forEach { index ->
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .background(if (selectedTab.intValue == index) appGreen else colorTrack)
                        )
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            // Only index 0 shows the general cards. Any other value of selectedTab falls through
            // to the advanced cards.
            if (selectedTab.intValue == 0) {
                SettingsCard(appearanceCardText, Icons.Default.Settings) {
                    themeCardContent(themeLabelText, appLanguage, scope, context, themeMode)
                }
                Spacer(Modifier.height(14.dp))
                SettingsCard(languageCardText, Icons.Default.Notifications) {
                    languageCardContent(languageLabelText, scope, context, languageId)
                }
                Spacer(Modifier.height(14.dp))
                SettingsCard(connectionCardText, Icons.Default.Settings) {
                    connectionCardContent(
                        appLanguage, scope, context, locationPermissionLauncher,
                        directAppsTitleText, directAppsSubtitleText, isConnected,
                        autoConnect, killSwitch, autoConnectWifi, enableWifiAfterPermission,
                        snackbarHostState, blockAds, bypassRu, trustedSsids
                    )
                }
                Spacer(Modifier.height(14.dp))
                // The shield section is called directly instead of being wrapped in SettingsCard,
                // so it sets up its own container.
                ShieldSettingsSection(appLanguage, scope, context)
                Spacer(Modifier.height(14.dp))
                // The Quick Settings tile card appears only on API 33 (TIRAMISU) and above. Its
                // trailing spacer sits inside the same branch, so older devices do not get a
                // double gap before the About card.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The three strings are given in the order English, Russian, Chinese, the same
                    // order used by the About card below.
                    SettingsCard(pick(appLanguage, "Quick Settings tile", "Значок в шторке", "快捷设置磁贴"), Icons.Default.Settings) {
                        quickSettingsCardContent(context, appLanguage)
                    }
                    Spacer(Modifier.height(14.dp))
                }
                SettingsCard(pick(appLanguage, "About & legal", "О приложении и право", "关于与法律"), Icons.Default.Info) {
                    aboutCardContent(appLanguage, onOpenLegal)
                }
            } else {
                // The warning box uses amber colours with a stronger fill and border in day mode,
                // so it stays visible on a light background.
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = Color(if (isNight()) 0x14F59E0B else 0x33F59E0B),
                    border = BorderStroke(1.dp, if (isNight()) Color(0x4DF59E0B) else Color(0xB3D97706))
                ) {
                    advancedWarningContent(advancedWarningText)
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    text = customModeTitleText,
                    color = appTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = OrbitronFamily,
                    modifier = Modifier.padding(bottom = 4.dp)
                )
                Text(
                    text = customModeSubtitleText,
                    color = appTextMuted,
                    fontSize = 11.sp,
                    fontFamily = Exo2Family,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                // Like the shield section, the acceleration profile card is placed without a
                // SettingsCard wrapper. It receives isConnected along with the language, scope and
                // context.
                AccelProfileCard(appLanguage, scope, context, isConnected)
                Spacer(Modifier.height(12.dp))
                SettingsCard(protocolCardText, Icons.Default.Settings) {
                    // protocolCardText is passed twice: once as the card title and again to the
                    // content helper.
                    protocolCardContent(protocolCardText, availableProtocols, normalizedSelection, scope, context, isConnected, appLanguage)
                }
                Spacer(Modifier.height(12.dp))
                SettingsCard(dnsCardText, Icons.Default.Info) {
                    // The DNS card gets both the editable draft holder and the saved provider and
                    // custom DNS values. The draft is owned by the caller, so it keeps its text
                    // across recompositions of this sheet.
                    dnsCardContent(appLanguage, customDnsDraft, scope, context, dnsProvider, customDns)
                }
                Spacer(Modifier.height(12.dp))
                SettingsCard(splitTunnelingCardText, Icons.Default.Settings) {
                    // The split tunneling card receives showSplitTunnelPicker as a MutableState,
                    // so the card can open the app picker that the caller shows. visibleSplitApps
                    // is a plain Set, so a new set from the caller is needed for a change to show
                    // here.
                    splitTunnelingCardContent(appLanguage, scope, context, splitMode, visibleSplitApps, isConnected, showSplitTunnelPicker)
                }
            }
            // The reconnect notice sits outside the tab branch, so while connected it appears
            // under whichever tab is open.
            if (isConnected) {
                Spacer(Modifier.height(16.dp))
                // This local value shadows the shared appAmber. Night mode keeps the shared colour
                // and day mode swaps in a darker amber. The fill and border below are alpha copies
                // of this local value, for example a 10% fill and an 18% border in day mode.
                val appAmber = if (isNight()) appAmber else Color(0xFF92400E)
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = appAmber.copy(alpha = if (isNight()) 0.12f else 0.10f),
                    border = BorderStroke(1.dp, appAmber.copy(alpha = 0.18f))
                ) {
                    reconnectNoticeContent(appAmber, reconnectNoticeText)
                }
            }
            // The footer comes after the tab content and the optional notice, so it is always the
            // last text in the scroll.
            Spacer(Modifier.height(20.dp))
            Text(
                text = footerText,
                modifier = Modifier.fillMaxWidth(),
                color = appTextMuted,
                fontSize = 11.sp
            )
            // The snackbar host is the last child of the scrolling column. Snackbars sent to
            // snackbarHostState show up at the end of the content and scroll with it, instead of
            // floating over the sheet.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
            )
        }
}
