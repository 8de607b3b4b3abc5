/*
 * Delegates to TelemostTurnBootstrap.fetchAuto and suspends until it returns a Bootstrap.
 */
package club.telvilix.vpn.vpn

import club.telvilix.vpn.data.TelemostTurnBootstrap

internal suspend fun fetchTurnBootstrap(): TelemostTurnBootstrap.Bootstrap = TelemostTurnBootstrap.fetchAuto()
