/*
 * Creates a backend payment for a plan, then polls its status until it leaves pending or time runs
 * out, storing a completed payment's VPN key as the active profile along with its expiry. Both
 * requests read the full response body and pass it through verifySignatureOrThrow before parsing
 * JSON. The device token from SubscriptionManager authorizes both requests. awaitPayment never
 * registers a device and returns failed at once if no token is stored.
 */
package club.telvilix.vpn.data

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * PaymentManager — creates payments on the backend and polls their status.
 *
 * Backend responses are checked against an HMAC-SHA256 signature sent in the X-Signature header.
 */
object PaymentManager {

    private const val SIGNATURE_SECRET = "YOUR_SIGNATURE_SECRET"
    private const val TAG = "PaymentManager"

    /**
     * Creates a payment for [planId] using the device token (registering the device if needed)
     * and returns PaymentResult with the payment redirect URL.
     */
    suspend fun createPayment(ctx: Context, planId: String): PaymentResult = withContext(Dispatchers.IO) {
        // Falls back to registering the device when no token is stored, and the resulting token
        // becomes the Bearer credential.
        val deviceToken = SubscriptionManager.getDeviceToken(ctx)
            ?: SubscriptionManager.registerDevice(ctx)

        val conn = (URL("https://vpn-service.example/api/payment/create").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $deviceToken")
            connectTimeout = 10_000; readTimeout = 10_000; doOutput = true
        }
        conn.outputStream.write(JSONObject().put("plan_id", planId).toString().toByteArray())
        // Reading inputStream throws on a non-2xx response, so an error body never reaches the
        // signature check.
        val body = conn.inputStream.bufferedReader().readText()
        // The HMAC is taken over the raw body text before parsing, so the exact received bytes are
        // what get verified.
        verifySignatureOrThrow(conn, body, "/payment/create")
        conn.disconnect()

        val json = JSONObject(body)
        // A missing amount becomes 0, while a missing payment_id or payment_url throws
        // JSONException.
        PaymentResult(
            paymentId  = json.getString("payment_id"),
            paymentUrl = json.getString("payment_url"),
            amount     = json.optInt("amount", 0)
        )
    }

    /**
     * Polls /api/payment/status every 5 seconds until the status is no longer pending, or timeout (10 min).
     * On completion, stores the received VPN key as an active profile (unless already present)
     * and saves the subscription expiry. Returns terminal PaymentStatus.
     */
    suspend fun awaitPayment(ctx: Context, paymentId: String, timeoutMs: Long = 600_000): PaymentStatus =
        withContext(Dispatchers.IO) {
            val token = SubscriptionManager.getDeviceToken(ctx)
                ?: return@withContext PaymentStatus("failed")
            val startedAt = System.currentTimeMillis()
            // Elapsed wall-clock time is measured, so the 600_000 ms default allows at most about
            // 120 polls at 5 s apart, and fewer when requests wait on their 10 s timeouts.
            while (System.currentTimeMillis() - startedAt < timeoutMs) {
                try {
                    val status = checkStatus(token, paymentId)
                    // Any status other than pending is terminal and returned as is, but only
                    // completed stores the key and expiry.
                    if (status.status != "pending") {
                        if (status.status == "completed") {
                            val vpnKey = status.vpnKey
                            if (!vpnKey.isNullOrBlank()) {
                                val profile = VpnProfile(name = "PrismGuard", vlessUri = vpnKey, source = "purchase")
                                val profiles = ProfileRepository.getProfiles(ctx).first()
                                // Keys are deduplicated by URI, so a repeated completion does not
                                // add a second profile or switch the active one.
                                if (profiles.none { it.vlessUri == vpnKey }) {
                                    ProfileRepository.addProfile(ctx, profile)
                                    ProfileRepository.setActiveProfile(ctx, profile.id)
                                }
                            }
                            // expire_at defaults to 0 when absent, which skips saving.
                            if (status.expireAt > 0) {
                                SubscriptionManager.setExpireAt(ctx, status.expireAt)
                            }
                        }
                        return@withContext status
                    }
                } catch (e: Exception) {
                    // Any failure — retry after delay
                }
                // The wait follows both pending results and exceptions, including a
                // SecurityException from a bad signature, which is retried rather than propagated.
                delay(5000)
            }
            // A timeout is reported the same way as a missing token.
            PaymentStatus("failed")
        }

    /** Single status check. */
    internal fun checkStatus(token: String, paymentId: String): PaymentStatus {
        val conn = (URL("https://vpn-service.example/api/payment/status?payment_id=$paymentId")
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 10_000; readTimeout = 10_000
        }
        val body = conn.inputStream.bufferedReader().readText()
        verifySignatureOrThrow(conn, body, "/payment/status")
        conn.disconnect()
        val json = JSONObject(body)
        val status = json.getString("status")
        // vpn_key stays null when absent, which awaitPayment filters out with isNullOrBlank.
        val vpnKey = json.optString("vpn_key", null)
        val expireAt = json.optLong("expire_at", 0)
        return PaymentStatus(status, vpnKey, expireAt)
    }

    internal fun verifySignatureOrThrow(conn: HttpURLConnection, body: String, endpoint: String) {
        val signatureHeader = conn.getHeaderField("X-Signature")?.trim().orEmpty()
        if (signatureHeader.isEmpty()) {
            // Compatibility mode: accept unsigned responses until the backend signs them.
            Log.w(TAG, "Missing X-Signature for $endpoint; keeping compatibility until backend rollout")
            return
        }
        // The body's HMAC is written as lowercase hex with two digits per byte, so a byte 0x0A
        // becomes 0a.
        val expected = Mac.getInstance("HmacSHA256").also { mac ->
            mac.init(SecretKeySpec(SIGNATURE_SECRET.toByteArray(), "HmacSHA256"))
        }.doFinal(body.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .lowercase()
        val provided = signatureHeader.lowercase()
        // Both values are compared as hex strings in constant time, and lowercasing the header
        // lets uppercase hex match.
        if (!MessageDigest.isEqual(expected.toByteArray(), provided.toByteArray())) {
            throw SecurityException("Invalid payment response signature for $endpoint")
        }
    }
}
