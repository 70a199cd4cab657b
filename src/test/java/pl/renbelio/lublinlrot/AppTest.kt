package pl.renbelio.lublinlrot

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.karumi.dexter.Dexter
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import stubserver.AppServer

/**
 * Starts the replacement server on a free port of 127.0.0.1 and points the app at it; resets the
 * app's process-wide state, which Robolectric keeps between tests.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: AppServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = AppServer().start()
        System.setProperty("lublinlrot.server.url", server.url)
        System.setProperty("lublinlrot.directions.url", server.url + "directions/json")
        CURRENTUSERID = null
        UPDATE = false
        Dexter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper, 10 ms a step, until [done] holds: the server answers on other threads. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
}
