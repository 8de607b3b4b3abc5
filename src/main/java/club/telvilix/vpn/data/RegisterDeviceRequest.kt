/*
 * Registers this device with the remote service and returns its token. The device id is posted as
 * JSON on the IO dispatcher, and the token from the reply is saved in SecurePrefs under
 * device_token.
 */
package club.telvilix.vpn.data

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

suspend fun registerDevice(ctx: Context): String = withContext(Dispatchers.IO) {
    val deviceId = SubscriptionManager.getOrCreateDeviceId(ctx)
    val url = URL("https://vpn-service.example/api/device/register")
    val conn = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        setRequestProperty("Content-Type", "application/json")
        connectTimeout = 10_000
        readTimeout = 10_000
        doOutput = true
    }
    val body = JSONObject()
        .put("device_id", deviceId)
        .toString()
    conn.outputStream.write(body.toByteArray(Charsets.UTF_8))
    val response = try {
        // Only the success stream is read, so a non-2xx status throws here instead of being
        // parsed. The disconnect still runs.
        conn.inputStream.bufferedReader().readText()
    } finally {
        conn.disconnect()
    }

    val json = JSONObject(response)
    // getString throws when token is missing, so nothing is stored from a malformed reply.
    val token = json.getString("token")
    SecurePrefs.putString(ctx, "device_token", token)
    token
}
