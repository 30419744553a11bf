/*
 * Checks MainActivity's home screen, drawer, push-token registration, profile-launched apps and
 * app-setup rules under Robolectric, reading the base class's server records back to confirm what
 * the app sent. Tests build the activity with home(), act through clicks, drawer taps and
 * showScreen, then wait on preferences, view texts or server records before asserting.
 * restartServer swaps in a new StubServer built on an edited copy of the data file and points
 * server_url_key at it. Some tests aim that key at an unreachable port to force failures, then
 * restore the saved URL. Preferences such as review mode and the switched app persist through each
 * test, so steps run in order.
 */
package com.lorsatro.collaborate

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorsatro.collaborate.data.EnterpriseApp
import com.lorsatro.collaborate.data.Member
import com.lorsatro.collaborate.ui.activities.ActionlistTabActivity
import com.lorsatro.collaborate.ui.activities.BrowserActivity
import com.lorsatro.collaborate.ui.activities.DirectoryActivity
import com.lorsatro.collaborate.ui.activities.TrackNowActivity
import com.lorsatro.collaborate.ui.activities.MainActivity
import com.lorsatro.collaborate.ui.activities.RegisterActivity
import com.lorsatro.collaborate.ui.activities.VideoPlayerActivity
import com.lorsatro.collaborate.ui.fragments.CourseCategoryListFragment
import com.lorsatro.collaborate.ui.fragments.HomeFragment
import com.lorsatro.collaborate.ui.fragments.TopicListFragment
import com.lorsatro.collaborate.ui.fragments.VirtualEventListFragment
import com.lorsatro.collaborate.utilities.UserPreferences as Prefs
import com.lorsatro.collaborate.utilities.UtilMethods
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File

/**
 * Runs on the JVM with shadowed Android classes, so started activities, dialogs, toasts and logs
 * are read through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
class HomeTest : StubServerTest() {

    @Test
    fun theCallToActionAndTheFeaturedButtonsOpenTheirScreens() {
        val main = home()
        // With no welcome video the image view is shown. The next test adds a video and sees it
        // hidden.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.image_view).visibility)
        assertEquals("Visit our site", main.findViewById<TextView>(R.id.callActionBarText).text.toString())
        click(main, R.id.callActionBar)
        assertStarted(main, BrowserActivity::class.java, "https://www.example.com")

        // The left and right buttons open course categories and topics in the fragment container,
        // and back returns home between them.
        click(main, R.id.left_button)
        assertTrue(top(main) is CourseCategoryListFragment)
        back(main)
        click(main, R.id.right_button)
        assertTrue(top(main) is TopicListFragment)
    }

    @Test
    fun aVideoOpensThePlayerAndReviewModeHidesTheCallToAction() {
        // The edit adds a video to the first welcome entry and sets review on the first app setup
        // before the server restarts.
        restartServer {
            it.getAsJsonArray("welcome")[0].asJsonObject.addProperty("video_url", "https://media.example.com/w.mp4")
            it.getAsJsonArray("app_setups")[0].asJsonObject.getAsJsonObject("setup").addProperty("review", true)
        }
        Prefs.setPreference("review_mode_key", true)  // as stored at an earlier start
        val main = home()
        // The video takes the image's place, and the review flag set on both sides hides the
        // call-to-action bar.
        assertEquals(View.GONE, main.findViewById<View>(R.id.image_view).visibility)
        click(main, R.id.video_view)
        assertStarted(main, VideoPlayerActivity::class.java, "https://media.example.com/w.mp4")
        assertEquals(View.GONE, main.findViewById<View>(R.id.callActionBar).visibility)
    }

    @Test
    fun aProfileShowsTheBarThatLaunchesItsAppWhoseColourTheBarShowsAFailedSwitchGoesBackAndTheParentReturns() {
        val main = home()
        // No profile has come yet: the website item has none to open
        val serverUrl = Prefs.serverUrl
        Prefs.setPreference("server_url_key", "http://localhost:9/")   // unreachable
        main.showScreen(MainActivity.SCREEN_PROFILE)
        // ok() throws until a matching dialog exists. runCatching turns it into a condition that
        // succeeds once the error dialog is shown and confirmed.
        waitUntil("the error") { runCatching { ok(main.getString(R.string.content_get_error)) }.isSuccess }
        // With no profile loaded, the website menu item has nothing to open and shows the
        // profile_no_media toast.
        shadowOf(main).clickMenuItem(R.id.menu_website)
        assertEquals(main.getString(R.string.profile_no_media), ShadowToast.getTextOfLatestToast())
        Prefs.setPreference("server_url_key", serverUrl)

        // This option key is id, not the intent_id that the event screens use.
        main.showScreen(MainActivity.SCREEN_PROFILE, Bundle().apply {
            putBundle("intent_options", Bundle().apply { putString("id", "profile-2") })
        })
        // Called only for its idle, so the profile fragment is committed before the bar is looked
        // up.
        top(main)
        val bar = main.findViewById<TextView>(R.id.callActionBarText)
        waitUntil("the profile") { bar.text.toString() == "Launch Partner Hub" }
        assertTrue(main.findViewById<View>(R.id.callActionBar).isShown)
        click(main, R.id.callActionBar)
        // Confirming the launch prompt starts the enterprise app. The wait peeks without
        // consuming, then nextStartedActivity takes the intent.
        ok(main.getString(R.string.enterprise_launched_prompt_message))
        waitUntil("the launched app") { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        assertTrue(intent.getBooleanExtra("intent_enterprise_push_prompt", false))
        // The third of appColors is the dark colour that the launched app's setup supplies.
        waitUntil("the app's colours") { Prefs.appColors.third == "#0D47A1" }

        // The recorded intent starts a second MainActivity as the launched app. Confirming its
        // push prompt must register the app as active on the server.
        val app = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ok(app.getString(R.string.enterprise_push_prompt_message))
        waitUntil("the registration") { launched("app-enterprise")?.get("active")?.asBoolean == true }
        val title = { app.findViewById<TextView>(R.id.title).text.toString() }
        waitUntil("the app's home") { title() == "Welcome to Partner Hub" }
        // 0xFF0D47A1 is the stored dark colour with full alpha in the top byte. The literal is a
        // Long, hence toInt().
        assertEquals(0xFF0D47A1.toInt(), barColour(app))
        click(app, R.id.right_button)
        assertStarted(app, BrowserActivity::class.java, "https://partner.example.com")
        click(app, R.id.left_button)
        assertTrue(top(app) is VirtualEventListFragment)
        back(app)

        tapDrawer(app, app.getString(R.string.drawer_launched_apps_text))
        val list = app.findViewById<RecyclerView>(R.id.recycler_view)
        // The launched apps list must show two rows: the earlier app-enterprise-2 first and the
        // newly launched app second.
        waitUntil("the launched apps") { list.childCount == 2 }
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Team Space", "Partner Hub"), rows.map { it.findViewById<TextView>(R.id.name).text.toString() })
        val teamSpace = rows[0].findViewById<SwitchCompat>(R.id.push_switch)
        assertTrue(teamSpace.isChecked)
        // Turning the first row's switch off is sent to the server, and app-enterprise-2's record
        // must go inactive.
        teamSpace.performClick()
        waitUntil("the switch") { launched("app-enterprise-2")!!.get("active").asBoolean == false }
        // With the server unreachable, turning the switch back on must fail: the switch reverts to
        // off, the update error dialog is confirmed and the record stays inactive. list.layout
        // re-lays out the list so the row being read is current.
        Prefs.setPreference("server_url_key", "http://localhost:9/")   // unreachable
        teamSpace.performClick()
        waitUntil("the switch back") { list.layout(0, 0, 1080, 1920); !list.getChildAt(0).findViewById<SwitchCompat>(R.id.push_switch).isChecked }
        ok(app.getString(R.string.content_update_error))
        Prefs.setPreference("server_url_key", serverUrl)
        assertFalse(launched("app-enterprise-2")!!.get("active").asBoolean)
        // Drawer items named by the switched app's setup replace the parent's names.
        assertTrue(drawerTitles(app).containsAll(listOf("Track a Card", "Partner Hub Apps")))
        back(app)

        // Returning to the parent restores its home, clears the switched state and sets the bar
        // back to the dark colour resource.
        tapDrawer(app, app.getString(R.string.drawer_return_parent_text))
        waitUntil("the parent's home") { title() == "Welcome to Collaborate Demo" }
        assertFalse(Prefs.isAppSwitched())
        assertEquals(app.getColor(R.color.dark), barColour(app))
    }

    @Test
    fun thePushTokenIsRegisteredOnceAndFollowsTheMember() {
        // Reads the fcm_token_error_key or fcm_associate_error_key flag.
        fun error(of: String) = Prefs.getBooleanPreference("fcm_${of}_error_key")
        // The token error flag starts set, so the test can see a successful send clear it.
        Prefs.setFCMTokenError(true)
        home()
        waitUntil("the token") { server.records("push_tokens").size == 1 }
        val record = server.records("push_tokens")[0]
        // getFCMToken gives the id, the push-on flag as text and the token, and all three must
        // match the single server record.
        val (uuid, pushOn, token) = Prefs.getFCMToken()
        assertEquals(listOf(record["id"].asString, "true", token), listOf(uuid, pushOn, record["token"].asString))
        waitUntil("the error flag") { !error("token") }
        // A second start must not register the token again, so the record count stays at one.
        home()
        assertEquals(1, server.records("push_tokens").size)

        UtilMethods.associateFCM(true)   // signed out: refused
        waitUntil("the associate error") { error("associate") }
        // Signing in through RegisterActivity attaches the member to the token record and clears
        // the associate error.
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.signIn(Member("member-1", "Alex Morgan", "alex@example.com"), Bundle())
        waitUntil("the member's token") { server.records("push_tokens")[0]["member_id"].asString == "member-1" }
        waitUntil("the associate flag") { !error("associate") }

        // Launching an enterprise app signs the member out, which empties the record's member_id.
        UtilMethods.launchApp(home(), EnterpriseApp("app-enterprise", "Partner Hub"))
        assertFalse(Prefs.loginStatus())
        waitUntil("the dissociation") { server.records("push_tokens")[0]["member_id"].asString == "" }

        // An id with no server record fails and sets the token error. The stored id then succeeds,
        // clears the flag, and stores push as off both locally and on the server.
        UtilMethods.sendFCMRegistrationTokenToServer(token, false, id = "push-none")
        waitUntil("the token error") { error("token") }
        UtilMethods.sendFCMRegistrationTokenToServer(token, false, id = uuid)
        waitUntil("the update") { !error("token") }
        assertEquals(listOf(uuid, "false"), Prefs.getFCMToken().toList().take(2))
        assertFalse(server.records("push_tokens")[0]["active"].asBoolean)
    }

    @Test
    fun theDrawerListsTheSetupsFeaturesThatOpenTheirScreens() {
        val main = home()
        // The navigation icon opens the drawer, whose titles follow the setup's enabled features
        // in this order. Back closes the drawer first.
        navButton(main).performClick()
        assertTrue(main.drawer.isOpen())
        assertEquals(listOf("Home", "Topics", "Directory", "Courses", "Summits", "Virtual Events", "Events",
            "Action Lists", "Video Clips", "Track a Book", "Profile", "Partner Apps", "Launched Apps", "Sign In"),
            drawerTitles(main))
        back(main)
        assertFalse(main.drawer.isOpen())

        // Each in-app screen closes the drawer and sets the bar title, and Courses shows its
        // categories title.
        for (item in listOf("Topics", "Courses", "Summits", "Virtual Events", "Events", "Video Clips", "Profile", "Launched Apps")) {
            tapDrawer(main, item)
            assertFalse(main.drawer.isOpen())
            assertEquals(if (item == "Courses") "Course Categories" else item, main.supportActionBar!!.title.toString())
            navButton(main).performClick()   // the menu icon is up/back on inner screens
            assertTrue(item, top(main) is HomeFragment)
        }
        // Items that start activities only record an intent. Partner Apps alone passes content
        // type 6 to DirectoryActivity; the others carry none, which reads as 0.
        for ((item, screen) in listOf("Directory" to DirectoryActivity::class, "Action Lists" to ActionlistTabActivity::class,
                "Track a Book" to TrackNowActivity::class, "Partner Apps" to DirectoryActivity::class, "Sign In" to RegisterActivity::class)) {
            tapDrawer(main, item)
            val started = shadowOf(main).nextStartedActivity
            assertEquals(item, listOf(screen.java.name, if (item == "Partner Apps") 6 else 0),
                listOf(started.component!!.className, started.getIntExtra("intent_content_type", 0)))
        }

        // Turning topics off removes their item and course_name_key renames Courses, as seen once
        // the drawer is opened again.
        Prefs.setPreference("topic_activation_key", false)
        Prefs.setPreference("course_name_key", "Learning")
        navButton(main).performClick()
        assertEquals(listOf("Home", "Directory", "Learning"), drawerTitles(main).take(3))
        back(main)
        // The first back closes the drawer, and the second, with home on top, finishes the
        // activity.
        back(main)
        assertTrue(main.isFinishing)
    }

    @Test
    fun theSetupFollowsTheEnterpriseResellerAndColourRulesAndAFailureKeepsThePreferences() {
        // The copy of the second setup is taken before that setup is edited, so app-enterprise-2
        // keeps the reseller flag and dark colour that app-enterprise then loses.
        restartServer {
            val setups = it.getAsJsonArray("app_setups")
            setups.add(setups[1].deepCopy().asJsonObject.apply { addProperty("id", "app-enterprise-2") })
            val setup = setups[1].asJsonObject.getAsJsonObject("setup")
            setup.addProperty("reseller", false)
            setup.getAsJsonObject("colors").addProperty("dark", "")
        }
        // Colours are preset so that a reset to empty strings is visible.
        Prefs.setAppColors("#111111", "#222222", "#333333")
        home()
        // Gives the activation flag and name for enterprise, then for enterprise_switched.
        val flags = { listOf("enterprise", "enterprise_switched").flatMap {
            listOf(Prefs.getBooleanPreference("${it}_activation_key"), Prefs.getPreference("${it}_name_key")) } }
        // The first start enables enterprise apps under the name Partner Apps, leaves the switched
        // feature off and clears the preset colours.
        assertEquals(listOf(true, "Partner Apps", false, ""), flags())
        assertEquals(Triple("", "", ""), Prefs.appColors)
        assertEquals(listOf("About Collaborate Demo", "Members see courses and action lists.",
            "https://www.example.com/register", "https://docs.example.com/viewer?url=", "creator@example.com"),
            listOf("about_title", "member_descr", "account_callactionurl", "document_viewer_url", "creator_email")
                .map { Prefs.getPreference("${it}_key") })

        // The preset colours and switched flag show that this setup turns the flag back off and
        // clears the colours again.
        Prefs.setAppColors("#111111", "#222222", "#333333")
        Prefs.setPreference("enterprise_switched_activation_key", true)
        fetchSetupOf("app-enterprise")   // not a reseller, no dark colour
        assertEquals(listOf(true, "Partner Apps", false, ""), flags())
        assertEquals(Triple("", "", ""), Prefs.appColors)

        // The copied reseller setup turns on switched apps with its own name and stores its three
        // colours.
        fetchSetupOf("app-enterprise-2")
        assertEquals(listOf(true, "Partner Apps", true, "Partner Hub Apps"), flags())
        assertEquals(Triple("#E3F2FD", "#42A5F5", "#0D47A1"), Prefs.appColors)
        // With enterprise activation off, the same setup keeps the switched values but leaves the
        // colours empty.
        Prefs.setPreference("enterprise_activation_key", false)
        fetchSetupOf("app-enterprise-2")
        assertEquals(listOf(false, "Partner Apps", true, "Partner Hub Apps"), flags())
        assertEquals(Triple("", "", ""), Prefs.appColors)

        // An unknown app id fails with a server error logged under UtilMethods, and the names
        // stored from the last setup stay as they were.
        Prefs.switchApp("app-none")
        UtilMethods.fetchAppSetup()
        waitUntil("the failure") { ShadowLog.getLogsForTag("UtilMethods").any { it.msg.startsWith("Server Error") } }
        assertEquals(listOf("Track a Card", "Partner Creator", "About Partner Hub"),
            listOf("track_name_key", "creator_name_key", "about_title_key").map { Prefs.getPreference(it) })
    }

    /**
     * Marks a switch, selects the app and blanks track_name_key, so the wait passes only once this
     * fetch has written a new track name.
     */
    private fun fetchSetupOf(appId: String) {
        Prefs.setPreference("switch_app", true)
        Prefs.switchApp(appId)
        Prefs.setPreference("track_name_key", "")
        UtilMethods.fetchAppSetup()
        waitUntil("the setup of $appId") { Prefs.getPreference("track_name_key").isNotEmpty() }
    }

    /**
     * Waits for the home title and for creator_name_key, which the setup writes.
     */
    private fun home(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val title = main.findViewById<TextView>(R.id.title)
        waitUntil("the home screen") {
            title.text.isNotEmpty() && Prefs.getPreference("creator_name_key").isNotEmpty()
        }
        return main
    }

    /**
     * Idles the main looper so pending fragment transactions finish, then returns the fragment in
     * the container, or null.
     */
    private fun top(main: MainActivity): Any? {
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentById(R.id.fragment_container)
    }

    private fun click(main: MainActivity, id: Int) = main.findViewById<View>(id).performClick()

    private fun back(main: MainActivity) {
        main.onBackPressedDispatcher.onBackPressed()
        top(main)
    }

    private fun assertStarted(activity: MainActivity, screen: Class<*>, url: String) {
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(screen.name, started.component!!.className)
        assertEquals(url, started.dataString)
    }

    /**
     * Clicks OK on the newest shown AlertDialog with this message, and throws
     * NoSuchElementException when none matches.
     */
    private fun ok(message: String) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .last { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }
        .getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    // The colour seen in the bar: the toolbar's own where it has one, else the app bar's under it
    private fun barColour(main: MainActivity) = listOf(R.id.toolbar, R.id.appbar)
        .map { main.findViewById<View>(it).background }.first { (it as ColorDrawable).alpha > 0 }.let { (it as ColorDrawable).color }

    /**
     * Returns null when no launched_apps record has this app_id.
     */
    private fun launched(appId: String) = server.records("launched_apps").firstOrNull { it["app_id"].asString == appId }

    private fun navButton(main: MainActivity) = main.getToolBar().let { t -> (0 until t.childCount).map(t::getChildAt).first { it is ImageButton } }

    private fun menu(main: MainActivity) = main.findViewById<NavigationView>(R.id.nav_view).menu

    private fun drawerTitles(main: MainActivity) = menu(main).let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } }

    /**
     * Passes the title's position as the menu item id, so item ids must equal their positions. The
     * drawer is opened first and the looper idled afterwards.
     */
    private fun tapDrawer(main: MainActivity, title: String) {
        navButton(main).performClick()
        menu(main).performIdentifierAction(drawerTitles(main).indexOf(title), 0)
        top(main)
    }

    // A fresh server with the stub's data, changed
    private fun restartServer(edit: (JsonObject) -> Unit) {
        // Reads the file relative to the working directory, so each call starts from the unedited
        // data.
        val data = JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject
        edit(data)
        // The edited data goes to a temp file that is removed when the JVM exits.
        val file = File.createTempFile("data", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        // The old server stops before the new one starts. start() returns the port the URL is
        // built on, and the base class's server field now refers to the new server.
        server.stop()
        server = StubServer(dataFile = file)
        Prefs.setPreference("server_url_key", "http://localhost:${server.start()}/")
    }
}
