/*
 * Syncs the blocklist using the application context, and any exception reaches the caller.
 */
package club.telvilix.vpn.vpn

import club.telvilix.vpn.data.ShieldClient

internal suspend fun syncBlocklistFor(service: EZclubVpnService) = ShieldClient.syncBlocklist(service.applicationContext)
