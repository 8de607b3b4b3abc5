package club.telvilix.vpn.vpn

import club.telvilix.vpn.data.ShieldClient

/** Syncs the blocklist, ignoring any failure. */
internal suspend fun syncBlocklistQuietly(service: EZclubVpnService) {
    // The result is discarded, so callers cannot tell whether it succeeded.
    runCatching { ShieldClient.syncBlocklist(service.applicationContext) }
}
