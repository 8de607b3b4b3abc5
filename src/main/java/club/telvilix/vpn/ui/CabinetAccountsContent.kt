/*
 * Renders the linked-accounts section of the cabinet screen from state that the caller owns and
 * passes in. It shows a spinner, an error or the account: a plan badge, a row per linked identity
 * and link buttons for the providers not yet linked. Link clicks set linkBusy, clear linkToast and
 * launch the link work on the given scope, passing the same states so that work can report back.
 * linkBusy disables every link button and the unlink option, and a toast line and a logout button
 * always end the column.
 */
package club.telvilix.vpn.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import club.telvilix.vpn.BuildConfig
import club.telvilix.vpn.wallet.AuthApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every MutableState parameter is owned and hoisted by the caller; this composable only reads them
 * or writes click results into them, so the caller's recomposition reflects each change.
 */
@Composable
internal fun CabinetAccountsContent(
    authJwt: String,
    appLanguage: AppLanguage,
    actionSurface: Color,
    activity: Activity?,
    scope: CoroutineScope,
    context: Context,
    panelSurface: Color,
    panelBorder: Color,
    accountLoading: MutableState<Boolean>,
    accountError: MutableState<String?>,
    accountInfo: MutableState<AuthApi.AccountInfo?>,
    linkBusy: MutableState<Boolean>,
    unlinkTarget: MutableState<AuthApi.IdentityInfo?>,
    linkToast: MutableState<String?>,
    showTelegramLink: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(18.dp)) {
        Text(
            pick(appLanguage, "LINKED ACCOUNTS", "ПРИВЯЗАННЫЕ АККАУНТЫ", "已关联账户"),
            color       = appTextMuted,
            fontSize    = 12.sp,
            fontWeight  = FontWeight.Bold,
            fontFamily  = appExo2Family,
            letterSpacing = 1.5.sp,
        )
        Spacer(Modifier.height(10.dp))
        // Branch order decides what shows: loading wins over an error, and an error wins over
        // account info. If none is set, the section is empty but the toast and logout button below
        // still render.
        when {
            accountLoading.value -> {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = appAccentLight, strokeWidth = 2.dp)
                }
            }
            accountError.value != null -> {
                Text(accountError.value ?: "", color = appRed, fontSize = 12.sp, fontFamily = appExo2Family)
            }
            accountInfo.value != null -> {
                // The non-null check in the branch condition is what makes this assertion hold.
                val info = accountInfo.value!!

                // Tier badge
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        pick(appLanguage, "Plan:", "Тариф:", "套餐："),
                        color      = appTextMuted,
                        fontSize   = 13.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = appExo2Family,
                    )
                    Spacer(Modifier.width(8.dp))
                    // isPaid rests only on the label text. Any label other than exactly "FREE",
                    // including an unexpected one, gets the accent-coloured paid styling.
                    val tierLabel = tierBadgeLabel(info.tier)
                    val isPaid    = tierLabel != "FREE"
                    Row(
                        modifier             = Modifier
                            .background(if (isPaid) appAccentLight.copy(alpha = 0.16f) else appTextMuted.copy(alpha = 0.16f), RoundedCornerShape(999.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        verticalAlignment    = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.CheckCircle, contentDescription = null,
                            tint = if (isPaid) appAccentLight else appTextSecondary, modifier = Modifier.size(12.dp))
                        Spacer(Modifier.width(5.dp))
                        Text(
                            tierLabel,
                            color      = if (isPaid) appAccentLight else appTextSecondary,
                            fontSize   = 11.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = appOrbitronFamily,
                        )
                    }
                }

                if (info.identities.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    for (identity in info.identities) {
                        // onRequestUnlink only stores the tapped identity in unlinkTarget, and
                        // nothing here acts on it; the caller sees the new value.
                        IdentityRow(
                            identity        = identity,
                            appPanel        = panelSurface,
                            appBorder       = panelBorder,
                            canUnlink       = info.identities.size > 1 && !linkBusy.value,
                            onRequestUnlink = { unlinkTarget.value = identity },
                        )
                        Spacer(Modifier.height(6.dp))
                    }
                }

                // Identity kinds are mapped to provider names and collected into a set, so several
                // identities of one provider count once.
                val linkedProviders       = info.identities.map { identityProvider(it.kind) }.toSet()
                val googleWebClientId     = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
                // Google linking needs three things: no Google identity yet, the EXTERNAL_LOGIN
                // build flag, and a non-blank web client id.
                val canLinkGoogle         = "google" !in linkedProviders && BuildConfig.EXTERNAL_LOGIN && googleWebClientId.isNotBlank()
                val canLinkTelegramAccount = "telegram" !in linkedProviders && BuildConfig.EXTERNAL_LOGIN
                val canLinkWallet         = "wallet" !in linkedProviders && BuildConfig.WALLET_ENABLED

                // The "Link providers" header appears only when at least one link button below
                // will render.
                if (canLinkGoogle || canLinkTelegramAccount || canLinkWallet) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        pick(appLanguage, "Link providers", "Привязать аккаунты", "绑定账户"),
                        color      = appTextMuted,
                        fontSize   = 12.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = appExo2Family,
                    )
                    Spacer(Modifier.height(8.dp))
                }

                if (canLinkGoogle) {
                    Button(
                        onClick = {
                            if (!linkBusy.value && activity != null) {
                                // linkBusy is set before the coroutine starts, so all link buttons
                                // and the unlink option go disabled at once. The stale toast is
                                // cleared so it can't sit beside the new result.
                                linkBusy.value  = true
                                linkToast.value = null
                                // Nothing in this composable resets linkBusy. The launched call
                                // gets linkBusy, linkToast and accountInfo, so it is the one that
                                // can update the account, post a message and clear the flag.
                                scope.launch { CabinetGoogleLink(activity, authJwt, appLanguage, accountInfo, linkToast, linkBusy)() }
                            }
                        },
                        enabled    = !linkBusy.value,
                        shape      = RoundedCornerShape(14.dp),
                        colors     = ButtonDefaults.buttonColors(containerColor = actionSurface),
                        border     = BorderStroke(1.dp, appAccentLight),
                        modifier   = Modifier.fillMaxWidth(),
                    ) { LinkGoogleButtonContent(appLanguage)(this) }
                    Spacer(Modifier.height(8.dp))
                }

                if (canLinkTelegramAccount) {
                    Button(
                        onClick = { if (!linkBusy.value) { showTelegramLink.value = true } },
                        enabled  = !linkBusy.value,
                        shape    = RoundedCornerShape(14.dp),
                        colors   = ButtonDefaults.buttonColors(containerColor = actionSurface),
                        border   = BorderStroke(1.dp, appAccentLight),
                        modifier = Modifier.fillMaxWidth(),
                    ) { LinkTelegramButtonContent(appLanguage)(this) }
                    Spacer(Modifier.height(8.dp))
                }

                if (canLinkWallet) {
                    Button(
                        onClick = {
                            if (!linkBusy.value) {
                                linkBusy.value  = true
                                linkToast.value = null
                                // Same sequence as the Google button: set linkBusy, clear the
                                // toast, then hand the states to linkWallet, which gets no
                                // activity.
                                scope.launch { linkWallet(appLanguage, linkToast, linkBusy, authJwt, accountInfo) }
                            }
                        },
                        enabled  = !linkBusy.value,
                        shape    = RoundedCornerShape(14.dp),
                        colors   = ButtonDefaults.buttonColors(containerColor = actionSurface),
                        border   = BorderStroke(1.dp, appAccentLight),
                        modifier = Modifier.fillMaxWidth(),
                    ) { LinkWalletContent(appLanguage) }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }

        linkToast.value?.let { msg ->
            Spacer(Modifier.height(4.dp))
            // Error styling is guessed from the message text, matching "fail", "error", the
            // Russian word for error or the Chinese word for failure. For example, "Google link
            // failed" shows in red, while a success message that happens to contain "error" would
            // also turn red.
            val isError = msg.contains("fail", ignoreCase = true) ||
                msg.contains("error", ignoreCase = true) ||
                msg.contains("ошибка", ignoreCase = true) ||
                msg.contains("失败")
            Text(msg, color = if (isError) appRed else appAccentLight, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = appExo2Family)
        }

        Spacer(Modifier.height(10.dp))
        // Logout is not gated by linkBusy or the loading state. It can be tapped during a link,
        // and its work runs on the same scope.
        Button(
            onClick = { scope.launch { CabinetLogoutAction(context)() } },
            shape     = RoundedCornerShape(14.dp),
            colors    = ButtonDefaults.buttonColors(containerColor = appRed.copy(alpha = 0.12f)),
            border    = BorderStroke(1.dp, appRed.copy(alpha = 0.45f)),
            modifier  = Modifier.fillMaxWidth(),
        ) { LogOutButtonContent(appLanguage)(this) }
    }
}
