/*
 * Talks to a payment backend and an account API to buy, check and redeem subscriptions and to
 * report traffic, with every backend call going through one shared OkHttp client. The wallet
 * payment path runs prepare, an optional Shield review, wallet signing, broadcast, and then
 * repeated verify calls with the same quote and txid. The external checkout path instead opens a
 * payment page and polls the account until its expiry moves forward. Wallet-scoped calls read
 * WalletManager.address and stop early when it is null, returning null, a failure or an error code
 * depending on the method.
 */
package club.telvilix.vpn.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import club.telvilix.vpn.data.ShieldClient
import club.telvilix.vpn.data.SubscriptionManager
import club.telvilix.vpn.ui.activateVpnKey
import club.telvilix.vpn.ui.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * On-chain subscription payment, code redemption and usage reporting against the payment backend.
 */
object PaymentManager {

    /**
     * Every backend endpoint is built as BASE plus a path or query, and the wallet address is
     * inserted into query strings as it is.
     */
    private const val BASE = "https://api.payments.example/api/v1/payment"
    private val JSON = "application/json".toMediaType()

    /**
     * Errors that pay reports through Result.failure, since its runCatching turns thrown
     * exceptions into failures; Failed carries either server text or a localized local message.
     */
    sealed class PaymentError : Exception() {
        object NotConnected : PaymentError() {
            /**
             * The message is a getter, so tr picks the English, Russian or Chinese text each time
             * it is read rather than once.
             */
            override val message get() = tr(
                "Wallet not connected",
                "Кошелёк не подключён",
                "钱包未连接"
            )
        }
        class Failed(override val message: String) : PaymentError()
    }

    /**
     * Fields map to the usdc, sol and sol_usd keys, and a missing key reads as 0.0.
     */
    data class Balances(val usdc: Double, val sol: Double, val solUsd: Double)

    /**
     * Returns null without a wallet or when the call or JSON parsing throws. The HTTP status is
     * not checked, so a JSON error body without these keys gives all zeros.
     */
    suspend fun balances(): Balances? {
        val wallet = WalletManager.address ?: return null
        return runCatching {
            withContext(Dispatchers.IO) {
                val req = Request.Builder()
                    .url("$BASE/balance?wallet=$wallet")
                    .get().build()
                // use closes the response and its body even when parsing throws.
                http.newCall(req).execute().use { r ->
                    val j = JSONObject(r.body?.string().orEmpty())
                    Balances(
                        j.optDouble("usdc", 0.0),
                        j.optDouble("sol", 0.0),
                        j.optDouble("sol_usd", 0.0)
                    )
                }
            }
        }.getOrNull()
    }

    /**
     * Live SOL/USD price from CoinGecko; null on failure or a non-positive price.
     */
    suspend fun solUsdQuick(): Double? = runCatching {
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("https://api.coingecko.com/api/v3/simple/price?ids=solana&vs_currencies=usd")
                .get().build()
            // optJSONObject gives null when "solana" is absent, and takeIf drops the 0.0 default,
            // so both cases end as null.
            http.newCall(req).execute().use { r ->
                JSONObject(r.body?.string().orEmpty())
                    .optJSONObject("solana")?.optDouble("usd", 0.0)?.takeIf { it > 0.0 }
            }
        }
    }.getOrNull()

    /**
     * Result of a payment attempt or status poll. [pending] means the transaction was sent
     * but could not be verified yet; [vpnKey] is null when the server returned none.
     */
    data class PaymentResult(
        val active: Boolean,
        val tier: String,
        val expireAt: Long,
        val pending: Boolean = false,
        val vpnKey: String? = null,
    )

    // Dedicated client for the payment API with tight connect/read/call timeouts and a small pool.
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .connectionPool(ConnectionPool(2, 5, TimeUnit.SECONDS))
        .addInterceptor { chain ->
            // Retry once with "Connection: close" when the first attempt fails with an
            // IOException, e.g. on a pooled connection the server already closed.
            val req = chain.request()
            // The first interceptor added runs outermost, so this retry wraps the logging
            // interceptor below; a failed first attempt is logged as FAILED and the retry is
            // logged again. An exception from the retry itself propagates.
            try {
                chain.proceed(req)
            } catch (e: IOException) {
                Log.w("PayHttp", "${req.method} ${req.url.encodedPath} stale-retry after ${e.javaClass.simpleName}")
                chain.proceed(req.newBuilder().header("Connection", "close").build())
            }
        }
        .addInterceptor { chain ->
            // Logs method, path, status and duration of each call (never bodies).
            val req = chain.request()
            // Wall-clock milliseconds, used only for the duration shown in the log line.
            val t0 = System.currentTimeMillis()
            try {
                val r = chain.proceed(req)
                Log.i("PayHttp", "${req.method} ${req.url.encodedPath} -> ${r.code} in ${System.currentTimeMillis() - t0}ms")
                r
            } catch (e: Exception) {
                Log.w("PayHttp", "${req.method} ${req.url.encodedPath} FAILED in ${System.currentTimeMillis() - t0}ms: ${e.javaClass.simpleName}: ${e.message}")
                // Rethrown so that the retry interceptor above still sees the IOException.
                throw e
            }
        }
        .build()

    /**
     * Blocking call, so callers run it inside Dispatchers.IO. A body that is not JSON, including
     * an empty one, becomes Failed with the status code; an HTML 502 page, for example, gives
     * "Server returned non-JSON (502)".
     */
    private fun post(path: String, body: JSONObject): JSONObject {
        val req = Request.Builder().url("$BASE/$path")
            .post(body.toString().toRequestBody(JSON)).build()
        http.newCall(req).execute().use { r ->
            val t = r.body?.string()
            return runCatching { JSONObject(t ?: "") }.getOrElse {
                throw PaymentError.Failed(
                    tr(
                        "Server returned non-JSON (${r.code})",
                        "Сервер вернул не-JSON (${r.code})",
                        "服务器返回非 JSON（${r.code}）"
                    )
                )
            }.also {
                // Only a non-2xx response with an "error" key throws; a non-2xx JSON body without
                // it is returned to the caller as if it succeeded.
                if (!r.isSuccessful && it.has("error")) throw PaymentError.Failed(it.optString("error"))
            }
        }
    }

    /**
     * months and totalUsd are passed unchanged to prepare. Exceptions thrown inside runCatching,
     * PaymentError or JSON errors alike, come back as Result.failure.
     */
    suspend fun pay(
        planId: String, currency: String, months: Int = 1, totalUsd: Double = 0.0,
        reviewTx: (suspend (ShieldClient.InspectResult) -> Boolean)? = null,
    ): Result<PaymentResult> {
        val wallet = WalletManager.address ?: return Result.failure(PaymentError.NotConnected)
        return runCatching {
            // 1) backend builds the unsigned transfer transaction for the chosen plan.
            val prep = withContext(Dispatchers.IO) {
                post("prepare", JSONObject().put("currency", currency).put("wallet", wallet)
                    .put("plan_id", planId).put("months", months).put("total_usd", totalUsd))
            }
            // getString throws when the key is missing, which ends pay with a failure before
            // anything is signed.
            val quoteId = prep.getString("quote_id")
            val txB64 = prep.getString("transaction")
            // The Base64 text goes to Shield as it is, and the decoded bytes go to the wallet for
            // signing.
            val unsignedTx = Base64.decode(txB64, Base64.DEFAULT)
            // Optional Shield inspection of the unsigned transaction; the caller decides whether to go on.
            if (reviewTx != null) {
                // When inspection throws, an UNKNOWN placeholder result is built so that reviewTx
                // is still asked rather than skipped.
                val inspection = runCatching { ShieldClient.inspectTx(txB64, wallet, "wallet-origin.example") }
                    .getOrElse {
                        ShieldClient.InspectResult(
                            ShieldClient.Verdict.UNKNOWN, 0, "transaction-firewall",
                            listOf("Shield inspection unavailable")
                        )
                    }
                // A false answer stops the flow before signing, so no transaction exists yet.
                if (!reviewTx(inspection)) throw PaymentError.Failed(tr("Cancelled after Shield review", "Отменено после проверки Shield", "Shield 审查后已取消"))
            }

            // 2) wallet signs, then the backend broadcasts the signed transaction and returns its txid.
            val signResult = WalletManager.signTransaction(unsignedTx)
            // Cancelled is checked first so the user sees "Payment cancelled" instead of the
            // wallet's own error text.
            if (signResult.exceptionOrNull() is WalletManager.WalletError.Cancelled)
                throw PaymentError.Failed(tr("Payment cancelled", "Платёж отменён", "支付已取消"))
            val signed = signResult
                .getOrElse { throw PaymentError.Failed(it.message ?: tr("Signing failed", "Подпись не удалась", "签名失败")) }
            // NO_WRAP keeps the Base64 on one line inside the JSON field.
            val signedB64 = Base64.encodeToString(signed, Base64.NO_WRAP)
            // Without a txid the transaction was not sent, so nothing was charged.
            val txid = withContext(Dispatchers.IO) {
                // Any broadcast error, including Failed from post, and any blank txid both
                // collapse to null and produce the single "funds not charged" message.
                runCatching { post("broadcast", JSONObject().put("signed_tx", signedB64)).optString("txid") }
                    .getOrNull()?.takeIf { it.isNotBlank() }
            } ?: throw PaymentError.Failed(
                tr(
                    "Couldn't send the transaction (funds not charged)",
                    "Не удалось отправить транзакцию (средства не списаны)",
                    "无法发送交易（未扣款）"
                )
            )

            // 3) verify the payment with the same txid, retrying up to 8 times 3 s apart
            //    before reporting it as pending.
            repeat(8) { attempt ->
                val verify = JSONObject()
                    .put("quote_id", quoteId).put("wallet", wallet).put("txid", txid)
                val r = withContext(Dispatchers.IO) { post("verify", verify) }
                // A missing "active" key reads as false, so polling goes on.
                if (r.optBoolean("active"))
                    // return@runCatching leaves the retry loop with a success; a blank vpn_key is
                    // stored as null.
                    return@runCatching PaymentResult(
                        true, r.optString("tier"), r.optLong("expire_at"),
                        vpnKey = r.optString("vpn_key", null)?.takeIf { it.isNotBlank() }
                    )
                // No wait follows the last attempt: eight calls with seven 3 s pauses, about 21 s
                // plus request time, before pending is returned.
                if (attempt < 7) delay(3000)
            }
            // Sent but not verified yet.
            PaymentResult(false, "", 0, pending = true)
        }
    }

    /**
     * External checkout (crypto or card): creates the payment for the plan on the account API,
     * opens its page, then polls the account until the payment is credited and stores the expiry
     * and the account's key. Null on success, else the text to show.
     */
    suspend fun checkout(context: Context, authJwt: String?, method: String, months: Int): String? {
        // Uses the signed-in account token rather than the wallet, so no wallet connection is
        // needed.
        val token = authJwt ?: return tr("Please sign in first", "Сначала войдите", "请先登录")
        // Expiry before paying, the baseline that proves a new payment. If the fetch fails it is
        // 0, and the first active account with any positive expiry is accepted.
        val before = AuthApi.getAccount(token).getOrNull()?.expireMs ?: 0L
        // The plan id comes from the month count, for example months = 3 gives "basic_3m".
        val payUrl = AuthApi.createExternalPayment(token, method, "basic_${months}m")
            .getOrElse { return it.message ?: tr("Checkout failed", "Ошибка оплаты", "支付失败") }
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Polled 5 s apart for up to 10 minutes: once paid, the account is active with a later expiry.
        val paid = withContext(Dispatchers.IO) {
            var account: AuthApi.AccountInfo? = null
            // 120 rounds of 5 s is 600 s, or 10 minutes; each round waits before checking, so the
            // first check happens 5 s after the page opens.
            for (attempt in 0 until 120) {
                delay(5_000)
                account = AuthApi.getAccount(token).getOrNull()?.takeIf { it.active && it.expireMs > before }
                if (account != null) break
            }
            account
        } ?: return tr("Payment not confirmed yet", "Платёж ещё не подтверждён", "支付尚未确认")
        // These three steps run only after a confirmed payment, so the stored expiry and the
        // activated key come from the same account reading.
        SubscriptionGate.refreshAccountEntitlement(context)
        SubscriptionManager.setExpireAt(context, paid.expireMs, source = method)
        activateVpnKey(context, paid.vpnKey)
        return null
    }

    /** Poll the subscription; null without a wallet or on error. */
    suspend fun status(): PaymentResult? {
        // Same null rules as balances. pending is always false here because this only reads the
        // current state.
        val wallet = WalletManager.address ?: return null
        return runCatching {
            withContext(Dispatchers.IO) {
                val req = Request.Builder()
                    .url("$BASE/status?wallet=$wallet")
                    .get().build()
                http.newCall(req).execute().use { r ->
                    val j = JSONObject(r.body?.string() ?: "")
                    PaymentResult(
                        active = j.optBoolean("active"),
                        tier = j.optString("tier"),
                        expireAt = j.optLong("expire_at"),
                        pending = false,
                        vpnKey = j.optString("vpn_key", null)?.takeIf { it.isNotBlank() },
                    )
                }
            }
        }.getOrNull()
    }

    /**
     * error holds "no_wallet", "network", the server's error text or "redeem_failed", and it is
     * null only when ok is true.
     */
    data class RedeemResult(val ok: Boolean, val tier: String, val expireAt: Long, val error: String?)

    /** Redeem a code on the server; grants the subscription server-side. */
    suspend fun redeem(code: String): RedeemResult {
        val wallet = WalletManager.address ?: return RedeemResult(false, "", 0, "no_wallet")
        return runCatching {
            withContext(Dispatchers.IO) {
                val body = JSONObject().put("wallet", wallet).put("code", code).toString()
                    .toRequestBody("application/json".toMediaType())
                val req = Request.Builder()
                    .url("$BASE/redeem")
                    .post(body).build()
                http.newCall(req).execute().use { r ->
                    val j = JSONObject(r.body?.string() ?: "")
                    // Success needs both a 2xx status and active = true; the tier defaults to
                    // "basic" when the server omits it.
                    if (r.isSuccessful && j.optBoolean("active"))
                        RedeemResult(true, j.optString("tier", "basic"), j.optLong("expire_at"), null)
                    else RedeemResult(false, "", 0, j.optString("error", "redeem_failed"))
                }
            }
        }.getOrElse { RedeemResult(false, "", 0, "network") }
    }

    /**
     * Keys are read in camelCase, unlike the snake_case keys of the other endpoints, and missing
     * keys read as 0.
     */
    data class UsageInfo(val usedBytes: Long, val downBytes: Long, val upBytes: Long, val resetEpoch: Long)

    /** Get current usage WITHOUT adding any delta. */
    suspend fun getUsage(): UsageInfo? {
        /**
         * Returns null without a wallet or on any request or parse error.
         */
        val wallet = WalletManager.address ?: return null
        return runCatching {
            withContext(Dispatchers.IO) {
                val req = Request.Builder()
                    .url("$BASE/usage?wallet=$wallet")
                    .get().build()
                http.newCall(req).execute().use { r ->
                    val j = JSONObject(r.body?.string() ?: "")
                    UsageInfo(
                        usedBytes = j.optLong("usedBytes"),
                        downBytes = j.optLong("downBytes"),
                        upBytes = j.optLong("upBytes"),
                        resetEpoch = j.optLong("resetEpoch"),
                    )
                }
            }
        }.getOrNull()
    }

    /**
     * Returns the server's totals after applying the deltas, or null without a wallet, on error,
     * or when there is nothing to send.
     */
    suspend fun reportUsage(deltaDown: Long, deltaUp: Long): UsageInfo? {
        val wallet = WalletManager.address ?: return null
        // The report is skipped only when both deltas are zero or negative; (0, 512) is still
        // sent.
        if (deltaDown <= 0 && deltaUp <= 0) return null
        return runCatching {
            withContext(Dispatchers.IO) {
                val body = JSONObject()
                    .put("wallet", wallet)
                    .put("deltaDown", deltaDown)
                    .put("deltaUp", deltaUp)
                // Goes through post, so a server "error" on a non-2xx response throws Failed,
                // which the getOrNull below turns into null.
                val req = post("usage", body)
                UsageInfo(
                    usedBytes = req.optLong("usedBytes"),
                    downBytes = req.optLong("downBytes"),
                    upBytes = req.optLong("upBytes"),
                    resetEpoch = req.optLong("resetEpoch"),
                )
            }
        }.getOrNull()
    }
}
