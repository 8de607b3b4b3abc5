/*
 * Forwards the generation value gen to service.switchToNextServer and returns its result.
 */
package club.telvilix.vpn.vpn

internal suspend fun switchServerStepOne(service: EZclubVpnService, gen: Long) = service.switchToNextServer(gen)
