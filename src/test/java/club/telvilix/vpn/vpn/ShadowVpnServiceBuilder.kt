package club.telvilix.vpn.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.net.InetAddress

/**
 * STAND-IN for the OS TUN device. Under Robolectric the String forms of the builder fail (no
 * InetAddress.parseNumericAddress), and addDisallowedApplication() and establish() have no system to
 * ask, so this shadow forwards the String forms to the InetAddress forms, checks excluded apps against
 * the package manager and hands back the read end of a pipe as the TUN descriptor: whatever a test
 * writes into [tunWriter] is what the engine reads from the TUN.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += address
        return builder.addDnsServer(InetAddress.getByName(address))
    }

    /** Like the OS, refuses a package that is not installed; there is no system to record the rest. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (read, write) = ParcelFileDescriptor.createPipe()
        tunWriter = write
        return read
    }

    companion object {
        /** The other end of the last TUN handed out: bytes written here reach the engine. */
        @JvmStatic
        var tunWriter: ParcelFileDescriptor? = null

        /** The DNS servers given to the builders so far. */
        @JvmStatic
        val dnsServers = mutableListOf<String>()
    }
}
