package club.telvilix.vpn.data

import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.testing.AppTestRunner
import club.telvilix.vpn.testing.Ndt7StubServer
import club.telvilix.vpn.testing.ShadowNetworkLookup
import club.telvilix.vpn.testing.giveDeviceWifi
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowNetworkLookup::class])
class MlabSpeedTestTest {
    @Test
    fun directSpeedTestWithLocateOverrideMeasuresDownloadAndUpload() {
        giveDeviceWifi(ApplicationProvider.getApplicationContext())
        Ndt7StubServer(testSeconds = 2).use { stub ->
            // The locate override as MainActivity builds it from speedtest_download_url / speedtest_upload_url.
            val override = Ndt7Client.LocateResult(stub.downloadUrl, stub.uploadUrl, "M-Lab")
            val result = SpeedTestRuntime.run(MlabSpeedTest.Mode.DirectOnly, override)
            val direct = result.direct ?: error("no direct sample")
            assertTrue("download ${direct.downloadMbps}", direct.downloadMbps > 0.0)
            assertTrue("upload ${direct.uploadMbps}", direct.uploadMbps > 0.0)
        }
    }
}
