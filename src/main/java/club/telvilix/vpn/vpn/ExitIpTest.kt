/*
 * Polls fetchExitIp up to three times on the IO dispatcher, pausing before each try, and keeps the
 * first non-null address. It then stores that address, or an empty string after all tries fail, in
 * runtimeExitIp and publishes the same value through the service.
 */
package club.telvilix.vpn.vpn

import club.telvilix.vpn.vpn.RustTun.fetchExitIp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun runExitIpTest(service: EZclubVpnService) {
    var exitIp: String? = null
    var lastError: String? = null
    // The service waits before every attempt: 8 s before the first and 4 s before each later one,
    // so a full failure takes about 16 s.
    val delays = longArrayOf(8_000, 4_000, 4_000)
    for ((i, delayMs) in delays.withIndex()) {
        delay(delayMs)
        try {
            val ip = withContext(Dispatchers.IO) { fetchExitIp() }
            if (ip != null) {
                exitIp = ip; break
            }
            android.util.Log.w("EZclubVPN", "EXIT_IP_TEST: retry=${i + 1} error=unavailable")
            lastError = "unavailable"
        } catch (e: Exception) {
            lastError = e.message ?: e.javaClass.simpleName
            android.util.Log.w("EZclubVPN", "EXIT_IP_TEST: retry=${i + 1} error=${lastError}")
        }
    }
    if (exitIp != null) {
        EZclubVpnService.runtimeExitIp = exitIp!!
        service.publishExitIp(exitIp!!)
        android.util.Log.i("EZclubVPN", "EXIT_IP_TEST: exit=${exitIp}")
    } else {
        EZclubVpnService.runtimeExitIp = ""
        service.publishExitIp("")
        android.util.Log.w("EZclubVPN", "EXIT_IP_TEST: error=${lastError ?: "unavailable"}")
    }
}
