/*
 * Runs a full-screen Compose flow that signs in or links an account through a Telegram bot: it
 * asks the server for a session (a nonce plus a fallback deep link), opens Telegram with that
 * nonce, then polls the server until the session is confirmed, expires or times out. Four
 * remembered state values (errorMsg, deepLink, currentNonce, polling) are written by the one-shot
 * LaunchedEffect and read by the layout. The layout switches between a spinner, a waiting message
 * with a reopen button, and an error view. Success goes to onAuthResult and poll failures go to
 * onError; only a failure to start the session is shown on this screen.
 */
package club.telvilix.vpn.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.wallet.AuthApi
import club.telvilix.vpn.wallet.startTelegram
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun TelegramLoginScreen(
    link: Boolean = false,
    token: String? = null,
    onAuthResult: (AuthApi.AuthResult?) -> Unit,
    onError: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // System back calls onDismiss. Once the screen leaves composition, LaunchedEffect cancels its
    // coroutine, which stops the polling loop at its next suspension point.
    BackHandler(onBack = onDismiss)

    val ctx = LocalContext.current
    val dark = AppColors.isDark
    val lang = LocalAppLanguage.current

    // Only a failed session start sets this value, and it switches the layout to the error branch.
    // Expiry and timeout are reported through onError and leave this value null.
    var errorMsg by remember { mutableStateOf<String?>(null) }
    var deepLink by remember { mutableStateOf<String?>(null) }
    var currentNonce by remember { mutableStateOf<String?>(null) }
    var polling by remember { mutableStateOf(false) }

    fun openTg(nonce: String, fallback: String) {
        val tg = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=ExampleLoginHelper&start=auth_$nonce")).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try { ctx.startActivity(tg) } catch (_: ActivityNotFoundException) {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallback)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }
    }

    // Keyed on Unit, so the effect runs once per entry into composition. Later changes to link or
    // token do not restart it.
    LaunchedEffect(Unit) {
        // Linking starts the session for the signed-in account (bearer token); a login starts a new one.
        val startResult = if (link) runCatching { withContext(Dispatchers.IO) { AuthApi.startTelegram(link, token) } }
            else AuthApi.telegramAuthStart(token = token)
        // On a failed start, the message, or "start_failed" if there is none, goes to errorMsg.
        // The effect then returns, so Telegram is never opened and no polling happens.
        startResult.exceptionOrNull()?.let { e ->
            errorMsg = e.message ?: "start_failed"
            return@LaunchedEffect
        }
        // The failure case returned just above, so this only unwraps the success value.
        val start = startResult.getOrThrow()
        // Setting deepLink moves the text from "Starting…" to the confirm prompt and shows the
        // reopen button. currentNonce is kept so that button can reuse the same session.
        deepLink = start.deepLink
        currentNonce = start.nonce
        // Telegram is opened before polling starts, so the first poll comes 2 seconds after the
        // user is sent there.
        openTg(start.nonce, start.deepLink)
        polling = true
        // Poll every 2s for up to 90s
        var attempts = 0
        // 45 attempts with a 2000 ms delay each give about 90 seconds of waiting, plus the time
        // each request takes.
        while (attempts < 45) {
            delay(2000)
            val pollResult = AuthApi.telegramAuthPoll(start.nonce)
            // A failed poll request still uses up an attempt but does not end the loop. Only "ok"
            // or "expired" stops early.
            // Pending (202) answers with an empty accountId; an expired nonce (410) fails as
            // "nonce_expired".
            val result = pollResult.getOrNull()?.second
            // For example, a reply with accountId "" maps to "pending" and one with "u1" maps to
            // "ok". A failure whose message is "nonce_expired" maps to "expired". Any other
            // failure maps to null. Both "pending" and null fall through and use up an attempt.
            val status = when {
                result != null -> if (result.accountId.isEmpty()) "pending" else "ok"
                pollResult.exceptionOrNull()?.message == "nonce_expired" -> "expired"
                else -> null
            }
            // polling is cleared before each callback so the spinner hides. In the "ok" branch,
            // result is non-null because status came from the non-null case.
            when (status) {
                "ok" -> { polling = false; onAuthResult(result); return@LaunchedEffect }
                "expired" -> { polling = false; onError(pick(lang, "Session expired. Try again.", "Сессия истекла. Попробуйте снова.", "会话已过期，请重试。")); return@LaunchedEffect }
            }
            // Any other status keeps polling
            attempts++
        }
        // Reached only after all 45 attempts ended without "ok" or "expired". The screen stays in
        // its waiting layout without a spinner until the caller reacts to onError.
        polling = false
        onError(pick(lang, "Timeout. Please try again.", "Время вышло. Попробуйте снова.", "超时，请重试。"))
    }

    // The layout is a top bar with a back button, then a centred column whose content depends on
    // errorMsg, polling and deepLink.
    Surface(modifier = Modifier.fillMaxSize(), color = appBgColor) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = appTextPrimary) }
                    Text("Telegram", color = appTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = appOrbitronFamily)
                }
            }

            Box(
                modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The error view replaces the whole waiting UI. Its only action is Close,
                    // which calls onDismiss; there is no retry from here.
                    if (errorMsg != null) {
                        Icon(Icons.Default.Send, contentDescription = null, tint = AppColors.red, modifier = Modifier.size(48.dp))
                        Spacer(Modifier.height(16.dp))
                        Text(text = errorMsg ?: "", color = AppColors.textPrimary, fontSize = 15.sp, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(24.dp))
                        Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(containerColor = AppColors.surface2)) {
                            Text(pick(lang, "Close", "Закрыть", "关闭"), color = appTextPrimary)
                        }
                    } else {
                        Icon(Icons.Default.Send, contentDescription = "Telegram", tint = appAccentLight, modifier = Modifier.size(56.dp))
                        Spacer(Modifier.height(16.dp))
                        // The spinner shows while the session is starting (deepLink still null) or
                        // while polling. After a timeout or expiry, both are settled and it
                        // disappears.
                        if (polling || deepLink == null) {
                            CircularProgressIndicator(modifier = Modifier.size(32.dp), color = appAccentLight)
                            Spacer(Modifier.height(16.dp))
                        }
                        Text(
                            text = if (deepLink == null) pick(lang, "Starting…", "Запуск…", "启动中…")
                                   else pick(lang, "Confirm login in Telegram…", "Подтвердите вход в Telegram…", "在 Telegram 中确认登录…"),
                            color = AppColors.textSecondary,
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center,
                        )
                        if (deepLink != null) {
                            Spacer(Modifier.height(28.dp))
                            // Reopens Telegram with the stored nonce and link without starting a
                            // new session or restarting polling. After the loop has ended, a
                            // confirmation made this way is not picked up by this screen. The
                            // early returns cover the case where either value is still null.
                            Button(
                                onClick = { val n = currentNonce ?: return@Button; openTg(n, deepLink ?: return@Button) },
                                colors = ButtonDefaults.buttonColors(containerColor = AppColors.surface2),
                                border = BorderStroke(1.dp, appAccentLight),
                            ) {
                                Icon(Icons.Default.Send, contentDescription = null, modifier = Modifier.size(16.dp), tint = appAccentLight)
                                Spacer(Modifier.size(8.dp))
                                Text(pick(lang, "Open Telegram again", "Открыть Telegram снова", "再次打开 Telegram"), color = appAccentLight, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }
        }
    }
}
