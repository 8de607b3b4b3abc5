package club.telvilix.vpn.wallet

import android.content.Context
import android.util.Log
import club.telvilix.vpn.BuildConfig
import club.telvilix.vpn.data.SecurePrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Subscription gate: only the servers in [FREE_SERVER_IDS] are free. Every other server needs an
 * active subscription.
 *
 * Entitlements are cached locally in shared preferences and refreshed from the backend
 * ([refreshEntitlementFromBackend], [refreshAccountEntitlement]).
 */
object SubscriptionGate {

    /** TEST MODE: when true, all routes are allowed without payment. */
    const val TEST_UNLOCK_ALL = false

    /** Servers available without a subscription. */
    val FREE_SERVER_IDS: Set<String> = setOf("de-fra-free")

    private const val PREFS = "prism_entitlement"

    data class Entitlement(
        val active: Boolean,
        val tier: String,
        val expireMs: Long,        // epoch millis; 0 = no expiry
        val wallet: String         // local address this entitlement was confirmed for
    )

    fun getEntitlement(context: Context): Entitlement {
        /**
         * With nothing stored, this reads as inactive, tier "free", no expiry and an empty wallet.
         */
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Entitlement(
            active = p.getBoolean("active", false),
            tier = p.getString("tier", "free") ?: "free",
            expireMs = p.getLong("expire_ms", 0L),
            wallet = p.getString("wallet", "") ?: ""
        )
    }

    /**
     * Record a confirmed entitlement for the current wallet.
     * @param expireAtRaw expiry as epoch seconds or millis; 0 or less means no expiry.
     */
    fun setEntitlement(context: Context, active: Boolean, tier: String, expireAtRaw: Long) {
        // Values below 1e12 are taken as UNIX seconds and promoted to millis; larger values are
        // already millis.
        val expireMs = when {
            expireAtRaw <= 0L -> 0L
            // 1_700_000_000 seconds becomes 1_700_000_000_000 millis; a value of 1_000_000_000_000
            // or more is stored unchanged.
            expireAtRaw < 1_000_000_000_000L -> expireAtRaw * 1000L
            else -> expireAtRaw
        }
        // The wallet stamp is read again at write time, and hasActiveSubscription honours this
        // entry only while that same address is current.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("active", active)
            .putString("tier", tier)
            .putLong("expire_ms", expireMs)
            .putString("wallet", WalletManager.address ?: "")
            .apply()
    }

    /**
     * Re-check the subscription with the backend and persist it. No-op with no wallet, when the
     * backend gives no answer, or if the wallet changed mid-flight.
     */
    suspend fun refreshEntitlementFromBackend(context: Context) {
        val addr = WalletManager.address ?: return   // no wallet -> nothing to check
        val s = withContext(Dispatchers.IO) { PaymentManager.status() }  // never blocks main
        // If the wallet changed while we were on the network, the answer may belong to a
        // different wallet, so it is not applied to the current one.
        if (s != null && WalletManager.address == addr) {
            // expireAt is passed raw, and setEntitlement decides whether it is seconds or millis.
            setEntitlement(context, s.active, s.tier, s.expireAt)
            Log.i("SubGate", "refreshEntitlementFromBackend: wallet=$addr active=${s.active} tier=${s.tier}")
        }
    }

    /** Drop ONLY the local wallet entitlement cache (not the backend record). */
    fun clear(context: Context) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** True if there is an active paid subscription right now, checked against the local caches. */
    fun hasActiveSubscription(context: Context): Boolean {
        // Admin override: ONLY when this is an admin build (BuildConfig.ADMIN).
        if (TEST_UNLOCK_ALL || BuildConfig.ADMIN) return true
        // The wallet entitlement counts only for the wallet it was confirmed for.
        val address = WalletManager.address
        if (!address.isNullOrBlank()) {
            val wallet = getEntitlement(context)
            // A stored empty wallet can never match here, because blank addresses were excluded
            // just above.
            if (wallet.wallet == address && wallet.active &&
                (wallet.expireMs <= 0L || wallet.expireMs > System.currentTimeMillis())
            ) return true
        }
        // Otherwise fall back to the cached login-bound account entitlement.
        val account = getAccountEntitlement(context)
        // Unlike the wallet entry, an active account entry still needs a tier other than "free" to
        // count.
        return account.active && account.tier != "free" &&
            (account.expireMs <= 0L || account.expireMs > System.currentTimeMillis())
    }

    /**
     * Last-seen server-side account entitlement, cached locally. Replaced wholesale on each
     * successful refresh below; cleared via [clearAccountEntitlement].
     */
    data class AccountEntitlement(val active: Boolean, val tier: String, val expireMs: Long)

    fun getAccountEntitlement(context: Context): AccountEntitlement {
        /**
         * This is a separate file from PREFS, so clear() and clearAccountEntitlement each leave
         * the other cache untouched.
         */
        val p = context.getSharedPreferences("prism_acct_entitlement", Context.MODE_PRIVATE)
        return AccountEntitlement(
            active = p.getBoolean("active", false),
            tier = p.getString("tier", "free") ?: "free",
            expireMs = p.getLong("expire_ms", 0L)
        )
    }

    fun clearAccountEntitlement(context: Context) {
        context.getSharedPreferences("prism_acct_entitlement", Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** Re-fetch the login-bound account entitlement and cache it locally. Without a login the cache
     *  is cleared; on a failed fetch whatever was last cached is kept. */
    suspend fun refreshAccountEntitlement(context: Context) {
        val jwt = SecurePrefs.getAuthJwt(context)
        // With no token the account cache is dropped, so an earlier login's entitlement cannot
        // keep unlocking servers.
        if (jwt.isNullOrBlank()) {
            clearAccountEntitlement(context)
            return
        }
        // A failed fetch returns early, so the previous cache keeps deciding the gate until a
        // later refresh succeeds.
        val ent = AuthApi.getAccount(jwt).getOrNull() ?: return
        context.getSharedPreferences("prism_acct_entitlement", Context.MODE_PRIVATE).edit()
            .putBoolean("active", ent.active)
            .putString("tier", ent.tier)
            .putLong("expire_ms", ent.expireMs)
            .apply()
    }

    /** Same as [hasActiveSubscription]. */
    fun hasPremium(context: Context): Boolean = hasActiveSubscription(context)

    /** Shield is a Premium feature: turning it on needs Premium, turning it off is always allowed. */
    fun setShieldEnabled(context: Context, enabled: Boolean): Boolean = !enabled || hasPremium(context)

    /** True if the server id is blank or a free server (no sub needed). */
    fun isFreeServer(serverId: String): Boolean =
        serverId.isBlank() || serverId in FREE_SERVER_IDS

    sealed class Resolution {
        /** Connect with this actual server id (may differ from requested on redirect). */
        data class Connect(val serverId: String) : Resolution()
        data class Blocked(val reason: Reason) : Resolution()
    }

    enum class Reason { NEED_WALLET, NEED_SUBSCRIPTION }

    /**
     * Core gate logic: returns where a connect actually goes after applying the gate rules.
     *
     * - without a wallet and without a login everything is blocked
     * - a subscriber connects to the requested server
     * - anyone else connects to the free server if a free (or blank) id was requested, and is
     *   blocked otherwise
     */
    suspend fun resolve(context: Context, requestedServerId: String): Resolution {
        val hasWallet = !WalletManager.address.isNullOrBlank()
        val hasLogin = AuthManager.isLoggedIn(context)
        // Either a wallet or a login is enough to pass this point.
        if (!hasWallet && !hasLogin) return Resolution.Blocked(Reason.NEED_WALLET)
        // Refresh the account entitlement BEFORE gating, so the gate doesn't act on a stale cache.
        if (hasLogin) refreshAccountEntitlement(context)
        if (hasActiveSubscription(context)) return Resolution.Connect(requestedServerId)
        // Same for the wallet flow: sync the wallet entitlement from the backend, then re-check.
        if (hasWallet) {
            // This is a no-op if the backend gives no answer or the wallet changes meanwhile, and
            // the re-check below then sees the old cache.
            refreshEntitlementFromBackend(context)
            if (hasActiveSubscription(context)) return Resolution.Connect(requestedServerId)
        }
        // Non-subscribed user asking for a free server is routed to the free server.
        if (isFreeServer(requestedServerId)) return Resolution.Connect("de-fra-free")
        return Resolution.Blocked(Reason.NEED_SUBSCRIPTION)
    }
}
