/*
 * Launches the main activity against the stub server and checks that the home screen shows the
 * server's welcome title, news block and the labels of both buttons.
 */
package com.lorsatro.collaborate

import android.widget.TextView
import com.lorsatro.collaborate.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : StubServerTest() {

    @Test
    fun startsOnTheHomeScreenFilledFromTheServer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val title = activity.findViewById<TextView>(R.id.title)
        // The texts come from a background request whose result is posted to the main looper, so
        // the test waits for the title before reading any view.
        waitUntil("the welcome screen") { title.text.isNotEmpty() }

        assertEquals("Welcome to Collaborate Demo", title.text.toString())
        assertEquals("New this month", activity.findViewById<TextView>(R.id.new_title).text.toString())
        assertEquals("Two new courses and a summit.", activity.findViewById<TextView>(R.id.new_text).text.toString())
        assertEquals("Courses", activity.findViewById<TextView>(R.id.left_button_title).text.toString())
        assertEquals("Topics", activity.findViewById<TextView>(R.id.right_button_title).text.toString())
    }
}
