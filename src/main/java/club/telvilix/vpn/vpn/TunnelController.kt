/*
 * Builds the Android VPN TUN interface from a TunnelSetup and holds the single current interface
 * descriptor that the owning service works with. establish configures addresses, DNS servers,
 * routes, excluded prefixes and disallowed apps on a builder from the service, then stores any
 * non-null descriptor it gets back. attach, attachIf and closeVpnInterface later replace or
 * release that descriptor. Every read and write of vpnInterface goes through vpnLock.
 * resolveDnsSelection turns a provider name, optionally with user-entered addresses, into the
 * DnsSelection that a TunnelSetup carries.
 */
package club.telvilix.vpn.vpn

import android.content.pm.PackageManager
import android.net.IpPrefix
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log

import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Manages the VpnService.Builder setup and the current ParcelFileDescriptor
 * of the VPN interface for [EZclubVpnService].
 *
 * VPN interface establishment, DNS selection, bypass-RU rules and the
 * attach/close handling of the interface live here.
 */
class TunnelController(private val service: EZclubVpnService) {

    /**
     * The one live TUN descriptor, or null when none is attached or it has been closed; it is only
     * read or written while vpnLock is held.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Serialises attach, attachIf, closeVpnInterface, the store in establish and currentInterface,
     * so a descriptor is never swapped and closed at the same time.
     */
    private val vpnLock = ReentrantLock()

    /** Maps a provider name to its DNS servers; unknown providers fall back to Cloudflare. */
    fun resolveDnsSelection(provider: String): DnsSelection = when (provider.lowercase()) {
        "google" -> DnsSelection("Google", "8.8.8.8", "2001:4860:4860::8888")
        "yandex" -> DnsSelection("Yandex DNS", "77.88.8.8", "2a02:6b8::feed:0ff")
        "adguard" -> DnsSelection("AdGuard", "94.140.14.14", "2a10:50c0::ad1:ff")
        else -> DnsSelection("Cloudflare", "1.1.1.1", "2606:4700:4700::1111")
    }

    /**
     * Only the provider "custom", in any case, consults customDns; every other name, and a custom
     * value with no usable entries, goes through the single-argument overload.
     */
    fun resolveDnsSelection(provider: String, customDns: String?): DnsSelection {
        if (provider.equals("custom", ignoreCase = true)) {
            // Up to two comma-separated addresses: the first IPv4 and the first IPv6 are used.
            val custom = customDns.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            if (custom.isNotEmpty()) {
                return DnsSelection(
                    "Custom",
                    custom.firstOrNull { !it.contains(':') } ?: "1.1.1.1",
                    custom.firstOrNull { it.contains(':') } ?: "2606:4700:4700::1111",
                )
            }
        }
        return resolveDnsSelection(provider)
    }

    /**
     * The lock guards only the read, so another thread can close the returned descriptor right
     * after the lock is released.
     */
    fun currentInterface(): ParcelFileDescriptor? = vpnLock.withLock { vpnInterface }

    fun hasVpnInterface(): Boolean = currentInterface() != null

    /**
     * Stores pfd as current without closing any previous descriptor; attachIf is the variant that
     * closes the one it replaces.
     */
    fun attach(pfd: ParcelFileDescriptor) {
        vpnLock.withLock { vpnInterface = pfd }
    }

    /**
     * The predicate runs while vpnLock is held, so the check and the swap are atomic with respect
     * to other attach and close calls; the result is true only when pfd was committed.
     */
    fun attachIf(pfd: ParcelFileDescriptor, reason: String, shouldAttach: () -> Boolean): Boolean =
        vpnLock.withLock {
            if (!shouldAttach()) {
                Log.i("EZclubVPN", "attachIf(${reason}): predicate false, rejecting fd=${pfd.fd}")
                return@withLock false
            }
            // The previous descriptor is closed unless it is the same object as pfd, so
            // re-attaching the current descriptor does not close it under the caller; a failed
            // close is logged and the swap still happens.
            vpnInterface?.let { prev ->
                if (prev !== pfd) {
                    try {
                        prev.close()
                    } catch (e: Exception) {
                        Log.w("EZclubVPN", "attachIf(${reason}): close previous failed: ${e.message}")
                    }
                }
            }
            vpnInterface = pfd
            Log.i("EZclubVPN", "attachIf(${reason}): committed fd=${pfd.fd}")
            true
        }

    /**
     * Asks the VpnService to keep this socket's traffic out of the tunnel; a false result is
     * logged and returned rather than thrown.
     */
    fun protectSocketFd(fd: Int): Boolean {
        if (!service.protect(fd)) {
            Log.w("EZclubVPN", "protectSocketFd fd=${fd}: protect() returned false")
            return false
        }
        return true
    }

    /**
     * When nothing is attached this only leaves the field null; the field is cleared even when
     * close throws, so a failed close is not retried on the next call.
     */
    fun closeVpnInterface(reason: String) {
        vpnLock.withLock {
            vpnInterface?.let { iface ->
                Log.i("EZclubVPN", "Closing VPN interface (${reason}), fd=${iface.fd}")
                try {
                    iface.close()
                } catch (e: Exception) {
                    Log.w("EZclubVPN", "Failed to close VPN interface (${reason}): ${e.message}")
                }
            }
            vpnInterface = null
        }
    }

    /** Build and establish the VpnService TUN, applying all policy options. */
    @Throws(PackageManager.NameNotFoundException::class)
    fun establish(setup: TunnelSetup): ParcelFileDescriptor? {
        // Session name and MTU are set first; everything below adds to the same builder, and
        // nothing takes effect until builder.establish at the end.
        val builder = service.newBuilder()
            .setSession(setup.sessionName)
            .setMtu(setup.mtu)
        // An IPv6 request is served over the IPv4 path only.
        val forceIpv4Only = setup.useV6
        if (forceIpv4Only) {
            Log.w("EZclubVPN", "IPv6 TUN requested, but browser/system Rust path is IPv4-only; forcing IPv4-only DNS/routes")
        }

        val dnsCandidates = mutableSetOf<String>().apply {
            add("1.1.1.1") // Cloudflare
            add("8.8.8.8") // Google
            add(setup.dnsSelection.ipv4)
        }

        if (setup.useV4 || forceIpv4Only) {
            builder.addAddress("172.19.0.1", 28)
            dnsCandidates.forEach(builder::addDnsServer)
            builder.addRoute("0.0.0.0", 0)
        }

        if (setup.useV6 && !forceIpv4Only) {
            builder.addAddress("fd00:1:2::1", 64)
            builder.addDnsServer(setup.dnsSelection.ipv6)
            builder.addRoute("::", 0)
        }

        // Exclude the given IPs and the common private, link-local and
        // multicast ranges from the tunnel (API 33+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Each entry becomes a single-host route, /32 for IPv4 and /128 for IPv6; an entry
            // that fails to parse is logged and skipped, so one bad value does not abort
            // establishment.
            for (ipStr in setup.excludedIps) {
                try {
                    val addr = InetAddress.getByName(ipStr)
                    val prefixLen = if (addr is Inet6Address) 128 else 32
                    builder.excludeRoute(IpPrefix(addr, prefixLen))
                    Log.i("EZclubVPN", "VPN: excluded route ${ipStr}/${prefixLen}")
                } catch (e: Exception) {
                    Log.w("EZclubVPN", "VPN: excludeRoute(${ipStr}) failed: ${e.message}")
                }
            }

            val defaultExclusions = listOf(
                "10.0.0.0/8",
                "172.16.0.0/12",
                "192.168.0.0/16",
                "169.254.0.0/16",
                "224.0.0.0/4"
            )
            for (cidr in defaultExclusions) {
                try {
                    // A CIDR string without a slash makes this destructuring throw, and the catch
                    // turns that into a logged skip.
                    val (ip, len) = cidr.split('/')
                    val addr = InetAddress.getByName(ip)
                    builder.excludeRoute(IpPrefix(addr, len.toInt()))
                    Log.i("EZclubVPN", "VPN: excluded LAN route ${cidr}")
                } catch (e: Exception) {
                    Log.w("EZclubVPN", "VPN: excludeRoute(${cidr}) failed: ${e.message}")
                }
            }
        }

        // Kill switch option: put the TUN file descriptor into blocking mode (API 29+)
        if (setup.killSwitch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // With blocking set, reads and writes on the returned descriptor wait instead of
            // returning immediately.
            builder.setBlocking(true)
        }

        // Allow the address families matching the configured routes.
        try {
            if (setup.useV4 || forceIpv4Only) builder.allowFamily(OsConstants.AF_INET)
            if (setup.useV6 && !forceIpv4Only) builder.allowFamily(OsConstants.AF_INET6)
        } catch (e: Exception) {
            // allowFamily failures are ignored.
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Marks the VPN network as unmetered regardless of how the underlying network is
            // metered.
            builder.setMetered(false)
        }

        // Bind to the underlying network if provided
        service.setUnderlyingNetworks(setup.underlyingNetwork?.let { arrayOf(it) })

        // Keep this app's own traffic outside the tunnel
        builder.addDisallowedApplication(service.packageName)

        // --- Ru Bypass by Apps ---
        if (setup.bypassRu) {
            // addDisallowedApplication throws for a package that is not installed, and catching
            // per entry lets the rest of the list still apply.
            for (appPkg in RU_BYPASS_APPS) {
                try {
                    builder.addDisallowedApplication(appPkg)
                } catch (e: Exception) {
                    // App not installed — skip silently
                }
            }
        }

        // --- Split Tunneling ---
        // Only exclude mode is applied here: listed apps are disallowed from the tunnel.
        if (setup.splitMode == "exclude" && setup.splitApps.isNotEmpty()) {
            // Any other splitMode value, or an empty list, leaves app routing limited to the
            // own-package and bypass exclusions above.
            for (pkg in setup.splitApps) {
                try { builder.addDisallowedApplication(pkg) } catch (_: Exception) {}
            }
        }

        // The builder can return null, for example when the app no longer holds VPN permission; in
        // that case the stored descriptor is left unchanged.
        val pfd = builder.establish()
        if (pfd != null) {
            // The new descriptor replaces the stored one without closing it, unlike attachIf.
            vpnLock.withLock { vpnInterface = pfd }
        }
        return pfd
    }

    /**
     * establish reads this package list only when bypassRu is set, and it skips names that are not
     * installed.
     */
    private companion object {
        /** Ru operator / banking / gov / content apps routed outside the VPN tunnel when bypassRu is set. */
        val RU_BYPASS_APPS = listOf(
            // --- Операторы связи ---
            "ru.megafon.mlk", "ru.megafon.pay", "ru.mts.mymts",
            "ru.mts.money", "ru.beeline.services", "ru.tele2.mytele2",
            "ru.yota.android", "com.dartit.RTcabinet",

            // --- Банки ---
            "ru.sberbankmobile", "com.idamob.tinkoff.android", "ru.tinkoff.investing",
            "ru.alfabank.mobile.android", "ru.vtb24.mobilebanking.android",
            "com.gazprombank.mobilebank", "ru.gazprombank.android.mobilebank.app",
            "ru.raiffeisennews", "ru.sberbankbusinessonline",
            "ru.rosbank.android", "ru.rshb.dbo", "ru.akbars.mobile",
            "ru.otpbank.mobile", "ru.mts.bank", "ru.mtsbank.mobile",
            "com.bank.domrf.v2", "com.tochka.bank",
            "ru.nspk.mirpay", "ru.nspk.sbp.pay",

            // --- Госуслуги / налоги ---
            "ru.rostel", "com.gnivts.selfemployed", "ru.mos.app",

            // --- Маркетплейсы / Яндекс ---
            "com.wildberries.ru", "ru.ozon.app.android", "ru.yandex.market",
            "ru.beru.android", "ru.megamarket.android", "ru.detmir.dmbonus",
            "ru.instamart.android", "ru.yandex.taxi", "ru.foodfox.client",
            "ru.yandex.yandexmaps", "ru.yandex.weatherplugin",
            "ru.kinopoisk", "ru.yandex.yandexplus",

            // --- Доставка / продукты ---
            "ru.samokat.client", "ru.deliveryclub",
            "ru.pyaterochka.app", "ru.magnit.app", "ru.lenta.lentochka",
            "com.vkusvill", "ru.letobank.Prometheus",
            "ru.pochtabank.online", "ru.sberbank.investor",
            "ru.bankuralsib.mb.android", "ru.uralsib.mobile",
            "ru.homecredit.mycredit", "ru.broker.my",
            "ru.finam.terminal", "ru.ozon.fintech.finance",
            "ru.yoo.money", "ru.vtb.invest",

            // --- ТВ / стриминг ---
            "com.nexfort.rutv", "ru.mts.mtstv", "ru.beeline.tve.android",
            "ru.rt.video.app.mobile", "ru.domru", "ru.domru.tv",
            "ru.ttk.personal", "ru.start.androidmobile",
            "gpm.tnt_premier", "ru.rt.mts.music", "ru.mts.cashback",

            // --- Соцсети / мессенджеры ---
            "com.vkontakte.android", "com.vk.im", "com.vk.cloud",
            "com.vk.calls", "com.vk.lk", "com.vk.tv",
            "ru.mail.search", "ru.mail.cloud", "ru.mail.cloud.business",
            "ru.mail.calendar", "ru.mail.mailapp",
            "com.tt.tt", "ru.ok.android", "com.vk.vkvideo",
            "ru.dzen.app", "com.allgoritm.youla",
            "ru.rutube.app", "ru.rutube.kids",
            "ru.oneme.app", // MAX

            // --- Яндекс / Москва / ТВ ---
            "ru.yandex.music", "ru.yandex.disk", "com.yandex.alice",
            "ru.yandex.searchplugin", "ru.yandex.mail", "ru.yandex.translate",
            "ru.yandex.gpnredirect", "ru.mos.metro", "ru.ngo.troika",
            "ru.mos.sch", "ru.mos.mos_ru", "ru.ivi.client",
            "ru.tv1.app", "ru.more.play"
        )
    }
}
