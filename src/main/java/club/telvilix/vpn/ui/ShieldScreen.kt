package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import club.telvilix.vpn.data.ShieldClient
import club.telvilix.vpn.data.VpnPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Prepends one inspection to the recent list and counts it toward today's total. The id is the
 * incremented sequence value, so ids rise by one per recorded inspection.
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
    // Fire-and-forget, so the list update below never waits on the stored daily count.
    scope.launch { VpnPrefs.incrementShieldInspectedToday(context) }
    // Incremented before the entry is built, so the new entry carries the new value.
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

private fun refreshHealth(
    scope: CoroutineScope,
    language: AppLanguage,
    isLoadingHealthState: MutableState<Boolean>,
    healthSnapshotState: MutableState<ShieldClient.HealthSnapshot?>,
    healthErrorState: MutableState<String?>,
    silent: Boolean = false
) {
    scope.launch {
        // A silent refresh leaves the spinner off, but the finally block still sets it false.
        if (!silent) isLoadingHealthState.setLoadingHealth(true)
        try {
            healthSnapshotState.setHealthSnapshot(ShieldClient.getHealth())
            healthErrorState.setHealthError(null)
        } catch (e: Exception) {
            // Cleared on failure so an earlier snapshot is not shown next to the new error.
            healthSnapshotState.setHealthSnapshot(null)
            healthErrorState.setHealthError(
                e.message ?: pick(language, "Shield backend unavailable", "Backend Shield недоступен", "Shield 后端不可用")
            )
        } finally {
            isLoadingHealthState.setLoadingHealth(false)
        }
    }
}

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
    val value = domainInputState.readDomainInput().trim()
    // The input is trimmed first, so whitespace-only input also stops here, before the busy flag
    // is set.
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
            // Only successful inspections reach the history and the daily count.
            recordInspection(scope, context, nextId, recentInspectionsState, "Domain", value, result)
            // An empty status clears any earlier error once an inspection succeeds.
            statusMessageState.setInspectStatus("")
        } catch (e: Exception) {
            // A failed inspection drops the previous result rather than leaving it on screen.
            domainResultState.setDomainResult(null)
            statusMessageState.setInspectStatus(
                e.message ?: pick(language, "Domain inspection failed", "Не удалось проверить домен", "域名检查失败")
            )
        } finally {
            // Runs on success and failure alike, so the busy flag cannot stay set.
            isDomainInspectingState.setDomainInspecting(false)
        }
    }
}

private fun MutableState<String>.readSearchInput(): String = value

private fun MutableState<String>.readSearchStatus(): String = value

private fun MutableState<Boolean>.readSearching(): Boolean = value

private fun MutableState<Boolean>.setSearching(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.readDomainInput(): String = value

private fun MutableState<String>.readWalletInput(): String = value

private fun MutableState<String>.readExtensionInput(): String = value

private fun MutableState<ShieldClient.InspectResult?>.readDomainResult(): ShieldClient.InspectResult? = value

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

private fun MutableState<String?>.readHealthError(): String? = value
