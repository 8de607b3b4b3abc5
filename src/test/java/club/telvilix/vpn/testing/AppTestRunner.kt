package club.telvilix.vpn.testing

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Runs a test with the app as Android starts it: the manifest's content providers (androidx.startup, which
 * initialises WorkManager before EZclubApp.onCreate schedules its workers) are installed first, and the
 * stand-in AndroidKeyStore that SecurePrefs needs is there before EZclubApp.onCreate migrates them.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        FakeAndroidKeyStore.install()
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
