/*
 * Sends a Google Play purchase to the subscription server as a JSON POST. It then saves the
 * returned expiry, source and source id to DataStore and returns them as a SubscriptionSnapshot.
 * An error field in the reply is thrown before anything is written, so stored data stays as it
 * was.
 */
package club.telvilix.vpn.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun submitGooglePurchaseRequest(
    ctx: Context,
    purchaseToken: String,
    productId: String,
    orderId: String?
): SubscriptionSnapshot = withContext(Dispatchers.IO) {
    // The one device id fills both the google_account and device_id fields of the request.
    val googleAccount = SubscriptionManager.getOrCreateDeviceId(ctx)
    val url = URL("https://vpn-service.example/api/subscribe/google")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Content-Type", "application/json")
    conn.connectTimeout = 10_000
    conn.readTimeout = 15_000
    conn.doOutput = true

    conn.outputStream.write(
        JSONObject()
            .put("google_account", googleAccount)
            .put("device_id", googleAccount)
            .put("purchase_token", purchaseToken)
            .put("product_id", productId)
            .apply {
                // A null or blank orderId leaves the order_id key out entirely.
                if (!orderId.isNullOrBlank()) put("order_id", orderId)
            }
            .toString()
            .toByteArray()
    )

    val body = try {
        (if (conn.responseCode in 200..299) {
            conn.inputStream
        } else {
            conn.errorStream
        }).bufferedReader().readText()
    } finally {
        conn.disconnect()
    }
    // An empty body becomes an empty object, so the fields below take their defaults.
    val json = JSONObject(body.ifBlank { "{}" })
    if (json.has("error")) {
        error(json.optString("message", json.optString("error")))
    }
    val expireAt = SubscriptionManager.parseExpireAt(json)
    val source = json.optString("source", "google")
    // Without source_id in the reply, the purchase token is saved as the id.
    val sourceId = json.optString("source_id", purchaseToken)
    ctx.ezclubDataStore.edit { prefs ->
        prefs[SubscriptionManager.KEY_EXPIRE_AT] = expireAt
        // A purchase always clears the trial flag.
        prefs[SubscriptionManager.KEY_IS_TRIAL] = false
        prefs[SubscriptionManager.KEY_SOURCE] = source
        prefs[SubscriptionManager.KEY_SOURCE_ID] = sourceId
    }
    SubscriptionSnapshot(
        active = expireAt > System.currentTimeMillis(),
        expireAt = expireAt,
        source = source,
        sourceId = sourceId
    )
}
