package club.telvilix.vpn.wallet

import android.content.Context
import android.util.Base64
import club.telvilix.vpn.data.ProfileRepository
import club.telvilix.vpn.data.SecurePrefs
import club.telvilix.vpn.data.VpnProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Глобальный стейт авторизации для UI. Композаблы могут подписаться на [loggedIn]
 * чтобы автоматически перерисовывать кнопки при login/logout.
 */
object AuthManager {

    /**
     * Starts false until refresh runs, so observers see logged out until storage has been checked.
     */
    private val _loggedIn = MutableStateFlow(false)
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

    /** Кэш данных аккаунта. Сбрасывается при logout. */
    @Volatile
    var cachedAccount: AuthApi.AccountInfo? = null

    fun refresh(ctx: Context) {
        _loggedIn.value = SecurePrefs.getAuthJwt(ctx) != null
    }

    /**
     * Reads storage directly and can disagree with loggedIn if refresh was never called.
     */
    fun isLoggedIn(ctx: Context): Boolean =
        SecurePrefs.getAuthJwt(ctx) != null

    /**
     * Общий post-login flow:
     * сохранить токен → обновить стейт → если пришёл vless-ключ положить в ProfileRepository
     * и сделать активным → обновить entitlement.
     */
    suspend fun completeLogin(ctx: Context, result: AuthApi.AuthResult) {
        // The token is stored before the flow flips, so collectors reacting to true can already
        // read it.
        SecurePrefs.saveAuthJwt(ctx, result.token)
        _loggedIn.value = true
        result.vpnKey?.takeIf { it.isNotBlank() && it.startsWith("vless://") }?.let { key ->
            val profile = VpnProfile(
                name = "PrismGuard",
                vlessUri = key,
                source = "login",
            )
            ProfileRepository.addProfile(ctx, profile)
            ProfileRepository.setActiveProfile(ctx, profile.id)
        }
        // Runs whether or not a key arrived.
        SubscriptionGate.refreshAccountEntitlement(ctx)
    }

    suspend fun logout(ctx: Context) {
        // Clears the token first, so isLoggedIn is false before the entitlement is cleared.
        SecurePrefs.clearAuthJwt(ctx)
        _loggedIn.value = false
        cachedAccount = null
        SubscriptionGate.clearAccountEntitlement(ctx)
    }

    /**
     * Полный flow логина через Solana кошелёк (SIWS):
     *
     *   1. GET /v1/auth/challenge → challenge строка.
     *   2. signProvider(challenge) подписывает challenge — транспорт выбирает caller.
     *   3. POST /v1/auth/siws (pubkey, signature, challenge) → AuthResult.
     *   4. Сохраняем JWT, добавляем vless-ключ как профиль, обновляем entitlement.
     */
    suspend fun walletSiwsLogin(
        ctx: Context,
        walletPubkey: String,
        signProvider: suspend (ByteArray) -> Result<ByteArray>,
    ): Result<AuthApi.AuthResult> {
        val challenge = AuthApi.getChallenge(walletPubkey).getOrElse { return Result.failure(it) }
        // The server receives this same string in step 3, so its UTF-8 bytes are what gets signed.
        val challengeBytes = challenge.toByteArray(Charsets.UTF_8)
        val rawSig = signProvider(challengeBytes).getOrElse { return Result.failure(it) }
        // NO_WRAP keeps the signature on a single line with no newline characters.
        val sigB64 = Base64.encodeToString(rawSig, Base64.NO_WRAP)
        val result = AuthApi.loginSiws(walletPubkey, sigB64, challenge)
        // completeLogin runs only on success; a failure is returned without touching stored state.
        result.onSuccess { completeLogin(ctx, it) }
        return result
    }
}
