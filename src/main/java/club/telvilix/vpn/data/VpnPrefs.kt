/*
 * Stores the VPN app's user settings in one shared Preferences DataStore. Each setting has a Flow
 * getter that supplies a default when its key is absent, and a suspend setter that writes through
 * DataStore's transactional edit. DNS provider, protocol, route and selected server are normalised
 * on both read and write, so retired or malformed stored strings still come back usable. The VLESS
 * URI and TURN credentials go to SecurePrefs instead. The monthly traffic counters and the daily
 * Shield inspection counter check for a reset and add to the count inside a single edit, and
 * loadConnectSnapshot reads the connect settings once and reconciles them through
 * TransportCatalog.
 */
package club.telvilix.vpn.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The one Preferences DataStore that VpnPrefs, SubscriptionManager, SecurePrefs' migration and the catalogue cache share. */
val Context.ezclubDataStore: DataStore<Preferences> by preferencesDataStore(name = "ezclub_prefs")

/** DNS provider ids the settings offer; anything else reads back as "cloudflare". */
internal val VALID_DNS_PROVIDERS = setOf("cloudflare", "google", "quad9", "adguard", "custom")

/** DataStore-backed settings for autoconnect, privacy toggles, and site routing. */
object VpnPrefs {

    const val DATA_LIMIT_BYTES = 536_870_912_000L
    // Every reset epoch written here is placed at most this far past the current time.
    // addMonthlyUsage, rolloverUsageIfDue and the clamp in setUsageResetEpoch all use it.
    private const val USAGE_WINDOW_MS = 2_592_000_000L          // 30 days

    // The string passed to each key is the name persisted on disk. Renaming one leaves the old
    // stored value unreadable, and the setting falls back to its default.
    private val KEY_AUTO_CONNECT     = booleanPreferencesKey("auto_connect")
    private val KEY_AUTO_CONNECT_WIFI= booleanPreferencesKey("auto_connect_wifi")
    private val KEY_KILL_SWITCH      = booleanPreferencesKey("kill_switch")
    private val KEY_DNS_PROVIDER     = stringPreferencesKey("dns_provider")
    private val KEY_CUSTOM_DNS       = stringPreferencesKey("custom_dns")
    private val KEY_BLOCK_ADS        = booleanPreferencesKey("block_ads")
    private val KEY_BYPASS_RU        = booleanPreferencesKey("bypass_ru")
    private val KEY_TRUSTED_SSIDS    = stringSetPreferencesKey("trusted_ssids")
    // Stored as one comma-joined string rather than a string set. setSplitTunnelApps builds it and
    // getSplitTunnelApps parses it back into a set.
    private val KEY_SPLIT_TUNNEL_APPS = stringPreferencesKey("split_tunnel_apps")  // CSV packages
    private val KEY_SPLIT_TUNNEL_MODE = stringPreferencesKey("split_tunnel_mode")
    private val KEY_PROTOCOL         = stringPreferencesKey("protocol")
    private val KEY_WARP_MODE        = booleanPreferencesKey("warp_mode")
    private val KEY_VK_JOIN_LINK     = stringPreferencesKey("vk_join_link")
    private val KEY_RU_RELAY         = stringPreferencesKey("ru_relay_server")
    private val KEY_WRAPPER          = stringPreferencesKey("wrapper")
    private val KEY_TRIAL_STARTED_AT = longPreferencesKey("trial_started_at")

    private const val TRIAL_DURATION_MS  = 3_600_000L          // 1 hour
    private val KEY_THEME_MODE           = stringPreferencesKey("theme_mode")
    private val KEY_LAUNCHER_ICON_VARIANT = stringPreferencesKey("launcher_icon_variant")

    // UI localization.
    private val KEY_LANGUAGE         = stringPreferencesKey("language")
    // Read back as "system" when unset, the same default used for theme and language.
    private val KEY_IP_STACK         = stringPreferencesKey("ip_stack")
    // Per-country server selection.
    private val KEY_SELECTED_SERVER = stringPreferencesKey("selected_server")
    // Unlike most flags here, this one reads back as true when never written.
    private val KEY_AUTO_SERVER     = booleanPreferencesKey("auto_server")

    // Multipath (hot-standby second tunnel).
    private val KEY_MULTIPATH_ENABLED = booleanPreferencesKey("multipath_enabled")

    // ShadowPath stealth mode.
    private val KEY_SHADOWPATH_ENABLED = booleanPreferencesKey("shadowpath_enabled")

    // EzPath engines: Storm and Shield.
    private val KEY_STORM_ENABLED = booleanPreferencesKey("storm_enabled")
    private val KEY_SHIELD_ENABLED = booleanPreferencesKey("shield_enabled")

    // One-time Quick Settings tile prompt.
    private val KEY_QS_TILE_PROMPT_SHOWN = booleanPreferencesKey("qs_tile_prompt_shown")

    // First-run consent flag.
    private val KEY_TERMS_ACCEPTED = booleanPreferencesKey("terms_accepted")

    // Monthly data plan.
    //   KEY_MONTHLY_USED_BYTES — counter, accumulated via addMonthlyUsage().
    //   KEY_USAGE_RESET_EPOCH  — epoch ms of the next reset.
    private val KEY_MONTHLY_USED_BYTES = longPreferencesKey("monthly_used_bytes")
    private val KEY_USAGE_RESET_EPOCH  = longPreferencesKey("usage_reset_epoch")
    // The down and up counters split the used total. They sum to it only while every change goes
    // through addMonthlyUsage or rolloverUsageIfDue; the individual setters below can write each
    // one on its own.
    private val KEY_MONTHLY_DOWN_BYTES = longPreferencesKey("monthly_down_bytes")
    private val KEY_MONTHLY_UP_BYTES = longPreferencesKey("monthly_up_bytes")

    // EzPath Shield intel smart-packs.
    private val KEY_SHIELD_DOMAIN_INTEL_ENABLED = booleanPreferencesKey("shield_domain_intel_enabled")
    private val KEY_SHIELD_RECIPIENT_GUARD_ENABLED = booleanPreferencesKey("shield_recipient_guard_enabled")
    private val KEY_SHIELD_TRANSACTION_FIREWALL_ENABLED = booleanPreferencesKey("shield_transaction_firewall_enabled")
    private val KEY_SHIELD_BROADCAST_PRIVACY_ENABLED = booleanPreferencesKey("shield_broadcast_privacy_enabled")
    private val KEY_SHIELD_URLHAUS_ENABLED = booleanPreferencesKey("shield_urlhaus_enabled")
    private val KEY_SHIELD_WALLET = stringPreferencesKey("shield_wallet")
    // The count is only meaningful together with KEY_SHIELD_INSPECTED_DAY, the ISO yyyy-MM-dd UTC
    // date it belongs to.
    private val KEY_SHIELD_INSPECTED_TODAY = longPreferencesKey("shield_inspected_today")
    private val KEY_SHIELD_INSPECTED_DAY = stringPreferencesKey("shield_inspected_day")

    // Acceleration profile; the enum .name is persisted.
    private val KEY_ACCEL_PROFILE    = stringPreferencesKey("accel_profile")

    // Kept as a string and parsed to an Int only by getChRecordFragOnce.
    private val KEY_CH_RECORD_FRAG   = stringPreferencesKey("ch_record_frag")

    // ── Normalizers ───────────────────────────────────────────────────────────
    internal fun normalizeDnsProvider(provider: String?): String {
        // Null becomes "", which is not in the valid set and so yields "cloudflare". " Google "
        // trims and lowercases to "google", which is accepted.
        val normalized = provider?.trim()?.lowercase().orEmpty()
        return normalized.takeIf { it in VALID_DNS_PROVIDERS } ?: "cloudflare"
    }

    internal fun normalizeCustomDns(value: String): String =
        value
            .split(',', ';', ' ')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .take(2)
            .joinToString(",")

    // Keeps only the id of the endpoint that resolveSelectedServerEndpoint picks. Because both
    // getSelectedServer and setSelectedServer use it, reads and writes agree on one canonical id.
    internal fun normalizeSelectedServerId(serverId: String): String =
        resolveSelectedServerEndpoint(serverId).id

    // ── VLESS URI (stored in SecurePrefs) ─────────────────────────────────────

    fun getVlessUri(ctx: Context): Flow<String?> =
        SecurePrefs.stringFlow(ctx, "vless_uri")

    // The "vless_uri" key string must match in getVlessUri, saveVlessUri and clearVlessUri, since
    // SecurePrefs addresses values by that name.
    suspend fun saveVlessUri(ctx: Context, uri: String) {
        SecurePrefs.putString(ctx, "vless_uri", uri)
    }

    suspend fun clearVlessUri(ctx: Context) {
        SecurePrefs.clearString(ctx, "vless_uri")
    }

    // ── Auto-connect on boot / app-open ───────────────────────────────────────

    fun getAutoConnect(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_AUTO_CONNECT] ?: false }

    // Like every setter here, this suspends until DataStore has committed the edit.
    suspend fun setAutoConnect(ctx: Context, enabled: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_AUTO_CONNECT] = enabled }
    }

    fun getAutoConnectWifi(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_AUTO_CONNECT_WIFI] ?: false }

    suspend fun setAutoConnectWifi(ctx: Context, enabled: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_AUTO_CONNECT_WIFI] = enabled }
    }

    // ── Kill switch ───────────────────────────────────────────────────────────

    fun getKillSwitch(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_KILL_SWITCH] ?: false }

    suspend fun setKillSwitch(ctx: Context, enabled: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_KILL_SWITCH] = enabled }
    }

    // ── Trusted WiFi SSIDs ────────────────────────────────────────────────────

    fun getTrustedSsids(ctx: Context): Flow<Set<String>> =
        ctx.ezclubDataStore.data.map { it[KEY_TRUSTED_SSIDS] ?: emptySet() }

    suspend fun addTrustedSsid(ctx: Context, ssid: String) {
        // ifBlank with return leaves the whole function, so empty or whitespace-only SSIDs are
        // never stored. Adding a name already present leaves the set unchanged.
        val clean = ssid.trim().ifBlank { return }
        ctx.ezclubDataStore.edit { it[KEY_TRUSTED_SSIDS] = (it[KEY_TRUSTED_SSIDS] ?: emptySet()) + clean }
    }

    suspend fun removeTrustedSsid(ctx: Context, ssid: String) {
        // Trims the same way addTrustedSsid does, so " Home " removes the stored "Home". Removing
        // a name that is absent rewrites the set unchanged.
        val clean = ssid.trim()
        ctx.ezclubDataStore.edit { it[KEY_TRUSTED_SSIDS] = (it[KEY_TRUSTED_SSIDS] ?: emptySet()) - clean }
    }

    // ── DNS provider ─────────────────────────────────────────────────────────

    fun getDnsProvider(ctx: Context): Flow<String> =
        ctx.ezclubDataStore.data.map { normalizeDnsProvider(it[KEY_DNS_PROVIDER]) }

    // Unknown ids are persisted as "cloudflare", not as typed, so the stored value always passes
    // the getter's check.
    suspend fun setDnsProvider(ctx: Context, provider: String) {
        ctx.ezclubDataStore.edit { it[KEY_DNS_PROVIDER] = normalizeDnsProvider(provider) }
    }

    // ── Custom DNS (manual string, e.g. "1.1.1.1,1.0.0.1") ───────────────────

    fun getCustomDns(ctx: Context): Flow<String> =
        ctx.ezclubDataStore.data.map { it[KEY_CUSTOM_DNS] ?: "" }

    // The stored string is already cleaned, so getCustomDns returns it without further parsing.
    suspend fun setCustomDns(ctx: Context, dnsServers: String) {
        ctx.ezclubDataStore.edit { it[KEY_CUSTOM_DNS] = normalizeCustomDns(dnsServers) }
    }

    // ── Block ads ─────────────────────────────────────────────────────────────

    fun getBlockAds(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_BLOCK_ADS] ?: false }

    suspend fun setBlockAds(ctx: Context, enabled: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_BLOCK_ADS] = enabled }
    }

    // ── Bypass Russian domestic traffic ───────────────────────────────────────

    fun getBypassRu(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_BYPASS_RU] ?: false }

    suspend fun setBypassRu(ctx: Context, enabled: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_BYPASS_RU] = enabled }
    }

    // ── Per-app split tunnel ──────────────────────────────────────────────────

    fun getSplitTunnelMode(ctx: Context): Flow<String> =
        ctx.ezclubDataStore.data.map { it[KEY_SPLIT_TUNNEL_MODE] ?: "EXCLUDE" }

    // The mode is stored verbatim without validation. The getter supplies "EXCLUDE" only when
    // nothing has been written.
    suspend fun setSplitTunnelMode(ctx: Context, mode: String) {
        ctx.ezclubDataStore.edit { it[KEY_SPLIT_TUNNEL_MODE] = mode }
    }

    // Splits on commas, trims and drops blanks before building the set. A stored "a, b,,a" reads
    // back as {"a", "b"}, and a missing key gives an empty set.
    fun getSplitTunnelApps(ctx: Context): Flow<Set<String>> =
        ctx.ezclubDataStore.data.map { prefs ->
            prefs[KEY_SPLIT_TUNNEL_APPS]
                ?.split(',')
                ?.map { it.trim() }
                ?.filter { it.isNotBlank() }
                ?.toSet()
                ?: emptySet()
        }

    // The inverse of the getter's split. An empty set writes "", which reads back as an empty set.
    suspend fun setSplitTunnelApps(ctx: Context, apps: Set<String>) {
        ctx.ezclubDataStore.edit { it[KEY_SPLIT_TUNNEL_APPS] = apps.joinToString(",") }
    }

    // ── Protocol selection ────────────────────────────────────────────────────
    // Retired protocol ids map to "auto" or "" so older stored values stay usable.
    internal fun normalizeStoredProtocolId(protocol: String): String =
        when (protocol) {
            "anytls",
            "prism2",
            "webtunnel",
            "bypass-relay",
            "http-upgrade",
            "sc-poll",
            -> "auto"
            "quic-fast",
            "quic-direct",
            -> ""
            else -> protocol
        }

    // Retired route ids map to "off"; the legacy strict id maps to "sc-strict".
    internal fun normalizeStoredRouteId(routeId: String): String =
        when (routeId) {
            "yc-exit",
            "yc-relay",
            "cf",
            "yc",
            "ipv6",
            -> "off"
            "sc-strict-legacy" -> "sc-strict"
            else -> routeId
        }

    // A missing key reads as "auto". Retired ids are mapped on every read, so a stored "anytls"
    // shows up as "auto" and "quic-fast" as "", even though the stored value stays as it is until
    // setProtocol is called.
    fun getProtocol(ctx: Context): Flow<String> =
        ctx.ezclubDataStore.data.map { normalizeStoredProtocolId(it[KEY_PROTOCOL] ?: "auto") }

    // Writing the normalised id means a retired protocol is never stored afresh.
    suspend fun setProtocol(ctx: Context, protocol: String) {
        ctx.ezclubDataStore.edit { it[KEY_PROTOCOL] = normalizeStoredProtocolId(protocol) }
    }

    // ── WARP mode ─────────────────────────────────────────────────────────────
    fun getWarpMode(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_WARP_MODE] ?: false }

    suspend fun setWarpMode(ctx: Context, enabled: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_WARP_MODE] = enabled }
    }

    // ── RU relay selection ────────────────────────────────────────────────────
    fun getRuRelay(ctx: Context): Flow<String> =
        ctx.ezclubDataStore.data.map { normalizeStoredRouteId(it[KEY_RU_RELAY] ?: "off") }

    // Same scheme as the protocol: a missing key reads as "off", and retired route ids such as
    // "yc" are mapped to "off" both here and in getRuRelay.
    suspend fun setRuRelay(ctx: Context, server: String) {
        ctx.ezclubDataStore.edit { it[KEY_RU_RELAY] = normalizeStoredRouteId(server) }
    }

    // ── Wrapper mode ──────────────────────────────────────────────────────────
    fun getWrapper(ctx: Context): Flow<String> =
        ctx.ezclubDataStore.data.map { it[KEY_WRAPPER] ?: "obfx1" }

    // The wrapper is stored verbatim. It is reconciled with the chosen protocol and route only in
    // loadConnectSnapshot, through TransportCatalog.normalizeWrapper.
    suspend fun setWrapper(ctx: Context, wrapper: String) {
        ctx.ezclubDataStore.edit { it[KEY_WRAPPER] = wrapper }
    }

    // ── VK call join link ─────────────────────────────────────────────────────

    fun getVkJoinLink(ctx: Context): Flow<String?> =
        ctx.ezclubDataStore.data.map { it[KEY_VK_JOIN_LINK] }

    suspend fun setVkJoinLink(ctx: Context, link: String) {
        ctx.ezclubDataStore.edit { it[KEY_VK_JOIN_LINK] = link }
    }

    // ── TURN credentials (stored in SecurePrefs) ─────────────────────────────
    fun getTurnServer(ctx: Context): Flow<String> =
        SecurePrefs.stringFlow(ctx, "turn_server", "")
            .map { it ?: "" }

    // Each TURN getter passes "" as the SecurePrefs default and also maps a null emission to "",
    // so callers always receive a non-null string when nothing is set.
    fun getTurnUsername(ctx: Context): Flow<String> =
        SecurePrefs.stringFlow(ctx, "turn_username", "")
            .map { it ?: "" }

    fun getTurnPassword(ctx: Context): Flow<String> =
        SecurePrefs.stringFlow(ctx, "turn_password", "")
            .map { it ?: "" }

    suspend fun setTurnCredentials(
        ctx: Context,
        server: String,
        username: String,
        password: String,
    ) {
        // Each credential goes to its own SecurePrefs key through a separate call, in the order
        // server, username, password.
        SecurePrefs.putString(ctx, "turn_server", server)
        SecurePrefs.putString(ctx, "turn_username", username)
        SecurePrefs.putString(ctx, "turn_password", password)
    }

    // ── Theme mode ───────────────────────────────────────────────────────────
    fun getThemeMode(ctx: Context): Flow<String> =
        ctx.ezclubDataStore.data.map { it[KEY_THEME_MODE] ?: "system" }

    suspend fun setThemeMode(ctx: Context, mode: String) {
        ctx.ezclubDataStore.edit { it[KEY_THEME_MODE] = mode }
    }

    // An empty string is the value read back when no variant has been chosen.
    fun getLauncherIconVariant(ctx: Context): Flow<String> =
        ctx.ezclubDataStore.data.map { it[KEY_LAUNCHER_ICON_VARIANT] ?: "" }

    suspend fun setLauncherIconVariant(ctx: Context, variant: String) {
        ctx.ezclubDataStore.edit { it[KEY_LAUNCHER_ICON_VARIANT] = variant }
    }

    // ── UI locale ─────────────────────────────────────────────────────────────

    fun getLanguage(ctx: Context): Flow<String> =
        ctx.ezclubDataStore.data.map { it[KEY_LANGUAGE] ?: "system" }

    suspend fun setLanguage(ctx: Context, language: String) {
        ctx.ezclubDataStore.edit { it[KEY_LANGUAGE] = language }
    }

    // ── IP stack diagnostics ──────────────────────────────────────────────────

    fun getIpStack(ctx: Context): Flow<String> =
        ctx.ezclubDataStore.data.map { it[KEY_IP_STACK] ?: "system" }

    suspend fun setIpStack(ctx: Context, mode: String) {
        ctx.ezclubDataStore.edit { it[KEY_IP_STACK] = mode }
    }

    // ── Selected server region ────────────────────────────────────────────────
    // The stored id is normalized through resolveSelectedServerEndpoint().
    fun getSelectedServer(ctx: Context): Flow<String> =
        ctx.ezclubDataStore.data.map { normalizeSelectedServerId(it[KEY_SELECTED_SERVER] ?: "") }

    suspend fun setSelectedServer(ctx: Context, serverId: String) {
        // Normalised before the edit, so the stored id matches what getSelectedServer would return
        // for the same input.
        val canonical = normalizeSelectedServerId(serverId)
        ctx.ezclubDataStore.edit { it[KEY_SELECTED_SERVER] = canonical }
    }

    // Defaults to true, so automatic server choice is on until the user turns it off.
    fun getAutoServer(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_AUTO_SERVER] ?: true }

    suspend fun setAutoServer(ctx: Context, enabled: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_AUTO_SERVER] = enabled }
    }

    // Multipath (hot-standby second tunnel).
    fun getMultipathEnabled(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_MULTIPATH_ENABLED] ?: false }

    suspend fun setMultipathEnabled(ctx: Context, enabled: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_MULTIPATH_ENABLED] = enabled }
    }

    // ── Quick Settings tile onboarding ────────────────────────────────────────
    fun getQsTilePromptShown(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_QS_TILE_PROMPT_SHOWN] ?: false }

    suspend fun setQsTilePromptShown(ctx: Context, shown: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_QS_TILE_PROMPT_SHOWN] = shown }
    }

    // ── First-run terms / consent ────────────────────────────────────────────
    fun getTermsAccepted(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_TERMS_ACCEPTED] ?: false }

    suspend fun setTermsAccepted(ctx: Context, accepted: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_TERMS_ACCEPTED] = accepted }
    }

    // ── Tunnel-Guard (shadowpath) ────────────────────────────────────────────
    fun getShadowPathEnabled(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_SHADOWPATH_ENABLED] ?: false }

    suspend fun setShadowPathEnabled(ctx: Context, enabled: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_SHADOWPATH_ENABLED] = enabled }
    }

    // ── Storm engine ─────────────────────────────────────────────────────────
    fun getStormEnabled(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_STORM_ENABLED] ?: false }

    suspend fun setStormEnabled(ctx: Context, enabled: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_STORM_ENABLED] = enabled }
    }

    // ── Shield engine ────────────────────────────────────────────────────────
    fun getShieldEnabled(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_SHIELD_ENABLED] ?: false }

    suspend fun setShieldEnabled(ctx: Context, enabled: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_SHIELD_ENABLED] = enabled }
    }

    // ── Acceleration profile ──────────────────────────────────────────────────
    // Stored as the enum's .name string.
    fun getAccelProfile(ctx: Context): Flow<String?> =
        ctx.ezclubDataStore.data.map { it[KEY_ACCEL_PROFILE] }

    // Only the enum name is stored. getAccelProfile returns that raw string, or null if it was
    // never set, and turning it back into an AccelProfile is left to callers.
    suspend fun setAccelProfile(ctx: Context, profile: AccelProfile) {
        ctx.ezclubDataStore.edit { it[KEY_ACCEL_PROFILE] = profile.name }
    }

    /**
     * Apply a profile end-to-end: writes protocol and multipath to their
     * own prefs and finally records the profile name itself, so observers
     * of the profile see the matching dependencies already in place.
     *
     * Profiles whose targets are `null` leave every pref untouched.
     */
    suspend fun applyAccelProfile(ctx: Context, profile: AccelProfile) {
        val proto = profile.targetProtocol ?: return
        val mp    = profile.targetMultipath ?: return
        // Each setter is its own DataStore edit, so collectors of getProtocol or
        // getMultipathEnabled may see those values change before the profile name does. The
        // protocol also passes through normalizeStoredProtocolId, so a retired target is stored as
        // "auto".
        setProtocol(ctx, proto)
        setMultipathEnabled(ctx, mp)
        setAccelProfile(ctx, profile)
    }

    // Takes the first emission, which is the current stored value, and returns it. A stored "12"
    // gives 12, while a missing or non-numeric value such as "abc" gives 0.
    suspend fun getChRecordFragOnce(ctx: Context): Int =
        ctx.ezclubDataStore.data.map { it[KEY_CH_RECORD_FRAG]?.toIntOrNull() ?: 0 }.first()

    // ── Shield intel smart-packs ─────────────────────────────────────────────
    fun getShieldDomainIntelEnabled(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_SHIELD_DOMAIN_INTEL_ENABLED] ?: false }

    suspend fun setShieldDomainIntelEnabled(ctx: Context, enabled: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_SHIELD_DOMAIN_INTEL_ENABLED] = enabled }
    }

    fun getShieldRecipientGuardEnabled(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_SHIELD_RECIPIENT_GUARD_ENABLED] ?: false }

    suspend fun setShieldRecipientGuardEnabled(ctx: Context, enabled: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_SHIELD_RECIPIENT_GUARD_ENABLED] = enabled }
    }

    fun getShieldTransactionFirewallEnabled(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_SHIELD_TRANSACTION_FIREWALL_ENABLED] ?: false }

    suspend fun setShieldTransactionFirewallEnabled(ctx: Context, enabled: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_SHIELD_TRANSACTION_FIREWALL_ENABLED] = enabled }
    }

    fun getShieldBroadcastPrivacyEnabled(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_SHIELD_BROADCAST_PRIVACY_ENABLED] ?: false }

    suspend fun setShieldBroadcastPrivacyEnabled(ctx: Context, enabled: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_SHIELD_BROADCAST_PRIVACY_ENABLED] = enabled }
    }

    fun getShieldUrlHausEnabled(ctx: Context): Flow<Boolean> =
        ctx.ezclubDataStore.data.map { it[KEY_SHIELD_URLHAUS_ENABLED] ?: false }

    suspend fun setShieldUrlHausEnabled(ctx: Context, enabled: Boolean) {
        ctx.ezclubDataStore.edit { it[KEY_SHIELD_URLHAUS_ENABLED] = enabled }
    }

    fun getShieldWallet(ctx: Context): Flow<String> =
        ctx.ezclubDataStore.data.map { it[KEY_SHIELD_WALLET] ?: "" }

    suspend fun setShieldWallet(ctx: Context, wallet: String?) {
        // A null wallet is stored as "", and surrounding whitespace is removed before saving.
        ctx.ezclubDataStore.edit { it[KEY_SHIELD_WALLET] = wallet.orEmpty().trim() }
    }

    // Returns the raw stored count without comparing the stored day with today. After UTC midnight
    // it still shows the previous day's total until the next increment resets it.
    fun getShieldInspectedToday(ctx: Context): Flow<Long> =
        ctx.ezclubDataStore.data.map { it[KEY_SHIELD_INSPECTED_TODAY] ?: 0L }

    suspend fun incrementShieldInspectedToday(ctx: Context, delta: Long = 1L) {
        // Zero or negative deltas are ignored, so this path never lowers the counter.
        if (delta <= 0L) return
        // The day is taken in UTC, not the device time zone, as an ISO yyyy-MM-dd string. It is
        // computed before the edit and compared with the stored day inside it.
        val today = LocalDate.now(ZoneOffset.UTC).toString()
        ctx.ezclubDataStore.edit { prefs ->
            // The counter restarts whenever the stored UTC day changes.
            val current = if (prefs[KEY_SHIELD_INSPECTED_DAY] == today) {
                prefs[KEY_SHIELD_INSPECTED_TODAY] ?: 0L
            } else {
                0L
            }
            // The day is rewritten on every increment, so the first increment of a new day stamps
            // it and starts the count from delta.
            prefs[KEY_SHIELD_INSPECTED_DAY] = today
            prefs[KEY_SHIELD_INSPECTED_TODAY] = current + delta
        }
    }

    // Returns the raw counter with no expiry check. It can still show the previous window's total
    // until rolloverUsageIfDue or addMonthlyUsage runs after the reset time.
    fun getMonthlyUsedBytes(ctx: Context): Flow<Long> =
        ctx.ezclubDataStore.data.map { it[KEY_MONTHLY_USED_BYTES] ?: 0L }

    // A value of 0 means no usage window has been started yet.
    fun getUsageResetEpoch(ctx: Context): Flow<Long> =
        ctx.ezclubDataStore.data.map { it[KEY_USAGE_RESET_EPOCH] ?: 0L }

    fun getMonthlyDownBytes(ctx: Context): Flow<Long> =
        ctx.ezclubDataStore.data.map { it[KEY_MONTHLY_DOWN_BYTES] ?: 0L }

    fun getMonthlyUpBytes(ctx: Context): Flow<Long> =
        ctx.ezclubDataStore.data.map { it[KEY_MONTHLY_UP_BYTES] ?: 0L }

    // Adds one traffic sample to the windowed counters. If the current window has expired, it
    // first zeroes the counters and starts a new one, all within the same edit, so this sample
    // counts toward the new window.
    suspend fun addMonthlyUsage(ctx: Context, down: Long, up: Long) {
        // Negative inputs are clamped to 0. For down = -5 and up = 10, d is 0, u is 10 and total
        // is 10.
        val d = down.coerceAtLeast(0L)
        val u = up.coerceAtLeast(0L)
        // An all-zero sample neither writes anything nor starts a window.
        if (d == 0L && u == 0L) return
        val total = d + u
        // The time is read before the edit, which may wait behind other writes, so comparisons use
        // the moment of the call.
        val now = System.currentTimeMillis()
        ctx.ezclubDataStore.edit { prefs ->
            val resetAt = prefs[KEY_USAGE_RESET_EPOCH] ?: 0L
            // First use: only the next reset time is set, one window from now. Any counter values
            // already present are kept and added to below.
            if (resetAt <= 0L) {
                prefs[KEY_USAGE_RESET_EPOCH] = now + USAGE_WINDOW_MS
            } else if (now >= resetAt) {
                // The window has expired, for example resetAt = 1000 and now = 1500. All three
                // counters are zeroed before this sample is added, so they hold only the new
                // window's bytes.
                prefs[KEY_MONTHLY_USED_BYTES] = 0L
                prefs[KEY_MONTHLY_DOWN_BYTES] = 0L
                prefs[KEY_MONTHLY_UP_BYTES] = 0L
                // The new window starts from now, not from the old resetAt, so a long idle gap
                // skips the missed windows instead of chaining them.
                prefs[KEY_USAGE_RESET_EPOCH] = now + USAGE_WINDOW_MS
            }
            // Used grows by d + u while down and up grow by their own parts. The three stay
            // consistent if they were consistent before.
            prefs[KEY_MONTHLY_USED_BYTES] = (prefs[KEY_MONTHLY_USED_BYTES] ?: 0L) + total
            prefs[KEY_MONTHLY_DOWN_BYTES] = (prefs[KEY_MONTHLY_DOWN_BYTES] ?: 0L) + d
            prefs[KEY_MONTHLY_UP_BYTES] = (prefs[KEY_MONTHLY_UP_BYTES] ?: 0L) + u
        }
    }

    // Applies the same start and expiry rules as addMonthlyUsage without adding bytes. This lets
    // counters return to zero after the reset time even when no traffic arrives.
    suspend fun rolloverUsageIfDue(ctx: Context) {
        val now = System.currentTimeMillis()
        ctx.ezclubDataStore.edit { prefs ->
            val resetAt = prefs[KEY_USAGE_RESET_EPOCH] ?: 0L
            if (resetAt <= 0L) {
                prefs[KEY_USAGE_RESET_EPOCH] = now + USAGE_WINDOW_MS
            } else if (now >= resetAt) {
                prefs[KEY_MONTHLY_USED_BYTES] = 0L
                prefs[KEY_MONTHLY_DOWN_BYTES] = 0L
                prefs[KEY_MONTHLY_UP_BYTES] = 0L
                prefs[KEY_USAGE_RESET_EPOCH] = now + USAGE_WINDOW_MS
            }
        }
    }

    // These setters write raw values with no clamping and do not touch the reset epoch.
    suspend fun setMonthlyUsedBytes(ctx: Context, bytes: Long) {
        ctx.ezclubDataStore.edit { it[KEY_MONTHLY_USED_BYTES] = bytes }
    }

    suspend fun setMonthlyDownBytes(ctx: Context, bytes: Long) {
        ctx.ezclubDataStore.edit { it[KEY_MONTHLY_DOWN_BYTES] = bytes }
    }

    suspend fun setMonthlyUpBytes(ctx: Context, bytes: Long) {
        ctx.ezclubDataStore.edit { it[KEY_MONTHLY_UP_BYTES] = bytes }
    }

    suspend fun setUsageResetEpoch(ctx: Context, epoch: Long) {
        val now = System.currentTimeMillis()
        // Clamps the epoch into the range from now + 1 to one window ahead. A past or zero epoch
        // becomes now + 1, which triggers a reset on the next addMonthlyUsage or
        // rolloverUsageIfDue call, and a far-future epoch is cut to one window. Either way the
        // stored value is positive, so it is never treated as unstarted.
        val safe = epoch.coerceIn(now + 1L, now + USAGE_WINDOW_MS)
        ctx.ezclubDataStore.edit { it[KEY_USAGE_RESET_EPOCH] = safe }
    }
}

/** Reads the saved connect settings once, with protocol, route and wrapper normalised into a usable set. */
suspend fun loadConnectSnapshot(context: Context): ConnectSnapshot {
    // The getters have already mapped retired protocol and route ids before normalizeSelections
    // reconciles the pair. Each first() is a separate read, so a write landing in between can mix
    // values from different moments.
    val selection = TransportCatalog.normalizeSelections(
        VpnPrefs.getProtocol(context).first(),
        VpnPrefs.getRuRelay(context).first(),
    )
    // The wrapper is normalised only after the selection is settled, because normalizeWrapper
    // takes the final protocolId and routeId as inputs.
    return ConnectSnapshot(
        protocolId = selection.protocolId,
        wrapperId = TransportCatalog.normalizeWrapper(
            selection.protocolId,
            selection.routeId,
            VpnPrefs.getWrapper(context).first(),
        ),
        routeId = selection.routeId,
        multipathEnabled = VpnPrefs.getMultipathEnabled(context).first(),
        selectedServerId = VpnPrefs.getSelectedServer(context).first(),
        autoServer = VpnPrefs.getAutoServer(context).first(),
    )
}
