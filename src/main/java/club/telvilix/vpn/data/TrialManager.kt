/*
 * Obtains a one-hour trial VPN profile by proving the device holds a keystore key. requestTrial
 * drives the flow on the IO dispatcher. It GETs a challenge, generates a throwaway EC signing key
 * whose attestation certificate carries that challenge, POSTs the Base64 certificate chain back,
 * and stores the returned VLESS link as the active profile. Both HTTP calls pass through
 * executeWithRetry and fetchJson, which turn status codes into the three exception types declared
 * at the end. Deletion of the temporary key is attempted in the finally block whatever the
 * outcome.
 */
package club.telvilix.vpn.data

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object TrialManager {
    private const val TAG = "TrialManager"
    private const val CHALLENGE_URL = "https://vpn-service.example/api/trial/challenge"
    private const val REQUEST_URL = "https://vpn-service.example/api/trial/request"
    /**
     * Total tries per HTTP step, not extra retries: 2 means one first attempt and one retry, with
     * no delay between them.
     */
    private const val NETWORK_ATTEMPTS = 2
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    suspend fun requestTrial(context: Context): Result<VpnProfile> =
        withContext(Dispatchers.IO) {
            // A fresh random alias on each call keeps one trial's key apart from any other
            // keystore entry.
            val alias = "ezclub-trial-${UUID.randomUUID()}"
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // The keystore must be loaded before getCertificateChain or deleteEntry can be used on
            // it.
            keyStore.load(null)

            try {
                val challengeJson = executeWithRetry("fetch challenge") {
                    fetchJson(
                        url = CHALLENGE_URL,
                        method = "GET"
                    )
                }

                // optString gives an empty string when the field is absent, so a missing challenge
                // is caught by the blank check.
                val challenge = challengeJson.optString("challenge")
                if (challenge.isBlank()) {
                    throw TrialNetworkException("Challenge response is missing challenge")
                }
                Log.i(TAG, "Received trial challenge, ttl=${challengeJson.optInt("ttl", 0)}")

                // The key must exist before its chain is read, and the attestation certificate it
                // produces embeds the challenge bytes.
                generateAttestedKeyPair(alias, challenge)
                val chain = keyStore.getCertificateChain(alias)
                    ?: throw TrialNetworkException("Certificate chain is missing")

                // Certificates keep the order the keystore returns, with the leaf first, each as
                // unwrapped Base64 of its encoded form.
                val certChainJson = JSONArray().apply {
                    chain.forEach { certificate ->
                        put(Base64.encodeToString(certificate.encoded, Base64.NO_WRAP))
                    }
                }

                val requestBody = JSONObject()
                    .put("challenge", challenge)
                    .put("cert_chain", certChainJson)

                // The body is built once outside the retry, so a second attempt resends the same
                // challenge and chain.
                val responseJson = executeWithRetry("submit attestation") {
                    fetchJson(
                        url = REQUEST_URL,
                        method = "POST",
                        body = requestBody.toString().toByteArray(Charsets.UTF_8)
                    )
                }

                val trialUuid = responseJson.optString("trial_uuid")
                val vlessUrl = responseJson.optString("vless_url")
                val expiresAt = responseJson.optLong("expires_at", 0L)

                // All four checks must pass; for example, expires_at of 0 or a vless_url for which
                // parseVlessUri returns null fails the whole trial and stores nothing. trial_uuid
                // and expires_at are only checked and logged, never kept in the profile.
                if (trialUuid.isBlank() || vlessUrl.isBlank() || expiresAt <= 0L || parseVlessUri(vlessUrl) == null) {
                    throw TrialNetworkException("Trial response is incomplete")
                }

                val profile = VpnProfile(
                    name = "Пробный (1 час)",
                    vlessUri = vlessUrl,
                    source = "trial"
                )
                // The profile is saved before it is activated, so setActiveProfile refers to an id
                // that is already stored.
                ProfileRepository.addProfile(context, profile)
                ProfileRepository.setActiveProfile(context, profile.id)

                Log.i(TAG, "Trial profile created for uuid=$trialUuid")
                Result.success(profile)
            } catch (e: Exception) {
                // Exceptions from any step, including the three trial exception types and keystore
                // errors, are returned as Result.failure instead of being thrown to the caller.
                Log.e(TAG, "Trial request failed", e)
                Result.failure(e)
            } finally {
                // The attestation key is only needed for a single request
                runCatching { keyStore.deleteEntry(alias) }
                    .onFailure { Log.w(TAG, "Failed to delete temporary attestation key", it) }
            }
        }

    /**
     * Creates a P-256 signing key under keyAlias with the challenge set as the attestation
     * challenge. It first asks for StrongBox and, if that fails for any reason, tries once more
     * without it. An exception from the second attempt reaches the caller.
     */
    internal fun generateAttestedKeyPair(keyAlias: String, challenge: String) {
        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore"
        )
        val challengeBytes = challenge.toByteArray(Charsets.US_ASCII)

        fun buildSpec(strongBoxBacked: Boolean): KeyGenParameterSpec {
            val builder = KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_SIGN
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(challengeBytes)

            // setIsStrongBoxBacked exists only from API 28, so on older devices both specs are
            // identical and the fallback repeats the same generation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder.setIsStrongBoxBacked(strongBoxBacked)
            }
            return builder.build()
        }

        try {
            keyPairGenerator.initialize(buildSpec(strongBoxBacked = true))
            keyPairGenerator.generateKeyPair()
            Log.i(TAG, "Generated attested key with StrongBox if available")
        } catch (e: Exception) {
            Log.w(TAG, "StrongBox-backed key unavailable, retrying without it", e)
            keyPairGenerator.initialize(buildSpec(strongBoxBacked = false))
            keyPairGenerator.generateKeyPair()
            Log.i(TAG, "Generated attested key without StrongBox")
        }
    }

    /**
     * Runs block up to NETWORK_ATTEMPTS times and returns the first result. Only
     * TrialNetworkException is retried, so any other exception escapes on its first occurrence.
     */
    private suspend fun executeWithRetry(
        step: String,
        block: () -> JSONObject
    ): JSONObject {
        var lastError: TrialNetworkException? = null
        repeat(NETWORK_ATTEMPTS) { index ->
            try {
                // repeat is inline, so this return leaves executeWithRetry itself and not just the
                // current iteration.
                return block()
            } catch (e: TrialNetworkException) {
                lastError = e
                Log.w(TAG, "$step failed on attempt ${index + 1}/$NETWORK_ATTEMPTS", e)
            }
        }
        // lastError holds the final attempt's failure, and the fallback message applies only if no
        // attempt ran.
        throw lastError ?: TrialNetworkException("$step failed")
    }

    /**
     * Opens one connection, sends body if one is given, and maps the status. A 2xx response is
     * parsed as JSON, a 403 with error already_used and a 503 become specific exceptions, and any
     * other status or IOException becomes TrialNetworkException.
     */
    private fun fetchJson(
        url: String,
        method: String,
        body: ByteArray? = null
    ): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Content-Type", "application/json")
            doInput = true
        }

        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
        }

        try {
            // Reading responseCode sends the request and waits for the reply, so a timeout here
            // raises IOException, which the catch below wraps.
            val statusCode = connection.responseCode
            val responseBody = readResponseBody(connection)

            when {
                statusCode in 200..299 -> return JSONObject(responseBody)
                // A 403 with any other error, e.g. {"error":"denied"}, becomes
                // TrialNetworkException and so is retried by executeWithRetry.
                statusCode == 403 -> {
                    val error = parseJsonOrEmpty(responseBody)
                    if (error.optString("error") == "already_used") {
                        throw TrialAlreadyUsedException(
                            error.optString("reason", "Пробный период уже использован")
                        )
                    }
                    throw TrialNetworkException(error.optString("reason", "Trial request rejected"))
                }
                statusCode == 503 -> {
                    val error = parseJsonOrEmpty(responseBody)
                    throw TrialNotAvailableException(
                        error.optString("reason", "Trial system not yet activated")
                    )
                }
                else -> {
                    // For a 500 response with no usable reason, this yields the message "HTTP 500
                    // from trial API".
                    val reason = parseJsonOrEmpty(responseBody)
                        .optString("reason")
                        .ifBlank { "HTTP $statusCode from trial API" }
                    throw TrialNetworkException(reason)
                }
            }
        } catch (e: TrialAlreadyUsedException) {
            throw e
        } catch (e: TrialNotAvailableException) {
            throw e
        } catch (e: IOException) {
            throw TrialNetworkException("Network error while calling $url", e)
        } finally {
            // Runs on every path, including the successful return.
            connection.disconnect()
        }
    }

    /**
     * HttpURLConnection throws IOException from inputStream for error statuses, so the body is
     * read from errorStream instead. If errorStream is null, the result is an empty string.
     */
    private fun readResponseBody(connection: HttpURLConnection): String {
        return try {
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: IOException) {
            connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        }
    }

    /**
     * A blank or malformed body gives an empty object, so the optString lookups fall back to their
     * default messages.
     */
    private fun parseJsonOrEmpty(body: String): JSONObject {
        return try {
            if (body.isBlank()) JSONObject() else JSONObject(body)
        } catch (_: Exception) {
            JSONObject()
        }
    }
}

/** The trial API could not be reached or answered with something unusable; worth retrying. */
class TrialNetworkException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The server says this device has already had its trial. */
class TrialAlreadyUsedException(message: String) : Exception(message)

/** The server's trial system is switched off (HTTP 503). */
class TrialNotAvailableException(message: String) : Exception(message)
