/*
 * Runs SubscriptionWorker once for each expiry time and reads the title of the notification it
 * posts under a given id. One run checks the one-hour notice and another the expired notice.
 */
package club.telvilix.vpn.notification

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import club.telvilix.vpn.data.SubscriptionManager
import club.telvilix.vpn.ui.AccountTestSetup
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubscriptionWorkerTest {
    @get:Rule val setup = AccountTestSetup()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun runWorkerAndReadTitle(expireAt: Long, id: Int): String? {
        runBlocking { SubscriptionManager.setExpireAt(app, expireAt) }
        // Runs every task inline on the calling thread, so the worker's work is finished when
        // doWork returns.
        val direct = Executor { it.run() }
        // Parameters are built by hand without WorkManager. The progress and foreground updaters
        // throw, so any call to either fails the test.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct,
            WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> throw UnsupportedOperationException() },
            ForegroundUpdater { _, _, _ -> throw UnsupportedOperationException() },
        )
        runBlocking { SubscriptionWorker(app, params).doWork() }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Returns null when no notification was posted under that id.
        return notifications.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)
    }

    @Test
    fun postsTheHourNoticeThenTheExpiredNotice() {
        val now = System.currentTimeMillis()
        // An expiry 30 minutes ahead must post the hour notice under id 101, and an expiry one
        // minute past must post the expired notice under id 103.
        assertEquals("Subscription expires in an hour", runWorkerAndReadTitle(now + 30 * 60_000L, 101))
        assertEquals("Subscription expired", runWorkerAndReadTitle(now - 60_000L, 103))
    }
}
