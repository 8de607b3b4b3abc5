/*
 * Redeems a promo code with the remote service on the IO dispatcher, then saves the outcome
 * locally. The trimmed code and the device id are posted as JSON. An error field in the reply
 * raises an exception. Otherwise the expiry, source and source id are stored, the trial flag is
 * cleared and the promo is marked used. A valid vpn_key that is not already saved is added as a
 * profile and made active.
 */
package club.telvilix.vpn.data

import android.content.Context

import androidx.datastore.preferences.core.edit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

suspend fun redeemPromoCode(ctx: Context, code: String): SubscriptionSnapshot = withContext(Dispatchers.IO) {
    val normalizedCode = code.trim()
    require(normalizedCode.isNotEmpty()) { "Promo code is empty" }
    val deviceId = SubscriptionManager.getOrCreateDeviceId(ctx)
    val url = URL("https://vpn-service.example/api/promo/redeem")
    val conn = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        setRequestProperty("Content-Type", "application/json")
        connectTimeout = 10_000
        readTimeout = 15_000
        doOutput = true
    }
    val body = JSONObject()
        .put("device_id", deviceId)
        .put("code", normalizedCode)
    conn.outputStream.write(body.toString().toByteArray(Charsets.UTF_8))
    // Non-2xx replies are still read from the error stream, so the server's error JSON reaches the
    // check below. The connection is closed whether reading succeeds or fails.
    val response = try {
        (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)!!
            .bufferedReader()
            .readText()
    } finally {
        conn.disconnect()
    }
    // An empty body becomes an empty object. It then fails the expiry check instead of raising a
    // parse error.
    val json = JSONObject(response.ifBlank { "{}" })
    if (json.has("error")) {
        // The human-readable message is preferred, and the raw error value is used only when
        // message is absent.
        throw IllegalStateException(json.optString("message", json.optString("error")))
    }
    val expireAt = SubscriptionManager.parseExpireAt(json)
    check(expireAt > 0L) { "Promo response is missing expiry" }
    val source = json.optString("source", "promo")
    // Missing source fields fall back to "promo" and to the redeemed code itself.
    val sourceId = json.optString("source_id", normalizedCode)
    ctx.ezclubDataStore.edit { prefs ->
        prefs[SubscriptionManager.KEY_EXPIRE_AT] = expireAt
        prefs[SubscriptionManager.KEY_IS_TRIAL] = false
        prefs[SubscriptionManager.KEY_PROMO_USED] = true
        prefs[SubscriptionManager.KEY_SOURCE] = source
        prefs[SubscriptionManager.KEY_SOURCE_ID] = sourceId
    }

    val vpnKey = json.optString("vpn_key", "")
    if (vpnKey.isNotBlank() && parseVlessUri(vpnKey) != null) {
        val profiles = ProfileRepository.getProfiles(ctx).first()
        // Matching on the URI means redeeming the same key twice neither adds a second profile nor
        // switches the active one.
        if (profiles.none { it.vlessUri == vpnKey }) {
            val profile = VpnProfile(
                name = "PrismGuard (promo)",
                vlessUri = vpnKey,
                source = "promo"
            )
            ProfileRepository.addProfile(ctx, profile)
            ProfileRepository.setActiveProfile(ctx, profile.id)
        }
    }

    // The check runs against the current clock, so a past expiry returns active = false even after
    // a successful redeem.
    SubscriptionSnapshot(
        active = expireAt > System.currentTimeMillis(),
        expireAt = expireAt,
        source = source,
        sourceId = sourceId
    )
}
