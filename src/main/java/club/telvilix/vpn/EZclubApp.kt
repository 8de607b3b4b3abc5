package club.telvilix.vpn

import android.app.ActivityManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.os.Build
import androidx.core.content.ContextCompat
import club.telvilix.vpn.data.ProfileRepository
import club.telvilix.vpn.data.RemoteServerCatalog
import club.telvilix.vpn.data.SecurePrefs
import club.telvilix.vpn.data.SubscriptionManager
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.data.VpnProfile
import club.telvilix.vpn.notification.ShieldSyncWorker
import club.telvilix.vpn.notification.SubscriptionWorker
import club.telvilix.vpn.ui.GlobeTexturePreloader
import club.telvilix.vpn.ui.UiMemoryCoordinator
import club.telvilix.vpn.vpn.VpnStateHolder
import club.telvilix.vpn.vpn.WifiMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Application class — holds the global app instance. */
class EZclubApp : Application() {

    /**
     * SupervisorJob keeps a failure in one launched block from cancelling the other; IO suits the
     * disk reads below.
     */
    private val appScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onCreate() {
        super.onCreate()
        // Set before any other startup step, so code reached from here can read it.
        instance = this
        // Runs in every process, not just the main one, so the channel exists wherever a
        // notification is posted.
        createNotificationChannel()

        // Only the main process runs the startup work below.
        if (isMainProcess()) {
            // Start observing VPN state early.
            VpnStateHolder.ensureSubscribed(this)
            // Seed the in-memory server catalogue.
            RemoteServerCatalog.init(this)
            // Pre-warm the globe texture off the main thread; failures are ignored.
            appScope.launch {
                // Failures are swallowed here, so they never reach the scope.
                runCatching {
                    GlobeTexturePreloader.warm(assets)
                }
            }
            // Migrations, profile seeding and background scheduling.
            appScope.launch {
                // Legacy data is migrated first, before any other read.
                SecurePrefs.migrateLegacyData(this@EZclubApp)
                // Runs after the secure-prefs migration and before the profile read below.
                ProfileRepository.migrateIfNeeded(this@EZclubApp)
                // Pre-seed the mandatory Admin Profile if entirely empty.
                val profiles = ProfileRepository.getProfiles(this@EZclubApp).first()
                // Seeds only when no profile exists at all; first() reads a single snapshot.
                if (profiles.isEmpty()) {
                    val adminConfig = "vless://YOUR_UUID@203.0.113.10:443?type=tcp&security=reality&pbk=YOUR_REALITY_PUBLIC_KEY&fp=chrome&sni=www.microsoft.com&sid=YOUR_SHORT_ID&spx=%2F&flow=xtls-rprx-vision#PrismGuard_Admin_v2"
                    val adminProfile = VpnProfile(name = "PrismGuard Admin", vlessUri = adminConfig, source = "preseeded")
                    ProfileRepository.addProfile(this@EZclubApp, adminProfile)
                    // Marks the seeded profile as active, so it is selected at once.
                    ProfileRepository.setActiveProfile(this@EZclubApp, adminProfile.id)
                }
                // Schedule background sync.
                ShieldSyncWorker.schedule(this@EZclubApp)
                // Subscription expiry worker — only if there is a cached
                // expire_at; scheduled after a 90 sec delay.
                val cachedExpire = SubscriptionManager.getExpireAt(this@EZclubApp).first()
                // Zero or less means no expiry is cached.
                if (cachedExpire > 0L) {
                    // This suspends the whole block, so WifiMonitor registration below also waits
                    // 90 s when an expiry is cached.
                    delay(90_000L)
                    SubscriptionWorker.schedule(this@EZclubApp)
                }
                // WifiMonitor: register if the user has auto-connect toggled on.
                val autoConnectWifi = VpnPrefs.getAutoConnectWifi(this@EZclubApp).first()
                if (autoConnectWifi) {
                    WifiMonitor.register(this@EZclubApp)
                }
            }
        }
    }

    /**
     * System memory-pressure callback. From [ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN]
     * upward, renderer memory is trimmed and a GC is requested.
     */
    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The coordinator sees every level; heavier trimming starts only from UI_HIDDEN upward.
        UiMemoryCoordinator.onTrimMemory(level)
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            UiMemoryCoordinator.trimRendererMemory(level)
            Runtime.getRuntime().runFinalization()
            Runtime.getRuntime().gc()
            System.gc()
        }
    }

    private fun isMainProcess(): Boolean {
        // getProcessName needs API 28; older versions search running processes for this pid.
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getProcessName()
        } else {
            ContextCompat.getSystemService(this, ActivityManager::class.java)
                ?.runningAppProcesses
                ?.firstOrNull { it.pid == android.os.Process.myPid() }
                ?.processName
        }
        // An unknown process name counts as the main process.
        return (processName ?: packageName) == packageName
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            VPN_CHANNEL_ID,
            "VPN Status",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "PrismGuard connection status"
            setShowBadge(false)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    companion object {
        const val VPN_CHANNEL_ID = "vpn_status"

        const val API_BASE = "https://api.vpn-service.example/api"

        /**
         * Volatile makes the onCreate write visible to other threads; only this class can assign
         * it.
         */
        @Volatile
        var instance: EZclubApp? = null
            private set
    }
}
