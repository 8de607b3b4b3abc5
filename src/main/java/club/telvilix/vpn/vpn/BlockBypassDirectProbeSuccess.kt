/*
 * Forwards an origin host and port to runBlockBypassDirectProbe and returns its Boolean.
 */
package club.telvilix.vpn.vpn

internal fun blockBypassDirectProbeSuccess(
    service: EZclubVpnService,
    originHost: String,
    originPort: Int,
): Boolean = service.runBlockBypassDirectProbe(originHost, originPort)
