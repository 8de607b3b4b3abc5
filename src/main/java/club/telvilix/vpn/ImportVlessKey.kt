package club.telvilix.vpn

import android.content.Context
import club.telvilix.vpn.data.ProfileRepository
import club.telvilix.vpn.data.VlessConfig
import club.telvilix.vpn.data.VpnProfile
import kotlinx.coroutines.flow.first

suspend fun Context.importVlessKey(vlessUri: String, cfg: VlessConfig) {
    // The stored key follows the active profile (setActiveProfile syncs it), so a key that is not
    // added changes neither.
    // Match is on the exact URI string, so re-importing the same key reactivates its profile
    // instead of adding a duplicate.
    val existing = ProfileRepository.getProfiles(this).first().find { it.vlessUri == vlessUri }
    if (existing != null) {
        ProfileRepository.setActiveProfile(this, existing.id)
    } else {
        // A blank remark falls back to a fixed default name.
        val p = VpnProfile(
            name = cfg.remark.ifBlank { "PrismGuard" },
            vlessUri = vlessUri,
            source = "manual",
        )
        ProfileRepository.addProfile(this, p)
        // A full list drops the new profile, and the active one then stays as it was.
        if (ProfileRepository.getProfiles(this).first().any { it.id == p.id }) {
            ProfileRepository.setActiveProfile(this, p.id)
        }
    }
}
