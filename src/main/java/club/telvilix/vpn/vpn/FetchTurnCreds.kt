/*
 * Suspends on VkTurnCredentials.fetchCredentialsAuto and returns its TurnCreds unchanged.
 */
package club.telvilix.vpn.vpn

import club.telvilix.vpn.data.VkTurnCredentials

internal suspend fun fetchTurnCreds(): VkTurnCredentials.TurnCreds = VkTurnCredentials.fetchCredentialsAuto()
