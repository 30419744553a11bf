/*
 * Drives the topic and directory screens against the stub server, and checks the Topic model
 * directly. The UI tests open screens from the home buttons, the drawer or favourite arguments.
 * They read the list through rows, which lays the RecyclerView out tall with animations ended, and
 * act through tap, which clicks the row found by its name; assertOpens then reads the intent
 * Robolectric recorded. Stale favourites go through confirmStaleFavourite, which confirms the
 * dialog and checks the back stack and saved favourites. The last two tests build Topic values by
 * hand to pin down expanding rows and sort order.
 */
package com.lorsatro.collaborate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.lorsatro.collaborate.data.Content
import com.lorsatro.collaborate.data.SubtopicUrl
import com.lorsatro.collaborate.data.Topic
import com.lorsatro.collaborate.data.EnterpriseApp
import com.lorsatro.collaborate.ui.activities.ActionlistActivity
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.BrowserActivity
import com.lorsatro.collaborate.ui.activities.DirectoryActivity
import com.lorsatro.collaborate.ui.activities.MainActivity
import com.lorsatro.collaborate.ui.activities.VideoPlayerActivity
import com.lorsatro.collaborate.ui.fragments.DirectoryTopicListFragment
import com.lorsatro.collaborate.utilities.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TopicsTest : StubServerTest() {

    @Test
    fun topicsFromHomeAreSortedAndExpandIntoRowsThatOpenWhatTheyName() {
        val main = home()
        main.findViewById<View>(R.id.right_button).performClick()
        waitUntil("the topics") { names(main).isNotEmpty() }
        assertEquals("Topics", main.supportActionBar!!.title)
        // Topics sort by the server's sort order before name, which is why Partner Hub precedes
        // Paper & Ink although 'Pap' sorts before 'Par'.
        assertEquals(listOf("Corner Bookshop", "Partner Hub", "Paper & Ink", "Reading Tips"), names(main))

        // Tapping a topic inserts its rows directly below it and above the next topic.
        tap(main, "Corner Bookshop")
        assertEquals(listOf("Corner Bookshop", "Watch Video", "Read Our Story", "Profile", "Opening Hours",
            "Website", "Click Here 1", "Partner Hub", "Paper & Ink", "Reading Tips"), names(main))
        assertOpens(main, "Watch Video", VideoPlayerActivity::class.java, "https://media.example.com/clips/welcome.mp4")
        assertOpens(main, "Read Our Story", BrowserActivity::class.java, "https://www.example.com/guide")
        assertOpens(main, "Click Here 1", BrowserActivity::class.java, "https://shop.example.com/map")
        // A row with no link shows a toast instead of starting a screen.
        tap(main, "Opening Hours")
        assertEquals(main.getString(R.string.topic_no_link_text), ShadowToast.getTextOfLatestToast())

        // Tapping the open topic again folds its rows away before another topic is opened.
        tap(main, "Corner Bookshop")
        tap(main, "Reading Tips")
        assertEquals(listOf("Corner Bookshop", "Partner Hub", "Paper & Ink", "Reading Tips", "See Resource",
            "Choosing a book"), names(main))
        assertOpens(main, "See Resource", BrowserActivity::class.java, "https://www.example.com/guide")
    }

    @Test
    fun aFavouriteTopicOpensAloneAndExpanded() {
        val main = home()
        // Opened as a favourite by id, the topic is the only one listed and comes already
        // expanded.
        main.showScreen(MainActivity.SCREEN_TOPICS, favourite("topic-2"))
        waitUntil("the topic") { names(main).isNotEmpty() }
        assertEquals("Favorite Topics", main.supportActionBar!!.title)
        assertEquals(listOf("Paper & Ink", "See Action List", "Order online"), names(main))

        tap(main, "See Action List")
        // The action list row passes its content as a parcelable extra; list-1 is its id in the
        // stub data.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ActionlistActivity::class.java.name, started.component!!.className)
        assertEquals("list-1", started.getParcelableExtra("intent_actionlist", Content::class.java)!!.id)
    }

    @Test
    fun aFavouriteTopicTheServerNoLongerHasIsDroppedOnOk() {
        // Saved favourites are a JSON list of ids; topic-9 is absent from the server, and topic-1
        // must survive the cleanup.
        UserPreferences.setPreference("favorites_key", """[{"id":"topic-9"},{"id":"topic-1"}]""")
        val main = home()
        main.showScreen(MainActivity.SCREEN_TOPICS, favourite("topic-9"))
        confirmStaleFavourite(main)
    }

    @Test
    fun theDirectoryFromTheDrawerOpensADirectorysBusinessesAndSearchesThem() {
        val directory = fromDrawer(home(), "Directory")
        waitUntil("the directories") { names(directory).isNotEmpty() }
        assertEquals("Directory", directory.supportActionBar!!.title)
        assertEquals(listOf("Local Shops", "Book Clubs", "Game Stores"), names(directory))
        // Content type 3 in the intent makes the same activity show the featured title.
        val featured = Robolectric.buildActivity(DirectoryActivity::class.java,
            DirectoryActivity.newIntent(directory).putExtra("intent_content_type", 3)).setup().get()
        assertEquals(directory.getString(R.string.actionbar_featured_directory_list_text), featured.supportActionBar!!.title)

        tap(directory, "Local Shops")
        waitUntil("the businesses") { names(directory).isNotEmpty() }
        assertEquals("Local Shops", directory.supportActionBar!!.title)
        assertEquals(listOf("Corner Bookshop", "Paper & Ink"), names(directory))

        val search = searchView(directory)
        val empty = directory.findViewById<TextView>(R.id.empty)
        // Search filters the shown businesses as the query changes, ignoring case and matching
        // inside names across a space; the empty query restores them all.
        for ((query, shown) in listOf("INK" to listOf("Paper & Ink"), "corner b" to listOf("Corner Bookshop"),
            "" to listOf("Corner Bookshop", "Paper & Ink"))) {
            search.setQuery(query, false)
            assertEquals(query, shown, names(directory))
            assertEquals(View.GONE, empty.visibility)
        }
        // Submitting a query with no match shows the empty text in place of the list.
        search.setQuery("zzz", true)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(directory.getString(R.string.no_directory_topics_list_text), empty.text.toString())
    }

    @Test
    fun theEnterpriseDirectorySearchesAllBusinessesAndLaunchesOurApp() {
        val directory = fromDrawer(home(), "Partner Apps")
        waitUntil("the directories") { names(directory).isNotEmpty() }
        assertEquals("Partner Apps", directory.supportActionBar!!.title)
        assertTrue(directory.getToolBar().menu.findItem(R.id.menu_item_search).isVisible)

        // Clicking search here loads businesses rather than directories; the test expects Partner
        // Hub alone.
        shadowOf(directory).clickMenuItem(R.id.menu_item_search)
        waitUntil("the businesses") { names(directory) == listOf("Partner Hub") }
        assertEquals("Partner Apps", directory.supportActionBar!!.title)
        searchView(directory).setQuery("zzz", false)
        assertEquals(directory.getString(R.string.no_businesses_text), directory.findViewById<TextView>(R.id.empty).text.toString())
        searchView(directory).setQuery("", false)

        tap(directory, "Partner Hub")
        // Launching asks for confirmation; OK records the switch in preferences and starts
        // MainActivity asynchronously, hence the wait.
        tap(directory, "Launch Our App")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the switched app") { shadowOf(directory).peekNextStartedActivity() != null }
        val started = shadowOf(directory).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(UserPreferences.isAppSwitched())
        assertEquals("app-enterprise", UserPreferences.switchedAppId)
    }

    @Test
    fun businessesShowTheirEmptyTextOneByIdAndDropAStaleFavourite() {
        val directory = fromDrawer(home(), "Directory")
        waitUntil("the directories") { names(directory).isNotEmpty() }
        tap(directory, "Game Stores")
        // Game Stores has no businesses, so the list stays empty and the empty text appears.
        waitUntil("the empty text") { directory.findViewById<TextView>(R.id.empty).visibility == View.VISIBLE }
        assertEquals(directory.getString(R.string.no_directory_topics_list_text), directory.findViewById<TextView>(R.id.empty).text.toString())

        // Opening a business by id as a favourite shows it alone and expanded, under the favourite
        // directories title.
        show(directory, favourite("topic-3"))
        waitUntil("the business") { names(directory).isNotEmpty() }
        assertEquals("Favorite Directories", directory.supportActionBar!!.title)
        assertEquals(listOf("Partner Hub", "Launch Our App"), names(directory))

        UserPreferences.setPreference("favorites_key", """[{"id":"topic-9"},{"id":"topic-1"}]""")
        show(directory, favourite("topic-9"))
        confirmStaleFavourite(directory)
    }

    @Test
    fun expandingItemsFollowTheTopicsFields() {
        // Reduces each expanding item to name, url, uuid and isUrl, so whole rows compare at once.
        fun rows(topic: Topic) = topic.getExpandingItems().map { listOf(it.name, it.url, it.uuid, it.isUrl) }
        val app = EnterpriseApp("app-x", "X")
        // An enterprise directory topic gets one launch row carrying the app id as uuid, or an App
        // Coming Soon row when it has no app.
        assertEquals(listOf(listOf("Launch Our App", "", "app-x", false)),
            rows(Topic(enterpriseApp = app, isEnterpriseDirectory = true)))
        assertEquals(listOf(listOf("App Coming Soon", "", "", false)), rows(Topic(isEnterpriseDirectory = true)))

        // Content rows come in a fixed order, and a custom text replaces the default name; the
        // article row exists on its custom text alone, with a null article.
        val content = Topic(video = Content(), customArticleTxt = "Our Story", lesson = Content(),
            resource = Content(), customResourceTxt = "Files", actionList = Content()).getExpandingItems()
        assertEquals(listOf("Watch Video", "Our Story", "Do Lesson", "Files", "See Action List"), content.map { it.name })
        assertEquals(null, content[1].article)
        assertTrue(content[0].video != null && content[3].resource != null && content[4].actionlist != null)

        // Outside directory listings, names are trimmed and ' Profile ' and 'profile' end as one
        // row named 'profile'; a directory listing keeps all three, trimmed.
        val subs = listOf(" Profile ", "profile", "Hours")
        assertEquals(listOf("profile", "Hours"), Topic(subTopics = subs).getExpandingItems().map { it.name })
        assertEquals(listOf("Profile", "profile", "Hours"),
            Topic(subTopics = subs, isDirectoryListing = true).getExpandingItems().map { it.name })

        // Link rows are formatted, and a scheme other than http or https, or a URL without a host,
        // leaves the url empty; blank names become Click Here N, where N counts the blank names so
        // far, giving 1 and then 2.
        val urls = listOf(SubtopicUrl(" ", "shop.example.com"), SubtopicUrl("Site", "ftp://x.example.com"),
            SubtopicUrl("", "http://"), SubtopicUrl("Map", "https://map.example.com/a b"))
        assertEquals(listOf(listOf("Click Here 1", "https://shop.example.com", "", true),
            listOf("Site", "", "", true), listOf("Click Here 2", "", "", true),
            listOf("Map", "https://map.example.com/a%20b", "", true)), rows(Topic(urlList = urls)))
    }

    @Test
    fun topicsSortBySortOrderThenCaseSensitiveName() {
        // Sort order first, then name by code point: 'Zen' precedes 'apple' because uppercase
        // letters sort before lowercase.
        val topics = listOf(Topic(topic = "apple", order = 1), Topic(topic = "x", order = 10),
            Topic(topic = "Zen", order = 1), Topic(topic = "b", order = 0))
        assertEquals(listOf("b", "Zen", "apple", "x"), topics.sorted().map { it.topic })
    }

    /**
     * Topic tests need both the stored setup and the filled home buttons before they tap anything.
     */
    private fun home(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the app setup and the welcome screen") {
            UserPreferences.getPreference("directory_name_key").isNotEmpty() &&
                main.findViewById<TextView>(R.id.right_button_title).text.isNotEmpty()
        }
        return main
    }

    /**
     * A screen argument with content type 1 and the entry's id, the form under which the tests
     * expect the favourite titles.
     */
    private fun favourite(id: String) = Bundle().apply {
        putInt("intent_content_type", 1)
        putBundle("intent_options", Bundle().apply { putString("intent_id", id) })
    }

    // The drawer opens from the toolbar's menu icon; its item starts the activity under test
    private fun fromDrawer(main: MainActivity, item: String): BaseActivity {
        val toolbar = main.getToolBar()
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == item }.itemId, 0)
        // Robolectric records the started intent instead of launching it, so the activity is built
        // from that intent here.
        val intent: Intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(DirectoryActivity::class.java, intent).setup().get()
    }

    // No screen of the app opens one business by id: the fragment is put in as the host does
    private fun show(activity: BaseActivity, args: Bundle) {
        // Adds a back stack entry, so confirmStaleFavourite can see the count drop; the commit
        // runs on the next idle of the looper.
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, DirectoryTopicListFragment.newInstance(args)).addToBackStack(null).commit()
    }

    private fun confirmStaleFavourite(activity: BaseActivity) {
        val message = activity.getString(R.string.no_favorite_list_text)
        waitUntil("the dialog") {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString() == message
        }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Counted before OK, since confirming is expected to pop exactly one screen and remove the
        // unknown id from the saved favourites.
        val screens = activity.supportFragmentManager.backStackEntryCount
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the screen to close") { activity.supportFragmentManager.backStackEntryCount == screens - 1 }
        val kept = UserPreferences.getPreference("favorites_key")
        assertTrue(kept, !kept.contains("topic-9") && kept.contains("topic-1"))
    }

    private fun searchView(activity: BaseActivity): SearchView {
        // The search item's action view exists only once the toolbar menu is inflated, which can
        // come after the screen starts.
        waitUntil("the search box") { activity.getToolBar().menu.findItem(R.id.menu_item_search)?.actionView != null }
        return activity.getToolBar().menu.findItem(R.id.menu_item_search).actionView as SearchView
    }

    private fun assertOpens(activity: Activity, row: String, screen: Class<*>, url: String) {
        tap(activity, row)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(screen.name, started.component!!.className)
        assertEquals(url, started.dataString)
    }

    // The name views of the list's rows, with the list laid out tall enough to hold them all
    private fun rows(activity: Activity): List<TextView> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view) ?: return emptyList()
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        // Ending animations before measuring and after layout drops views still animating in or
        // out, so the children match the adapter's rows.
        list.itemAnimator?.endAnimations()
        list.measure(spec(1080), spec(20000))
        list.layout(0, 0, 1080, 20000)
        list.itemAnimator?.endAnimations()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById(R.id.name) }
    }

    private fun names(activity: Activity) = rows(activity).map { it.text.toString() }

    private fun tap(activity: Activity, name: String) {
        var row: View = rows(activity).first { it.text.toString() == name }
        // The name sits inside the row layout; the click goes to the row's root, the view the list
        // holds.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
    }
}
