package club.telvilix.vpn.wallet

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-wallet balance cache. The wallet binding is what stops one wallet's
 * numbers showing for another after a switch.
 */
object BalanceCache {
    private const val PREFS = "prism_balance"

    /**
     * Stores the wallet beside the numbers so load can refuse balances cached for a different
     * wallet.
     */
    fun save(context: Context, wallet: String, b: PaymentManager.Balances) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("wallet", wallet)
            .putString("usdc", b.usdc.toString())
            .putString("sol", b.sol.toString())
            .putString("solUsd", b.solUsd.toString())
            .apply()
    }

    /** Returns the cached balances only if they were stored for [wallet]. */
    fun load(context: Context, wallet: String?): PaymentManager.Balances? {
        // A null or empty wallet never matches any cache entry.
        if (wallet.isNullOrEmpty()) return null
        val p: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (p.getString("wallet", null) != wallet) return null
        val usdc = p.getString("usdc", null)?.toDoubleOrNull() ?: return null
        val sol = p.getString("sol", null)?.toDoubleOrNull() ?: return null
        // Unlike usdc and sol, a missing or unparsable solUsd gives 0.0 instead of discarding the
        // whole entry.
        val solUsd = p.getString("solUsd", null)?.toDoubleOrNull() ?: 0.0
        return PaymentManager.Balances(usdc, sol, solUsd)
    }
}
