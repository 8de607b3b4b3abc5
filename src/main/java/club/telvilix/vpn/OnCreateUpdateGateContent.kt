/*
 * Draws the activity's UI inside UpdateGate and picks one of two branches from the collected
 * wallet address and sign-in state. While there is no address, no signed-in session and the build
 * is not an admin build, it shows the welcome gate, and Telegram or email sign-in can open over
 * it. Otherwise it shows the main screen, plus a confirmation dialog when the activity holds a
 * deep-linked key. Sign-in results go to suspend handlers launched in a scope tied to composition.
 * Boolean flags that are remembered across recompositions control which sign-in screen is open.
 */
package club.telvilix.vpn

import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.data.parseVlessUri
import club.telvilix.vpn.ui.AppLanguage
import club.telvilix.vpn.ui.AppLocale
import club.telvilix.vpn.ui.EmailAuthScreen
import club.telvilix.vpn.ui.ImportKeyConfirmLabel
import club.telvilix.vpn.ui.MainScreen
import club.telvilix.vpn.ui.TelegramLoginScreen
import club.telvilix.vpn.ui.UpdateGate
import club.telvilix.vpn.ui.WelcomeGateScreen
import club.telvilix.vpn.ui.tr
import club.telvilix.vpn.ui.LocalAppLanguage
import club.telvilix.vpn.wallet.AuthManager
import club.telvilix.vpn.wallet.WalletManager
import kotlinx.coroutines.launch

/**
 * Wraps the activity so the composable body can call its methods and read or clear its deep-link
 * state; the entry point below keeps one wrapper per activity.
 */
private class OnCreateUpdateGateContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
            UpdateGate {
                // Wallet address; null while no account has been set up.
                val addr by WalletManager.addressFlow.collectAsState()

                // Without a wallet address or a signed-in session the welcome gate
                // is shown instead of the VPN UI; admin builds always skip it.
                val authLoggedIn by AuthManager.loggedIn.collectAsState()
                // Both values are collected as state, so when either one changes the screen
                // recomposes into the other branch without any explicit navigation.
                if (addr == null && !authLoggedIn && !BuildConfig.ADMIN) {
                    // Provide the chosen language so the auth flow shows the right strings.
                    val sessionLangIdRaw by VpnPrefs.getLanguage(activity).collectAsState(initial = AppLocale.current.id)
                    CompositionLocalProvider(
                        LocalAppLanguage provides AppLanguage.fromId(sessionLangIdRaw)
                    ) {
                        // Coroutines launched from this scope are cancelled when this branch
                        // leaves composition.
                        val scope = rememberCoroutineScope()
                        // Remembered inside the gate branch, so the flags survive recomposition
                        // but are reset once the main screen replaces the gate.
                        var telegramOpen by remember { mutableStateOf(false) }
                        var emailOpen by remember { mutableStateOf(false) }

                        // Shows a long toast, and a null message falls back to a generic text; the
                        // Telegram null-result path relies on this.
                        fun gateError(msg: String?) {
                            Toast.makeText(activity, msg ?: "Login failed", Toast.LENGTH_LONG).show()
                        }

                        WelcomeGateScreen(
                            onConnectClick = {
                                scope.launch {
                                    // Runs on the composition scope so the click handler returns
                                    // at once while the connect work suspends.
                                    welcomeGateConnect(activity)
                                }
                            },
                            onTelegramClick = { telegramOpen = true },
                            onEmailClick = { emailOpen = true },
                        )
                        // Drawn after the welcome screen, so it appears above it; each callback
                        // closes the overlay first, so no outcome leaves it open.
                        if (emailOpen) {
                            EmailAuthScreen(
                                onAuthResult = { result ->
                                    emailOpen = false
                                    scope.launch {
                                        // The result is handed over only after the overlay flag is
                                        // cleared.
                                        emailAuthSucceeded(activity, result)
                                    }
                                },
                                onError = { msg ->
                                    emailOpen = false
                                    gateError(msg)
                                },
                                onDismiss = { emailOpen = false },
                            )
                        }
                        // Unlike email, a Telegram result can be null, and it is then reported as
                        // a failure through the generic toast.
                        if (telegramOpen) {
                            TelegramLoginScreen(
                                onAuthResult = { result ->
                                    telegramOpen = false
                                    if (result != null) {
                                        scope.launch {
                                            telegramAuthSucceeded(activity, result)
                                        }
                                    } else {
                                        gateError(null)
                                    }
                                },
                                onError = { msg ->
                                    telegramOpen = false
                                    gateError(msg)
                                },
                                onDismiss = { telegramOpen = false },
                            )
                        }
                    }
                } else {
                    // Each callback only delegates to the activity; openServersSignal comes from
                    // the activity so it can ask this screen to open the server list.
                    MainScreen(
                        onConnect = { activity.requestVpnPermissionAndConnect() },
                        onDisconnect = { activity.stopVpn() },
                        onImportKey = { raw -> activity.importKey(raw) },
                        openServersSignal = activity.openServersSignal,
                    )
                    // A key from a deep link is imported only once the user confirms it here.
                    activity.pendingDeepLinkUri?.let { uri ->
                        AlertDialog(
                            onDismissRequest = { activity.pendingDeepLinkUri = null },
                            title = { Text(tr("Import key?", "Импортировать ключ?", "导入密钥？")) },
                            text = { Text(parseVlessUri(uri)?.let { "${it.address}:${it.port}" }.orEmpty()) },
                            confirmButton = {
                                TextButton(onClick = { activity.confirmPendingDeepLink() }) {
                                    // The label takes its language from AppLocale.current, not
                                    // from the gate's LocalAppLanguage provider.
                                    ImportKeyConfirmLabel(AppLocale.current)
                                }
                            },
                            dismissButton = {
                                TextButton(onClick = { activity.pendingDeepLinkUri = null }) {
                                    Text(tr("Cancel", "Отмена", "取消"))
                                }
                            },
                        )
                    }
                }
            }
        }
}

/** The activity's whole UI: the update gate, then the welcome gate or the main screen. */
@Composable
internal fun MainEZclubActivityContent(activity: MainActivity) {
    // The remember is keyed on the activity, so a new wrapper is built only when the activity
    // instance changes, not on every recomposition.
    remember(activity) { OnCreateUpdateGateContent(activity) }.invoke()
}
