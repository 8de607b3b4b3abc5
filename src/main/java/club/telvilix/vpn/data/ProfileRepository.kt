package club.telvilix.vpn.data

import android.content.Context

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import org.json.JSONArray

/**
 * Manages a collection of VPN profiles and the active-profile selection.
 *
 * Storage: profiles are serialised as JSON in SecurePrefs.
 *
 * Constraints:
 *   - Maximum 10 profiles
 *   - Only one active profile at a time
 *
 * If no profiles exist yet, [migrateIfNeeded] creates a profile from the
 * VLESS URI already stored in [VpnPrefs].
 */
object ProfileRepository {

    private const val MAX_PROFILES = 10

    // ── Read ───────────────────────────────────────────────────────────────────

    fun getProfiles(ctx: Context): Flow<List<VpnProfile>> =
        SecurePrefs.stringFlow(ctx, "profiles_json").map { json ->
            parseProfiles(json)
        }

    /**
     * A blank stored id counts as no selection.
     */
    fun getActiveProfileId(ctx: Context): Flow<String?> =
        SecurePrefs.stringFlow(ctx, "active_profile_id").map { it?.takeIf { s -> s.isNotBlank() } }

    /** Emits the currently active [VpnProfile], or null if none is set. */
    fun getActiveProfile(ctx: Context): Flow<VpnProfile?> =
        combine(getProfiles(ctx), getActiveProfileId(ctx)) { profiles, id ->
            profiles.firstOrNull { it.id == id }
        }

    // ── Mutate ────────────────────────────────────────────────────────────────

    /** Adds [profile]. No-op if already at [MAX_PROFILES]. Sets as active if it's the first. */
    suspend fun addProfile(ctx: Context, profile: VpnProfile) {
        val profiles = loadProfiles(ctx).toMutableList()
        // At 10 profiles the new one is dropped without saving or syncing.
        if (profiles.size >= MAX_PROFILES) return
        profiles.add(profile)
        saveProfiles(ctx, profiles)
        // A size of 1 means the list was empty before this add, so the first profile becomes
        // active; later adds leave the selection unchanged.
        if (profiles.size == 1) {
            SecurePrefs.putString(ctx, "active_profile_id", profile.id)
        }
        syncActiveVlessUri(ctx)
    }

    /** Removes the profile with [profileId]. Re-assigns active to the first remaining. */
    suspend fun removeProfile(ctx: Context, profileId: String) {
        val profiles = loadProfiles(ctx).filter { it.id != profileId }
        saveProfiles(ctx, profiles)
        // The list is saved first, so a removed active profile falls back to the first remaining
        // one, or to no selection.
        val currentActive = getActiveProfileId(ctx).first()
        if (currentActive == profileId) {
            val next = profiles.firstOrNull()
            if (next != null) {
                SecurePrefs.putString(ctx, "active_profile_id", next.id)
            } else {
                SecurePrefs.clearString(ctx, "active_profile_id")
            }
        }
        syncActiveVlessUri(ctx)
    }

    /** Selects [profileId] as the active profile. */
    suspend fun setActiveProfile(ctx: Context, profileId: String) {
        // The id is stored unchecked; if it matches no profile, the active profile is null and the
        // sync clears the VLESS URI.
        SecurePrefs.putString(ctx, "active_profile_id", profileId)
        syncActiveVlessUri(ctx)
    }

    /**
     * Replaces the profiles that came from a promo code with [profiles] (their source); the first
     * new one becomes active when the active profile was one of the replaced.
     */
    suspend fun replaceByPromoSource(ctx: Context, profiles: List<VpnProfile>) {
        val source = profiles.firstOrNull()?.source ?: return
        val current = loadProfiles(ctx)
        val kept = current.filter { it.source != source }
        saveProfiles(ctx, (kept + profiles).take(MAX_PROFILES))
        val activeId = getActiveProfileId(ctx).first()
        if (activeId == null || current.any { it.id == activeId && it.source == source }) {
            SecurePrefs.putString(ctx, "active_profile_id", profiles.first().id)
        }
        syncActiveVlessUri(ctx)
    }

    // ── Active URI bridge ──────────────────────────────────────────────────────

    /**
     * Keeps the VLESS URI stored in [VpnPrefs] in sync with the active profile,
     * clearing it when no profile is active.
     */
    private suspend fun syncActiveVlessUri(ctx: Context) {
        val active = getActiveProfile(ctx).first()
        if (active != null) {
            VpnPrefs.saveVlessUri(ctx, active.vlessUri)
        } else {
            VpnPrefs.clearVlessUri(ctx)
        }
    }

    // ── Migration ─────────────────────────────────────────────────────────────

    /**
     * If there are no profiles yet but [VpnPrefs] holds a single VLESS URI,
     * creates a profile from it automatically.
     */
    suspend fun migrateIfNeeded(ctx: Context) {
        // This runs only on an empty list, so existing profiles are never replaced, and addProfile
        // makes the migrated profile active.
        if (getProfiles(ctx).first().isNotEmpty()) return
        val existingUri = VpnPrefs.getVlessUri(ctx).first() ?: return
        if (existingUri.isBlank()) return
        // A URI that fails to parse stays in VpnPrefs and no profile is created.
        val parsed = parseVlessUri(existingUri) ?: return
        val profile = VpnProfile(
            name     = parsed.remark.ifBlank { "PrismGuard" },
            vlessUri = existingUri,
            source   = "manual",
        )
        addProfile(ctx, profile)
    }

    // ── JSON helpers ──────────────────────────────────────────────────────────

    private suspend fun loadProfiles(ctx: Context): List<VpnProfile> =
        getProfiles(ctx).first()

    private fun saveProfiles(ctx: Context, profiles: List<VpnProfile>) {
        val array = JSONArray()
        profiles.forEach { array.put(it.toJson()) }
        SecurePrefs.putString(ctx, "profiles_json", array.toString())
    }

    private fun parseProfiles(json: String?): List<VpnProfile> {
        // Null, blank or unparseable JSON all read as no profiles; because the catch wraps the
        // whole loop, one bad entry empties the entire list.
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { VpnProfile.fromJson(array.getJSONObject(it)) }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
