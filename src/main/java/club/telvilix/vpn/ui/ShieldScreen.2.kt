package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import club.telvilix.vpn.data.ShieldClient
import club.telvilix.vpn.data.VpnPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // The address is trimmed first, so a whitespace-only entry counts as empty.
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
            // Clears the old result so a failed check never leaves an earlier verdict on screen.
            recipientResult.value = null
            // The exception's own message wins; the localized text is used only when it is null.
            statusMessage.value = e.message ?: pick(language, "Recipient inspection failed", "Не удалось проверить получателя", "收款方检查失败")
        } finally {
            isRecipientInspecting.value = false
        }
    }
}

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

fun toggleShield(
    isPremium: Boolean,
    language: AppLanguage,
    scope: CoroutineScope,
    isShieldToggleLoading: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    context: Context,
    enabled: Boolean,
) {
    // Ignores further calls while a toggle is still in flight, so the preference and the service
    // are not switched twice over.
    if (isShieldToggleLoading.value) return
    // Only turning Shield on needs Premium; turning it off is always allowed.
    if (enabled && !isPremium) {
        statusMessage.value = pick(language, "Shield is a Premium feature", "Shield — Premium-функция", "Shield 是高级功能")
        return
    }
    scope.launch {
        isShieldToggleLoading.value = true
        try {
            // The preference is saved before the service is started or stopped, and there is no
            // catch: a failure leaves the loading flag reset by finally and no status message set.
            VpnPrefs.setShieldEnabled(context, enabled)
            setShieldForegroundService(context, enabled)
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
