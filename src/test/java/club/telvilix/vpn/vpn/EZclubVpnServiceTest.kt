/*
 * Runs EZclubVpnService under Robolectric, with the builder shadow supplying a pipe as its TUN. A
 * CONNECT intent must reach Connected with the expected transport and mode label, bytes written
 * into the pipe must show up as upload telemetry, and DISCONNECT must return to Idle with the
 * engine stopped. Other tests check the DNS servers handed to the builder and an engine start
 * error. They also check that boot, or untrusted Wi-Fi with auto-connect on, leads to a START_VPN
 * service start. State is read as the UI reads it, by polling VpnStateHolder.refresh while the
 * main looper is idled.
 */
package club.telvilix.vpn.vpn

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.testing.StubServer
import club.telvilix.vpn.data.SecurePrefs
import club.telvilix.vpn.data.RemoteServerCatalog
import club.telvilix.vpn.testing.FakeAndroidKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWifiInfo
import java.io.FileOutputStream

/**
 * The builder shadow replaces the TUN setup that Robolectric cannot provide.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowVpnServiceBuilder::class])
class EZclubVpnServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        // The user has given VPN consent, and the OS lists the ":vpn" process the service runs in
        // (VpnRuntimeBridge checks for it).
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
            listOf(ActivityManager.RunningAppProcessInfo("club.telvilix.vpn:vpn", 4242, null)),
        )
        // A null prepare result is what VpnService.prepare returns when no consent dialog is
        // needed.
        ShadowVpnService.setPrepareResult(null)
    }

    /** Starts the service with the CONNECT intent as startVpn sends it for the default settings. */
    private fun connect(key: String): EZclubVpnService {
        // The key is saved first because the intent below carries no key.
        runBlocking { VpnPrefs.saveVlessUri(app, key) }
        val intent = Intent(app, EZclubVpnService::class.java).apply {
            action = "club.telvilix.vpn.CONNECT"
            putExtra("ui_active", true)
            putExtra("protocol", "auto")
            putExtra("wrapper", "none")
            putExtra("route", "off")
            putExtra("multipath", false)
        }
        // create() then startCommand with flags 0 and startId 1 runs onCreate and onStartCommand
        // on one service instance, which the later DISCONNECT calls reuse.
        return Robolectric.buildService(EZclubVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** Polls the state the UI reads (VpnStateHolder, refreshed from the runtime snapshot). */
    private fun awaitState(what: String, done: (VpnRuntimeSnapshot) -> Boolean): VpnRuntimeSnapshot {
        // Tries up to 250 rounds with 20 ms sleeps, about five seconds plus looper work, and then
        // fails with the last state seen.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            val snapshot = VpnStateHolder.refresh(app)
            if (done(snapshot)) return snapshot
            Thread.sleep(20)
        }
        throw AssertionError("$what not reached: ${VpnStateHolder.state.value}")
    }

    @Test
    fun connectIntentConnectsAndDisconnectTurnsItOff() {
        val service = connect("vless://8a4e2f61-3c1d-4b7e-9f20-5d6c7b8a9e01@127.0.0.1:443?type=tcp&security=reality&pbk=AbCd&sid=0xAB12&sni=example.org#Test")
        val connected = awaitState("connected") { it.isRunning && it.state is VpnState.Connected }
        // With protocol auto, the reported transport is reality, matching the key's security
        // parameter.
        assertEquals("reality", connected.currentTransport)
        assertEquals("Auto \u2022 PRISM Mirror", connected.modeLabel)

        // Traffic the apps send into the TUN reaches the engine and comes back as telemetry.
        FileOutputStream(ShadowVpnServiceBuilder.tunWriter!!.fileDescriptor).use { it.write(ByteArray(1200)) }
        awaitState("traffic counted") { it.telemetry.totalUpBytes == 1200L }

        // DISCONNECT goes to the same instance with startId 2, as a later startService call would.
        service.onStartCommand(Intent(app, EZclubVpnService::class.java).setAction("club.telvilix.vpn.DISCONNECT"), 0, 2)
        val off = awaitState("off") { it.state == VpnState.Idle }
        assertFalse(off.isRunning)
        assertFalse(RustTun.isEngineAlive())
    }

    @Test
    fun tunnelGetsTheChosenDnsProviderAndTheFirstAddressOfACustomList() {
        val key = "vless://8a4e2f61-3c1d-4b7e-9f20-5d6c7b8a9e01@127.0.0.1:443?type=tcp&security=reality&pbk=AbCd&sid=ab&sni=example.org"
        listOf(Triple("adguard", "", "94.140.14.14"), Triple("custom", "9.9.9.9,149.112.112.112", "9.9.9.9")).forEach { (provider, custom, expected) ->
            runBlocking { VpnPrefs.setDnsProvider(app, provider); VpnPrefs.setCustomDns(app, custom) }
            // dnsServers is a companion list shared by every builder, so it is emptied before each
            // connection.
            ShadowVpnServiceBuilder.dnsServers.clear()
            val service = connect(key)
            awaitState("connected") { it.state is VpnState.Connected }
            // The order is fixed: two constant servers, then the one for the chosen provider.
            assertEquals(listOf("1.1.1.1", "8.8.8.8", expected), ShadowVpnServiceBuilder.dnsServers)
            service.onStartCommand(Intent(app, EZclubVpnService::class.java).setAction("club.telvilix.vpn.DISCONNECT"), 0, 2)
            awaitState("off") { it.state == VpnState.Idle }
        }
    }

    @Test
    fun engineStartFailureEndsInErrorWithTheEngineMessage() {
        // A key whose UUID part is not a UUID makes the engine refuse to start.
        connect("vless://YOUR_UUID@127.0.0.1:443?type=tcp&security=reality&pbk=AbCd&sid=ab&sni=example.org")
        val failed = awaitState("error") { it.state is VpnState.Error }
        assertEquals("config: invalid uuid 'YOUR_UUID'", (failed.state as VpnState.Error).msg)
        assertFalse(failed.isRunning)
    }

    /** Waits for the service start a receiver or monitor asks for (they decide off the main thread). */
    private fun awaitStartedService(): Intent {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedService removes the intent it returns, so each call sees a new start
            // request.
            shadowOf(app).nextStartedService?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no service started")
    }

    @Test
    fun bootWithAutoConnectOnStartsTheVpnWithTheSavedSettings() {
        val key = "vless://8a4e2f61-3c1d-4b7e-9f20-5d6c7b8a9e01@127.0.0.1:443?type=tcp&security=reality&pbk=AbCd&sid=ab&sni=example.org"
        // A signed-in free account on the free server, from the stand-in's catalogue (its servers are on 127.0.0.1).
        StubServer.ensureStarted()
        RemoteServerCatalog.manualRefresh(app)
        repeat(150) { if (RemoteServerCatalog.servers.value.none { it.id == "de-fra-free" && it.host == "127.0.0.1" }) Thread.sleep(100) }
        SecurePrefs.saveAuthJwt(app, "session-token")
        runBlocking {
            VpnPrefs.saveVlessUri(app, key)
            VpnPrefs.setAutoConnect(app, true)
            VpnPrefs.setProtocol(app, "xhttp")
            VpnPrefs.setSelectedServer(app, "de-fra-free")
        }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        val start = awaitStartedService()
        assertEquals("club.telvilix.vpn.START_VPN", start.action)

        // Robolectric records service starts instead of running them, so the test runs the
        // recorded intent itself, and the saved protocol xhttp must show as the transport.
        val service = Robolectric.buildService(EZclubVpnService::class.java, start).create().startCommand(0, 1).get()
        assertEquals("xhttp", awaitState("connected") { it.state is VpnState.Connected }.currentTransport)
        service.onStartCommand(Intent(app, EZclubVpnService::class.java).setAction("club.telvilix.vpn.DISCONNECT"), 0, 2)
    }

    @Test
    fun untrustedWifiWithAutoConnectOnStartsTheVpn() {
        runBlocking {
            VpnPrefs.setAutoConnectWifi(app, true)
            // Home is trusted, so the CafeNet network set below must count as untrusted.
            VpnPrefs.addTrustedSsid(app, "Home")
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The active network is marked as Wi-Fi so that the monitor treats it as a Wi-Fi
        // connection.
        shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) },
        )
        val wifi = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("CafeNet") }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)

        WifiMonitor.evaluateNow(app)
        assertEquals("club.telvilix.vpn.START_VPN", awaitStartedService().action)
    }
}
