/*
 * Checks that after the application starts, the vpn_status notification channel exists and exactly
 * one profile has been seeded, with source "preseeded", and that this profile is the active one.
 */
package club.telvilix.vpn

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.data.ProfileRepository
import club.telvilix.vpn.testing.AppTestRunner
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class AppStartupTest {
    @Test
    fun appStartCreatesTheChannelAndSeedsTheActiveProfile() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("vpn_status"))
        var profiles = ProfileRepository.getProfiles(app).first()
        // Seeding may finish after the test begins, so the list is re-read up to 100 times at 100
        // ms, about 10 s. If it is still empty, single() throws.
        repeat(100) { if (profiles.isEmpty()) { Thread.sleep(100); profiles = ProfileRepository.getProfiles(app).first() } }
        assertEquals("preseeded", profiles.single().source)
        assertEquals(profiles.single().id, ProfileRepository.getActiveProfileId(app).first())
    }
}
