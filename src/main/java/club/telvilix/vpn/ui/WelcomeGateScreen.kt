/*
 * Renders the pre-sign-in welcome gate in Compose, plus a legal-page viewer drawn over it.
 * WelcomeGateScreen keeps local state for a busy flag, a wallet error and the chosen legal page.
 * The login buttons either run the wallet connect coroutine or call the caller's callbacks,
 * depending on build flags. Tapping an annotated link in the agreement text sets legalPage, which
 * draws LegalViewer on top until its close callback clears it again. LegalViewer turns the page
 * key and current language into a bundled asset URL with legalAsset, loads it in a WebView, and
 * switches the status bar to white while it is open.
 */
package club.telvilix.vpn.ui

import android.app.Activity
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import club.telvilix.vpn.BuildConfig
import club.telvilix.vpn.R
import kotlinx.coroutines.launch

// Kill-switch for the Telegram login button
private const val TELEGRAM_ENABLED = true

private fun legalAsset(name: String, lang: AppLanguage): String {
    val locale = when (lang) {
        AppLanguage.RU -> ".ru"
        AppLanguage.ZH -> ".cn"
        else -> ""
    }
    return "file:///android_asset/legal/$name$locale.html"
}

/**
 * Welcome screen shown before sign-in: language switcher, what's included, the login buttons
 * and links to the bundled Terms / Privacy / AUP pages.
 */
@Composable
fun WelcomeGateScreen(
    onConnectClick: () -> Unit = {},
    onTelegramClick: () -> Unit = {},
    onEmailClick: () -> Unit = {},
) {
    // Reading the composition local makes the screen recompose when the language changes, so every
    // pick call below selects the new string.
    val lang = LocalAppLanguage.current
    val dark = AppColors.isDark
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The busy flag is shared by all login buttons, so a running wallet connect disables the
    // email, Google and Telegram buttons too.
    var busy by remember { mutableStateOf(false) }
    var walletError by remember { mutableStateOf<String?>(null) }
    // Holds the annotation value from the agreement text, which is passed straight to LegalViewer
    // and from there into legalAsset as the file name.
    var legalPage by remember { mutableStateOf<String?>(null) } // null / "terms" / "privacy" / "aup"
    // A blank client ID keeps the Google button visible but disabled, rather than hiding it.
    val googleDisabled = BuildConfig.GOOGLE_WEB_CLIENT_ID.isBlank()

    Box(Modifier.fillMaxSize()) {
        // Animated background: "night" variant in the dark theme, "day" in the light one.
        AuroraBackground(if (dark) "night" else "day", "cabinet")
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(12.dp))
            // The selected id is applied inside the screen's coroutine scope instead of directly
            // in the click handler.
            LanguageSwitcher(lang, { id -> scope.launch { applyLanguage(context, id) } },
                modifier = Modifier.align(Alignment.End))
            Spacer(Modifier.height(20.dp))

            Image(painterResource(R.drawable.logo_prism), null, Modifier.size(96.dp).clip(RoundedCornerShape(24.dp)))
            Spacer(Modifier.height(20.dp))
            Text("PrismGuard", color = appTextPrimary, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = appOrbitronFamily)
            Spacer(Modifier.height(8.dp))
            // Builds with EXTERNAL_LOGIN drop the on-chain wording from the tagline, matching the
            // payment line in the card below.
            Text(
                if (BuildConfig.EXTERNAL_LOGIN)
                    pick(lang, "Private, fast VPN. No logs.", "Приватный быстрый VPN. Без логов.", "私密高速 VPN，无日志。")
                else
                    pick(lang, "Private, fast VPN with on-chain payments.", "Приватный быстрый VPN с оплатой ончейн.", "私密高速 VPN，链上支付。"),
                color = appTextSecondary, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = appExo2Family, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(32.dp))

            // Capability card — purely informational, nothing interactive here.
            Surface(
                Modifier.fillMaxWidth(), RoundedCornerShape(20.dp),
                color = (if (dark) appSurface1 else Color.White).copy(alpha = if (dark) 0.55f else 0.82f),
                border = BorderStroke(1.dp, appBorder.copy(alpha = if (dark) 0.4f else 0.25f)),
            ) {
                Column(Modifier.padding(18.dp)) {
                    GateFeature(appAccentLight, pick(lang, "All-custom Rust transports, no logs", "Свои Rust-транспорты, без логов", "全自研 Rust 传输，无日志"))
                    Spacer(Modifier.height(14.dp))
                    GateFeature(appAccentLight, pick(lang,
                        if (BuildConfig.EXTERNAL_LOGIN) "Pay with crypto or card" else "Pay on-chain in SOL or USDC",
                        if (BuildConfig.EXTERNAL_LOGIN) "Оплата криптой или картой" else "Оплата ончейн в SOL или USDC",
                        if (BuildConfig.EXTERNAL_LOGIN) "加密货币或银行卡支付" else "链上 SOL 或 USDC 支付"))
                    Spacer(Modifier.height(14.dp))
                    GateFeature(appAccentLight, pick(lang, "Shield scam protection", "Защита Shield от скама", "Shield 防诈骗保护"))
                }
            }

            // The weighted spacer takes all leftover height, pushing the login buttons and
            // agreement text to the bottom of the screen.
            Spacer(Modifier.weight(1f))

            // Each link is wrapped in a string annotation tagged "u" whose value is the page key;
            // pop closes that annotation so the following plain text is not also tappable. The
            // keys must match the asset file names that legalAsset builds.
            val linkText = buildAnnotatedString {
                append(pick(lang, "By connecting, you agree to our ", "Подключаясь, вы принимаете ", "连接即表示您同意我们的 "))
                pushStringAnnotation("u", "terms")
                withStyle(SpanStyle(color = appAccentLight, fontWeight = FontWeight.SemiBold)) {
                    append(pick(lang, "Terms of Service", "Условия использования", "服务条款"))
                }; pop()
                append(", ")
                pushStringAnnotation("u", "privacy")
                withStyle(SpanStyle(color = appAccentLight, fontWeight = FontWeight.SemiBold)) {
                    append(pick(lang, "Privacy Policy", "Политику конфиденциальности", "隐私政策"))
                }; pop()
                append(pick(lang, " and ", " и ", " 和 "))
                pushStringAnnotation("u", "aup")
                withStyle(SpanStyle(color = appAccentLight, fontWeight = FontWeight.SemiBold)) {
                    append(pick(lang, "Acceptable Use Policy", "Правила использования", "可接受使用政策"))
                }; pop()
                append(".")
            }

            // Wallet login, only in wallet-enabled builds.
            if (BuildConfig.WALLET_ENABLED) {
                Button(
                    onClick = {
                        if (!busy) { walletError = null; busy = true
                            // busy is set before launching so the button disables at once and a
                            // second tap cannot start another connect; connectWallet receives
                            // setters so it can clear busy and report an error when it finishes.
                            scope.launch { connectWallet(context, { busy = it }, { walletError = it }) }
                        }
                    },
                    Modifier.fillMaxWidth().height(56.dp), enabled = !busy, shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentLight, contentColor = Color.White),
                ) {
                    // The spinner sits before the label only while a connect is running.
                    if (busy) { CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp); Spacer(Modifier.width(10.dp)) }
                    Text(if (busy) pick(lang, "Connecting…", "Подключение…", "连接中…") else pick(lang, "Continue with Wallet", "Войти через кошелёк", "使用钱包继续"), fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = appExo2Family)
                }
                Spacer(Modifier.height(10.dp))
            }

            // In this block every button checks busy both in enabled and inside onClick, so a tap
            // that lands during recomposition still does nothing while a wallet connect is
            // running.
            if (BuildConfig.EXTERNAL_LOGIN) {
                // Account login: primary continue-with-email button, then Google and Telegram.
                Button(
                    onClick = { if (!busy) onEmailClick() },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    enabled = !busy,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentLight, contentColor = Color.White),
                ) { ContinueWithEmailLabel(lang) }
                Spacer(Modifier.height(10.dp))
                // Disabled colors matter only for the Google button, the one secondary button that
                // can be disabled while busy is false.
                val secondaryColors = ButtonDefaults.buttonColors(
                    containerColor = (if (dark) appSurface1 else Color.White).copy(alpha = if (dark) 0.7f else 0.9f),
                    contentColor = appTextPrimary,
                    disabledContainerColor = (if (dark) appSurface1 else Color.White).copy(alpha = 0.35f),
                    disabledContentColor = appTextMuted,
                )
                val secondaryBorder = BorderStroke(1.dp, appBorder.copy(alpha = if (dark) 0.4f else 0.25f))
                // The Google button calls onConnectClick; GoogleSignInLabel receives the same
                // availability flag so the label can match the disabled state.
                Button(onClick = { if (!busy) onConnectClick() }, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = !busy && !googleDisabled,
                    shape = RoundedCornerShape(16.dp), colors = secondaryColors, border = secondaryBorder,
                ) { GoogleSignInLabel(!googleDisabled, lang) }
                Spacer(Modifier.height(10.dp))
                // TELEGRAM_ENABLED only changes the label text; the enabled state and the
                // onTelegramClick call depend on busy alone.
                Button(onClick = { if (!busy) onTelegramClick() }, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = !busy,
                    shape = RoundedCornerShape(16.dp), colors = secondaryColors, border = secondaryBorder,
                ) { Text(if (TELEGRAM_ENABLED) pick(lang, "Continue with Telegram", "Войти через Telegram", "使用 Telegram 继续") else pick(lang, "Telegram — coming soon", "Telegram — скоро", "Telegram — 即将推出"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = appExo2Family) }
            }

            // The error line and its spacer appear only while walletError is non-null, and
            // starting a new wallet connect clears it first.
            walletError?.let { Spacer(Modifier.height(10.dp)); Text(it, color = appAmber, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = appExo2Family, textAlign = TextAlign.Center) }
            Spacer(Modifier.height(14.dp))
            // A tap looks up annotations tagged "u" at the tapped character offset. An offset
            // inside "Terms of Service" yields "terms" and opens the viewer; taps on unannotated
            // text find nothing and leave legalPage unchanged.
            ClickableText(linkText,
                style = TextStyle(color = appTextMuted, fontSize = 11.sp, fontFamily = appExo2Family, textAlign = TextAlign.Center, lineHeight = 16.sp),
                onClick = { offset -> linkText.getStringAnnotations("u", offset, offset).firstOrNull()?.let { legalPage = it.item } })
            Spacer(Modifier.height(28.dp))
        }
        // In-app legal viewer — shown over the welcome screen, not a separate one.
        legalPage?.let { p -> LegalViewer(p) { legalPage = null } }
    }
}

/**
 * Draws one checklist row: a check icon in a 24 dp rounded box filled with the same color at 16%
 * alpha, followed by the text.
 */
@Composable
private fun GateFeature(color: Color, text: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(24.dp).clip(RoundedCornerShape(8.dp)).background(color.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Default.Check, null, modifier = Modifier.size(15.dp), tint = color) }
        Spacer(Modifier.width(12.dp))
        Text(text, color = appTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = appExo2Family)
    }
}

/**
 * Offers a fixed list of three language ids. A label counts as active when current.id equals its
 * id, and tapping calls onSelect even when that language is already active.
 */
@Composable
fun LanguageSwitcher(
    current: AppLanguage,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    activeAccent: Color = appAccentLight,
    idleColor: Color = appTextMuted,
) {
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        listOf("en" to "EN", "ru" to "RU", "zh" to "中文").forEach { (id, label) ->
            val active = current.id == id
            Text(
                label,
                Modifier.clip(RoundedCornerShape(10.dp))
                    .then(if (active) Modifier.background(activeAccent.copy(alpha = 0.16f)) else Modifier)
                    .clickable { onSelect(id) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (active) activeAccent else idleColor,
                fontSize = 13.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                fontFamily = appExo2Family,
            )
        }
    }
}

/** In-app viewer for the bundled legal pages, with a top bar (↩ back + brand + language). */
@Composable
fun LegalViewer(page: String, onClose: () -> Unit) {
    // While the viewer is composed, the system back action closes it instead of leaving the
    // welcome screen; it is composed only while legalPage is non-null.
    BackHandler(onBack = onClose)
    val lang = LocalAppLanguage.current
    // The URL is recomputed on every recomposition, so changing the language from the viewer's own
    // switcher yields a new localized asset path.
    val url = legalAsset(page, lang)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // White status bar with dark icons while the viewer is open; the previous look is restored on dispose.
    val view = LocalView.current
    // Keyed on Unit, the effect runs once when the viewer enters composition. It saves the current
    // status bar color and icon appearance, and restores them when the viewer leaves. The view's
    // context must be an Activity for the cast to succeed.
    DisposableEffect(Unit) {
        val window = (view.context as Activity).window
        val insets = WindowCompat.getInsetsController(window, view)
        val prevColor = window.statusBarColor
        val prevLight = insets.isAppearanceLightStatusBars
        window.statusBarColor = Color.White.toArgb()
        insets.isAppearanceLightStatusBars = true
        onDispose {
            window.statusBarColor = prevColor
            insets.isAppearanceLightStatusBars = prevLight
        }
    }

    // The viewer is always a white surface with dark text, whatever the app theme.
    Surface(Modifier.fillMaxSize(), color = Color.White) {
        // Only the status bar inset is padded here; the navigation bar inset is applied to the
        // WebView below so its content ends above the bottom bar.
        Column(Modifier.fillMaxSize().statusBarsPadding(), horizontalAlignment = Alignment.Start) {
            // Top bar: ↩ back · brand — and the language switcher on the right.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose) {
                        // The icon and brand use fixed dark colors because the viewer surface is
                        // always white, independent of the app palette.
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color(0xFF0B1220))
                    }
                    Text("PrismGuard", color = Color(0xFF0B1220), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = appOrbitronFamily)
                }
                // Explicit colors replace the switcher's theme defaults so the labels stay
                // readable on the white bar.
                LanguageSwitcher(lang, { id -> scope.launch { applyLanguage(context, id) } },
                    activeAccent = Color(0xFF0B1220), idleColor = Color(0xFF9AA3B2))
            }
            // The factory creates the WebView once. update runs on later recompositions and calls
            // loadUrl with the current url, which is how a language switch reloads the page in the
            // new language.
            AndroidView(
                modifier = Modifier.fillMaxSize().navigationBarsPadding(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        // JavaScript and DOM storage are turned on before the first load, so the
                        // bundled pages can use them from the start.
                        settings.javaScriptEnabled = true
                        @Suppress("DEPRECATION") settings.domStorageEnabled = true
                        // Setting a plain WebViewClient keeps link navigation inside this WebView
                        // instead of handing URLs to an external app.
                        webViewClient = WebViewClient()
                        loadUrl(url)
                    }
                },
                update = { it.loadUrl(url) },
            )
        }
    }
}
