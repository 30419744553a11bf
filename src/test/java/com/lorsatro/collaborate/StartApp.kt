/*
 * A single Robolectric run that points the app's server preference at a stub or given server and
 * polls the main looper until the home title fills. It then reads the finished view tree twice,
 * once for its texts and once as pixels.
 */
package com.lorsatro.collaborate

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorsatro.collaborate.ui.activities.MainActivity
import com.lorsatro.collaborate.utilities.UserPreferences
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File

/**
 * Starts the app in its host, Robolectric (README: "Start the app"); not part of the test run.
 * It starts the stub server, or uses -Dserver.url=<base URL>, launches MainActivity, lets the home
 * screen load, prints the texts it shows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // Only when no server.url property is given does it start its own stub server; that
        // server's port forms the URL, and only that server is stopped at the end.
        val server = if (System.getProperty("server.url").isNullOrEmpty()) StubServer() else null
        val url = server?.let { "http://localhost:${it.start()}/" } ?: System.getProperty("server.url")
        UserPreferences.setPreference("server_url_key", url)
        println("App pointed at $url")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val title = activity.findViewById<TextView>(R.id.title)
        // Waits at most 15 seconds, idling the main looper so posted results run and sleeping 50
        // ms so background requests can progress; on timeout it goes on with whatever is shown.
        val end = System.currentTimeMillis() + 15_000
        while (title.text.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()

        println("The home screen shows:")
        printTexts(activity.window.decorView)

        val root = activity.window.decorView
        // Native graphics mode makes draw render real pixels, sized to the decor view.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/home.png")
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${png.path} (${root.width}x${root.height})")
        server?.stop()
    }

    private fun printTexts(view: View) {
        // Depth-first walk that skips a view that is not visible together with its whole subtree,
        // and prints each non-blank text indented by two spaces.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
