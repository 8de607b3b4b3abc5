package club.telvilix.vpn

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import club.telvilix.vpn.testing.AppTestRunner
import club.telvilix.vpn.testing.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command of the README (not a test: surefire runs it only when named with -Dtest=AppStart).
 * Boots EZclubApp and MainActivity under Robolectric with the intent that system properties give, and
 * writes a PNG of the screen:
 *   -Dstart.action=ACTION -Dstart.data=URI -Dstart.extras="name=text,name:bool=true,name:int=3"
 *   -Dstart.png=FILE (default target/screenshots/start.png)
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StubServer.ensureStarted()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A developer's start is a debug build, which takes the automation and debug extras.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("start.action")?.let { intent.action = it }
        System.getProperty("start.data")?.let { intent.data = Uri.parse(it) }
        System.getProperty("start.extras").orEmpty().split(',').filter { '=' in it }.forEach { pair ->
            val (key, value) = pair.split('=', limit = 2)
            when {
                key.endsWith(":bool") -> intent.putExtra(key.removeSuffix(":bool"), value.toBoolean())
                key.endsWith(":int") -> intent.putExtra(key.removeSuffix(":int"), value.toInt())
                else -> intent.putExtra(key, value)
            }
        }
        // The screen's animations never end: the test clock is stepped by hand instead of waiting for idle.
        compose.mainClock.autoAdvance = false
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        compose.mainClock.advanceTimeBy(3_000)
        var view: View? = null
        scenario.onActivity { view = it.window.decorView }
        val decor = view!!
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File(System.getProperty("start.png", "target/screenshots/start.png"))
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("START_SCREENSHOT ${out.absolutePath}")
    }
}
