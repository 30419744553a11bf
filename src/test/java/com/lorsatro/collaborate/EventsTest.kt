/*
 * Drives the events, virtual events and summits screens of MainActivity under Robolectric with
 * StubServerTest as the base class, and adds plain checks of Event ordering and Summit date
 * parsing. Each screen test builds the activity with home() and reaches a list through the drawer
 * or through showScreen with a hand-built Bundle. It reads rows and texts only after waitUntil or
 * an idle main looper, because loading and fragment commits finish only when queued work runs.
 * Preferences written through UserPreferences steer later screens, so review mode, favourites and
 * the server URL stay set for the rest of each test, and step order matters.
 */
package com.lorsatro.collaborate

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.lorsatro.collaborate.data.Event
import com.lorsatro.collaborate.data.Summit
import com.lorsatro.collaborate.ui.activities.BrowserActivity
import com.lorsatro.collaborate.ui.activities.EventActivity
import com.lorsatro.collaborate.ui.activities.MainActivity
import com.lorsatro.collaborate.ui.activities.VideoPlayerActivity
import com.lorsatro.collaborate.ui.fragments.EventFragment
import com.lorsatro.collaborate.utilities.UserPreferences
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Robolectric runs these on the JVM with shadowed Android classes, so started activities are only
 * recorded and must be read back through shadowOf.
 */
@RunWith(RobolectricTestRunner::class)
class EventsTest : StubServerTest() {

    @Test
    fun eventsFromTheDrawerListAndOpenOneInItsOwnScreen() {
        val main = home()
        tapDrawer(main, "Events")
        // The list fills only after loading finishes, so rows are read once waitUntil sees at
        // least one.
        waitUntil("the events") { rows(main).isNotEmpty() }
        assertEquals("Events", main.supportActionBar!!.title)
        // Each row flattens to its four text views joined by single spaces: day 14 and month Mar
        // come before the name and the place. The expected order is the order the list displays.
        assertEquals(listOf("14 Mar Book Swap 6:00 PM at Main Library", "22 Jan Author Q&A 7:30 PM at Online"),
            rows(main).map { texts(it, R.id.day, R.id.month, R.id.name, R.id.time_location) })

        // Under Robolectric the click only records the intent, and nextStartedActivity hands it
        // back and consumes it. Content type 4 is read with 0 as the default, so a missing extra
        // fails the check.
        rows(main)[0].performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(EventActivity::class.java.name, intent.component!!.className)
        assertEquals(4, intent.getIntExtra("intent_content_type", 0))
        // The recorded intent is replayed into a real EventActivity. Idling the main looper lets
        // its posted work run before the title and texts are read.
        val screen = Robolectric.buildActivity(EventActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Events", screen.supportActionBar!!.title)
        assertEquals("Book Swap Bring a book, take a book. Mar 14 6:00 PM at Main Library Sign up",
            texts(screen.window.decorView, R.id.title, R.id.descr, R.id.date, R.id.time_location, R.id.callActionBarText))
        // This event's video view stays gone, unlike event-2 in the next test, where it is visible
        // and clickable.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.video_view).visibility)
        screen.findViewById<View>(R.id.callActionBar).performClick()
        // The call-to-action opens BrowserActivity with the event's link as the intent data.
        assertStarted(screen, BrowserActivity::class.java, "https://www.example.com/swap")

        // A location filter that matches no event must end in the no-events text rather than a
        // bare empty list. The lambda looks the view up on each call, so it finds the one in the
        // screen that showScreen puts in.
        main.showScreen(MainActivity.SCREEN_EVENTS, options("location" to "Nowhere"))
        val empty = { main.findViewById<TextView>(R.id.empty) }
        waitUntil("the empty text") { empty().visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.no_events_text), empty().text.toString())
    }

    @Test
    fun oneEventByIdShowsItsVideoOrTheNoEventMessageAndReviewModeHidesTheBar() {
        val main = home()
        // No screen of the app opens one event by id: the fragment is put in as a host would
        showEvent(main, "event-2")
        // This title belongs to event-2, so the wait passes only once this fragment's content is
        // bound.
        waitUntil("the event") { text(main, R.id.title) == "Author Q&A" }
        // Content type 2, the default in showEvent, gives the featured-content title instead of
        // the events title.
        assertEquals(main.getString(R.string.actionbar_featured_content_text), main.supportActionBar!!.title)
        // Event-2 hides the call-to-action bar while review mode is still off. Its video view is
        // shown, and clicking it starts the player with its media address.
        assertEquals(View.GONE, main.findViewById<View>(R.id.callActionBar).visibility)
        main.findViewById<View>(R.id.video_view).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        assertStarted(main, VideoPlayerActivity::class.java, "https://media.example.com/events/qa.mp4")

        // Review mode turns on here and stays on, so event-1, whose bar showed in EventActivity,
        // now has it hidden.
        UserPreferences.setPreference("review_mode_key", true)
        showEvent(main, "event-1")
        waitUntil("the event") { text(main, R.id.title) == "Book Swap" }
        assertEquals(View.GONE, main.findViewById<View>(R.id.callActionBar).visibility)

        // An id the server doesn't know ends in the content_get_error dialog rather than an empty
        // screen.
        showEvent(main, "event-9")
        waitUntil("the error") { message() == main.getString(R.string.content_get_error) }

        // A server that answers an empty event
        val empty = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path gets a 200 reply whose data object has no fields. The length must be sent
        // before the body is written, and use closes the body, which ends the exchange.
        empty.createContext("/") { ex ->
            val body = """{"data":{}}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        empty.start()
        // The finally stops the server even when the wait fails, without waiting for open
        // exchanges. The server URL preference still names its port afterwards.
        try {
            UserPreferences.setPreference("server_url_key", "http://localhost:${empty.address.port}/")
            showEvent(main, "event-1")
            waitUntil("the no-event message") { message() == main.getString(R.string.no_event_data_text) }
        } finally {
            empty.stop(0)
        }
    }

    @Test
    fun virtualEventsListOneOpensItsSpeakerAndAStaleFavouriteIsDropped() {
        val main = home()
        tapDrawer(main, "Virtual Events")
        waitUntil("the virtual events") { rows(main).isNotEmpty() }
        // Each virtual event row joins its title and status text.
        assertEquals(listOf("Reading Together REGISTERED", "Writing Workshop NOT REGISTERED"),
            rows(main).map { texts(it, R.id.title, R.id.status) })

        // Opening a virtual event swaps in its speaker inside MainActivity rather than starting an
        // activity, so idling is enough before the title is read.
        rows(main)[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Speaker", main.supportActionBar!!.title)
        assertEquals("Jordan Blake Author Blake Books Writes about travel.",
            texts(main.window.decorView, R.id.name, R.id.title, R.id.business, R.id.bio))
        // For this speaker, twitterIB is shown and emailIB is hidden, so both visibility outcomes
        // of the link buttons are checked.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.twitterIB).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.emailIB).visibility)

        // favourite() asks for content type 1 with one id, which narrows the list to that virtual
        // event alone.
        main.showScreen(MainActivity.SCREEN_VIRTUAL_EVENTS, favourite("vevent-2"))
        waitUntil("the virtual event") { rows(main).size == 1 }
        assertEquals("Writing Workshop", texts(rows(main)[0], R.id.title))

        // The stored favourites hold the stale id vevent-9 ahead of a real one. Asking for the
        // stale one must show no_favorite_list_text and, once confirmed, close the screen.
        UserPreferences.setPreference("favorites_key", """[{"id":"vevent-9"},{"id":"vevent-1"}]""")
        main.showScreen(MainActivity.SCREEN_VIRTUAL_EVENTS, favourite("vevent-9"))
        confirmAndGoBack(main, R.string.no_favorite_list_text)
        val kept = UserPreferences.getPreference("favorites_key")
        // The stored value doubles as the failure message. The stale id must be gone and the live
        // one kept.
        assertTrue(kept, !kept.contains("vevent-9") && kept.contains("vevent-1"))
    }

    @Test
    fun summitsListOneOpensItsAccessUrlAndEmptyOrStaleOnesGoBack() {
        val main = home()
        tapDrawer(main, "Summits")
        waitUntil("the summits") { rows(main).isNotEmpty() }
        assertEquals("Summits", main.supportActionBar!!.title)
        // Summit rows join title, note and status, in the order the list displays them.
        assertEquals(listOf("Readers Summit 2027 Online, free ENROLLED", "Writers Summit Dates to follow NOT ENROLLED"),
            rows(main).map { texts(it, R.id.title, R.id.note, R.id.status) })
        // Clicking the enrolled summit opens its access link in BrowserActivity.
        rows(main)[0].performClick()
        assertStarted(main, BrowserActivity::class.java, "https://summit.example.com")

        main.showScreen(MainActivity.SCREEN_SUMMITS, favourite("summit-2"))
        waitUntil("the summit") { rows(main).size == 1 }
        assertEquals("Writers Summit", texts(rows(main)[0], R.id.title))

        // A title filter that matches nothing shows the no-summit dialog and goes back, whereas
        // events keep their empty screen with a text.
        main.showScreen(MainActivity.SCREEN_SUMMITS, options("title" to "Nothing"))
        confirmAndGoBack(main, R.string.no_summit_list_text)

        // This is the same stale-favourite case as for virtual events: only summit-9 is dropped
        // from the stored list.
        UserPreferences.setPreference("favorites_key", """[{"id":"summit-9"},{"id":"summit-1"}]""")
        main.showScreen(MainActivity.SCREEN_SUMMITS, favourite("summit-9"))
        confirmAndGoBack(main, R.string.no_favorite_list_text)
        val kept = UserPreferences.getPreference("favorites_key")
        assertTrue(kept, !kept.contains("summit-9") && kept.contains("summit-1"))
    }

    @Test
    fun eventsSortByExpirationWithAMissingDateFirst() {
        // One expiry is date-only, one carries a time and zone, and one event has none. Sorting
        // must compare the two forms by date and put the missing one first, giving none, dec, jan,
        // mar.
        val events = listOf(Event(id = "mar", expireDate = "2027-03-14"), Event(id = "jan", expireDate = "2027-01-22T10:00:00Z"),
            Event(id = "none"), Event(id = "dec", expireDate = "2026-12-31"))
        assertEquals(listOf("none", "dec", "jan", "mar"), events.sorted().map { it.id })
    }

    @Test
    fun summitDatesReadTheServersStringsAndAnEmptyDate() {
        // The start has no zone and the end ends in Z, yet both resolve to just their date. A
        // date-only start is displayed in the same month-name, day, year form.
        val summit = Summit(startDate = "2027-02-10T09:00:00", endDate = "2027-02-12T17:00:00Z")
        assertEquals(LocalDate.of(2027, 2, 10), summit.startLocalDate)
        assertEquals(LocalDate.of(2027, 2, 12), summit.endLocalDate)
        assertEquals("February 10 2027", summit.displayStartDate)
        assertEquals("March 5 2027", Summit(startDate = "2027-03-05").displayStartDate)
        // A Summit with no dates still yields a displayable start and a far-future end date
        // instead of failing.
        val open = Summit()
        assertEquals("January 1 1970", open.displayStartDate)
        assertEquals(LocalDate.of(9999, 12, 31), open.endLocalDate)
    }

    @Test
    fun theTitleFollowsTheContentType() {
        val main = home()
        // Idles first so the fragment that showScreen committed is in place, then reads the action
        // bar title.
        fun title() = shadowOf(Looper.getMainLooper()).idle().let { main.supportActionBar!!.title.toString() }
        // Types are requested in the order 1, 2, 3, 0, and each call replaces the screen before
        // its title is read.
        fun titles(screen: String) = listOf(1, 2, 3, 0).map { type ->
            main.showScreen(screen, Bundle().apply { putInt("intent_content_type", type) })
            title()
        }
        // Only type 0 uses the summit_name_key text, while types 1 and 3 keep the built-in plural.
        // An empty name falls back to the built-in name, as the virtual events check and the later
        // summits check show.
        UserPreferences.setPreference("summit_name_key", "Conferences")
        UserPreferences.setPreference("virtual_event_name_key", "")
        assertEquals(listOf("Favorite Summits", "Featured", "Featured Summits", "Conferences"), titles(MainActivity.SCREEN_SUMMITS))
        assertEquals(listOf("Favorite Virtual Events", "Featured", "Featured Virtual Events", "Virtual Events"),
            titles(MainActivity.SCREEN_VIRTUAL_EVENTS))
        UserPreferences.setPreference("summit_name_key", "")
        assertEquals("Summits", titles(MainActivity.SCREEN_SUMMITS)[3])

        UserPreferences.setPreference("event_name_key", "")
        // With type 0 and an empty event_name_key, a single event falls back to the singular
        // title.
        showEvent(main, "event-1", type = 0)
        assertEquals("Event", title())
    }

    /**
     * Builds a fresh MainActivity and waits until setup has written summit_name_key and the home
     * screen has filled its right button title. text() returns an empty string for a missing view,
     * so the condition never throws.
     */
    private fun home(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the app setup") {
            UserPreferences.getPreference("summit_name_key").isNotEmpty() && text(main, R.id.right_button_title).isNotEmpty()
        }
        return main
    }

    /**
     * Puts each pair as a string into a nested Bundle under intent_options, the shape these tests
     * hand to showScreen and EventFragment.
     */
    private fun options(vararg pairs: Pair<String, String>) = Bundle().apply {
        putBundle("intent_options", Bundle().apply { pairs.forEach { putString(it.first, it.second) } })
    }

    /**
     * Adds content type 1 next to the id, which is the case the favourites checks rely on.
     */
    private fun favourite(id: String) = options("intent_id" to id).apply { putInt("intent_content_type", 1) }

    /**
     * Puts an EventFragment into the fragment container directly. The commit is asynchronous, so
     * callers wait for its content, and the type defaults to 2.
     */
    private fun showEvent(main: MainActivity, id: String, type: Int = 2) {
        val args = options("intent_id" to id).apply { putInt("intent_content_type", type) }
        main.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, EventFragment.newInstance(args)).addToBackStack(null).commit()
    }

    /**
     * The toolbar's first ImageButton is the navigation icon that opens the drawer. The item is
     * then triggered by the id of the first menu item whose title matches, and first() throws if
     * none does.
     */
    private fun tapDrawer(main: MainActivity, item: String) {
        val toolbar = main.getToolBar()
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == item }.itemId, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns null when no dialog has been shown, when the latest is not an AlertDialog, or when
     * it has no message view.
     */
    private fun message() = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Notes the back stack depth before pressing OK, then waits for exactly one entry fewer,
     * showing that confirming popped the screen.
     */
    private fun confirmAndGoBack(main: MainActivity, message: Int) {
        waitUntil("the dialog") { message() == main.getString(message) }
        val screens = main.supportFragmentManager.backStackEntryCount
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the screen to close") { main.supportFragmentManager.backStackEntryCount == screens - 1 }
    }

    /**
     * nextStartedActivity consumes the recorded intent, so each start can be checked once. The URL
     * is compared with the intent's data string.
     */
    private fun assertStarted(activity: Activity, screen: Class<*>, url: String) {
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(screen.name, started.component!!.className)
        assertEquals(url, started.dataString)
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)?.text?.toString() ?: ""

    /**
     * Joins the texts with single spaces in the given order. A missing id throws rather than being
     * skipped.
     */
    private fun texts(view: View, vararg ids: Int) = ids.joinToString(" ") { view.findViewById<TextView>(it).text.toString() }

    // The rows of the shown list, laid out tall enough to hold them all
    private fun rows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view) ?: return emptyList()
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        // Robolectric does no real layout pass, and a RecyclerView creates children only for the
        // height it is given. An exact 1080 by 20000 size therefore makes every row a child.
        list.measure(spec(1080), spec(20000))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
