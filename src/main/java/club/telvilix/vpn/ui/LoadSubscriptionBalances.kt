package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import club.telvilix.vpn.wallet.BalanceCache
import club.telvilix.vpn.wallet.PaymentManager
import kotlinx.coroutines.delay

/**
 * Loads subscription balances, trying up to three times with 1.5 s
 * between attempts. If [cached] exists, failure is silent (stale data
 * stays shown); otherwise balances are cleared.
 *
 * @param context Used for [BalanceCache] persistence after a successful load.
 * @param addr Wallet address used as the cache key.
 * @param cached Previously cached balances; non-null means they stay
 *   shown when every attempt fails.
 * @param balancesState Writable state holder for balances rendered by the UI.
 * @param balanceLoadingState Loading flag toggled off by this load.
 */
internal suspend fun loadSubscriptionBalances(
    context: Context,
    addr: String,
    cached: PaymentManager.Balances?,
    balancesState: MutableState<PaymentManager.Balances?>,
    balanceLoadingState: MutableState<Boolean>,
) {
    var attempts = 0
    var fresh: PaymentManager.Balances? = null
    // A null result counts as a failed attempt. The delay runs only between attempts, so three
    // failures wait 2 × 1.5 s = 3 s in total.
    while (attempts < 3) {
        fresh = PaymentManager.balances()
        if (fresh != null) break
        attempts++
        if (attempts < 3) delay(1500)
    }
    if (fresh != null) {
        balancesState.value = fresh
        balanceLoadingState.value = false
        // The cache is written only after a successful load, so failures leave stored balances
        // untouched.
        BalanceCache.save(context, addr, fresh)
    } else {
        // All attempts failed — keep cached visible if present.
        if (cached == null) balancesState.value = null
        // The loading flag is cleared on both branches.
        balanceLoadingState.value = false
    }
}
