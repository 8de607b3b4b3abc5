/*
 * Holds one process-wide Solana wallet session and sends every wallet round-trip through the
 * Mobile Wallet Adapter. attach binds the activity result sender and restores a saved token and
 * address from the "prism_wallet" preferences. connect, signMessage, signAndSend and
 * signTransaction all need that sender, and all but connect also need a public key. Each call goes
 * through guarded, which races the adapter call against a dismissal signal that
 * notifyForegroundReturn completes after a grace period. A wallet screen closed without an answer
 * therefore yields Cancelled instead of waiting forever. Outcomes are returned as Result values
 * carrying a WalletError, and disconnect clears memory and preferences and swaps in a fresh
 * adapter.
 */
package club.telvilix.vpn.wallet

import android.content.Context
import android.net.Uri
import android.util.Log

import club.telvilix.vpn.ui.tr

import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.Solana
import com.solana.mobilewalletadapter.clientlib.TransactionResult
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.selects.select

/**
 * Mobile Wallet Adapter session for Solana Mainnet: connect, message / transaction
 * signing, and persistence of the auth token and address in [android.content.SharedPreferences].
 */
object WalletManager {

    /** Delay after a foreground return before the pending wallet call is treated as dismissed. */
    private const val DISMISS_GRACE_MS = 1500L

    /**
     * Written only through the address setter, so observers of addressFlow see each change made by
     * attach, ensureWalletLoaded, connect and disconnect.
     */
    private val _addressFlow = MutableStateFlow<String?>(null)
    val addressFlow: StateFlow<String?> = _addressFlow.asStateFlow()
    /**
     * SupervisorJob keeps one failed child, such as a wallet request or an entitlement refresh,
     * from cancelling the scope. Main.immediate runs guarded's async block and the dismissal timer
     * on the main thread.
     */
    private val walletScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Completion signal for the currently in-flight wallet round-trip. It is completed
     * by [notifyForegroundReturn]; [guarded] races the wallet call against it.
     */
    @Volatile private var dismissSignal: CompletableDeferred<Unit>? = null

    /**
     * Builds an adapter with a fixed identity on Mainnet, used at startup and again by disconnect
     * so no token set on the old adapter carries over.
     */
    private fun newAdapter(): MobileWalletAdapter {
        return MobileWalletAdapter(
            connectionIdentity = ConnectionIdentity(
                identityUri = Uri.parse("https://vpn-app.example"),
                iconUri = Uri.parse("assets/app-icon-v2.png"),
                identityName = "PrismGuard VPN",
            ),
        ).apply {
            blockchain = Solana.Mainnet
        }
    }

    /** Raw public key bytes of the connected account. */
    @Volatile
    var publicKey: ByteArray? = null
        /**
         * Set by connect, or by attach decoding the saved address. attach leaves it null if
         * Base58.decode throws, and isConnected then stays false.
         */
        private set

    /** Wallet `auth_token`, persisted together with the address. */
    @Volatile
    private var authToken: String? = null

    /**
     * Holds only the application context, so the singleton never keeps an activity alive. Until
     * ensureWalletLoaded or attach sets it, walletPrefs returns null and every preference read or
     * write is skipped.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * ensureWalletLoaded restores only the address, so after that call alone this is still false
     * until attach or connect fills publicKey.
     */
    val isConnected: Boolean get() = address != null && publicKey != null

    /** Base58 address (display / persistence). */
    @Volatile
    var address: String? = null
        /**
         * Mirrors every assignment into _addressFlow; writing the backing field any other way
         * would bypass observers.
         */
        private set(value) {
            field = value
            _addressFlow.value = value
        }

    /**
     * Needed to launch the wallet activity. Every public wallet call returns NotInitialized while
     * this is null.
     */
    @Volatile
    private var sender: ActivityResultSender? = null
    /**
     * Carries the auth token that transact uses, and is replaced by disconnect.
     */
    @Volatile
    private var adapter: MobileWalletAdapter = newAdapter()

    /** Restores the saved address from preferences without touching the adapter. */
    fun ensureWalletLoaded(context: Context) {
        // Keeps the first context it sees; unlike attach, it never replaces an existing one.
        if (appContext == null) appContext = context.applicationContext
        // Returns early so an address already set by connect or attach is not overwritten by the
        // stored one.
        if (address != null) return
        // A stored empty string is treated as absent.
        walletPrefs()?.getString(KEY_ADDRESS, null)?.takeIf { it.isNotEmpty() }?.let { address = it }
    }

    /** Binds the activity result sender and restores a saved session if none is loaded yet. */
    fun attach(activityResultSender: ActivityResultSender, context: Context) {
        // Replaced on every call, so the most recently attached sender is the one used for later
        // wallet calls.
        sender = activityResultSender
        appContext = context.applicationContext
        // Restoration runs only while authToken is null. Once connect or an earlier attach has set
        // it, attach just rebinds the sender and context.
        if (authToken == null) {
            val prefs = walletPrefs() ?: return
            val token = prefs.getString(KEY_AUTH_TOKEN, null)
            val addr = prefs.getString(KEY_ADDRESS, null)
            // Both values are required: a token without an address, or an address without a token,
            // restores nothing.
            if (token.isNullOrEmpty() || addr.isNullOrEmpty()) return
            authToken = token
            adapter.authToken = token
            address = addr
            // No key is stored separately; it is derived from the saved base58 address.
            publicKey = runCatching { Base58.decode(addr) }.getOrNull()
            val ctx = context.applicationContext
            // Runs the entitlement refresh on IO so attach returns at once; the refresh is a child
            // of the supervisor scope.
            walletScope.launch(Dispatchers.IO) {
                SubscriptionGate.refreshEntitlementFromBackend(ctx)
            }
        }
    }

    /**
     * Returns null until a context has been bound.
     */
    private fun walletPrefs() = appContext?.getSharedPreferences("prism_wallet", Context.MODE_PRIVATE)

    /**
     * Writes token and address together and commits asynchronously through apply. With
     * SharedPreferences, a null value removes that key.
     */
    private fun persistSession() {
        walletPrefs()?.edit()
            ?.putString(KEY_AUTH_TOKEN, authToken)
            ?.putString(KEY_ADDRESS, address)
            ?.apply()
    }

    /**
     * Runs a wallet round-trip and races it against [dismissSignal]. Returns the
     * wallet's [TransactionResult], or null (after cancelling the request) when the
     * signal completes first.
     */
    private suspend fun <T> guarded(
        block: suspend () -> TransactionResult<T>,
    ): TransactionResult<T>? {
        // Each call gets a fresh signal, and storing it lets notifyForegroundReturn target exactly
        // this round-trip.
        val deferred = CompletableDeferred<Unit>()
        dismissSignal = deferred
        // Started in walletScope rather than the caller's scope, so cancelling the request below
        // stops the wallet call without cancelling the caller.
        val request = walletScope.async { block() }
        return try {
            // Takes whichever finishes first: the wallet's result, or the dismissal signal, which
            // cancels the request and yields null.
            select {
                request.onAwait { it }
                deferred.onAwait { request.cancel(); null }
            }
        } finally {
            // The identity check keeps this call from clearing a newer call's signal that has
            // already replaced it.
            if (dismissSignal === deferred) dismissSignal = null
        }
    }

    /**
     * To be called when the app returns to the foreground. If a wallet round-trip is
     * still pending after [DISMISS_GRACE_MS], its signal is completed so [guarded]
     * returns null.
     */
    fun notifyForegroundReturn() {
        // With no pending round-trip there is nothing to dismiss.
        val signal = dismissSignal ?: return
        walletScope.launch {
            delay(DISMISS_GRACE_MS)
            // Checks after the delay that the same signal is still pending. Example: the wallet
            // answers 800 ms after the return, guarded's finally clears dismissSignal, and at 1500
            // ms this check fails, so nothing is dismissed.
            if (dismissSignal === signal && !signal.isCompleted) {
                signal.complete(Unit)
            }
        }
    }

    /**
     * Authorizes with the wallet. On success it stores the token, key and address, persists them,
     * starts an entitlement refresh and returns the base58 address.
     */
    suspend fun connect(): Result<String> {
        val s = sender ?: run {
            Log.w(TAG, "connect(): sender NOT attached")
            return Result.failure(WalletError.NotInitialized)
        }
        Log.i(TAG, "connect(): launching MWA adapter.connect()")
        try {
            // A null result means the dismissal signal won the race.
            val result = guarded { adapter.connect(s) }
            return when (result) {
                null -> {
                    Log.w(TAG, "connect(): dismissed (no wallet result)")
                    Result.failure(WalletError.Cancelled)
                }
                is TransactionResult.Success -> {
                    // Only the first authorized account is used; an empty list fails without
                    // changing any stored state.
                    val account = result.authResult.accounts.firstOrNull()
                        ?: return Result.failure(WalletError.Failed("authorize вернул пустой аккаунт"))
                    authToken = result.authResult.authToken
                    publicKey = account.publicKey
                    address = Base58.encode(account.publicKey)
                    persistSession()
                    Log.i(TAG, "connect(): SUCCESS addr=$address")
                    val ctx = appContext
                    if (ctx != null) {
                        walletScope.launch(Dispatchers.IO) {
                            SubscriptionGate.refreshEntitlementFromBackend(ctx)
                        }
                    }
                    // The assertion holds because address was assigned from Base58.encode just
                    // above.
                    Result.success(address!!)
                }
                is TransactionResult.NoWalletFound -> {
                    Log.w(TAG, "connect(): NoWalletFound")
                    Result.failure(WalletError.NoWallet)
                }
                is TransactionResult.Failure -> {
                    Log.w(TAG, "connect(): Failure ${result.e.javaClass.simpleName}: ${result.e.message}")
                    // Classifies the failure by exception type or message text, so any message
                    // matched by isUserCancel becomes Cancelled.
                    if (isUserCancel(result.e)) {
                        Result.failure(WalletError.Cancelled)
                    } else {
                        Result.failure(
                            WalletError.Failed(result.e.message ?: tr("Wallet error", "Ошибка кошелька", "钱包错误")),
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            // Rethrown so cancellation of the calling coroutine propagates instead of being
            // reported as Failed.
            if (e is CancellationException) throw e
            Log.e(TAG, "connect(): threw ${e.javaClass.simpleName}: ${e.message}", e)
            return Result.failure(WalletError.Failed(e.message ?: e.javaClass.simpleName))
        }
    }

    /**
     * Asks the connected wallet to sign an arbitrary message (detached signature)
     * and returns the first signature.
     */
    suspend fun signMessage(message: ByteArray): Result<ByteArray> {
        // Both a sender and a connected key are required; the key is also passed as the signing
        // address.
        val s = sender ?: return Result.failure(WalletError.NotInitialized)
        val pk = publicKey ?: return Result.failure(WalletError.NotConnected)
        return when (
            val result = guarded {
                adapter.transact(s) { operations, _ ->
                    operations.signMessagesDetached(
                        messages = arrayOf(message),
                        addresses = arrayOf(pk),
                    )
                }
            }
        ) {
            // Null means the dismissal signal completed before the wallet answered.
            null -> Result.failure(WalletError.Cancelled)
            is TransactionResult.Success -> {
                val raw = result.payload as MobileWalletAdapterClient.SignMessagesResult
                // Only one message is sent, so the first signature of the first entry is taken.
                val sig = raw.messages.firstOrNull()?.signatures?.firstOrNull()
                if (sig == null) {
                    Result.failure(
                        WalletError.Failed(
                            tr("Wallet returned no signature", "Кошелёк не вернул подпись", "钱包未返回签名"),
                        ),
                    )
                } else {
                    Result.success(sig)
                }
            }
            is TransactionResult.NoWalletFound -> Result.failure(WalletError.NoWallet)
            is TransactionResult.Failure -> when {
                isUserCancel(result.e) -> Result.failure(WalletError.Cancelled)
                else -> Result.failure(
                    WalletError.Failed(
                        result.e.message ?: tr("Signing failed", "Подпись не удалась", "签名失败"),
                    ),
                )
            }
        }
    }

    /**
     * Has the wallet sign and send the transaction; returns the base58 txid.
     */
    suspend fun signAndSend(transaction: ByteArray): Result<String> {
        val s = sender ?: return Result.failure(WalletError.NotInitialized)
        if (publicKey == null) return Result.failure(WalletError.NotConnected)
        // Drop the cached token before the call; the token the adapter holds afterwards is persisted on success.
        authToken = null
        // runCatching absorbs any exception the adapter's token setter might throw.
        runCatching { adapter.authToken = null }
        return when (
            val result = guarded {
                adapter.transact(s) { operations, _ ->
                    operations.signAndSendTransactions(arrayOf(transaction))
                }
            }
        ) {
            null -> Result.failure(WalletError.Cancelled)
            is TransactionResult.Success -> {
                val raw = result.payload as MobileWalletAdapterClient.SignAndSendTransactionsResult
                // The first signature returned is used as the txid and encoded to base58 below.
                val txid = raw.signatures.firstOrNull()
                    ?: return Result.failure(
                        WalletError.Failed(
                            tr("Wallet returned no txid", "Кошелёк не вернул txid", "钱包未返回 txid"),
                        ),
                    )
                // Persist the token the adapter holds after this round-trip, if any.
                runCatching {
                    val t = adapter.authToken
                    if (t != null) {
                        authToken = t
                        persistSession()
                    }
                }
                Result.success(Base58.encode(txid))
            }
            is TransactionResult.NoWalletFound -> Result.failure(WalletError.NoWallet)
            is TransactionResult.Failure -> when {
                isUserCancel(result.e) -> Result.failure(WalletError.Cancelled)
                else -> Result.failure(
                    WalletError.Failed(
                        result.e.message ?: tr("Send failed", "Отправка не удалась", "发送失败"),
                    ),
                )
            }
        }
    }

    /**
     * Has the wallet sign the transaction without sending it; returns the signed bytes.
     */
    suspend fun signTransaction(transaction: ByteArray): Result<ByteArray> {
        val s = sender ?: return Result.failure(WalletError.NotInitialized)
        // Unlike signMessage, only the presence of a key is checked; the key itself is not passed
        // to the wallet.
        if (publicKey == null) return Result.failure(WalletError.NotConnected)
        return when (
            val result = guarded {
                adapter.transact(s) { operations, _ ->
                    operations.signTransactions(arrayOf(transaction))
                }
            }
        ) {
            null -> Result.failure(WalletError.Cancelled)
            is TransactionResult.Success -> {
                val raw = result.payload as MobileWalletAdapterClient.SignPayloadsResult
                // One transaction is sent, so the first signed payload is the result.
                val signed = raw.signedPayloads.firstOrNull()
                    ?: return Result.failure(
                        WalletError.Failed(
                            tr("Wallet returned no signed transaction", "Кошелёк не вернул подписанную транзакцию", "钱包未返回已签名交易"),
                        ),
                    )
                // Persist the token the adapter holds after this round-trip, if any.
                runCatching {
                    val t = adapter.authToken
                    if (t != null) {
                        authToken = t
                        persistSession()
                    }
                }
                Result.success(signed)
            }
            is TransactionResult.NoWalletFound -> Result.failure(WalletError.NoWallet)
            is TransactionResult.Failure -> when {
                isUserCancel(result.e) -> Result.failure(WalletError.Cancelled)
                else -> Result.failure(
                    WalletError.Failed(
                        result.e.message ?: tr("Signing failed", "Подпись не удалась", "签名失败"),
                    ),
                )
            }
        }
    }

    /**
     * CancellationException always counts as a user cancel. Otherwise the lowercased message is
     * searched for fixed substrings. Example: "User declined" becomes "user declined" and matches
     * "declin". A null message becomes "", matches nothing, and the caller reports Failed.
     */
    private fun isUserCancel(e: Throwable): Boolean {
        if (e is CancellationException) return true
        val m = (e.message ?: "").lowercase()
        return m.contains("declin") || m.contains("cancel") ||
            m.contains("reject") || m.contains("dismiss") ||
            m.contains("denied") || m.contains("abort") ||
            m.contains("not authorized") || m.contains("user")
    }

    /**
     * Clears the in-memory session and swaps in a new adapter. clear() empties the whole
     * "prism_wallet" file, not just the two keys.
     */
    fun disconnect() {
        authToken = null
        publicKey = null
        address = null
        runCatching { adapter.authToken = null }
        adapter = newAdapter()
        walletPrefs()?.edit()?.clear()?.apply()
    }

    /**
     * Returned inside Result.failure. The object cases are singletons, so callers can match them
     * with is or ==. Their message is recomputed through tr on each access.
     */
    sealed class WalletError : Exception() {
        object NoWallet : WalletError() {
            override val message: String
                get() = tr(
                    "No Solana wallet on device (Seed Vault / MWA)",
                    "На устройстве нет Solana-кошелька (Seed Vault / MWA)",
                    "设备上没有 Solana 钱包（Seed Vault / MWA）",
                )
        }
        object Cancelled : WalletError() {
            override val message: String
                get() = tr("Cancelled", "Отменено", "已取消")
        }
        object NotInitialized : WalletError() {
            override val message: String
                get() = tr("Wallet not initialized", "Кошелёк не инициализирован", "钱包未初始化")
        }
        object NotConnected : WalletError() {
            override val message: String
                get() = tr("Wallet not connected", "Кошелёк не подключён", "钱包未连接")
        }
        /**
         * Carries the wallet's exception message, or the fallback text the caller passed.
         */
        class Failed(override val message: String) : WalletError()
    }

    /**
     * Keys in the "prism_wallet" preferences, shared by ensureWalletLoaded, attach and
     * persistSession.
     */
    private const val KEY_AUTH_TOKEN = "auth_token"
    private const val KEY_ADDRESS = "address"
    private const val TAG = "WalletMgr"
}
