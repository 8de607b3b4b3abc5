/*
 * Renders the Shield tab in Jetpack Compose: a header, the master switch, an animated shield
 * emblem, a stats row, a modules card, a protected-wallet card, a collapsible manual-check panel
 * and a recent-activity list. All mutable screen state is created in ShieldScreenContent and
 * handed as MutableState objects to top-level helpers. Each helper validates its input, launches a
 * coroutine on the composition scope, sets a loading flag, calls ShieldClient and writes the
 * result or an error message back. Successful checks are prepended to an in-memory list of at most
 * 20 entries that feeds the activity rows and the blocked counter. The backend health snapshot is
 * fetched when the screen first composes, and the manual check buttons stay disabled until it
 * arrives and Shield is on.
 */
package club.telvilix.vpn.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.R
import club.telvilix.vpn.data.ShieldClient
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.vpn.VpnRuntimeBridge
import club.telvilix.vpn.wallet.SubscriptionGate
import club.telvilix.vpn.wallet.WalletManager
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// --- Типографика ---
/** Shield defaults to Orbitron. */
internal val ShieldOrbitron: FontFamily = appOrbitronFamily
/** Exo 2 font family used across the Shield screen. */
internal val ShieldExo2: FontFamily = appExo2Family

/** The Shield tab: the app header with its settings button above the Shield list. */
@Composable
fun ShieldScreen(onOpenSettings: () -> Unit) {
    // statusBarsPadding keeps the header below the system status bar; the content below takes the
    // rest of the column.
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        PrismHeader(accent = ShieldTheme.accentLight, onSettingsClick = onOpenSettings)
        ShieldScreenContent()
    }
}

/**
 * Owns the tab's state: the master switch, backend health, the manual inspections and the recent
 * activity they record.
 */
@Composable
private fun ShieldScreenContent() {
    // Every piece of tab state is created here and passed down explicitly, so the helper functions
    // below share the same state objects as the composables that render them.
    val language = LocalAppLanguage.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These persisted flows show their initial values (off, 0, empty string) until the first
    // emission, so the first frame always renders Shield as disabled.
    val shieldEnabled = VpnPrefs.getShieldEnabled(context).collectAsState(initial = false)
    val inspectedToday = VpnPrefs.getShieldInspectedToday(context).collectAsState(initial = 0L)
    val shieldWallet = VpnPrefs.getShieldWallet(context).collectAsState(initial = "")
    val connectedWallet = WalletManager.addressFlow.collectAsState()
    // remember has no key here, so premium status is read once when this composition is created
    // and reused until the composable leaves and re-enters the composition.
    val shieldIsPremium = remember { SubscriptionGate.hasPremium(context) }
    // Each manual check (domain, recipient, transaction) has its own input, in-flight flag and
    // last result, so the three checks can run at the same time without overwriting each other.
    val isShieldToggleLoading = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    val isLoadingHealth = remember { mutableStateOf(false) }
    val healthSnapshot = remember { mutableStateOf<ShieldClient.HealthSnapshot?>(null) }
    val healthError = remember { mutableStateOf<String?>(null) }
    val expanded = remember { mutableStateOf(false) }
    val domainInput = remember { mutableStateOf("") }
    val recipientInput = remember { mutableStateOf("") }
    val txInput = remember { mutableStateOf("") }
    val isDomainInspecting = remember { mutableStateOf(false) }
    val isRecipientInspecting = remember { mutableStateOf(false) }
    val isTxInspecting = remember { mutableStateOf(false) }
    val domainResult = remember { mutableStateOf<ShieldClient.InspectResult?>(null) }
    val recipientResult = remember { mutableStateOf<ShieldClient.InspectResult?>(null) }
    val txResult = remember { mutableStateOf<ShieldClient.InspectResult?>(null) }
    // Monotonic id source for activity rows. It starts at 0 and recordInspection increments it
    // before use, so the first recorded entry gets id 1 and ids never repeat within this
    // composition.
    val inspectionSeq = remember { mutableStateOf(0L) }
    // The activity list lives only in remembered state, so it is empty again whenever this
    // composable is created anew; only the daily counter is persisted.
    val recentInspections = remember { mutableStateOf(emptyList<ShieldInspection>()) }
    // Keyed on the stored wallet value, so a new emission recreates this state. A blank or empty
    // stored value becomes null, which later means no enrolled sender.
    val enrolledWallet = remember(shieldWallet.value) { mutableStateOf(shieldWallet.value.takeIf { it.isNotBlank() }) }
    // Keyed on the connected wallet address; a null address becomes an empty string so it can be
    // trimmed and checked for blank without null handling.
    val walletInput = remember(connectedWallet.value) { mutableStateOf(connectedWallet.value.orEmpty()) }
    // Runs once per entry into composition. refreshHealth launches on the remembered scope rather
    // than the effect's own scope, so the request is not tied to this effect.
    LaunchedEffect(Unit) {
        refreshHealth(scope, language, isLoadingHealth, healthSnapshot, healthError)
    }
    val shieldOn = shieldEnabled.value
    // When there is no snapshot (still loading or failed) two placeholder modules with WARN tone
    // are used, so the module count stays 2 in both paths.
    val modules = healthSnapshot.readHealthSnapshot()?.toUiModules(language)
        ?: unavailableShieldModules(language, healthError.readHealthError())
    // Read once per recomposition and reused for both the blocked counter and the activity rows,
    // so the two always agree.
    val recent = recentInspections.readRecentInspections()
    LazyColumn(Modifier.fillMaxSize()) {
        item { ShieldHeader() }
        item { ShieldToggleItem(language, scope, context, shieldEnabled, isShieldToggleLoading, shieldIsPremium, statusMessage) }
        item { AegisCoreItem(shieldEnabled) }
        item {
            // The blocked figure counts BLOCK verdicts only among the in-memory recent entries (at
            // most 20), while the inspected figure comes from the persisted daily counter.
            ShieldStatsCard(
                shieldOn,
                inspectedToday.value,
                recent.count { it.verdict == ShieldClient.Verdict.BLOCK },
                modules.count { it.status == ShieldTone.OK },
                modules.size,
            )
        }
        item(content = ComposableSingletonsShieldScreenKt.sectionGap)
        item { ShieldModulesCard(shieldOn) }
        item(content = ComposableSingletonsShieldScreenKt.sectionGap)
        // Address shown is the enrolled wallet if any, otherwise the connected address when it is
        // not blank, otherwise null, which the card renders as "no wallet connected".
        item { ProtectedWalletCard(shieldOn, enrolledWallet.value ?: walletInput.readWalletInput().takeIf { it.isNotBlank() }) }
        item(content = ComposableSingletonsShieldScreenKt.sectionGap)
        // Tapping flips the expanded flag; collapsing only removes the panel item, while inputs
        // and last results survive because they are held in this function.
        item { ManualCheckLink(expanded.readExpanded()) { expanded.setExpanded(!expanded.readExpanded()) } }
        if (expanded.readExpanded()) {
            item {
                ManualInspectPanel(
                    canInspect = shieldOn && healthSnapshot.readHealthSnapshot() != null,
                    busy = isLoadingHealth.readLoadingHealth(),
                    domain = domainInput.readDomainInput(),
                    recipient = recipientInput.value,
                    transaction = txInput.value,
                    onDomainChange = { domainInput.value = it },
                    onRecipientChange = { recipientInput.value = it },
                    onTransactionChange = { txInput.value = it },
                    domainInspecting = isDomainInspecting.readDomainInspecting(),
                    recipientInspecting = isRecipientInspecting.value,
                    transactionInspecting = isTxInspecting.value,
                    domainResult = domainResult.readDomainResult(),
                    recipientResult = recipientResult.value,
                    transactionResult = txResult.value,
                    onInspectDomain = {
                        inspectDomainNow(language, scope, domainInput, statusMessage, isDomainInspecting, domainResult, context, inspectionSeq, recentInspections)
                    },
                    onInspectRecipient = {
                        inspectRecipientNow(language, scope, recipientInput, statusMessage, context, isRecipientInspecting, recipientResult, inspectionSeq, recentInspections)
                    },
                    onInspectTransaction = {
                        inspectTxNow(language, scope, txInput, statusMessage, isTxInspecting, enrolledWallet, walletInput, txResult, context, inspectionSeq, recentInspections)
                    },
                    onRefreshHealth = { refreshHealth(scope, language, isLoadingHealth, healthSnapshot, healthError) },
                    healthError = healthError.readHealthError(),
                )
            }
        }
        // The status line is shared by the toggle and all three checks, so whichever finishes last
        // decides the message shown.
        item { ShieldStatusItem(statusMessage) }
        item { ShieldSectionLabel(pick(language, "Recent activity", "Недавняя активность", "最近活动")) }
        if (recent.isEmpty()) {
            item { ShieldEmptyActivity(shieldOn) }
        } else {
            // Rows are keyed by the sequence id, which is unique per entry, so Compose can keep
            // item identity when new rows are prepended. A null click handler makes the rows
            // non-clickable.
            items(recent, key = { it.id }) { ActivityRow(it, null) }
        }
        item(content = ComposableSingletonsShieldScreenKt.bottomSpacer)
    }
}
/**
 * Adds one finished inspection to the screen's history. The persisted daily counter is bumped, the
 * id counter is advanced, and the new entry is placed at the head of the list, which is then cut
 * to 20. Example: with 20 entries already present, the new one makes 21 and take(20) drops the
 * oldest.
 */
private fun recordInspection(
    scope: CoroutineScope,
    context: Context,
    nextId: MutableState<Long>,
    recentInspectionsState: MutableState<List<ShieldInspection>>,
    kindLabel: String,
    target: String,
    result: ShieldClient.InspectResult
) {
    // Launched as its own coroutine, so the in-memory list update below does not wait for the
    // preference write.
    scope.launch { VpnPrefs.incrementShieldInspectedToday(context) }
    // The id is advanced before the entry is built, so the entry reads the new value; a counter at
    // 4 yields an entry with id 5.
    nextId.setSequence(nextId.readSequence() + 1L)
    // Newest inspection first, keep at most 20 entries.
    recentInspectionsState.setRecentInspections(
        (listOf(
            ShieldInspection(
                nextId.readSequence(),
                formatShieldTime(System.currentTimeMillis() / 1000L),
                kindLabel,
                target,
                result.verdict,
                result.confidence,
                result.source,
                result.reasons,
                result.verdict.toShieldTone()
            )
        ) + recentInspectionsState.readRecentInspections()).take(20)
    )
}

/**
 * Fetches backend health into shared state. On success the snapshot is stored and any error
 * cleared; on failure the snapshot is set to null, which disables inspection and switches the
 * modules to placeholders carrying the error text. With silent = true the loading flag is never
 * raised, but the finally block still resets it to false.
 */
private fun refreshHealth(
    scope: CoroutineScope,
    language: AppLanguage,
    isLoadingHealthState: MutableState<Boolean>,
    healthSnapshotState: MutableState<ShieldClient.HealthSnapshot?>,
    healthErrorState: MutableState<String?>,
    silent: Boolean = false
) {
    scope.launch {
        // Raising the flag makes the manual panel treat itself as busy, hiding the warning card
        // and disabling every button until the finally block runs.
        if (!silent) isLoadingHealthState.setLoadingHealth(true)
        try {
            healthSnapshotState.setHealthSnapshot(ShieldClient.getHealth())
            healthErrorState.setHealthError(null)
        } catch (e: Exception) {
            // Clearing the snapshot on failure matters: a stale snapshot would otherwise keep
            // canInspect true while the backend is down.
            healthSnapshotState.setHealthSnapshot(null)
            healthErrorState.setHealthError(
                e.message ?: pick(language, "Shield backend unavailable", "Backend Shield недоступен", "Shield 后端不可用")
            )
        } finally {
            isLoadingHealthState.setLoadingHealth(false)
        }
    }
}

/**
 * Runs a domain check from the panel. A blank input only sets a status message and returns without
 * launching. Otherwise the in-flight flag is raised, the trimmed domain is sent to
 * ShieldClient.inspectDomain, and the result is stored and recorded with the label "Domain". On
 * any exception the old result is cleared and the exception message, or a localized fallback, is
 * shown. The flag is lowered in every case.
 */
private fun inspectDomainNow(
    language: AppLanguage,
    scope: CoroutineScope,
    domainInputState: MutableState<String>,
    statusMessageState: MutableState<String>,
    isDomainInspectingState: MutableState<Boolean>,
    domainResultState: MutableState<ShieldClient.InspectResult?>,
    context: Context,
    nextId: MutableState<Long>,
    recentInspectionsState: MutableState<List<ShieldInspection>>
) {
    // Trimming means " app.example.io " is both sent and recorded as "app.example.io".
    val value = domainInputState.readDomainInput().trim()
    // The button is already disabled for blank input, so this check covers calls that bypass the
    // button.
    if (value.isEmpty()) {
        statusMessageState.setInspectStatus(
            pick(language, "Enter a dApp domain first", "Сначала укажите домен dApp", "请先输入 dApp 域名")
        )
        return
    }
    scope.launch {
        isDomainInspectingState.setDomainInspecting(true)
        try {
            val result = ShieldClient.inspectDomain(value)
            domainResultState.setDomainResult(result)
            recordInspection(scope, context, nextId, recentInspectionsState, "Domain", value, result)
            // An empty status message clears any earlier error from the status line once the check
            // succeeds.
            statusMessageState.setInspectStatus("")
        } catch (e: Exception) {
            domainResultState.setDomainResult(null)
            statusMessageState.setInspectStatus(
                e.message ?: pick(language, "Domain inspection failed", "Не удалось проверить домен", "域名检查失败")
            )
        } finally {
            isDomainInspectingState.setDomainInspecting(false)
        }
    }
}

/**
 * These extension helpers give state accesses readable names; each one only reads or assigns
 * value, with no validation or side effects.
 */
private fun MutableState<String>.readSearchInput(): String = value

private fun MutableState<String>.readSearchStatus(): String = value

private fun MutableState<Boolean>.readSearching(): Boolean = value

private fun MutableState<Boolean>.setSearching(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.readDomainInput(): String = value

private fun MutableState<String>.setInspectStatus(value: String) {
    this.value = value
}

private fun MutableState<String>.readWalletInput(): String = value

private fun MutableState<String>.readExtensionInput(): String = value

private fun MutableState<ShieldClient.InspectResult?>.readDomainResult(): ShieldClient.InspectResult? = value

private fun MutableState<ShieldClient.InspectResult?>.setDomainResult(value: ShieldClient.InspectResult?) {
    this.value = value
}

private fun MutableState<ShieldClient.InspectResult?>.readWalletResult(): ShieldClient.InspectResult? = value

private fun MutableState<ShieldClient.InspectResult?>.readLastResult(): ShieldClient.InspectResult? = value

private fun MutableState<Boolean>.readDomainInspecting(): Boolean = value

private fun MutableState<Boolean>.setDomainInspecting(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readWalletInspecting(): Boolean = value

private fun MutableState<Boolean>.setWalletInspecting(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readInspectingLast(): Boolean = value

private fun MutableState<Boolean>.setInspectingLast(value: Boolean) {
    this.value = value
}

private fun MutableState<List<ShieldInspection>>.readRecentInspections(): List<ShieldInspection> = value

private fun MutableState<List<ShieldInspection>>.setRecentInspections(value: List<ShieldInspection>) {
    this.value = value
}

private fun MutableState<Long>.readSequence(): Long = value

private fun MutableState<Long>.setSequence(value: Long) {
    this.value = value
}

private fun MutableState<ShieldInspection?>.readSelectedInspection(): ShieldInspection? = value

private fun MutableState<Boolean>.readLoadingHealth(): Boolean = value

private fun MutableState<Boolean>.setLoadingHealth(value: Boolean) {
    this.value = value
}

internal fun MutableState<Boolean>.readExpanded(): Boolean = value

private fun MutableState<Boolean>.setExpanded(value: Boolean) {
    this.value = value
}

internal fun MutableState<String>.readInspectStatus(): String = value

private fun MutableState<ShieldClient.HealthSnapshot?>.readHealthSnapshot(): ShieldClient.HealthSnapshot? = value

private fun MutableState<ShieldClient.HealthSnapshot?>.setHealthSnapshot(value: ShieldClient.HealthSnapshot?) {
    this.value = value
}

private fun MutableState<String?>.readHealthError(): String? = value

private fun MutableState<String?>.setHealthError(value: String?) {
    this.value = value
}

/**
 * Same flow as the domain check, but the current clipboard text is passed alongside the trimmed
 * address. Clipboard reading happens inside the coroutine, so it captures the clipboard at the
 * moment the check starts. Blank clipboard content or a failed read becomes null.
 */
private fun inspectRecipientNow(
    language: AppLanguage,
    scope: CoroutineScope,
    recipientField: MutableState<String>,
    statusMessage: MutableState<String>,
    context: Context,
    isRecipientInspecting: MutableState<Boolean>,
    recipientResult: MutableState<ShieldClient.InspectResult?>,
    inspectionSeq: MutableState<Long>,
    recentInspections: MutableState<List<ShieldInspection>>,
) {
    val address = recipientField.value.trim()
    if (address.isEmpty()) {
        statusMessage.value = pick(language, "Enter a recipient address first", "Сначала укажите адрес получателя", "请先输入收款地址")
        return
    }
    scope.launch {
        isRecipientInspecting.value = true
        try {
            val result = ShieldClient.inspectRecipient(
                address,
                readClipboardText(context),
            )
            // The result is stored before recording, so the verdict card and the activity row show
            // the same InspectResult.
            recipientResult.value = result
            recordInspection(
                scope,
                context,
                inspectionSeq,
                recentInspections,
                "Recipient",
                address,
                result,
            )
            statusMessage.value = ""
        } catch (e: Exception) {
            recipientResult.value = null
            statusMessage.value = e.message ?: pick(language, "Recipient inspection failed", "Не удалось проверить получателя", "收款方检查失败")
        } finally {
            isRecipientInspecting.value = false
        }
    }
}

/**
 * Runs a transaction check on the trimmed base64 text. The sender is resolved when the coroutine
 * starts, from the enrolled wallet or, failing that, the typed wallet address, and may be null.
 * Success stores and records the result; failure clears it and shows the message or a fallback.
 */
private fun inspectTxNow(
    language: AppLanguage,
    scope: CoroutineScope,
    txField: MutableState<String>,
    statusMessage: MutableState<String>,
    isTxInspecting: MutableState<Boolean>,
    enrolledWallet: MutableState<String?>,
    walletAddress: MutableState<String>,
    txResult: MutableState<ShieldClient.InspectResult?>,
    context: Context,
    inspectionSeq: MutableState<Long>,
    recentInspections: MutableState<List<ShieldInspection>>,
) {
    val txBase64 = txField.value.trim()
    if (txBase64.isEmpty()) {
        statusMessage.value = pick(language, "Paste a base64 transaction first", "Сначала вставьте base64-транзакцию", "请先粘贴 base64 交易")
        return
    }
    scope.launch {
        isTxInspecting.value = true
        try {
            // Prefer the enrolled wallet; otherwise fall back to the typed address if it is not blank.
            val sender = enrolledWallet.value ?: walletAddress.value.trim().takeIf { it.isNotBlank() }
            val result = ShieldClient.inspectTx(
                txBase64,
                sender,
            )
            txResult.value = result
            recordInspection(
                scope,
                context,
                inspectionSeq,
                recentInspections,
                "Transaction",
                txBase64.take(24) + "…",
                result,
            )
            statusMessage.value = ""
        } catch (e: Exception) {
            txResult.value = null
            statusMessage.value = e.message ?: pick(language, "Transaction inspection failed", "Не удалось проверить транзакцию", "交易检查失败")
        } finally {
            isTxInspecting.value = false
        }
    }
}

/**
 * Switches Shield on or off. The call is ignored while a previous toggle is still applying, and
 * enabling is refused with a status message when not premium; disabling is never gated. The steps
 * run in order: persist the setting, reconnect the VPN if it is running, then ask for a battery
 * exemption when enabling. There is no catch block, so a failing step skips the status message,
 * but the loading flag is still cleared.
 */
fun toggleShield(
    isPremium: Boolean,
    language: AppLanguage,
    scope: CoroutineScope,
    isShieldToggleLoading: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    context: Context,
    enabled: Boolean,
) {
    // Re-entry guard: it checks the flag set by an earlier launch, so taps made while a toggle is
    // applying are dropped.
    if (isShieldToggleLoading.value) return
    if (enabled && !isPremium) {
        statusMessage.value = pick(language, "Shield is a Premium feature", "Shield — Premium-функция", "Shield 是高级功能")
        return
    }
    scope.launch {
        isShieldToggleLoading.value = true
        try {
            // The preference is written before the service step because the VPN reads the Shield
            // setting when it connects; reversing the order would reconnect with the old value.
            VpnPrefs.setShieldEnabled(context, enabled)
            setShieldForegroundService(context, enabled)
            // The exemption prompt is only raised on enabling, and requestShieldBatteryExemption
            // returns early when the app is already exempt.
            if (enabled) requestShieldBatteryExemption(context)
            statusMessage.value = if (enabled) {
                pick(language, "Shield enabled locally", "Shield включён локально", "Shield 已在本地启用")
            } else {
                pick(language, "Shield disabled locally", "Shield отключён локально", "Shield 已在本地关闭")
            }
        } finally {
            isShieldToggleLoading.value = false
        }
    }
}

// === Шапка сервиса ===
@Composable
private fun ShieldHeader() {
    val language = LocalAppLanguage.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the full row width after any fixed-size siblings; the brand
        // line uses the shared Orbitron family with wide letter spacing.
        Column(modifier = Modifier.weight(1f)) {
            Text("PRISM SHIELD", color = ShieldTheme.accentLight, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, fontFamily = ShieldOrbitron,
                letterSpacing = 2.4.sp)
            Text(
                text = pick(language, "Web3 wallet defense", "Защита Web3-кошелька", "Web3 钱包防御"),
                color = ShieldTheme.textSec, fontSize = 12.sp, fontFamily = ShieldExo2,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/** Animated shield emblem with its fill sweep, breathing glow and status labels. */
@Composable
fun AegisCore(trusted: Boolean) {
    val lang = LocalAppLanguage.current
    val accent = ShieldTheme.accentLight
    val density = LocalDensity.current
    // Fill progress 0..1 over the 1500 ms morph.
    val fill by animateFloatAsState(
        targetValue = if (trusted) 1f else 0f,
        animationSpec = tween(
            durationMillis = 1500,
            easing = FastOutSlowInEasing,
        ),
        label = "aegis-fill",
    )
    // True only during the rise towards 1 while trusted. The 0.999 threshold is used because the
    // animated value approaches its target. When trusted turns false the fill falls back, but
    // locking stays false, so the surge effects do not replay on the way down.
    val locking = trusted && fill < 0.999f
    // Used by the trusted light bands: as fill rises from 0 to 1, remaining drops from 1 to 0 and
    // the bands move from the bottom of the emblem to its top.
    val remaining = 1f - fill
    // Gentle breathing pulse for the protected emblem.
    val emblemBreath = rememberInfiniteTransition(label = "aegis-breathe")
    val breathT by emblemBreath.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(3600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "aegis-breathe-t",
    )
    // With breathT swinging 0..1 and back, scale ranges 0.97..1.02 and dim ranges 0.85..1.0. Each
    // 3600 ms tween runs one way, so a full breath takes 7.2 s.
    val breathScale = 0.97f + 0.05f * breathT
    val breathDim = 0.85f + 0.15f * breathT
    val labelColor by animateColorAsState(
        targetValue = if (trusted) ShieldTheme.text else ShieldTheme.textMuted,
        animationSpec = tween(400),
        label = "aegis-label",
    )
    // Halo intensity rises while the shield is being filled.
    val groundAlpha = if (locking) 0.42f else if (trusted) 0.3f else 0.07f
    // The halo's alpha is blackOp * tealOp: while untrusted it is a steady 0.55; while trusted it
    // breathes between 0.85 and 1.0.
    val blackOp = if (trusted) 1f else 0.55f
    val tealOp = if (trusted) breathDim else 1f
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Frame wider and taller than the shield so the glow is not clipped.
        Box(
            modifier = Modifier.size(200.dp, 138.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Breathing halo behind the shield.
            Box(
                modifier =
                    Modifier
                        .size(150.dp)
                        .scale(if (locking) 1.12f else if (trusted) breathScale else 1f)
                        .alpha(blackOp * tealOp)
                        .background(
                            Brush.radialGradient(
                                colors = listOf(accent.copy(alpha = groundAlpha), Color.Transparent),
                                radius = with(density) { 75.dp.toPx() } * (if (locking) 1.12f else 1f),
                            ),
                            CircleShape,
                        ),
            )

            // The 122 dp emblem sits centred in the 200 by 138 dp frame, leaving room around it
            // for the halo, the blur and the 1.12 locking scale.
            Box(modifier = Modifier.size(122.dp), contentAlignment = Alignment.Center) {
                // Blurred, tinted backlight of the colour logo that grows with the fill.
                if (fill > 0.001f) {
                    Image(
                        painter = painterResource(R.drawable.pg_shield_color),
                        contentDescription = null,
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .blur(7.dp)
                                .alpha(fill * 0.8f * (if (trusted) breathDim else 1f))
                                .scale(if (trusted) breathScale else 1f),
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(accent.copy(alpha = 0.35f), BlendMode.Plus),
                    )
                }

                // Faint outlined shield underneath.
                Image(
                    painter = painterResource(R.drawable.pg_shield_mono),
                    contentDescription = null,
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .alpha(0.5f),
                    contentScale = ContentScale.Fit,
                )

                // Colour logo, revealed diagonally as the fill progresses.
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .alpha(fill)
                            .drawWithContent { clipDiagonalReveal(fill) { this@drawWithContent.drawContent() } },
                    contentAlignment = Alignment.TopStart,
                ) {
                    Image(
                        painter = painterResource(R.drawable.pg_shield_color),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }

                // The bands are drawn only when trusted. The offscreen compositing layer makes the
                // DstIn step below apply only to the bands inside this layer, not to the emblem
                // layers drawn beneath it.
                if (trusted) {
                    // Light bands travelling over the shield, masked to its silhouette (DstIn).
                    val mark = ImageBitmap.imageResource(R.drawable.pg_shield_color)
                    Box(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                                .drawWithContent {
                                    // Width and height come from the draw size, so the bands scale
                                    // with the 122 dp box and the current density.
                                    val w = size.width
                                    val h = size.height
                                    // Wide soft band.
                                    val eTop = (remaining - 0.2f) * h
                                    // The soft band is 55% of the height and starts 20% above the
                                    // seam. At fill 1, remaining is 0, so it spans from -0.2h to
                                    // 0.35h and only its lower part is visible near the top of the
                                    // shield.
                                    val bloomH = h * 0.55f
                                    drawRect(
                                        brush =
                                            Brush.verticalGradient(
                                                colors =
                                                    listOf(
                                                        Color.Transparent,
                                                        Color(0xFF7DE7FF).copy(alpha = 0.4f),
                                                        Color.Transparent,
                                                    ),
                                                startY = eTop,
                                                endY = eTop + bloomH,
                                            ),
                                        topLeft = Offset(0f, eTop),
                                        size = Size(w, bloomH),
                                    )
                                    // Narrow bright seam.
                                    val seamY = remaining * h
                                    // The seam band is 16% of the height, centred on remaining *
                                    // h. Example: at fill 0.5 in a 300 px box the seam centre is y
                                    // = 150 and it spans 126 to 174.
                                    val bloomW = 0.16f * h
                                    drawRect(
                                        brush =
                                            Brush.verticalGradient(
                                                colors =
                                                    listOf(
                                                        Color(0xFF7DE7FF).copy(alpha = 0f),
                                                        Color(0xFF7DE7FF).copy(alpha = 0.6f),
                                                        Color.White,
                                                        Color(0xFF7DE7FF).copy(alpha = 0.6f),
                                                        Color(0xFF7DE7FF).copy(alpha = 0f),
                                                    ),
                                                startY = seamY - bloomW / 2f,
                                                endY = seamY + bloomW / 2f,
                                            ),
                                        topLeft = Offset(0f, seamY - bloomW / 2f),
                                        size = Size(w, bloomW),
                                    )
                                    // The logo is drawn last with DstIn, so band pixels survive
                                    // only where the logo has alpha. Drawing it before the bands
                                    // would leave nothing to mask and the bands would cover the
                                    // whole square.
                                    drawImage(
                                        image = mark,
                                        dstOffset = IntOffset.Zero,
                                        dstSize = IntSize(w.toInt(), h.toInt()),
                                        blendMode = BlendMode.DstIn,
                                    )
                                    // The Box has no children, so this draws nothing; the visible
                                    // output is the masked bands.
                                    drawContent()
                                },
                        contentAlignment = Alignment.TopStart,
                    ) {}
                }

                // Glow that rises and fades while the fill runs.
                if (locking) {
                    // The glow peaks halfway through the fill: fill 0.5 gives sin(π/2) = 1, times
                    // 0.85 is 0.85, and fill 0.25 gives about 0.60. The clamp keeps the alpha
                    // within 0..0.85.
                    val crest = (sin(fill * Math.PI).toFloat() * 0.85f).coerceIn(0f, 0.85f)
                    Box(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .scale(1.12f)
                                .alpha(crest)
                                .background(
                                    Brush.radialGradient(
                                        colors =
                                            listOf(
                                                Color(0xFFA0F0FF).copy(alpha = 0.6f),
                                                Color.Transparent,
                                            ),
                                    ),
                                    CircleShape,
                                ),
                    )
                }
            }
        }

        Spacer(Modifier.height(2.dp))

        // The headline colour animates over 400 ms through labelColor, while its text switches
        // immediately.
        Text(
            text =
                if (trusted) {
                    pick(lang, "PROTECTED", "ЗАЩИЩЁН", "已保护")
                } else {
                    pick(lang, "UNPROTECTED", "БЕЗ ЗАЩИТЫ", "未保护")
                },
            color = labelColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = ShieldOrbitron,
            letterSpacing = 1.8.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(5.dp))
        // The subtitle colour switches immediately with no animation, unlike the headline above.
        Text(
            text =
                when {
                    trusted ->
                        pick(
                            lang,
                            "Malicious sites & addresses blocked",
                            "Блокирует вредоносные сайты и адреса",
                            "拦截恶意网站和地址",
                        )
                    else ->
                        pick(
                            lang,
                            "Wallet not protected",
                            "Кошелёк не защищён",
                            "钱包未受保护",
                        )
                },
            color = if (trusted) ShieldTheme.ok else ShieldTheme.textMuted,
            fontSize = 11.sp,
            fontFamily = ShieldExo2,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun ShieldStatsCard(
    shieldOn: Boolean,
    inspectedToday: Long,
    blockedCount: Int,
    activeModuleCount: Int,
    moduleCount: Int,
) {
    // The inspected figure is formatted with grouping separators. The module figure reads "0/N"
    // whenever Shield is off, whatever the health says, so with two modules it shows "0/2" when
    // off and, for example, "2/2" when on with both modules ready.
    val L = LocalAppLanguage.current
    PGCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp), 15.dp, 18.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatPod(
                modifier = Modifier.weight(1f),
                value = formatShieldCount(inspectedToday),
                label = pick(L,
                    "Inspected today",
                    "Проверено сегодня",
                    "今日已检查"),
                color = ShieldTheme.text,
            )
            // One dp dividers between the three equally weighted pods; weight(1f) on each pod
            // gives them equal widths.
            Box(Modifier.width(1.dp).height(30.dp).background(ShieldTheme.border))
            StatPod(
                modifier = Modifier.weight(1f),
                value = blockedCount.toString(),
                label = pick(L,
                    "Blocked",
                    "Заблокировано",
                    "已拦截"),
                color = ShieldTheme.danger,
            )
            Box(Modifier.width(1.dp).height(30.dp).background(ShieldTheme.border))
            val value = if (shieldOn) "$activeModuleCount/$moduleCount" else "0/$moduleCount"
            val label = pick(L, "Modules", "Модули", "模块")
            StatPod(
                modifier = Modifier.weight(1f),
                value = value,
                label = label,
                color = if (shieldOn) ShieldTheme.ok else ShieldTheme.textMuted,
            )
        }
    }
}

@Composable
private fun StatPod(modifier: Modifier, value: String, label: String, color: Color) {
    // Value above label, both centred; the value takes the colour passed by the caller and the
    // label is always muted.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, fontFamily = ShieldOrbitron)
        Spacer(Modifier.height(5.dp))
        Text(label, color = ShieldTheme.textMuted, fontSize = 9.5.sp, fontFamily = ShieldExo2, textAlign = TextAlign.Center)
    }
}

@Composable
private fun ActivityRow(
    inspection: ShieldInspection,
    onClick: (() -> Unit)?
) {
    // The row colour follows the verdict tone stored with the entry; only the first non-blank
    // reason is shown, to keep the row to one line.
    val color = shieldToneColor(inspection.tone)
    val reason = inspection.reasons.firstOrNull { it.isNotBlank() }

    // Matching is case-insensitive. recordInspection uses "Domain", "Recipient" and "Transaction",
    // so transactions fall into the else branch and get the bolt glyph.
    val icon = when (inspection.kind.lowercase(Locale.US)) {
        "recipient" -> ShieldGlyph.USER_CHECK
        "domain" -> ShieldGlyph.GLOBE
        else -> ShieldGlyph.BOLT
    }

    PGCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier),
        padding = 11.dp,
        radius = 14.dp
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(color.copy(alpha = .11f))
                    .border(1.dp, color.copy(alpha = .20f), RoundedCornerShape(9.dp)),
                contentAlignment = Alignment.Center
            ) {
                ShieldIcon(icon, 16.dp, color)
            }

            Spacer(Modifier.width(11.dp))

            Column(Modifier.weight(1f)) {
                Text(
                    inspection.kind,
                    color = ShieldTheme.text,
                    fontSize = 12.5.sp,
                    fontFamily = ShieldExo2,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // With a reason the subtitle reads "target · reason"; without one it is just the
                // target. Either way it is cut to one line with an ellipsis.
                Text(
                    reason?.let { "${inspection.target} · $it" } ?: inspection.target,
                    color = ShieldTheme.textMuted,
                    fontSize = 10.sp,
                    fontFamily = ShieldOrbitron,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }

            Spacer(Modifier.width(8.dp))

            Column(horizontalAlignment = Alignment.End) {
                // The chip text is the verdict enum name as is, for example "BLOCK".
                PGChip(inspection.verdict.label(), color)

                Text(
                    inspection.time,
                    color = ShieldTheme.textMuted,
                    fontSize = 9.sp,
                    fontFamily = ShieldExo2,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}

@Composable
private fun ShieldEmptyActivity(shieldOn: Boolean) {
    // The hint text depends only on whether Shield is on, not on the backend state.
    val lang = LocalAppLanguage.current
    PGCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), radius = 14.dp, padding = 14.dp) {
        Column {
            Text(pick(lang, "No activity yet", "Активности пока нет", "暂无活动"), color = ShieldTheme.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = ShieldExo2)
            Text(
                if (shieldOn) pick(lang, "Inspections appear here as Shield reviews transactions, recipients and domains.", "Проверки появятся здесь, когда Shield анализирует транзакции, получателей и домены.", "当 Shield 检查交易、收款方和域名时，记录将显示在此处。")
                else pick(lang, "Turn on Web3 Shield to start inspecting.", "Включите Web3 Shield, чтобы начать проверки.", "开启 Web3 Shield 以开始检查。"),
                color = ShieldTheme.textSec, fontSize = 11.sp, fontFamily = ShieldExo2, lineHeight = 16.sp, modifier = Modifier.padding(top = 3.dp),
            )
        }
    }
}

/* ─────────────── PROTECTED WALLET CARD ─────────────── */

@Composable
private fun ProtectedWalletCard(shieldOn: Boolean, address: String?) {
    // The address is shortened to five characters at each end. A 44-character address shows
    // "ABCDE…VWXYZ", while anything of 10 characters or fewer is shown whole.
    val language = LocalAppLanguage.current
    PGCard(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        radius = 13.dp, padding = 18.dp
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(10.dp))
                    .background(Brush.linearGradient(listOf(ShieldTheme.sol1, ShieldTheme.sol2))),
                contentAlignment = Alignment.Center
            ) { ShieldIcon(ShieldGlyph.WALLET, 17.dp, Color.White) }
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = address?.let { shortAddr(it, 5) }
                        ?: pick(language, "No wallet connected", "Кошелёк не подключён", "未连接钱包"),
                    color = ShieldTheme.text,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = ShieldOrbitron,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The status line is chosen only from shieldOn and whether an address exists; the
                // "Risk: low" wording is fixed text and is not derived from any inspection result.
                val status = when {
                    shieldOn && address != null -> pick(language, "● Risk: low", "● Риск: низкий", "● 风险：低")
                    shieldOn -> pick(language, "● Connect a wallet", "● Подключите кошелёк", "● 连接钱包")
                    else -> pick(language, "● Shield off", "● Shield выключен", "● Shield 已关闭")
                }
                Text(
                    status,
                    modifier = Modifier.padding(top = 2.dp),
                    color = if (shieldOn && address != null) ShieldTheme.ok else ShieldTheme.textMuted,
                    fontSize = 10.sp, fontFamily = ShieldExo2
                )
            }
            // A decorative chevron; the card itself has no click handler.
            ShieldIcon(ShieldGlyph.CHEVRON, 16.dp, ShieldTheme.textMuted)
        }
    }
}

// Centered tappable row that toggles the manual check; the label depends on whether it is shown.
@Composable
private fun ManualCheckLink(visible: Boolean, onClick: () -> Unit) {
    val language = LocalAppLanguage.current
    // indication = null turns off the ripple, so the link gives no press feedback; the interaction
    // source is remembered so it is reused across recompositions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 18.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ShieldIcon(ShieldGlyph.SCAN, 14.dp, ShieldTheme.accent)
        Spacer(Modifier.width(7.dp))
        Text(
            text = if (visible) {
                pick(language, "Hide manual check", "Скрыть ручную проверку", "隐藏手动检查")
            } else {
                pick(language, "Run a manual check", "Запустить ручную проверку", "运行手动检查")
            },
            color = ShieldTheme.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = ShieldExo2,
        )
    }
}

@Composable
private fun ManualInspectPanel(
    canInspect: Boolean,
    busy: Boolean,
    domain: String,
    recipient: String,
    transaction: String,
    onDomainChange: (String) -> Unit,
    onRecipientChange: (String) -> Unit,
    onTransactionChange: (String) -> Unit,
    domainInspecting: Boolean,
    recipientInspecting: Boolean,
    transactionInspecting: Boolean,
    domainResult: ShieldClient.InspectResult?,
    recipientResult: ShieldClient.InspectResult?,
    transactionResult: ShieldClient.InspectResult?,
    onInspectDomain: () -> Unit,
    onInspectRecipient: () -> Unit,
    onInspectTransaction: () -> Unit,
    onRefreshHealth: () -> Unit,
    healthError: String?,
) {
    // Lays out the health warning and three check cards. Every card is enabled only when
    // inspection is possible and no health refresh is running.
    val lang = LocalAppLanguage.current
    Column {
        // Backend health warning with a retry action
        if (!busy && healthError != null) {
            PGCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp), radius = 12.dp, padding = 14.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(pick(lang, "Backend unavailable", "Backend недоступен", "后端不可用"), color = ShieldTheme.warn, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = ShieldExo2)
                        Text(healthError, Modifier.padding(top = 2.dp), color = ShieldTheme.textSec, fontSize = 10.5f.sp, fontFamily = ShieldExo2)
                    }
                    // Retry runs a non-silent refresh, which raises the busy flag and so also
                    // disables all three cards while it runs.
                    TextButton(onClick = onRefreshHealth) {
                        ManualInspectRetryText(lang)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        ManualInspectCard(
            title = pick(lang, "Domain", "Домен", "域名"),
            hint = pick(lang, "dApp domain, e.g. app.example.io", "Домен dApp, напр. app.example.io", "dApp 域名，例如 app.example.io"),
            value = domain,
            onValueChange = onDomainChange,
            isInspecting = domainInspecting,
            enabled = canInspect && !busy,
            result = domainResult,
            onInspect = onInspectDomain,
            buttonLabel = pick(lang, "Inspect domain", "Проверить домен", "检查域名"),
        )
        Spacer(Modifier.height(12.dp))
        ManualInspectCard(
            title = pick(lang, "Recipient", "Получатель", "收款方"),
            hint = pick(lang, "Recipient address to send to", "Адрес получателя для отправки", "要转账的收款地址"),
            value = recipient,
            onValueChange = onRecipientChange,
            isInspecting = recipientInspecting,
            enabled = canInspect && !busy,
            result = recipientResult,
            onInspect = onInspectRecipient,
            buttonLabel = pick(lang, "Inspect recipient", "Проверить получателя", "检查收款方"),
        )
        Spacer(Modifier.height(12.dp))
        // The trailing false is passed by position as singleLine, so the transaction field wraps
        // and grows up to four lines for long base64 input.
        ManualInspectCard(
            title = pick(lang, "Transaction", "Транзакция", "交易"),
            hint = pick(lang, "base64 transaction the wallet is about to sign", "base64-транзакция перед подписью", "钱包即将签名的 base64 交易"),
            value = transaction,
            onValueChange = onTransactionChange,
            isInspecting = transactionInspecting,
            enabled = canInspect && !busy,
            result = transactionResult,
            onInspect = onInspectTransaction,
            buttonLabel = pick(lang, "Inspect transaction", "Проверить транзакцию", "检查交易"),
            false,
        )
    }
}

// Manual inspect card: a titled input field with a button that starts an inspection and,
// when a result exists, shows its verdict.
@Composable
private fun ManualInspectCard(
    title: String,
    hint: String,
    value: String,
    onValueChange: (String) -> Unit,
    isInspecting: Boolean,
    enabled: Boolean,
    result: ShieldClient.InspectResult?,
    onInspect: () -> Unit,
    buttonLabel: String,
    singleLine: Boolean = true,
) {
    // One check card: title, text field, action button, an optional hint when disabled, and the
    // verdict card of the last result.
    val L = LocalAppLanguage.current
    PGCard(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        16.dp, 18.dp,
    ) {
        Column {
            Text(
                title.uppercase(Locale.US),
                color = ShieldTheme.textMuted, fontSize = 10.sp,
                fontWeight = FontWeight.Bold, fontFamily = ShieldOrbitron, letterSpacing = 1.8.sp,
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = value, onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = singleLine, maxLines = if (singleLine) 1 else 4, label = { Text(hint) },
            )
            Spacer(Modifier.height(10.dp))
            // The button is disabled for whitespace-only input, while a check is already running,
            // and when the panel is disabled, so a second tap cannot start a duplicate request.
            val canInspect = enabled && !isInspecting && value.isNotBlank()
            Button(
                onClick = onInspect, modifier = Modifier.fillMaxWidth(), enabled = canInspect,
                shape = RoundedCornerShape(14.dp), colors = prismSecondaryButtonColors(),
            ) {
                // The spinner replaces the search icon while the check runs, keeping the button
                // the same size.
                if (isInspecting) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = ShieldTheme.accentLight, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(16.dp))
                }
                Spacer(Modifier.width(7.dp))
                Text(buttonLabel, fontFamily = ShieldOrbitron, fontWeight = FontWeight.Bold, fontSize = 12.sp, letterSpacing = 1.3.sp)
            }
            // Shown whenever the card is disabled, whether because Shield is off, health is
            // missing or a refresh is running.
            if (!enabled) {
                Text(pick(L,
                    "Enable Shield and wait for the backend to inspect.",
                    "Включите Shield и дождитесь backend для проверки.",
                    "启用 Shield 并等待后端可用以进行检查。"
                ), modifier = Modifier.padding(top = 6.dp),
                    color = ShieldTheme.textMuted, fontSize = 10.sp, fontFamily = ShieldExo2)
            }
            // The last result stays visible even after the input is edited; only a new check or a
            // failure replaces it.
            if (result != null) {
                Spacer(Modifier.height(12.dp))
                ManualVerdictCard(result)
            }
        }
    }
}

@Composable
private fun ManualVerdictCard(result: ShieldClient.InspectResult) {
    // The verdict tone picks the chip colour. The confidence value is shown as given with a
    // percent sign, and the source label appears only when it is not blank.
    val language = LocalAppLanguage.current
    val tone = shieldToneColor(result.verdict.toShieldTone())
    PGCard(radius = 12.dp, padding = 14.dp) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PGChip(result.verdict.label(), tone)
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = pick(
                        language,
                        "${result.confidence}% confidence",
                        "${result.confidence}% уверенности",
                        "${result.confidence}% 置信度",
                    ),
                    modifier = Modifier.weight(1f),
                    color = ShieldTheme.textSec,
                    fontFamily = ShieldExo2,
                    fontSize = 11.sp,
                )
                if (result.source.isNotBlank()) {
                    Text(
                        text = result.source,
                        color = ShieldTheme.textMuted,
                        fontFamily = ShieldOrbitron,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = 10.sp,
                    )
                }
            }
            // Blank reasons are dropped first, so a list holding only empty strings shows the "no
            // additional findings" text instead of empty bullets.
            val reasons = result.reasons.filter { it.isNotBlank() }
            if (reasons.isEmpty()) {
                Text(
                    text = pick(
                        language,
                        "No additional findings.",
                        "Дополнительных находок нет.",
                        "无其他发现。",
                    ),
                    color = ShieldTheme.textSec,
                    fontFamily = ShieldExo2,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            } else {
                for (reason in reasons) {
                    Text(
                        text = "• $reason",
                        color = ShieldTheme.textSec,
                        fontFamily = ShieldExo2,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }
    }
}

// ════════════════════════════════════════════════════════════════════
//  PG — shared building blocks
// ════════════════════════════════════════════════════════════════════

@Composable
private fun PGCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    radius: Dp = 18.dp,
    color: Color? = null,
    content: @Composable () -> Unit,
) {
    // The fill and default border follow AppColors.isDark; a caller's colour replaces only the
    // border. Padding is applied after background and border, so the content sits inside the
    // outline.
    val shape = RoundedCornerShape(radius)
    val bg = if (AppColors.isDark) Color.White.copy(alpha = 0.06f) else Color.White.copy(alpha = 0.86f)
    val bc = color
        ?: if (AppColors.isDark) Color.White.copy(alpha = 0.12f) else Color(0xFFE2E8F0)
    Box(
        modifier
            .background(bg, shape)
            .border(1.dp, bc, shape)
            .padding(padding),
    ) { content() }
}

@Composable
private fun ShieldSectionLabel(s: String, modifier: Modifier = Modifier) {
    // Uppercasing with Locale.US gives the same result on every device locale, avoiding
    // locale-specific case rules such as Turkish dotted i.
    Text(
        s.uppercase(java.util.Locale.US),
        modifier.padding(start = 18.dp),
        color = ShieldTheme.textMuted,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = ShieldOrbitron,
        letterSpacing = 1.8.sp,
    )
}

@Composable
private fun PGSwitch(checked: Boolean, enabled: Boolean = true, color: Color, onCheckedChange: (Boolean) -> Unit) {
    // Thumbs are white in both states; only the checked track uses the caller's colour, and the
    // unchecked track uses the app's secondary surface.
    Switch(
        checked = checked, onCheckedChange = onCheckedChange, enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White, checkedTrackColor = color,
            uncheckedThumbColor = Color.White, uncheckedTrackColor = AppColors.surface2,
        ),
    )
}

@Composable
private fun PGChip(s: String, color: Color) {
    // Clipping before the background rounds the tint; the padding is applied last, so the text is
    // inset inside the tinted shape.
    Box(
        Modifier.clip(RoundedCornerShape(7.dp)).background(color.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text(s, color = color, fontSize = 10.5f.sp, fontWeight = FontWeight.Medium, fontFamily = ShieldOrbitron, letterSpacing = 0.4.sp)
    }
}

@Composable
private fun ShieldIcon(
    glyph: ShieldGlyph,
    size: Dp,
    tint: Color,
    strokeWidth: Float = 1.7f,
) {
    Canvas(Modifier.size(size)) {
        // Glyphs are laid out on a 24-unit grid scaled to the canvas.
        val s = this.size.minDimension / 24f
        // The stroke width is given in grid units and scaled like the coordinates. Example: a 48
        // px canvas gives s = 2, so the default 1.7 becomes 3.4 px.
        val stroke = Stroke(
            width = strokeWidth * s,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        when (glyph) {
            // A closed shield outline built from two curves meeting at the bottom point (12, 21),
            // followed by a separate open check mark path.
            ShieldGlyph.SHIELD_CHECK -> {
                strokePath(this, tint, stroke) {
                    moveTo(12f * s, 2.5f * s)
                    lineTo(19.5f * s, 5.5f * s)
                    lineTo(19.5f * s, 10.9f * s)
                    cubicTo(19.5f * s, 15.7f * s, 16.3f * s, 19.4f * s, 12f * s, 21f * s)
                    cubicTo(7.7f * s, 19.4f * s, 4.5f * s, 15.7f * s, 4.5f * s, 10.9f * s)
                    lineTo(4.5f * s, 5.5f * s)
                    close()
                }
                strokePath(this, tint, stroke) {
                    moveTo(8.6f * s, 12f * s)
                    lineTo(10.9f * s, 14.3f * s)
                    lineTo(15.4f * s, 9.7f * s)
                }
            }
            // A single closed polygon forming a lightning bolt.
            ShieldGlyph.BOLT -> {
                strokePath(this, tint, stroke) {
                    moveTo(13f * s, 2.5f * s)
                    lineTo(4.5f * s, 13.5f * s)
                    lineTo(10.5f * s, 13.5f * s)
                    lineTo(10f * s, 21.5f * s)
                    lineTo(18.5f * s, 10.5f * s)
                    lineTo(12.5f * s, 10.5f * s)
                    close()
                }
            }
            // A head circle of radius 3.4, an open shoulder curve, and a small check mark at the
            // lower right.
            ShieldGlyph.USER_CHECK -> {
                drawCircle(color = tint, radius = 3.4f * s, center = iconPoint(s, 9.5f, 8f), style = stroke)
                strokePath(this, tint, stroke) {
                    moveTo(3.5f * s, 20f * s)
                    cubicTo(3.5f * s, 16.7f * s, 6.2f * s, 14.4f * s, 9.5f * s, 14.4f * s)
                    cubicTo(10.5f * s, 14.4f * s, 11.5f * s, 14.6f * s, 12.3f * s, 15f * s)
                }
                strokePath(this, tint, stroke) {
                    moveTo(15.5f * s, 18f * s)
                    lineTo(17.1f * s, 19.6f * s)
                    lineTo(20.3f * s, 16.2f * s)
                }
            }
            // Outer circle, equator line and a closed lens shape made of four curves for the
            // meridian.
            ShieldGlyph.GLOBE -> {
                drawCircle(color = tint, radius = 9f * s, center = iconPoint(s, 12f, 12f), style = stroke)
                drawLine(tint, iconPoint(s, 3f, 12f), iconPoint(s, 21f, 12f), stroke.width,
                    cap = StrokeCap.Round)
                strokePath(this, tint, stroke) {
                    moveTo(12f * s, 3f * s)
                    cubicTo(14.5f * s, 5.4f * s, 15.8f * s, 8.6f * s, 15.8f * s, 12f * s)
                    cubicTo(15.8f * s, 15.4f * s, 14.5f * s, 18.6f * s, 12f * s, 21f * s)
                    cubicTo(9.5f * s, 18.6f * s, 8.2f * s, 15.4f * s, 8.2f * s, 12f * s)
                    cubicTo(8.2f * s, 8.6f * s, 9.5f * s, 5.4f * s, 12f * s, 3f * s)
                    close()
                }
            }
            // A centre circle with two pairs of mirrored arcs, inner and outer, on either side.
            ShieldGlyph.BROADCAST -> {
                drawCircle(color = tint, radius = 2.2f * s, center = iconPoint(s, 12f, 12f), style = stroke)
                strokePath(this, tint, stroke) {
                    moveTo(7.5f * s, 7.5f * s)
                    cubicTo(5.7f * s, 9.3f * s, 5.7f * s, 14.7f * s, 7.5f * s, 16.5f * s)
                }
                strokePath(this, tint, stroke) {
                    moveTo(16.5f * s, 7.5f * s)
                    cubicTo(18.3f * s, 9.3f * s, 18.3f * s, 14.7f * s, 16.5f * s, 16.5f * s)
                }
                strokePath(this, tint, stroke) {
                    moveTo(4.7f * s, 4.7f * s)
                    cubicTo(1.8f * s, 7.7f * s, 1.8f * s, 16.3f * s, 4.7f * s, 19.3f * s)
                }
                strokePath(this, tint, stroke) {
                    moveTo(19.3f * s, 4.7f * s)
                    cubicTo(22.2f * s, 7.7f * s, 22.2f * s, 16.3f * s, 19.3f * s, 19.3f * s)
                }
            }
            // A rounded body 18 by 13 units, a flap line at y = 10, and a filled clasp dot:
            // drawCircle has no style argument there, so it uses the default fill.
            ShieldGlyph.WALLET -> {
                drawRoundRect(
                    color = tint,
                    topLeft = iconPoint(s, 3f, 6f),
                    size = Size(18f * s, 13f * s),
                    cornerRadius = CornerRadius(2.5f * s),
                    style = stroke,
                )
                drawLine(tint, iconPoint(s, 3f, 10f), iconPoint(s, 21f, 10f), stroke.width,
                    cap = StrokeCap.Round)
                drawCircle(color = tint, radius = 1.2f * s, center = iconPoint(s, 16.5f, 13.5f))
            }
            ShieldGlyph.CHEVRON -> {
                strokePath(this, tint, stroke) {
                    moveTo(9f * s, 5f * s)
                    lineTo(16f * s, 12f * s)
                    lineTo(9f * s, 19f * s)
                }
            }
            // A rounded triangle with an exclamation mark. The dot is a 0.1-unit line whose round
            // caps make it render as a round dot.
            ShieldGlyph.ALERT -> {
                strokePath(this, tint, stroke) {
                    moveTo(10.3f * s, 3.6f * s)
                    lineTo(2.5f * s, 17.5f * s)
                    cubicTo(1.9f * s, 18.6f * s, 2.7f * s, 20.5f * s, 4.2f * s, 20.5f * s)
                    lineTo(19.8f * s, 20.5f * s)
                    cubicTo(21.3f * s, 20.5f * s, 22.1f * s, 18.6f * s, 21.5f * s, 17.5f * s)
                    lineTo(13.7f * s, 3.6f * s)
                    cubicTo(13f * s, 2.3f * s, 11f * s, 2.3f * s, 10.3f * s, 3.6f * s)
                    close()
                }
                drawLine(tint, iconPoint(s, 12f, 9f), iconPoint(s, 12f, 13.5f), stroke.width,
                    cap = StrokeCap.Round)
                drawLine(tint, iconPoint(s, 12f, 17.2f), iconPoint(s, 12f, 17.3f), stroke.width,
                    cap = StrokeCap.Round)
            }
            // Four rounded corner brackets and a horizontal scan line across the middle.
            ShieldGlyph.SCAN -> {
                strokePath(this, tint, stroke) {
                    moveTo(4f * s, 8f * s)
                    lineTo(4f * s, 5.5f * s)
                    cubicTo(4f * s, 4.7f * s, 4.7f * s, 4f * s, 5.5f * s, 4f * s)
                    lineTo(8f * s, 4f * s)
                }
                strokePath(this, tint, stroke) {
                    moveTo(16f * s, 4f * s)
                    lineTo(18.5f * s, 4f * s)
                    cubicTo(19.3f * s, 4f * s, 20f * s, 4.7f * s, 20f * s, 5.5f * s)
                    lineTo(20f * s, 8f * s)
                }
                strokePath(this, tint, stroke) {
                    moveTo(20f * s, 16f * s)
                    lineTo(20f * s, 18.5f * s)
                    cubicTo(20f * s, 19.3f * s, 19.3f * s, 20f * s, 18.5f * s, 20f * s)
                    lineTo(16f * s, 20f * s)
                }
                strokePath(this, tint, stroke) {
                    moveTo(8f * s, 20f * s)
                    lineTo(5.5f * s, 20f * s)
                    cubicTo(4.7f * s, 20f * s, 4f * s, 19.3f * s, 4f * s, 18.5f * s)
                    lineTo(4f * s, 16f * s)
                }
                drawLine(tint, iconPoint(s, 4f, 12f), iconPoint(s, 20f, 12f), stroke.width,
                    cap = StrokeCap.Round)
            }
        }
    }
}

/**
 * Converts a point on the 24-unit grid to pixels with the same factor used for the path
 * coordinates.
 */
private fun iconPoint(s: Float, x: Float, y: Float): Offset = Offset(x * s, y * s)

private fun strokePath(
    scope: DrawScope,
    tint: Color,
    stroke: Stroke,
    block: Path.() -> Unit,
) {
    // A new Path is built on every draw call, so glyph geometry always follows the current canvas
    // size.
    val path = Path().apply(block)
    scope.drawPath(path = path, color = tint, style = stroke)
}

/**
 * Example with n = 5: "0123456789AB" (12 characters) becomes "01234…789AB"; a string of exactly 10
 * characters is returned unchanged.
 */
private fun shortAddr(a: String, n: Int = 4): String =
    if (a.length > n * 2) "${a.take(n)}…${a.takeLast(n)}" else a

/**
 * Returns the first clipboard item coerced to text and trimmed, or null when the service is
 * missing, the clip is empty, the text is blank or any step throws; runCatching turns all
 * exceptions into null.
 */
private fun readClipboardText(context: Context): String? = runCatching {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    cm?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
        ?.coerceToText(context)?.toString()?.trim()?.takeIf { it.isNotBlank() }
}.getOrNull()

/**
 * Non-positive timestamps give "--:--". Seconds are multiplied back to milliseconds, and the
 * formatter uses the device's default time zone with a 24-hour clock.
 */
private fun formatShieldTime(epochSeconds: Long): String {
    if (epochSeconds <= 0L) return "--:--"
    return SimpleDateFormat("HH:mm", Locale.US).format(Date(epochSeconds * 1000L))
}

/**
 * INFO uses the light accent colour and OFF the muted text colour, so unknown verdicts look
 * neutral rather than alarming.
 */
private fun shieldToneColor(tone: ShieldTone): Color = when (tone) {
    ShieldTone.OK -> ShieldTheme.ok
    ShieldTone.WARN -> ShieldTheme.warn
    ShieldTone.DANGER -> ShieldTheme.danger
    ShieldTone.INFO -> ShieldTheme.accentLight
    ShieldTone.OFF -> ShieldTheme.textMuted
}

/**
 * Case-insensitive. Null and any unrecognised status fall back to WARN, so a missing component
 * reads as a warning rather than as healthy.
 */
private fun String?.toShieldTone(): ShieldTone = when (this?.lowercase(Locale.US)) {
    "ready" -> ShieldTone.OK
    "degraded" -> ShieldTone.WARN
    "missing" -> ShieldTone.DANGER
    else -> ShieldTone.WARN
}

/**
 * UNKNOWN maps to OFF, so unknown verdicts neither count as blocked nor look like a pass.
 */
private fun ShieldClient.Verdict.toShieldTone(): ShieldTone = when (this) {
    ShieldClient.Verdict.ALLOW -> ShieldTone.OK
    ShieldClient.Verdict.WARN -> ShieldTone.WARN
    ShieldClient.Verdict.BLOCK -> ShieldTone.DANGER
    ShieldClient.Verdict.UNKNOWN -> ShieldTone.OFF
}

/**
 * The label is the raw enum constant name, so it is not localised.
 */
private fun ShieldClient.Verdict.label(): String = name

/**
 * The default fallback label is computed from the same language argument. A null or unrecognised
 * status returns it, and "MISSING" matches "missing" because the status is lowercased.
 */
private fun localizedShieldStatusLabel(
    status: String?,
    language: AppLanguage,
    unavailableLabel: String = pick(language, "Unavailable", "Недоступно", "不可用")
): String = when (status?.lowercase(Locale.US)) {
    "ready" -> pick(language, "Ready", "Готово", "就绪")
    "degraded" -> pick(language, "Degraded", "Ограничено", "降级")
    "missing" -> pick(language, "Missing", "Недоступно", "缺失")
    else -> unavailableLabel
}

/**
 * Both placeholders carry WARN tone, so the active-module count stays at 0 while health is loading
 * or has failed. The summary shows the error text when present, otherwise a loading message.
 */
private fun unavailableShieldModules(language: AppLanguage, healthError: String?): List<ShieldModule> {
    val unavailableLabel = localizedShieldStatusLabel(null, language)
    val unavailableSummary = healthError ?: pick(language, "Loading Shield health", "Загружаем состояние Shield", "正在加载 Shield 状态")
    return listOf(
        ShieldModule("⌖", "Malicious domain blocking", unavailableSummary, healthError, ShieldTone.WARN, unavailableLabel),
        ShieldModule("◎", "Recipient check", unavailableSummary, healthError, ShieldTone.WARN, unavailableLabel)
    )
}

/**
 * Builds two fixed modules by looking up component names in the snapshot; components with other
 * names are ignored. With duplicate names associateBy keeps the last one. A missing component
 * gives null status, shown as WARN with the unavailable label and a fallback summary.
 */
private fun ShieldClient.HealthSnapshot.toUiModules(language: AppLanguage): List<ShieldModule> {
    val mapped = components.associateBy { it.component }

    fun module(glyph: String, key: String, title: String): ShieldModule {
        val component = mapped[key]
        val status = component?.status
        return ShieldModule(
            icon = glyph,
            name = title,
            summary = component?.summary?.takeIf { it.isNotBlank() } ?: pick(language, "Summary unavailable from live health response", "Summary недоступен в live health response", "实时健康响应未提供摘要"),
            details = component?.details,
            status = status.toShieldTone(),
            statusLabel = localizedShieldStatusLabel(status, language)
        )
    }

    return listOf(
        module("⌖", "DomainIntel", "Malicious domain blocking"),
        module("◎", "RecipientGuard", "Recipient check")
    )
}

/**
 * Returns early when the power service is unavailable or the app is already exempt.
 * FLAG_ACTIVITY_NEW_TASK is added because the context may not be an Activity.
 */
fun requestShieldBatteryExemption(context: Context) {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
    if (powerManager.isIgnoringBatteryOptimizations(context.packageName)) return
    val uri = Uri.parse("package:${context.packageName}")
    val requestIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // If the direct request can't be shown, open the general battery optimization settings instead.
    runCatching { context.startActivity(requestIntent) }.onFailure {
        runCatching {
            // A failure here is also swallowed by runCatching, so the call never throws even when
            // neither settings screen can be opened.
            context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

// The Shield engine runs in the VPN's foreground service, which reads the Shield setting when it
// connects, so a running tunnel is reconnected to apply the change.
suspend fun setShieldForegroundService(context: Context, enabled: Boolean) {
    // Only a running tunnel is restarted; when it is down nothing happens, and the new setting
    // takes effect on the next connect. Enabling and disabling both trigger the restart.
    if (VpnRuntimeBridge.read(context).isRunning) {
        // The reconnect message uses AppLocale.current rather than the composition's language,
        // because this suspend function has no composition context.
        restartVpnForSettingsChange(context, pick(AppLocale.current, "VPN reconnected", "VPN переподключён", "VPN 已重新连接"))
    }
}

fun refreshShieldForegroundNotification(context: Context) = Unit

/**
 * Null or negative values show "--". Grouping always uses US symbols, so 1234567 becomes
 * "1,234,567" on every device.
 */
private fun formatShieldCount(value: Long?): String {
    if (value == null || value < 0L) return "--"
    return DecimalFormat("#,##0", DecimalFormatSymbols(Locale.US)).format(value)
}

/**
 * Reveals the content from the bottom up, with an edge that rises towards the right.
 * [fill] = 0 → nothing, 1 → fully drawn.
 */
private fun DrawScope.clipDiagonalReveal(fill: Float, block: DrawScope.() -> Unit) {
    // The 0.999 and 0.001 thresholds match those in AegisCore: near-full draws without clipping
    // and near-empty draws nothing, avoiding degenerate clip paths.
    if (fill >= 0.999f) { block(); return }
    if (fill <= 0.001f) return
    val w = size.width
    val h = size.height
    // The left edge sits at (1 - fill) * h and the right edge is raised by 12% of the height.
    // Example: h = 100 and fill = 0.5 give a left point at y = 50 and a right point at y = 38.
    val edge = (1f - fill) * h
    val slant = h * 0.12f
    val path = Path().apply {
        // Clamping keeps both points inside the box. At fill 0.95 with h = 100 the right point
        // would be -7 and is clamped to 0, so the slant flattens at the top.
        moveTo(0f, edge.coerceIn(0f, h))
        lineTo(w, (edge - slant).coerceIn(0f, h))
        lineTo(w, h)
        lineTo(0f, h)
        close()
    }
    // An intersect clip draws only the part of the content below the slanted edge; everything
    // above stays transparent.
    clipPath(path, ClipOp.Intersect) { block() }
}

/**
 * Master switch card for the Web3 Shield: an icon chip, a title, a status line and a switch
 * that is disabled while the change is being applied.
 */
@Composable
internal fun ShieldMasterCard(shieldOn: Boolean, isSaving: Boolean, onToggle: (Boolean) -> Unit) {
    val lang = LocalAppLanguage.current
    val ok = ShieldTheme.ok
    // The fourth positional argument is PGCard's border colour: a faint green outline when on, the
    // theme border when off.
    PGCard(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        14.dp,
        18.dp,
        if (shieldOn) ok.copy(alpha = 0.23f) else ShieldTheme.border,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (shieldOn) ok.copy(alpha = 0.12f) else AppColors.surface2)
                    .border(
                        1.dp,
                        if (shieldOn) ok.copy(alpha = 0.27f) else ShieldTheme.border,
                        RoundedCornerShape(12.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                ShieldIcon(ShieldGlyph.SHIELD_CHECK, 20.dp, if (shieldOn) ok else ShieldTheme.textMuted)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    pick(lang, "Web3 Shield", "Web3 Shield", "Web3 Shield"),
                    color = ShieldTheme.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = ShieldExo2,
                )
                Text(
                    when {
                        // isSaving is checked first, so "Applying…" replaces either state line
                        // while a change is in progress.
                        isSaving -> pick(lang, "Applying…", "Применяем…", "应用中…")
                        shieldOn -> pick(lang, "Crypto threat protection on", "Защита от крипто-угроз включена", "加密威胁防护已开启")
                        else -> pick(lang, "Tap to protect your wallet", "Нажмите, чтобы защитить кошелёк", "点击以保护您的钱包")
                    },
                    modifier = Modifier.padding(top = 2.dp),
                    color = if (shieldOn) ok else ShieldTheme.textMuted,
                    fontSize = 11.sp,
                    fontFamily = ShieldExo2,
                )
            }
            // The switch is disabled while saving. onToggle receives the requested checked value,
            // not the current one.
            PGSwitch(
                shieldOn,
                !isSaving,
                ok,
                onToggle,
            )
        }
    }
}

@Composable
private fun ShieldModulesCard(shieldOn: Boolean) {
    // The rows are static text and do not come from the health snapshot; health only affects the
    // module count in the stats card.
    val lang = LocalAppLanguage.current
    val rows = listOf(
        ShieldModuleRowSpec(ShieldGlyph.GLOBE, pick(lang, "Malicious domain blocking", "Блокировка вредоносных доменов", "恶意域名拦截"), pick(lang, "Phishing & scam sites · auto-updated", "Фишинг и скам-сайты · авто-обновление", "钓鱼与诈骗网站 · 自动更新"), ShieldTheme.accentLight),
        ShieldModuleRowSpec(ShieldGlyph.USER_CHECK, pick(lang, "Recipient check", "Проверка получателя", "收款方检查"), pick(lang, "Address poisoning & scam addresses", "Подмена и скам-адреса", "地址投毒与诈骗地址"), ShieldTheme.sol2),
    )
    // The whole card fades to 50% alpha when Shield is off; the rows stay visible but appear
    // inactive.
    PGCard(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).alpha(if (shieldOn) 1f else 0.5f),
        padding = 0.dp, radius = 18.dp,
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp)) {
            for ((idx, m) in rows.withIndex()) {
                // A divider is drawn only before rows after the first, so there is none at the top
                // or bottom edge.
                if (idx > 0) Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(ShieldTheme.border))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.size(34.dp).clip(RoundedCornerShape(10.dp))
                            .background(m.accent.copy(alpha = 0.094f)).border(1.dp, m.accent.copy(alpha = 0.19f), RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center,
                    ) { ShieldIcon(glyph = m.glyph, size = 17.dp, tint = m.accent) }
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = m.name, color = ShieldTheme.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = ShieldExo2, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(text = m.sub, color = ShieldTheme.textMuted, fontSize = 10.5.sp, fontFamily = ShieldExo2, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 1.dp))
                    }
                    // active/idle pip
                    Box(modifier = Modifier.size(8.dp).background(if (shieldOn) ShieldTheme.ok else ShieldTheme.textMuted, CircleShape))
                }
            }
        }
    }
}
