/*
 * Holds plain helper functions for a subscription payment modal whose state lives in Compose
 * MutableState holders that callers pass in, so nothing here keeps its own state. The small
 * accessors read or write a holder's value. formatPayAmount builds the price label from the chosen
 * method and currency, and the select functions store a picked option. The three start functions
 * reset or prepare state synchronously, then launch a coroutine in the caller's scope that runs
 * subscribeFlow, requestDeposit or checkoutFlow with the same holders, so those flows and the UI
 * work on shared state.
 */
package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import club.telvilix.vpn.BuildConfig
import club.telvilix.vpn.data.ShieldClient
import club.telvilix.vpn.wallet.PaymentManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each accessor only reads or writes value; because the holders are Compose state, any write makes
 * the composables that read that holder recompose.
 */
internal fun getShowNoSolDialog(showNoSolDialog: MutableState<Boolean>): Boolean {
    return showNoSolDialog.value
}

internal fun setShowNoSolDialog(showNoSolDialog: MutableState<Boolean>, value: Boolean) {
    showNoSolDialog.value = value
}

private fun getPayModalAddr(payModalAddr: MutableState<String?>): String? {
    return payModalAddr.value
}

private fun getPayModalLabel(payModalLabel: MutableState<String>): String {
    return payModalLabel.value
}

internal fun getPayModalAmount(payModalAmount: MutableState<Int>): Int {
    return payModalAmount.value
}

private fun setPayModalAmount(payModalAmount: MutableState<Int>, value: Int) {
    payModalAmount.value = value
}

internal fun getPayModalCurrency(payModalCurrency: MutableState<String>): String {
    return payModalCurrency.value
}

internal fun getPayModalMethod(payModalMethod: MutableState<String>): String {
    return payModalMethod.value
}

private fun getPayModalBusy(payModalBusy: MutableState<Boolean>): Boolean {
    return payModalBusy.value
}

internal fun setPayModalBusy(payModalBusy: MutableState<Boolean>, value: Boolean) {
    payModalBusy.value = value
}

private fun getPayModalFlowActive(payModalFlowActive: MutableState<Boolean>): Boolean {
    return payModalFlowActive.value
}

internal fun setPayModalFlowActive(payModalFlowActive: MutableState<Boolean>, value: Boolean) {
    payModalFlowActive.value = value
}

private fun getPayModalError(payModalError: MutableState<String?>): String? {
    return payModalError.value
}

private fun getExternalConfirmed(externalConfirmed: MutableState<Boolean>): Boolean {
    return externalConfirmed.value
}

internal fun setExternalConfirmed(externalConfirmed: MutableState<Boolean>, value: Boolean) {
    externalConfirmed.value = value
}

private fun getPreBalances(preBalances: MutableState<PaymentManager.Balances?>): PaymentManager.Balances? {
    return preBalances.value
}

private fun getPayModalQrLoading(payModalQrLoading: MutableState<Boolean>): Boolean {
    return payModalQrLoading.value
}

internal fun setPayModalQrLoading(payModalQrLoading: MutableState<Boolean>, value: Boolean) {
    payModalQrLoading.value = value
}

private fun getCachedExternalRate(cachedExternalRate: MutableState<Int>): Int {
    return cachedExternalRate.value
}

private fun setCachedExternalRate(cachedExternalRate: MutableState<Int>, value: Int) {
    cachedExternalRate.value = value
}

private fun getCachedSolUsd(cachedSolUsd: MutableState<Double?>): Double? {
    return cachedSolUsd.value
}

private fun getPreReconcile(preReconcile: MutableState<ShieldClient.InspectResult?>): ShieldClient.InspectResult? {
    return preReconcile.value
}

private fun getCancelAutoRenewDialog(cancelAutoRenewDialog: MutableState<CompletableDeferred<Boolean>?>): CompletableDeferred<Boolean>? {
    return cancelAutoRenewDialog.value
}

// Card payments show the ruble price from the table (or a fixed-rate estimate),
// SOL shows an estimate from the current SOL/USD rate, anything else is USDC.
private fun formatPayAmount(
    subPriceCacheSolUsd: Map<Double, Int>,
    solUsdRate: Double?,
    payModalMethod: MutableState<String>,
    payModalCurrency: MutableState<String>,
    externalRubPriceFor: Double,
): String {
    val amountStr = when {
        // The card branch applies only when the EXTERNAL_PAYMENTS build flag is set; with the flag
        // off, a card method falls through to the currency checks below.
        BuildConfig.EXTERNAL_PAYMENTS && getPayModalMethod(payModalMethod) == "card" -> {
            // The price itself is the map key, so the cached ruble figure must be stored under
            // exactly this Double; on a miss, 5.0 becomes Math.round(490.0) = 490, shown as "490
            // ₽".
            val rub = subPriceCacheSolUsd[externalRubPriceFor]
                ?: Math.round(externalRubPriceFor * 98)  // last-ditch fallback
            "$rub ₽"
        }
        getPayModalCurrency(payModalCurrency) == "SOL" -> {
            // Dividing the price by the SOL/USD rate gives the SOL estimate, for example 5.0 /
            // 150.0 shown as "≈ 0.0333 SOL"; String.format uses the default locale, so the decimal
            // separator can be a comma. Without a rate, an ellipsis placeholder is shown instead.
            if (solUsdRate != null) "≈ ${String.format("%.4f", externalRubPriceFor / solUsdRate)} SOL"
            else "≈ … SOL"
        }
        else -> "${formatAmt(externalRubPriceFor)} USDC"
    }
    return amountStr
}

/**
 * This wrapper returns Unit explicitly, so it can serve as a selection callback that receives the
 * chosen value as it.
 */
private fun selectPayModalCurrency(
    it: String,
    payModalCurrency: MutableState<String>,
): Unit {
    setPayModalCurrency(payModalCurrency, it)
    return Unit
}

private fun selectPayModalMethod(
    it: String,
    payModalMethod: MutableState<String>,
): Unit {
    setPayModalMethod(payModalMethod, it)
    return Unit
}

private fun startSubscribe(
    authToken: String?,
    lang: AppLanguage,
    scope: CoroutineScope,
    externalConfirmed: MutableState<Boolean>,
    payModalError: MutableState<String?>,
    payModalBusy: MutableState<Boolean>,
    cachedSolUsd: MutableState<Double?>,
    cachedExternalRate: MutableState<Int>,
    ctx: Context,
): Unit {
    // Without a token, no coroutine is launched and busy is left unchanged; only the confirmation
    // flag is cleared and a sign-in message, given in three languages to pick with lang, is shown
    // in the modal.
    if (authToken == null) {
        setExternalConfirmed(externalConfirmed, false)
        setPayModalError(payModalError, pick(lang,
            "Please sign in first",
            "Сначала войдите",
            "请先登录"))
        return Unit
    }
    // A stale error and confirmation are cleared, and busy is set, before launching, so the modal
    // shows the new attempt before subscribeFlow starts running.
    setPayModalError(payModalError, null); setExternalConfirmed(externalConfirmed, false)
    setPayModalBusy(payModalBusy, true)
    scope.launch {
        subscribeFlow(
            authToken = authToken,
            cachedSolUsd = cachedSolUsd,
            cachedExternalRate = cachedExternalRate,
            lang = lang,
            payModalBusy = payModalBusy,
            externalConfirmed = externalConfirmed,
            payModalError = payModalError,
            ctx = ctx,
        )
    }
    return Unit
}

private fun startDepositRequest(
    scope: CoroutineScope,
    payModalAddr: MutableState<String?>,
    showNoSolDialog: MutableState<Boolean>,
): Unit {
    // Clearing the address before opening the dialog keeps an earlier address from showing while
    // requestDeposit runs; the dialog therefore opens with a null address.
    setPayModalAddr(payModalAddr, null)
    setShowNoSolDialog(showNoSolDialog, true)
    scope.launch { requestDeposit(showNoSolDialog, payModalAddr) }
    return Unit
}

private fun startCheckout(
    scope: CoroutineScope,
    payModalError: MutableState<String?>,
    externalConfirmed: MutableState<Boolean>,
    payModalBusy: MutableState<Boolean>,
    externalRubPriceFor: Double,
    payModalSid: MutableState<String?>,
    preBalances: MutableState<PaymentManager.Balances?>,
    balances: State<PaymentManager.Balances?>,
    payModalMethod: MutableState<String>,
    cachedSolUsd: MutableState<Double?>,
    lang: AppLanguage,
    ctx: Context,
    payModalCurrency: MutableState<String>,
): Unit {
    // This follows the same reset order as startSubscribe but has no sign-in check, so checkout
    // starts even when there is no auth token.
    setPayModalError(payModalError, null)
    setExternalConfirmed(externalConfirmed, false)
    setPayModalBusy(payModalBusy, true)
    scope.launch {
        // The displayed price goes to the flow as priceRub. The read-only balances state and the
        // writable preBalances holder are both passed, so the flow can read current balances and
        // also store a snapshot.
        checkoutFlow(
            priceRub = externalRubPriceFor,
            payModalSid = payModalSid,
            preBalances = preBalances,
            balances = balances,
            payModalMethod = payModalMethod,
            cachedSolUsd = cachedSolUsd,
            lang = lang,
            ctx = ctx,
            payModalBusy = payModalBusy,
            externalConfirmed = externalConfirmed,
            payModalError = payModalError,
            payModalCurrency = payModalCurrency,
        )
    }
    return Unit
}
