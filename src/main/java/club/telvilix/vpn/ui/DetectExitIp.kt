/*
 * Asks RustTun for the current exit IP; the result may be null.
 */
package club.telvilix.vpn.ui

import club.telvilix.vpn.vpn.RustTun

internal suspend fun detectExitIp(): String? {
    return RustTun.fetchExitIp()
}
