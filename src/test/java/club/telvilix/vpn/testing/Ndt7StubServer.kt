package club.telvilix.vpn.testing

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Starts stubs/ndt7/Ndt7Stub.java (the ndt7 stand-in) in a JVM of its own and gives its ws:// base. */
class Ndt7StubServer(testSeconds: Int) : AutoCloseable {
    private val log = File.createTempFile("ndt7-stub", ".log")
    private val process: Process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path,
        "stubs/ndt7/Ndt7Stub.java", "0", testSeconds.toString(),
    ).redirectErrorStream(true).redirectOutput(log).start()

    val base: String = run {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        while (!log.readText().contains("listening on ")) {
            check(process.isAlive && System.nanoTime() < deadline) { "ndt7 stub did not start: " + log.readText() }
            Thread.sleep(100)
        }
        log.readLines().first { "listening on " in it }.substringAfter("listening on ")
    }
    val downloadUrl = "$base/ndt/v7/download"
    val uploadUrl = "$base/ndt/v7/upload"

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
        log.delete()
    }
}

/** Gives the device's active network Wi-Fi with internet, as a phone on Wi-Fi has (the speed test's direct path needs one). */
fun giveDeviceWifi(context: Context) {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Robolectric lacks Network.getAllByName (it calls a platform-only InetAddress method): resolve as the JVM does. */
@Implements(Network::class)
class ShadowNetworkLookup : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
