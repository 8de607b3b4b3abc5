/*
 * Makes the same call as switchServerStepOne, passing gen to service.switchToNextServer.
 */
package club.telvilix.vpn.vpn

internal suspend fun switchServerStepTwo(service: EZclubVpnService, gen: Long) = service.switchToNextServer(gen)
