/*
 * Keeps the device's subscription state (expiry in epoch milliseconds, trial and promo-used flags,
 * source and source id) in ezclubDataStore preferences, and exchanges JSON with an HTTP backend to
 * register the device, submit Google Play purchases, start a trial, redeem promo codes and pull
 * the server's view. The read functions are Flows that map each stored preferences emission, and
 * SubscriptionStore.get takes the first snapshot from getSnapshot. submitGooglePurchase and
 * syncSubscription need the bearer token that registerDevice stores under device_token, so
 * registration has to come first. submitGooglePurchase and redeemPromoCode both end by calling
 * syncSubscription and returning a fresh snapshot. syncSubscription, redeemPromoCode and
 * setExpireAt pass expiry numbers through normalizeExpiry, so expiries given in seconds and in
 * milliseconds are both stored in milliseconds.
 */
package club.telvilix.vpn.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Base of the device-token subscription API. */
private const val BACKEND_URL = "https://vpn-service.example/api"

/** Source ids of the stored subscription and a one-shot read of it. */
object SubscriptionStore {
    /**
     * syncSubscription compares the server's source against this id when it decides whether to
     * keep local state.
     */
    const val SOURCE_GOOGLE_PLAY = "google_play"
    /**
     * redeemPromoCode writes this id both as the stored source and as the source of the profiles
     * it builds.
     */
    const val SOURCE_PROMO_CODE = "promo"

    /**
     * Suspends until the store emits its current preferences, then returns that single snapshot,
     * with active computed against the clock at that moment.
     */
    suspend fun get(ctx: Context): SubscriptionSnapshot = SubscriptionManager.getSnapshot(ctx).first()
}

/**
 * Управление подпиской.
 * Хранит срок действия и источник подписки в EzclubDataStore.
 */
object SubscriptionManager {
    /**
     * A missing expiry reads as 0, and every reader treats 0 as expired because it is never
     * greater than the current time.
     */
    private val KEY_EXPIRE_AT = longPreferencesKey("subscription_expire_at")
    private val KEY_IS_TRIAL   = booleanPreferencesKey("is_trial")
    private val KEY_PROMO_USED = booleanPreferencesKey("promo_trial_used")
    private val KEY_SOURCE = stringPreferencesKey("subscription_source")
    private val KEY_SOURCE_ID = stringPreferencesKey("subscription_source_id")

    fun getExpireAt(ctx: Context): Flow<Long> =
        ctx.ezclubDataStore.data.map { it[KEY_EXPIRE_AT] ?: 0L }

    /**
     * The clock is read only when the store emits, so a collected value stays true past the expiry
     * until the next write to the store.
     */
    fun isActive(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { (it[KEY_EXPIRE_AT] ?: 0L) > System.currentTimeMillis() }

    fun isTrial(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_IS_TRIAL] ?: false }

    fun isPromoUsed(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_PROMO_USED] ?: false }

    fun getSource(ctx: Context): Flow<String> =
        ctx.ezclubDataStore.data.map { it[KEY_SOURCE] ?: "" }

    fun getSnapshot(ctx: Context): Flow<SubscriptionSnapshot> =
        ctx.ezclubDataStore.data.map { p ->
            val expireAt = p[KEY_EXPIRE_AT] ?: 0L
            SubscriptionSnapshot(
                expireAt = expireAt,
                active   = expireAt > System.currentTimeMillis(),
                source   = p[KEY_SOURCE] ?: "",
                sourceId = p[KEY_SOURCE_ID] ?: "",
            )
        }

    /** Оставшееся время в миллисекундах (0 если истекла) */
    fun getRemainingMs(ctx: Context): Flow<Long> =
        ctx.ezclubDataStore.data.map {
            ((it[KEY_EXPIRE_AT] ?: 0L) - System.currentTimeMillis()).coerceAtLeast(0L)
        }

    /**
     * Uses ANDROID_ID if it has at least 8 characters, and otherwise a random UUID that is
     * generated once and reused.
     */
    suspend fun getOrCreateDeviceId(ctx: Context): String {
        val androidId = android.provider.Settings.Secure.getString(
            ctx.contentResolver, android.provider.Settings.Secure.ANDROID_ID
        ) ?: ""
        if (androidId.length >= 8) return androidId
        val existing = SecurePrefs.getString(ctx, "device_id")
        // A blank stored value is treated like a missing one and replaced by a new UUID.
        if (!existing.isNullOrBlank()) return existing
        val newId = java.util.UUID.randomUUID().toString()
        SecurePrefs.putString(ctx, "device_id", newId)
        return newId
    }

    /** Bearer-токен, выданный backend при /subscription/register-device */
    suspend fun getDeviceToken(ctx: Context): String? =
        SecurePrefs.getString(ctx, "device_token")?.takeIf { it.isNotBlank() }

    /**
     * Зарегистрировать устройство на backend и получить bearer-токен.
     * Находимся в suspend-контексте, НЕ блокируем UI.
     */
    suspend fun registerDevice(ctx: Context): String = withContext(Dispatchers.IO) {
        val deviceId = getOrCreateDeviceId(ctx)
        val body = JSONObject().put("device_id", deviceId).toString()
        val conn = URL("$BACKEND_URL/subscription/register-device").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.doOutput = true
        // Writing the body before the responseCode read is required, because reading responseCode
        // sends the request and ends the output phase.
        conn.outputStream.write(body.toByteArray(Charsets.UTF_8))

        val code = conn.responseCode
        val text = try {
            (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.let { java.io.InputStreamReader(it, Charsets.UTF_8).readText() } ?: ""
        } finally {
            // Disconnecting in finally releases the connection even when reading the response
            // throws.
            conn.disconnect()
        }
        // The body is parsed before the status check, so an empty or non-JSON body throws a
        // JSONException here whatever the status.
        val json = JSONObject(text)
        if (code !in 200..299) {
            // The message prefers "error", then "message", then the status. For example, a 403
            // response with {} gives "HTTP 403".
            val err = json.optString("error", json.optString("message", "HTTP $code"))
            throw RuntimeException(err)
        }
        // getString throws when access_token is absent, and in that case no token is stored.
        val token = json.getString("access_token")
        SecurePrefs.putString(ctx, "device_token", token)
        token
    }

    /**
     * Отправить покупку Google Play на backend. Возвращает актуальный
     * снэпшот подписки, чтобы UI сразу отразил изменение.
     */
    suspend fun submitGooglePurchase(
        ctx: Context,
        purchaseToken: String,
        productId: String,
        orderId: String,
    ): SubscriptionSnapshot = withContext(Dispatchers.IO) {
        // Throws IllegalStateException when no token has been stored by registerDevice.
        val token = getDeviceToken(ctx) ?: error("Устройство не зарегистрировано")
        val body = JSONObject()
            .put("purchase_token", purchaseToken)
            .put("product_id", productId)
            .put("order_id", orderId)
        val conn = URL("$BACKEND_URL/subscription/google-purchase").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.doOutput = true
        conn.outputStream.write(body.toString().toByteArray(Charsets.UTF_8))

        val code = conn.responseCode
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.let { java.io.InputStreamReader(it, Charsets.UTF_8).readText() } ?: ""
        conn.disconnect()
        if (code !in 200..299) {
            // runCatching makes a non-JSON error body come through raw. For example, the body "Bad
            // Gateway" yields "Google purchase failed: Bad Gateway".
            val err = runCatching { JSONObject(text).optString("error", text) }.getOrDefault(text)
            throw RuntimeException("Google purchase failed: $err")
        }
        // syncSubscription drops its own errors, so the active check below is the only sign that
        // the server confirmed the purchase.
        SubscriptionManager.syncSubscription(ctx)
        val snap = SubscriptionStore.get(ctx)
        // Throws when the stored expiry is still not in the future after the sync.
        if (!snap.active) error("Подписка не активирована после покупки")
        snap
    }

    /**
     * Получить актуальное состояние подписки с сервера и сохранить локально.
     */
    suspend fun syncSubscription(ctx: Context): Unit = withContext(Dispatchers.IO) {
        // Returns without doing anything when the device has no token.
        val token = getDeviceToken(ctx) ?: return@withContext
        // Any exception inside this block is discarded, so network or parse failures leave local
        // state unchanged and the caller sees no error.
        runCatching {
            val url = "$BACKEND_URL/subscription"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            val json = try {
                // A non-2xx status leaves the block early, and the finally block still
                // disconnects.
                if (conn.responseCode !in 200..299) return@runCatching
                JSONObject(conn.inputStream.bufferedReader().readText())
            } finally {
                conn.disconnect()
            }
            val serverIsActive = json.optBoolean("is_active", false)
            val source = json.optString("source", "")
            val sourceId = json.optString("source_id", "")
            // optLong returns 0 when the chosen key is missing or not numeric, and normalizeExpiry
            // keeps that 0.
            val expireAt = when {
                json.has("expires_at") -> json.optLong("expires_at")
                else -> json.optLong("expire_at")
            }
            // Accept both expire_at and expires_at response fields.
            val normalizedExpire = normalizeExpiry(expireAt)
            ctx.ezclubDataStore.edit { p ->
                // If server says is_active → trust it. If server says NOT active
                // but reports a google-source subscription, keep the local state.
                val keepLocal = !serverIsActive &&
                                source == SubscriptionStore.SOURCE_GOOGLE_PLAY
                if (keepLocal) return@edit
                // When the server reports inactive and the source is not Google Play, this branch
                // is skipped too, so only an active response ever writes stored values.
                if (serverIsActive) {
                    // For example, expires_at 1700000000 in seconds is stored as 1700000000000.
                    p[KEY_EXPIRE_AT] = normalizedExpire
                    p[KEY_IS_TRIAL]  = false
                    p[KEY_SOURCE]    = source
                    p[KEY_SOURCE_ID] = sourceId
                }
            }
        }
    }

    /**
     * Активировать пробный период. Сервер → сохраняем ExpireAt → создаём профиль → возвращаем VPN-ключ.
     */
    suspend fun activatePromo(ctx: Context): Result<String> = withContext(Dispatchers.IO) {
        // Every exception here, including HTTP failures and missing fields, is returned as
        // Result.failure instead of being thrown.
        try {
            val deviceId = getOrCreateDeviceId(ctx)
            val url = URL("https://vpn-backend.example/api/promo/trial")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.doOutput = true
            // Kotlin's toByteArray() encodes in UTF-8 by default.
            conn.outputStream.write(JSONObject().put("device_id", deviceId).toString().toByteArray())

            // HttpURLConnection throws IOException from inputStream on an error status, and the
            // catch below turns it into a failure.
            val text = conn.inputStream.bufferedReader().readText()
            conn.disconnect()
            val json = JSONObject(text)

            // A JSON "error" field causes a failure even when the HTTP status is successful.
            if (json.has("error")) return@withContext Result.failure(Exception(json.getString("error")))

            val vpnKey           = json.getString("vpn_key")
            // Stored as received, with no conversion from seconds to milliseconds.
            val expireAt: Long   = json.getLong("expire_at")

            // Also sets the promo-used flag. Source and source id are left unchanged.
            ctx.ezclubDataStore.edit { p ->
                p[KEY_EXPIRE_AT] = expireAt
                p[KEY_IS_TRIAL]  = true
                p[KEY_PROMO_USED] = true
            }
            val profile = VpnProfile(name = "Пробный (1 час)", vlessUri = vpnKey, source = "trial")
            // The profile is added before it is made active, using the id read from the created
            // profile.
            ProfileRepository.addProfile(ctx, profile)
            ProfileRepository.setActiveProfile(ctx, profile.id)
            Result.success(vpnKey)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    @Suppress("unused")
    suspend fun redeemPromoCode(ctx: Context, code: String): SubscriptionSnapshot =
        withContext(Dispatchers.IO) {
            val deviceId = getOrCreateDeviceId(ctx)
            val body = JSONObject()
                .put("code", code)
                .put("device_id", deviceId)
            val conn = URL("$BACKEND_URL/promo/redeem").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.doOutput = true
            conn.outputStream.write(body.toString().toByteArray(Charsets.UTF_8))

            // Named code2 because code is the parameter.
            val code2 = conn.responseCode
            val text  = (if (code2 in 200..299) conn.inputStream else conn.errorStream)
                ?.let { java.io.InputStreamReader(it, Charsets.UTF_8).readText() } ?: ""
            conn.disconnect()

            val json = JSONObject(text)
            if (code2 !in 200..299) {
                // Here "message" is preferred over "error", the reverse of the order in
                // registerDevice.
                error(json.optString("message", json.optString("error", "HTTP $code2")))
            }
            // Falls back from expires_at to expire_at to subscription_expires_at, and to 0 if none
            // is numeric.
            val expiresAt = normalizeExpiry(json.optLong("expires_at",
                    json.optLong("expire_at",
                    json.optLong("subscription_expires_at", 0L))))
            // Overwrites the source with the promo id and stores the redeemed code as the source
            // id, with trial false.
            setExpireAt(ctx, expiresAt, trial = false,
                source = SubscriptionStore.SOURCE_PROMO_CODE,
                sourceId = code)
            // Resolve VPN profiles from response — try multiple key shapes.
            for (v in listOf(
                json.optJSONArray("profiles"),
                json.optJSONArray("vpn_profiles"),
                json.optJSONArray("servers"),
            )) {
                // The first array, in the order profiles, vpn_profiles, servers, that yields at
                // least one usable entry is used, and the break skips the rest.
                if (v != null && v.length() > 0) {
                    val list = ArrayList<VpnProfile>(v.length())
                    for (i in 0 until v.length()) {
                        val o = v.optJSONObject(i) ?: continue
                        // url is preferred over vpn_key, and entries where both are blank are
                        // skipped.
                        val url = o.optString("url", o.optString("vpn_key", ""))
                        if (url.isBlank()) continue
                        list += VpnProfile(
                            name   = o.optString("name", "Example"),
                            vlessUri = url,
                            source = SubscriptionStore.SOURCE_PROMO_CODE,
                        )
                    }
                    // An array whose entries are all unusable falls through to the next key
                    // without calling the repository.
                    if (list.isNotEmpty()) {
                        ProfileRepository.replaceByPromoSource(ctx, list)
                        break
                    }
                }
            }
            // Pull fresh state from server.
            syncSubscription(ctx)
            // If the server reports the subscription as active, the sync above may overwrite the
            // values that setExpireAt just wrote.
            SubscriptionStore.get(ctx)
        }

    /**
     * Writes all four fields in one edit, so values that are not passed become false or empty. The
     * promo-used flag is not touched.
     */
    suspend fun setExpireAt(
        ctx: Context,
        expireAt: Long,
        trial: Boolean = false,
        source: String = "",
        sourceId: String = "",
    ) {
        ctx.ezclubDataStore.edit {
            it[KEY_EXPIRE_AT] = normalizeExpiry(expireAt)
            it[KEY_IS_TRIAL]  = trial
            it[KEY_SOURCE] = source
            it[KEY_SOURCE_ID] = sourceId
        }
    }
    /**
     * Reads a positive expire_at as a number first, otherwise parses expires_at or expiry as an
     * ISO-8601 instant such as one ending in Z, and returns 0 if the string is blank or does not
     * parse.
     */
    private fun parseExpireAt(json: JSONObject): Long {
        // Try expire_at (epoch) first
        val epochMs = json.optLong("expire_at", 0L)
        if (epochMs > 0) return normalizeExpiry(epochMs)
        // Fallback: parse expires_at / expiry (ISO-8601 string)
        val isoStr = json.optString("expires_at", json.optString("expiry", ""))
        if (isoStr.isBlank()) return 0L
        return runCatching {
            java.time.Instant.parse(isoStr).toEpochMilli()
        }.getOrDefault(0L)
    }

    /**
     * Remaining time is cut to whole minutes, and minutes are shown only when less than a day is
     * left. For example, 90_061_000 ms is 1501 minutes, which gives "1д 1ч", while 3_600_000 ms
     * gives "1ч 0мин".
     */
    fun formatRemaining(ms: Long): String {
        if (ms <= 0) return "Истекла"
        val totalMinutes = ms / 60_000
        val days  = totalMinutes / (24 * 60)
        val hours = (totalMinutes % (24 * 60)) / 60
        val mins  = totalMinutes % 60
        return buildString {
            if (days > 0)  append("${days}д ")
            if (hours > 0) append("${hours}ч ")
            if (days == 0L) append("${mins}мин")
        }.trim()
    }

    // Non-positive values become 0; values below 10^12 are treated as epoch seconds
    private fun normalizeExpiry(raw: Long): Long = when {
        raw <= 0L -> 0L
        // Inputs below 10^12 multiplied by 1000 stay under 10^15, so this cannot overflow Long.
        raw < 1_000_000_000_000L -> raw * 1_000L   // epoch seconds -> ms
        else -> raw                                // already epoch ms
    }
}
