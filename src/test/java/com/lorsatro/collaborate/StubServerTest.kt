package com.lorsatro.collaborate

import android.os.Looper
import com.lorsatro.collaborate.utilities.UserPreferences
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * Each test gets a fresh stub server on a free port, with the app pointed at it.
 */
abstract class StubServerTest {

    protected lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer()
        UserPreferences.setPreference("server_url_key", "http://localhost:${server.start()}/")
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Runs the main looper until [done] holds: the app's requests finish on background threads
     * and post their results to it.
     */
    protected fun waitUntil(what: String = "the condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }
}
