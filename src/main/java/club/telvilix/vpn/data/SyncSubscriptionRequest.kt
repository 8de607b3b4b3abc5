/*
 * Fetches this device's subscription status with a bearer token and saves the expiry, trial flag
 * and origin to DataStore. A valid VLESS key in the reply becomes the active profile unless a
 * profile with that URI already exists. Failures inside the try are swallowed, so earlier stored
 * data stays.
 */
package club.telvilix.vpn.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun syncSubscriptionRequest(ctx: Context) = withContext(Dispatchers.IO) {
    // Registration runs outside the try, so if it fails the error reaches the caller.
    val token = SubscriptionManager.getDeviceToken(ctx)
        ?: SubscriptionManager.registerDevice(ctx)
    try {
        val url = URL("https://vpn-service.example/api/device/status")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000

        val json = try {
            // With an error status, inputStream throws, and the catch below takes over.
            JSONObject(conn.inputStream.bufferedReader().readText())
        } finally {
            conn.disconnect()
        }

        // Обновляем статус подписки
        val expireAt = SubscriptionManager.parseExpireAt(json)
        // A missing is_trial counts as not a trial.
        val isTrial = json.optBoolean("is_trial", false)
        val source = json.optString("source", "")
        val sourceId = json.optString("source_id", "")
        ctx.ezclubDataStore.edit { prefs ->
            prefs[SubscriptionManager.KEY_EXPIRE_AT] = expireAt
            prefs[SubscriptionManager.KEY_IS_TRIAL] = isTrial
            // A blank source or source id keeps the stored value instead of erasing it.
            if (source.isNotBlank()) prefs[SubscriptionManager.KEY_SOURCE] = source
            if (sourceId.isNotBlank()) prefs[SubscriptionManager.KEY_SOURCE_ID] = sourceId
        }

        // Добавляем VLESS ключ как профиль, если такого ещё нет
        val vpnKey = json.optString("vpn_key", "")
        if (vpnKey.isNotBlank() && parseVlessUri(vpnKey) != null) {
            val existing = ProfileRepository.getProfiles(ctx).first()
            // The match is on the exact URI string, so repeated syncs do not duplicate the
            // profile.
            if (existing.none { it.vlessUri == vpnKey }) {
                val profile = VpnProfile(
                    name = "PrismGuard",
                    vlessUri = vpnKey,
                    source = "purchase"
                )
                ProfileRepository.addProfile(ctx, profile)
                // Only a newly added profile is made active; an existing match leaves the active
                // choice unchanged.
                ProfileRepository.setActiveProfile(ctx, profile.id)
            }
        }
    } catch (_: Exception) {
        // Ошибки игнорируются — остаются сохранённые в DataStore данные
    }
}
