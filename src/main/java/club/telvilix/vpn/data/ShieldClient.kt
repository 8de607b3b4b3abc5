/*
 * Sends requests to a remote inspection API over HTTPS and maps the JSON replies into the Kotlin
 * data classes declared here. The three inspect functions build a JSON body, send it through
 * postJson on the IO dispatcher, and turn the verdict string into a Verdict with parseVerdict.
 * getHealth reads through getObject. Both helpers throw IllegalStateException on a non-2xx status,
 * so callers of those functions must handle that exception. syncBlocklist works differently: it
 * catches every Throwable and reports false, and it keeps the downloaded list in the app cache
 * directory with its version in shared preferences.
 */
package club.telvilix.vpn.data

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object ShieldClient {
    private const val SHIELD_ENABLED = true
    private const val BASE_URL = "https://api.backend.example:18443/v1/"
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is shared by every call. When a server stalls past these timeouts, the call fails
     * with an IOException. getObject and postJson let that exception propagate, while
     * syncBlocklist turns it into false.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .build()

    // ── Verdicts ────────────────────────────────────────────────
    enum class Verdict { ALLOW, WARN, BLOCK, UNKNOWN }

    /**
     * Shared result shape for all three inspect functions. confidence falls back to 0 when the
     * reply lacks it, and reasons can be empty.
     */
    data class InspectResult(
        val verdict: Verdict,
        val confidence: Int,
        val source: String,
        val reasons: List<String>
    )

    data class WalletEnrollment(
        val address: String,
        val status: String,
        val webhookId: String?,
        val enrolledAt: Long,
        val updatedAt: Long,
        val lastSeenAt: Long?,
        val txCount: Long
    )

    data class HeliusSubscription(
        val configured: Boolean,
        val webhookId: String?,
        val message: String
    )

    data class EnrollmentResult(
        val enrollment: WalletEnrollment,
        val heliusSubscription: HeliusSubscription
    )

    data class HealthComponent(
        val component: String,
        val status: String,
        val summary: String,
        val details: String?
    )

    data class HealthSnapshot(
        val overallStatus: String,
        val latencyMs: Long?,
        val inFlightRequests: Long?,
        val pendingJobs: Long?,
        val components: List<HealthComponent>,
        val providerReachability: Map<String, Boolean>,
        val cacheStats: Map<String, Long?>
    )

    data class SubscriptionStatus(
        val active: Boolean,
        val tier: String,
        val throttled: Boolean,
        val throttleMbps: Double?,
        val expiresAt: String?,
        val rejectReason: String?,
        val fupUsedBytes: Long?,
        val fupQuotaBytes: Long?,
        val fupRemainingBytes: Long?
    )

    class ShieldDisabledException : IllegalStateException("Shield backend is disabled")

    data class Alert(
        val id: Long,
        val wallet: String,
        val severity: String,
        val reason: String,
        val txSig: String,
        val timestamp: Long,
        val dismissedAt: Long?
    )

    // ── Inspection endpoints ─────────────────────────────────────
    suspend fun inspectDomain(domain: String, sourceApp: String? = null): InspectResult =
        withContext(Dispatchers.IO) {
            /**
             * When sourceApp is null, the source_app key is left out entirely rather than sent as
             * a JSON null.
             */
            val reqBody = JSONObject().apply {
                put("domain", domain)
                if (sourceApp != null) put("source_app", sourceApp)
            }
            /**
             * postJson blocks the thread until the reply arrives, which is why the body runs
             * inside withContext(Dispatchers.IO).
             */
            val json = postJson("inspect/domain", reqBody)
            /**
             * Domain replies carry "reasons" as an array of objects. toReasonSummaries prefers
             * each object's summary and falls back to its code.
             */
            InspectResult(
                verdict    = parseVerdict(json.optString("verdict")),
                confidence = json.optInt("confidence", 0),
                source     = json.optString("source"),
                reasons    = toReasonSummaries(json.optJSONArray("reasons"))
            )
        }

    suspend fun inspectRecipient(candidate: String, clipboardAddress: String? = null): InspectResult =
        withContext(Dispatchers.IO) {
            val reqBody = JSONObject().apply {
                put("candidate", candidate)
                // trusted_recipients is always sent, and always as an empty array.
                put("trusted_recipients", JSONArray())
                if (clipboardAddress != null) put("clipboard_address", clipboardAddress)
            }
            val json = postJson("inspect/recipient", reqBody)
            // Confidence and the reason text are nested under recipient_assessment. If that object
            // is missing, the result has confidence 0 and no reasons.
            InspectResult(
                verdict    = parseVerdict(json.optString("verdict")),
                confidence = json.optJSONObject("recipient_assessment")?.optInt("confidence", 0) ?: 0,
                source     = "recipient-guard",
                reasons    = buildList {
                    // At most one reason is produced here: the assessment summary, and only when
                    // it is not blank.
                    json.optJSONObject("recipient_assessment")?.optString("summary")
                        ?.takeIf { it.isNotBlank() }?.let { add(it) }
                }
            )
        }

    suspend fun inspectTx(
        txBase64: String,
        walletPubkey: String?,
        dappDomain: String? = null,
        rpcHost: String = "mainnet.helius-rpc.com",
        rpcMethod: String = "sendTransaction"
    ): InspectResult = withContext(Dispatchers.IO) {
        // rpc_host and rpc_method are always sent, using the default values unless the caller
        // overrides them. wallet_pubkey and dapp_domain are added only when non-null.
        val reqBody = JSONObject().apply {
            put("rpc_host", rpcHost)
            put("rpc_method", rpcMethod)
            put("tx_base64", txBase64)
            if (walletPubkey != null) put("wallet_pubkey", walletPubkey)
            if (dappDomain != null) put("dapp_domain", dappDomain)
        }
        // Transaction replies list reasons as plain strings under reason_codes, so toReasonStrings
        // is used instead of toReasonSummaries.
        val json = postJson("inspect/tx", reqBody)
        InspectResult(
            verdict    = parseVerdict(json.optString("verdict")),
            confidence = json.optInt("confidence", 0),
            source     = "transaction-firewall",
            reasons    = toReasonStrings(json.optJSONArray("reason_codes"))
        )
    }

    // ── Health ────────────────────────────────────────────────────
    suspend fun getHealth(): HealthSnapshot = withContext(Dispatchers.IO) {
        val json       = getObject("health")
        // The reply may nest components and status under component_states. If that object is
        // absent, the same keys are read from the top-level object, so both reply shapes parse.
        val c          = json.optJSONObject("component_states") ?: json
        val queueDepth = json.optJSONObject("queue_depth")
        val arr        = c.optJSONArray("components")
        val components = buildList<HealthComponent> {
            if (arr != null) for (idx in 0 until arr.length()) {
                // getJSONObject throws JSONException when an array element is not an object, and
                // that fails the whole getHealth call.
                val item = arr.getJSONObject(idx)
                add(HealthComponent(
                    component = item.optString("component"),
                    status    = item.optString("status"),
                    summary   = item.optString("summary"),
                    details   = item.optNullableString("details")
                ))
            }
        }
        // Only keys present in provider_reachability appear in the map. A value that is not a
        // boolean becomes false.
        val providerReachability = mutableMapOf<String, Boolean>().also { map ->
            val obj = json.optJSONObject("provider_reachability")
            obj?.keys()?.forEach { key ->
                map[key] = obj.optBoolean(key, false)
            }
        }
        val cacheStats = mutableMapOf<String, Long?>().also { map ->
            val obj = json.optJSONObject("cache_stats")
            obj?.keys()?.forEach { key ->
                map[key] = if (obj.isNull(key)) null else obj.optLong(key)
            }
        }
        // overall_status is preferred, then status, then "". When queue_depth is absent, both
        // counts are null. When queue_depth is present but a key is missing, that count is 0.
        // latencyMs is always null here.
        HealthSnapshot(
            overallStatus         = c.optString("overall_status", c.optString("status", "")),
            latencyMs             = null,
            inFlightRequests      = queueDepth?.optLong("in_flight_requests"),
            pendingJobs           = queueDepth?.optLong("pending_jobs"),
            components            = components,
            providerReachability  = providerReachability,
            cacheStats            = cacheStats
        )
    }

    // ── Wallet enrollment ─────────────────────────────────────────
    suspend fun enrollWallet(address: String): EnrollmentResult {
        return EnrollmentResult(
            enrollment = WalletEnrollment(
                address   = address,
                status    = "inspection",
                webhookId = null,
                enrolledAt = 0L,
                updatedAt  = 0L,
                lastSeenAt = null,
                txCount    = 0L
            ),
            heliusSubscription = HeliusSubscription(
                configured = false,
                webhookId  = null,
                message    = "inspection backend"
            )
        )
    }

    suspend fun getAlerts(address: String, since: Long? = null): List<Alert> {
        return emptyList()
    }

    suspend fun dismissAlert(id: Long): Boolean {
        return false
    }

    suspend fun registerPush(@Suppress("UNUSED_PARAMETER") token: String): Boolean {
        return false
    }

    suspend fun registerPush(@Suppress("UNUSED_PARAMETER") wallet: String, @Suppress("UNUSED_PARAMETER") token: String, @Suppress("UNUSED_PARAMETER") platform: String = "fcm"): Boolean {
        return false
    }

    // ── Subscription ─────────────────────────────────────────────
    suspend fun getSubscription(wallet: String): SubscriptionStatus {
        return SubscriptionStatus(
            active          = false,
            tier            = "free",
            throttled       = false,
            throttleMbps    = null,
            expiresAt       = null,
            rejectReason    = null,
            fupUsedBytes    = null,
            fupQuotaBytes   = null,
            fupRemainingBytes = null
        )
    }

    // ── Audit log ────────────────────────────────────────────────
    data class AuditEntry(
        val time: String,
        val epochSeconds: Long?,
        val type: String,
        val target: String,
        val verdict: String,
        val reason: String
    )

    suspend fun getAudit(wallet: String, limit: Int = 50): List<AuditEntry> {
        return emptyList()
    }

    // ── Threat database sync ─────────────────────────────────────
    suspend fun syncBlocklist(context: Context): Boolean = withContext(Dispatchers.IO) {
        // The outer catch turns any failure into false, including errors while writing the cache
        // file.
        try {
            val prefs = context.getSharedPreferences("shield_blocklist", Context.MODE_PRIVATE)
            val cached = File(context.cacheDir, "shield-blocklist.txt")
            // If the version check fails or returns a non-2xx status, the result is "". That value
            // can never match the stored version, so a full download follows.
            val remoteVersion = try {
                client.newCall(
                    Request.Builder().url(BASE_URL + "blocklist.version").get().build()
                ).execute().use { r ->
                    if (r.isSuccessful) r.body?.string()?.trim() ?: "" else ""
                }
            } catch (_: Throwable) { "" }
            val localVersion = prefs.getString("version", "") ?: ""
            // The download is skipped only when three things hold: the remote version is known, it
            // equals the stored version, and the cache file exists. false here means nothing new
            // was written.
            if (remoteVersion.isNotEmpty() && remoteVersion == localVersion && cached.exists()) return@withContext false

            client.newCall(
                Request.Builder().url(BASE_URL + "blocklist")
                    .addHeader("Accept-Encoding", "gzip")
                    .get().build()
            ).execute().use { response ->
                if (!response.isSuccessful) return@withContext false
                val body = response.body ?: return@withContext false
                // The request sets Accept-Encoding itself, so OkHttp does not decompress the body
                // transparently. That is why the Content-Encoding header is checked here and gzip
                // is unwrapped by hand.
                val text = if (response.header("Content-Encoding")?.contains("gzip") == true) {
                    GZIPInputStream(body.byteStream()).bufferedReader().use { it.readText() }
                } else {
                    body.string()
                }
                // Too few lines means a truncated or bogus list; keep the cached one.
                if (text.count { it == '\n' } < 100) return@withContext false
                // The cache file is replaced only after the newline check passes, so a short list
                // never overwrites a good one. For example, a body with 99 newlines is rejected,
                // while one with 100 is written.
                cached.writeText(text)
                // The version is saved only after the file has been written. When the remote
                // version is unknown, the stored version stays unchanged, so the next sync
                // downloads the list again.
                if (remoteVersion.isNotEmpty()) prefs.edit().putString("version", remoteVersion).apply()
                true
            }
        } catch (_: Throwable) {
            false
        }
    }

    // ── Helpers ─────────────────────────────────────────────────
    private fun parseVerdict(raw: String?): Verdict = when (raw?.lowercase()) {
        "allow"  -> Verdict.ALLOW
        "warn"   -> Verdict.WARN
        "block"  -> Verdict.BLOCK
        "deny"   -> Verdict.BLOCK
        else     -> Verdict.UNKNOWN
    }

    /**
     * The body is read before the status check so that an error reply's text becomes the exception
     * message. A blank body on success becomes an empty JSONObject, leaving every field at its opt
     * default. Malformed JSON throws JSONException.
     */
    private fun getObject(endpoint: String): JSONObject {
        val req = Request.Builder().url("$BASE_URL$endpoint").get().build()
        client.newCall(req).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException(body.ifBlank { "Shield API ${response.code}" })
            }
            return JSONObject(body.ifBlank { "{}" })
        }
    }

    /**
     * Follows the same contract as getObject: a non-2xx status throws IllegalStateException, and a
     * blank success body parses as an empty object.
     */
    private fun postJson(endpoint: String, payload: JSONObject): JSONObject {
        val req = Request.Builder().url("$BASE_URL$endpoint")
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        client.newCall(req).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException(body.ifBlank { "Shield API ${response.code}" })
            }
            return JSONObject(body.ifBlank { "{}" })
        }
    }

    /**
     * Entries that are not objects are dropped, and so are objects with neither a summary nor a
     * code. For example, [{"summary":"x"},{"code":"y"},"z"] gives ["x","y"].
     */
    private fun toReasonSummaries(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { index ->
            val item = arr.optJSONObject(index)
            when {
                item == null -> ""
                item.optString("summary").isNotBlank() -> item.optString("summary")
                else -> item.optString("code")
            }
        }.filter { it.isNotBlank() }
    }

    /**
     * optString converts non-string elements to text, so a number 5 becomes "5". Blank entries are
     * removed.
     */
    private fun toReasonStrings(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { index -> arr.optString(index) }.filter { it.isNotBlank() }
    }

    /**
     * isNull is true both for a missing key and for a JSON null, so either case gives null.
     * optString alone would return "" for a missing key.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (isNull(name)) null else optString(name)
}
