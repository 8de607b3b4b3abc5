/*
 * Checks the data layer against a DataStore and a fake Android key store. It covers importing
 * VLESS keys into profiles, refusing malformed keys, normalising the DNS setting, and mapping a
 * retired stored route to "off" in the connect snapshot. Profiles are kept in encrypted
 * preferences under KEY_PROFILES_JSON, which is cleared before each test.
 */
package club.telvilix.vpn.data

import android.app.Application
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.importVlessKey
import club.telvilix.vpn.testing.FakeAndroidKeyStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataLayerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The URL-encoded fragment #My%20Server is expected to become the profile name "My Server".
     */
    private val key = "vless://0f1e2d3c-4b5a-4978-8695-a4b3c2d1e0f9@203.0.113.7:443" +
        "?type=tcp&security=reality&pbk=PUBKEY&fp=chrome&sni=www.example.com&sid=ab12#My%20Server"

    /** The key store and its encrypted preferences outlive a test: each starts with no profiles. */
    @Before
    fun noProfiles() {
        FakeAndroidKeyStore.install()
        SecurePrefs.clearString(ctx, SecurePrefs.KEY_PROFILES_JSON)
    }

    @Test
    fun importedVlessKeyAddsAndActivatesOneProfileAndTheSameKeyAgainKeepsOne() = runBlocking {
        // Importing the identical key twice must leave a single profile that is active, with its
        // URI also stored as the current VLESS key.
        repeat(2) { ctx.importVlessKey(key, parseVlessUriDetailed(key).getOrThrow()) }
        val profiles = ProfileRepository.getProfiles(ctx).first()
        assertEquals(listOf("My Server"), profiles.map { it.name })
        assertEquals(profiles.single().id, ProfileRepository.getActiveProfileId(ctx).first())
        assertEquals(key, VpnPrefs.getVlessUri(ctx).first())
    }

    @Test
    fun keyImportedIntoAFullProfileListLeavesTheActiveProfileAsItWas() = runBlocking {
        // Replacing "#My" with the loop index gives ten keys whose fragments differ (#0%20Server
        // to #9%20Server). Importing the original key as an eleventh must keep the count at 10 and
        // leave the active profile, and its stored URI, unchanged.
        repeat(10) { i -> key.replace("#My", "#$i").let { ctx.importVlessKey(it, parseVlessUriDetailed(it).getOrThrow()) } }
        val active = ProfileRepository.getActiveProfile(ctx).first()
        ctx.importVlessKey(key, parseVlessUriDetailed(key).getOrThrow())
        assertEquals(10, ProfileRepository.getProfiles(ctx).first().size)
        assertEquals(active, ProfileRepository.getActiveProfile(ctx).first())
        assertEquals(active!!.vlessUri, VpnPrefs.getVlessUri(ctx).first())
    }

    @Test
    fun keyThatIsNotVlessOrIsMalformedIsRefused() {
        assertTrue(parseVlessUriDetailed(key.replace("vless://", "vmess://")).isFailure)
        // This key has no port and fails to parse; the next one has an empty user id before the @.
        assertTrue(parseVlessUriDetailed("vless://0f1e2d3c@203.0.113.7?type=tcp").isFailure)
        assertTrue(parseVlessUriDetailed("vless://@203.0.113.7:443").isFailure)
    }

    @Test
    fun settingWrittenThroughVpnPrefsReadsBackThroughItsFlow() = runBlocking {
        // Surrounding spaces and upper case are stripped on write, so " Quad9 " reads back as
        // "quad9".
        VpnPrefs.setDnsProvider(ctx, " Quad9 ")
        assertEquals("quad9", VpnPrefs.getDnsProvider(ctx).first())
        VpnPrefs.setDnsProvider(ctx, "nonsense")
        // An unknown provider falls back to "cloudflare".
        assertEquals("cloudflare", VpnPrefs.getDnsProvider(ctx).first())
    }

    @Test
    fun connectSnapshotNormalisesARetiredRoute() = runBlocking {
        VpnPrefs.setProtocol(ctx, "xhttp")
        // As stored by an older version, before the id was retired.
        ctx.ezclubDataStore.edit { it[stringPreferencesKey("ru_relay_server")] = "yc-relay" }
        val snapshot = loadConnectSnapshot(ctx)
        assertEquals("off", snapshot.routeId)
        assertEquals("xhttp", snapshot.protocolId)
    }
}
