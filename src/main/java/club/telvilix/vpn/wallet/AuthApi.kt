/*
 * Talks to the account backend's JSON endpoints for sign-in with Telegram, Google, email or a
 * wallet signature, and for account lookup, identity link and unlink, and payment creation. Each
 * public call is a suspend function that switches to Dispatchers.IO and wraps any thrown
 * exception, AuthError included, in a Result. Requests go through one shared OkHttpClient, get a
 * Bearer header when a token is given, and get X-Device-Fp whenever deviceFp is set. initDeviceFp
 * should run before the first call, because the header is read when each request is built and left
 * out while deviceFp is null. Non-2xx replies become AuthError, and JSON replies are mapped into
 * AuthResult or AccountInfo by the parse helpers.
 */
package club.telvilix.vpn.wallet

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Клиент аутентификации аккаунта. Один аккаунт (account_id), к которому
// привязываются Telegram / Google / Email / кошелёк; при входе выдаётся
// session-токен, который дальше идёт как Bearer.

object AuthApi {

    /**
     * Content type used for every request body sent by this object.
     */
    private val JSON: MediaType = "application/json".toMediaType()

    /**
     * One client serves all calls. At most 2 idle connections are kept, and each is dropped after
     * 5 seconds idle. A single call may run up to 45 seconds across all interceptor attempts.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        // retryOnConnectionFailure перепосылает запрос на свежем сокете,
        // если соединение оборвалось.
        .retryOnConnectionFailure(true)
        .connectionPool(okhttp3.ConnectionPool(2, 5, TimeUnit.SECONDS))
        .addInterceptor { chain ->
            val request = chain.request()
            // Holds the most recent IOException so it can be rethrown after the last attempt.
            var wasError: java.io.IOException? = null
            // An IOException on a GET causes a resend, for at most three attempts; other methods
            // fail on the first IOException. For a GET, the caller sees an exception only after the
            // third failure. callTimeout bounds all attempts and pauses together.
            for (attempt in 0 until 3) {
                try {
                    // The first response of any status is returned at once, so a 4xx or 5xx reply
                    // is never retried here; only an IOException leads to another attempt.
                    return@addInterceptor chain.proceed(
                        // Повторы — на свежем сокете; первая попытка идёт
                        // через обычный пул.
                        if (attempt == 0) request
                        else request.newBuilder().header("Connection", "close").build(),
                    )
                } catch (e: java.io.IOException) {
                    // Kept so the final throw reports the failure from the third attempt rather
                    // than a generic error.
                    wasError = e
                    android.util.Log.w(
                        "AuthHttp",
                        "${request.method} ${request.url.encodedPath} " +
                            "attempt ${attempt + 1} failed: ${e.javaClass.simpleName}",
                    )
                    if (request.method != "GET") throw e
                    if (attempt < 2) {
                        // The pause grows with each attempt: 400 ms after the first failure and
                        // 800 ms after the second. There is no pause after the third, because the
                        // loop ends. An interrupt is swallowed so that the next attempt still
                        // runs.
                        try { Thread.sleep(400L * (attempt + 1)) }
                        catch (_: InterruptedException) {}
                    }
                }
            }
            // Reached only after three failed GETs, so wasError is set by then; the fallback
            // exists only to satisfy the nullable type.
            throw wasError ?: java.io.IOException("request_failed")
        }
        .build()

    // sha256 от ANDROID_ID устройства — отправляется заголовком X-Device-Fp.
    // Если ANDROID_ID не прочитан, заголовок не шлём.
    @Volatile
    var deviceFp: String? = null
        private set

    // Инициализация device-fp: sha256(ANDROID_ID) в lowercase hex.
    fun initDeviceFp(context: Context) {
        // A null result from Settings becomes an empty string, so the blank check below covers
        // both the missing and the empty case.
        val id = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: ""
        // Пустой или отсутствующий ANDROID_ID → null.
        deviceFp = if (id.isBlank()) null else sha256Hex(id.toByteArray(Charsets.UTF_8))
    }

    /**
     * Produces 64 lowercase hex characters, two for each of the 32 digest bytes.
     */
    private fun sha256Hex(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        val sb = StringBuilder(digest.size * 2)
        // Masking with 0xff turns the signed byte into the range 0..255. For example, byte -1
        // becomes 255 and is written as "ff" instead of a negative number.
        for (b in digest) sb.append("%02x".format(b.toInt() and 0xff))
        return sb.toString()
    }

    /**
     * The message is a short code rather than prose: the server's error field, or http_<code>,
     * non_json_<code>, nonce_expired, no_pay_url or no_challenge_in_response.
     */
    class AuthError(message: String) : Exception(message)

    /**
     * Only token must be present; accountId and tier fall back to an empty string when the keys
     * are missing.
     */
    data class AuthResult(
        val token: String,
        val accountId: String,
        val tier: String,
        /** Null, если в ответе нет `uuid`. */
        val uuid: String?,
        /** Null, если в ответе нет `vpn_key`. */
        val vpnKey: String?,
    )

    /**
     * One login method linked to an account; verified is false when the key is missing.
     */
    data class IdentityInfo(
        val kind: String,
        val externalId: String,
        val verified: Boolean,
    )

    /**
     * expireMs is epoch milliseconds, and 0 when expires_at is missing, blank or unparsable.
     */
    data class AccountInfo(
        val accountId: String,
        val tier: String,
        val active: Boolean,
        val expireMs: Long,
        val identities: List<IdentityInfo>,
        val vpnKey: String?,
    )

    // body-map в JSON object — null-значения пишутся как JSONObject.NULL.
    private fun mapToJson(map: Map<String, Any?>): JSONObject {
        /**
         * JSONObject.put with a null value removes the key. Writing JSONObject.NULL instead keeps
         * the key in the body with an explicit JSON null.
         */
        val obj = JSONObject()
        for ((k, v) in map) obj.put(k, v ?: JSONObject.NULL)
        return obj
    }

    /**
     * For example, {"error":"bad_code"} with status 400 gives "bad_code". A missing body, a
     * non-JSON body or a blank error with status 502 gives "http_502".
     */
    private fun errorOf(json: JSONObject?, code: Int): AuthError =
        AuthError(json?.optString("error")?.takeIf { it.isNotBlank() } ?: "http_$code")

    /**
     * getString throws JSONException when token is missing, and the caller's runCatching turns
     * that into a failed Result. isNull is true both for a missing key and for JSON null, and a
     * blank string is also turned into null.
     */
    private fun parseAuthResult(json: JSONObject) = AuthResult(
        token = json.getString("token"),
        accountId = json.optString("account_id"),
        tier = json.optString("tier"),
        uuid = if (json.isNull("uuid")) null else json.optString("uuid").takeIf { it.isNotBlank() },
        vpnKey = if (json.isNull("vpn_key")) null else json.optString("vpn_key").takeIf { it.isNotBlank() },
    )

    /**
     * A missing identities array gives an empty list. An element that is not an object makes
     * getJSONObject throw, which fails the whole parse.
     */
    private fun parseIdentities(arr: JSONArray?): List<IdentityInfo> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            IdentityInfo(
                kind = o.optString("kind"),
                externalId = o.optString("external_id"),
                verified = o.optBoolean("verified"),
            )
        }
    }

    private fun parseAccountInfo(json: JSONObject): AccountInfo {
        // optString with a null default returns null for a missing key. Text that Instant.parse
        // rejects maps to 0, the same as a missing field.
        val expiresMs = json.optString("expires_at", null)
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrDefault(0L) } ?: 0L
        return AccountInfo(
            accountId = json.optString("account_id"),
            tier = json.optString("tier"),
            active = json.optBoolean("active", false),
            expireMs = expiresMs,
            identities = parseIdentities(json.optJSONArray("identities")),
            vpnKey = if (json.isNull("vpn_key")) null else json.optString("vpn_key").takeIf { it.isNotBlank() },
        )
    }

    /**
     * Throws IOException on network failure and AuthError on an error status or a non-JSON
     * success. Being a POST, it gets no interceptor retry.
     */
    internal fun postJson(path: String, body: JSONObject, bearer: String? = null): JSONObject {
        val request = Request.Builder()
            .url("https://api.service.example" + path)
            .post(body.toString().toRequestBody(JSON))
            .apply {
                if (bearer != null) header("Authorization", "Bearer $bearer")
                val fp = deviceFp
                if (fp != null) header("X-Device-Fp", fp)
            }
            .build()
        http.newCall(request).execute().use { response ->
            val payload = response.body?.string()
            // An empty or non-JSON body becomes null instead of throwing, so an error status can
            // still be reported through errorOf.
            val json = runCatching { JSONObject(payload ?: "") }.getOrNull()
            // The status is checked before the JSON, so an error reply with a non-JSON body yields
            // http_<code> and not non_json_<code>.
            if (!response.isSuccessful) throw errorOf(json, response.code)
            // A 2xx reply whose body is not a JSON object fails, for example as non_json_200.
            return json ?: throw AuthError("non_json_${response.code}")
        }
    }

    /**
     * Always sends a bearer token. As a GET it gets up to three attempts from the interceptor.
     */
    private fun getJson(path: String, bearer: String): JSONObject {
        val request = Request.Builder()
            .url("https://api.service.example" + path)
            .header("Authorization", "Bearer $bearer")
            .apply {
                val fp = deviceFp
                if (fp != null) header("X-Device-Fp", fp)
            }
            .get()
            .build()
        http.newCall(request).execute().use { response ->
            val payload = response.body?.string()
            val json = runCatching { JSONObject(payload ?: "") }.getOrNull()
            if (!response.isSuccessful) throw errorOf(json, response.code)
            return json ?: throw AuthError("non_json_${response.code}")
        }
    }

    // ── основные login-вызовы ──────────────────────────────────────────────

    // Login Telegram. `payload` уходит в тело запроса как есть.
    suspend fun loginTelegram(payload: Map<String, Any?>): Result<AuthResult> =
        runCatching {
            withContext(Dispatchers.IO) {
                // The map is converted key by key, so nested values are passed to JSONObject.put
                // unchanged.
                parseAuthResult(postJson("/v1/auth/telegram", mapToJson(payload)))
            }
        }

    // POST /v1/auth/telegram/start { device_fp?, claim_token?, trial? }.
    // Бэк возвращает nonce и deep-link.
    suspend fun telegramAuthStart(isTrial: Boolean = false, token: String? = null): Result<TgAuthStart> =
        runCatching {
            withContext(Dispatchers.IO) {
                val body = JSONObject()
                // The fingerprint is also sent in the body, alongside the X-Device-Fp header that
                // postJson adds.
                deviceFp?.let { body.put("device_fp", it) }
                token?.let { body.put("claim_token", it) }
                if (isTrial) body.put("trial", true)
                val json = postJson("/v1/auth/telegram/start", body)
                // A missing nonce or deep_link makes getString throw, which returns a failed
                // Result.
                TgAuthStart(
                    nonce = json.getString("nonce"),
                    deepLink = json.getString("deep_link"),
                )
            }
        }

    data class TgAuthStart(val nonce: String, val deepLink: String)

    // POST /v1/auth/telegram/poll { nonce }.
    // 202 → ожидание, 200 → авторизован, 410 → nonce истёк.
    suspend fun telegramAuthPoll(nonce: String): Result<Pair<String?, AuthResult>> =
        runCatching {
            /**
             * Builds its own request instead of using postJson, because it must branch on 202 and
             * 410. postJson would return a 202 body as plain success and would turn 410 into a
             * generic error. No bearer is sent.
             */
            withContext(Dispatchers.IO) {
                val body = JSONObject().put("nonce", nonce)
                val request = Request.Builder()
                    .url("https://api.service.example" + "/v1/auth/telegram/poll")
                    .post(body.toString().toRequestBody(JSON))
                    .apply {
                        val fp = deviceFp
                        if (fp != null) header("X-Device-Fp", fp)
                    }
                    .build()
                http.newCall(request).execute().use { resp ->
                    val payload = resp.body?.string()
                    val json = runCatching { JSONObject(payload ?: "") }.getOrNull()
                    when (resp.code) {
                        // In the pending case the first element is null, accountId is empty, and
                        // token holds claim_token, or an empty string when it is absent.
                        202 -> null to
                            // 202 — ожидание: claim_token из ответа (если есть)
                            // кладётся в token.
                            AuthResult(
                                token = json?.optString("claim_token").orEmpty(),
                                accountId = "",
                                tier = "none",
                                uuid = null,
                                vpnKey = null,
                            )
                        200 -> {
                            // A 200 reply must have a JSON body; parseAuthResult also requires its
                            // token field.
                            val authJson = json ?: throw AuthError("non_json_${resp.code}")
                            // Возвращаем claim_token (если есть) и результат входа.
                            authJson.optString("claim_token").takeIf { it.isNotBlank() } to parseAuthResult(authJson)
                        }
                        // A 410 maps to nonce_expired whatever the body contains.
                        410 -> throw AuthError("nonce_expired")
                        else -> throw errorOf(json, resp.code)
                    }
                }
            }
        }

    // Exchange Google id_token.
    suspend fun loginGoogle(idToken: String): Result<AuthResult> =
        runCatching {
            withContext(Dispatchers.IO) {
                val body = JSONObject().put("id_token", idToken)
                // The reply must contain token in the same shape as the other login calls.
                parseAuthResult(postJson("/v1/auth/google", body))
            }
        }

    // Регистрация по Email+пароль.
    suspend fun emailRegister(email: String, password: String): Result<Unit> =
        runCatching {
            withContext(Dispatchers.IO) {
                val body = JSONObject().put("email", email).put("password", password)
                // The reply body is discarded, but it still has to be JSON. A 2xx reply with a
                // non-JSON body fails as non_json_<code>.
                postJson("/v1/auth/email/register", body)
                Unit
            }
        }

    // Повторная отправка письма с кодом подтверждения.
    suspend fun emailResend(email: String): Result<Unit> =
        runCatching {
            withContext(Dispatchers.IO) {
                val body = JSONObject().put("email", email)
                // Returns Unit only when postJson succeeds; an error status arrives as a failed
                // Result carrying the server's error code.
                postJson("/v1/auth/email/resend", body)
                Unit
            }
        }

    // Подтверждение кода из письма; на успех — результат входа.
    suspend fun emailVerify(email: String, code: String): Result<AuthResult> =
        runCatching {
            withContext(Dispatchers.IO) {
                val body = JSONObject().put("email", email).put("code", code)
                // A wrong or expired code shows up as a failed Result with the server's error
                // string.
                parseAuthResult(postJson("/v1/auth/email/verify", body))
            }
        }

    // Email+пароль login.
    suspend fun emailLogin(email: String, password: String): Result<AuthResult> =
        runCatching {
            withContext(Dispatchers.IO) {
                val body = JSONObject().put("email", email).put("password", password)
                parseAuthResult(postJson("/v1/auth/email/login", body))
            }
        }

    // ── account (bearer-required) ──────────────────────────────────────────

    suspend fun getAccount(token: String): Result<AccountInfo> =
        runCatching {
            // Goes through getJson, so network failures are retried up to three times before
            // failing.
            withContext(Dispatchers.IO) { parseAccountInfo(getJson("/v1/account", token)) }
        }

    // Привязать identity к уже залогиненному аккаунту. `proof` — плоский map
    // с полями подтверждения для указанного `provider`.
    suspend fun link(token: String, provider: String, proof: Map<String, Any?>): Result<AccountInfo> =
        runCatching {
            withContext(Dispatchers.IO) {
                // provider is put after the proof fields, so it overwrites any provider key that
                // proof may contain.
                val body = mapToJson(proof).put("provider", provider)
                parseAccountInfo(postJson("/v1/auth/link", body, token))
            }
        }

    // POST /v1/payment/{provider}/create { plan_id }.
    // Возвращает pay_url (или invoice_url) для оплаты.
    suspend fun createExternalPayment(token: String, provider: String, planId: String): Result<String> =
        runCatching {
            withContext(Dispatchers.IO) {
                val body = JSONObject().put("plan_id", planId)
                val json = postJson("/v1/payment/$provider/create", body, token)
                // invoice_url is used only when pay_url is absent. If the chosen value is blank,
                // the call fails with no_pay_url.
                json.optString("pay_url", json.optString("invoice_url", ""))
                    .ifBlank { throw AuthError("no_pay_url") }
            }
        }

    /**
     * Sends the provider name with the bearer token; the reply content is not used.
     */
    suspend fun unlink(token: String, provider: String): Result<Unit> =
        runCatching {
            withContext(Dispatchers.IO) {
                postJson("/v1/auth/unlink", JSONObject().put("provider", provider), token)
                Unit
            }
        }

    // ── Wallet-auth ───────────────────────────────────────────────────────

    // GET /v1/auth/challenge — сервер возвращает challenge для подписи кошельком.
    suspend fun getChallenge(walletPubkey: String): Result<String> =
        runCatching {
            withContext(Dispatchers.IO) {
                // Builds its own GET without a bearer token. Being a GET, it still gets the
                // interceptor's retries.
                val request = Request.Builder()
                    .url("https://api.service.example" + "/v1/auth/challenge?wallet=$walletPubkey")
                    .apply {
                        val fp = deviceFp
                        if (fp != null) header("X-Device-Fp", fp)
                    }
                    .get()
                    .build()
                http.newCall(request).execute().use { response ->
                    val payload = response.body?.string()
                    val json = runCatching { JSONObject(payload ?: "") }.getOrNull()
                    if (!response.isSuccessful) throw errorOf(json, response.code)
                    val body = json ?: throw AuthError("non_json_${response.code}")
                    // A 2xx reply with a missing or blank challenge fails with
                    // no_challenge_in_response.
                    body.optString("challenge").ifBlank { throw AuthError("no_challenge_in_response") }
                }
            }
        }

    // POST /v1/auth/wallet/login { wallet, signature, challenge }.
    suspend fun loginSiws(walletPubkey: String, signatureBase64: String, challenge: String): Result<AuthResult> =
        runCatching {
            withContext(Dispatchers.IO) {
                val body = JSONObject()
                    .put("wallet", walletPubkey)
                    .put("signature", signatureBase64)
                    .put("challenge", challenge)
                // The signature and challenge are sent as given, and the reply is parsed like the
                // other logins.
                parseAuthResult(postJson("/v1/auth/wallet/login", body))
            }
        }
}
