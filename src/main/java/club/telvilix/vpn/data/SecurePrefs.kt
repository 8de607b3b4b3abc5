package club.telvilix.vpn.data

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

/**
 * Зашифрованное хранилище для VPN-параметров.
 *
 * Реализация:
 *  - значения шифруются [androidx.security.crypto.EncryptedSharedPreferences]
 *    с AES256-GCM value + AES256-SIV key encryption,
 *  - ключ шифрования хранится в Android Keystore через MasterKey.
 *
 * Старые значения из DataStore переносятся в шифрованный store через [migrateLegacyData].
 */
object SecurePrefs {
    /**
     * Renaming this loses access to everything already stored under the old file name.
     */
    private const val PREFS_NAME = "ezclub_secure_prefs"

    const val KEY_VLESS_URI = "vless_uri"
    const val KEY_TURN_SERVER = "turn_server"
    const val KEY_TURN_USERNAME = "turn_username"
    const val KEY_TURN_PASSWORD = "turn_password"
    const val KEY_PROFILES_JSON = "profiles_json"
    const val KEY_ACTIVE_PROFILE_ID = "active_profile_id"
    const val KEY_DEVICE_ID = "device_id"
    const val KEY_DEVICE_TOKEN = "device_token"
    /** Auth JWT-токен. */
    const val KEY_AUTH_JWT = "auth_jwt"

    @Volatile private var cachedPrefs: SharedPreferences? = null

    private fun prefs(context: Context): SharedPreferences {
        // Double-checked locking: @Volatile makes the cached instance visible to other threads,
        // and the lock ensures create() runs only once.
        cachedPrefs?.let { return it }
        return synchronized(this) {
            cachedPrefs ?: run {
                // The application context is used because the cached instance outlives any
                // Activity passed in.
                val app = context.applicationContext
                val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                val sp = EncryptedSharedPreferences.create(
                    PREFS_NAME,
                    masterKey,
                    app,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                cachedPrefs = sp
                sp
            }
        }
    }

    fun getString(context: Context, key: String): String? {
        val sp = prefs(context)
        return if (sp.contains(key)) sp.getString(key, null) else null
    }

    fun putString(context: Context, key: String, value: String?) {
        val editor = prefs(context).edit()
        // Null or blank clears the key, so a blank string is never stored and reads back as null.
        if (value.isNullOrBlank()) editor.remove(key) else editor.putString(key, value)
        // apply() — асинхронная запись.
        editor.apply()
    }

    fun clearString(context: Context, key: String) {
        prefs(context).edit().remove(key).apply()
    }

    /** Удобные обёртки для JWT-токена (KEY_AUTH_JWT). */
    fun saveAuthJwt(context: Context, token: String?) = putString(context, KEY_AUTH_JWT, token)
    fun getAuthJwt(context: Context): String? = getString(context, KEY_AUTH_JWT)
    fun clearAuthJwt(context: Context) = clearString(context, KEY_AUTH_JWT)

    /**
     * Слушает изменения одного ключа из EncryptedSharedPreferences и эмитит
     * его значение.
     */
    fun stringFlow(context: Context, key: String, defaultValue: String? = null): Flow<String?> {
        return callbackFlow {
            val sp = prefs(context)
            val emit: () -> Unit = {
                val v = if (sp.contains(key)) sp.getString(key, defaultValue) else defaultValue
                trySend(v)
            }
            // SharedPreferences keeps listeners only weakly. This local reference keeps the
            // listener alive while the flow is collected.
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
                if (changedKey == key) emit()
            }
            sp.registerOnSharedPreferenceChangeListener(listener)
            // The first read happens after registering, so a change in between is not missed.
            // distinctUntilChanged drops the duplicate.
            emit()  // первое значение на старте
            awaitClose { sp.unregisterOnSharedPreferenceChangeListener(listener) }
        }.distinctUntilChanged()
    }

    /**
     * Одноразовая миграция: если в DataStore Preferences остались чувствительные
     * VPN-ключи — переносим их в EncryptedSharedPreferences и удаляем из DataStore.
     * Флаг __migration_complete предотвращает повторное выполнение.
     *
     * Порядок:
     *  1. Читаем DataStore, отфильтровываем то что уже есть в encSp.
     *  2. Записываем пропущенные значения в encSp через commit().
     *  3. Удаляем ключи из DataStore; при ошибке откатываем записанное в encSp и пробрасываем исключение.
     *  4. Ставим __migration_complete=true через commit().
     */
    suspend fun migrateLegacyData(context: Context) {
        val encSp = prefs(context)
        // The flag lives in the encrypted store itself, so clearing that store reruns the
        // migration.
        if (encSp.getBoolean(KEY_MIGRATION_COMPLETE, false)) return

        val ds = context.ezclubDataStore
        val preferences = ds.data.first()
        // Шаг 1: отбираем только ключи которых ещё нет в encSp.
        val toMigrate = LEGACY_KEYS.mapNotNull { (secureKey, dsKey) ->
            val legacy = preferences[dsKey] ?: return@mapNotNull null
            // Values already in the encrypted store win over legacy ones. Blank legacy values are
            // not copied, but step 3 still deletes them from DataStore.
            if (encSp.contains(secureKey) || legacy.isBlank()) null else secureKey to legacy
        }

        // Step 2: write to encSp (commit for durability)
        if (toMigrate.isNotEmpty()) {
            val editor = encSp.edit()
            for ((secureKey, value) in toMigrate) {
                editor.putString(secureKey, value)
            }
            // commit() is synchronous and returns false on failure. Throwing here leaves the flag
            // unset, so the next launch retries.
            val ok = editor.commit()
            if (!ok) throw IllegalStateException("SecurePrefs migration commit failed")
        }

        // Step 3: удаляем из DataStore; флаг ставится только после успеха.
        try {
            // This removes every legacy key, including those skipped because the encrypted store
            // already had them or they were blank.
            ds.edit { p ->
                for ((_, key) in LEGACY_KEYS) {
                    p.remove(key)
                }
            }
        } catch (e: Exception) {
            if (toMigrate.isNotEmpty()) {
                // Убираем только что записанное, чтобы следующий запуск повторил миграцию.
                val rollbackEditor = encSp.edit()
                // Only keys written in this run are removed, so values that were already in the
                // encrypted store stay.
                for ((secureKey, _) in toMigrate) rollbackEditor.remove(secureKey)
                rollbackEditor.commit()
            }
            throw e
        }
        // The flag is set only after DataStore removal succeeded. If the process dies first, the
        // next run re-reads DataStore, finds nothing left, and just sets the flag.
        encSp.edit().putBoolean(KEY_MIGRATION_COMPLETE, true).commit()
    }

    private val LEGACY_VLESS_URI = stringPreferencesKey("vless_uri")
    private val LEGACY_TURN_SERVER = stringPreferencesKey("turn_server")
    private val LEGACY_TURN_USERNAME = stringPreferencesKey("turn_username")
    private val LEGACY_TURN_PASSWORD = stringPreferencesKey("turn_password")
    private val LEGACY_PROFILES_JSON = stringPreferencesKey("profiles_json")
    private val LEGACY_ACTIVE_PROFILE_ID = stringPreferencesKey("active_profile_id")
    private val LEGACY_DEVICE_ID = stringPreferencesKey("device_id")
    private val LEGACY_DEVICE_TOKEN = stringPreferencesKey("device_token")

    private val LEGACY_KEYS: List<Pair<String, Preferences.Key<String>>> = listOf(
        KEY_VLESS_URI to LEGACY_VLESS_URI,
        KEY_TURN_SERVER to LEGACY_TURN_SERVER,
        KEY_TURN_USERNAME to LEGACY_TURN_USERNAME,
        KEY_TURN_PASSWORD to LEGACY_TURN_PASSWORD,
        KEY_PROFILES_JSON to LEGACY_PROFILES_JSON,
        KEY_ACTIVE_PROFILE_ID to LEGACY_ACTIVE_PROFILE_ID,
        KEY_DEVICE_ID to LEGACY_DEVICE_ID,
        KEY_DEVICE_TOKEN to LEGACY_DEVICE_TOKEN
    )

    // Маркер завершённой миграции. Хранится в самом encSp.
    private const val KEY_MIGRATION_COMPLETE = "__migration_complete"
}
