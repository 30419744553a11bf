/*
 * Robolectric tests of the course screens (categories, course lists, course home, lessons and
 * journal) against the stub server from StubServerTest, plus plain checks of course sorting and
 * query options. The helpers find views by their visible text; tap climbs from the matched text to
 * the nearest clickable ancestor and clicks that. courseHome turns the server's own course record
 * into the intent extra, so each screen shows exactly the stub data. Some tests point the
 * server_url_key preference at a second StubServer holding edited data.
 */
package com.lorsatro.collaborate

import android.app.Activity
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.lorsatro.collaborate.data.Course
import com.lorsatro.collaborate.data.CourseModule
import com.lorsatro.collaborate.data.FAVORITETYPES
import com.lorsatro.collaborate.data.FavoriteContent
import com.lorsatro.collaborate.data.Member
import com.lorsatro.collaborate.ui.activities.CourseHomeActivity
import com.lorsatro.collaborate.ui.activities.CourseJournalEntriesActivity
import com.lorsatro.collaborate.ui.activities.MainActivity
import com.lorsatro.collaborate.ui.activities.VideoPlayerActivity
import com.lorsatro.collaborate.ui.fragments.CourseListFragment
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.getQueryOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CoursesTest : StubServerTest() {

    /**
     * Depth first over visible views only; a hidden parent hides all its children. EditText text
     * counts too.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first visible TextView, in tree order, whose text equals the given string
     * exactly, or null.
     */
    private fun find(v: View, text: String): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Waits for the text on screen, then taps it (or the row or bar that holds it). */
    private fun Activity.tap(text: String) {
        waitUntil(text) { find(window.decorView, text) != null }
        var v: View = find(window.decorView, text)!!
        // The matched text is often a label inside a row; clicks go to the first clickable
        // ancestor.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    private fun Activity.waitFor(vararg shown: String) =
        waitUntil(shown.joinToString()) { texts(window.decorView).containsAll(shown.toList()) }

    /**
     * Passes only when the latest AlertDialog's message view holds exactly this text.
     */
    private fun dialogSays(message: String) = waitUntil(message) {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text == message
    }

    /**
     * Clicks the given button of whichever dialog Robolectric saw last.
     */
    private fun pressDialog(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()

    private fun refresh(a: Activity) {
        // Reads the private listener through reflection and calls onRefresh directly, as a
        // pull-down gesture would.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(a.findViewById(R.id.swipeContainer)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun courseHome(id: String, edit: (Course) -> Course = { it }): CourseHomeActivity {
        // The Course comes from the stub server's own JSON record, parsed with Gson.
        val course = Gson().fromJson(server.records("courses").first { it["id"].asString == id }, Course::class.java)
        // edit lets a test alter the course, for example adding a video URL, before it is passed
        // in.
        val intent = CourseHomeActivity.newIntent(RuntimeEnvironment.getApplication()).putExtra("intent_course", edit(course))
        return Robolectric.buildActivity(CourseHomeActivity::class.java, intent).setup().get()
    }

    @Test
    fun homeCoursesButtonListsCategoriesThenTheCategorysCoursesThenOpensTheCourse() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The Courses button leads to the category list, which shows each category's description.
        main.tap("Courses")
        main.waitFor("Course Categories", "Basics", "Start here", "Advanced")
        main.tap("Basics")
        main.waitFor("Tracking 101", "ENROLLED", "Journaling", "$10")
        assertEquals("Basics", main.supportActionBar!!.title)
        // Leading Groups belongs to another category, so it must not be listed here.
        assertFalse(texts(main.window.decorView).contains("Leading Groups"))

        main.tap("Tracking 101")
        val started = shadowOf(main).nextStartedActivity
        assertEquals(CourseHomeActivity::class.java.name, started.component!!.className)
        // The tapped row passes its Course to the home screen.
        assertEquals("course-1", started.getParcelableExtra("intent_course", Course::class.java)!!.id)
    }

    @Test
    fun emptyCategoriesSayWhyPullToRefreshRefetchesAndOfflineRefreshToasts() {
        val data = JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject
        // Replaces the categories with an empty array.
        data.add("course_categories", JsonArray())
        val file = File.createTempFile("no-categories", ".json").apply { writeText(data.toString()); deleteOnExit() }
        // Keeps the current URL so the refresh below can return to the full data.
        val url = UserPreferences.getPreference("server_url_key")
        val empty = StubServer(dataFile = file)
        UserPreferences.setPreference("server_url_key", "http://localhost:${empty.start()}/")
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Opens the courses screen directly, not through the button.
            main.showScreen(MainActivity.SCREEN_COURSES)
            dialogSays(main.getString(R.string.no_course_categories_list_text))

            UserPreferences.setPreference("server_url_key", url)
            // After the URL switch, the refresh fetches again and now finds categories.
            refresh(main)
            main.waitFor("Basics", "Advanced")

            // With the default network inactive, a refresh gets no further than the connection
            // check.
            shadowOf(main.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
            refresh(main)
            assertEquals(main.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast())
            // The spinner must stop even though nothing was fetched.
            assertFalse(main.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing)
        } finally {
            // Stops the extra server even when an assertion fails.
            empty.stop()
        }
    }

    private fun courseList(main: MainActivity, type: Int, options: Bundle) {
        // The options go in as a nested bundle under intent_options, the form getQueryOptions
        // reads.
        val args = Bundle().apply { putInt("intent_content_type", type); putBundle("intent_options", options) }
        // Each call stacks a new fragment on the back stack, so a later pop returns to the one
        // beneath.
        main.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, CourseListFragment.newInstance(args)).addToBackStack(null).commit()
    }

    @Test
    fun featuredAndFavouriteCourseListsShowTheirTitlesAndCourses() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Type 2 with featured=true lists only the featured courses.
        courseList(main, 2, Bundle().apply { putString("featured", "true") })
        main.waitFor("Tracking 101", "Leading Groups")
        assertFalse(texts(main.window.decorView).contains("Journaling"))
        assertEquals(main.getString(R.string.actionbar_featured_content_text), main.supportActionBar!!.title)

        // Type 1 with an intent_id lists just that one course.
        courseList(main, 1, Bundle().apply { putString("intent_id", "course-2") })
        main.waitFor("Journaling", "$10")
        assertFalse(texts(main.window.decorView).contains("Tracking 101"))
        assertEquals(main.getString(R.string.actionbar_course_favorite_list_text), main.supportActionBar!!.title)
    }

    @Test
    fun aFavouriteCourseTheServerNoLongerHasIsRemovedAndTheScreenGoesBack() {
        val kept = FavoriteContent(id = "course-1", type = FAVORITETYPES.COURSE)
        val gone = FavoriteContent(id = "course-9", type = FAVORITETYPES.COURSE)
        UserPreferences.setPreference("favorites_key", Gson().toJson(listOf(kept, gone)))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // Not a favourites list: a plain error, the favourites stay
        courseList(main, 2, Bundle().apply { putString("intent_id", "course-9") })
        // Type 2 with an unknown id gives the plain content error.
        dialogSays(main.getString(R.string.content_get_error))
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(UserPreferences.getPreference("favorites_key").contains("course-9"))

        courseList(main, 1, Bundle().apply { putString("intent_id", "course-9") })
        dialogSays(main.getString(R.string.no_favorite_list_text))
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        // Back to the list beneath it
        waitUntil("back") { main.supportFragmentManager.backStackEntryCount == 1 }
        val favourites = UserPreferences.getPreference("favorites_key")
        assertFalse(favourites.contains("course-9"))
        assertTrue(favourites.contains("course-1"))
    }

    @Test
    fun courseHomeShowsTheCourseItsInstructionsAndWelcomeVideoAndOpensTheJournal() {
        val home = courseHome("course-1")
        home.waitFor("Tracking 101", "By Demo Creator", "Learn to track books and cards.")
        // On the home page, course-1's welcome shows as a video, not an image.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.video_view).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.image_view).visibility)

        home.findViewById<View>(R.id.video_view).performClick()
        val video = shadowOf(home).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, video.component!!.className)
        // The video player gets the media URL as the intent's data.
        assertEquals("https://media.example.com/courses/c1-welcome.mp4", video.dataString)

        home.findViewById<View>(R.id.journal_button).performClick()
        val journal = shadowOf(home).nextStartedActivity
        assertEquals(CourseJournalEntriesActivity::class.java.name, journal.component!!.className)
        // The journal screen receives the course id inside its intent_options bundle.
        assertEquals("course-1", journal.getBundleExtra("intent_options")!!.getString("course_id"))

        home.findViewById<View>(R.id.instructions_button).performClick()
        home.waitFor("Take one lesson a day.")
        assertEquals(home.getString(R.string.actionbar_course_instructions_text), home.supportActionBar!!.title)
        // For course-1, the instructions page swaps the video for the image.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.image_view).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.video_view).visibility)
    }

    @Test
    fun instructionsWithAVideoShowItsThumbnailThatPlaysIt() {
        val url = "https://media.example.com/courses/c2-instructions.mp4"
        // Adds an instructions video the stub record lacks, so the thumbnail depends only on this
        // field.
        val home = courseHome("course-2") { it.copy(instructionsVideoUrl = url) }
        home.tap(home.getString(R.string.course_home_instructions_btn))
        home.waitFor("Answer the questions of each lesson.")
        val video = home.findViewById<View>(R.id.video_view)
        assertEquals(View.VISIBLE, video.visibility)
        video.performClick()
        assertEquals(url, shadowOf(home).nextStartedActivity.dataString)
    }

    @Test
    fun lessonsFollowTheModulesAndCompletingAndSavingAnswersReachTheServer() {
        // Logs a member in with a token before loading lessons and saving answers.
        UserPreferences.login(Member(token = "member-1"))
        val home = courseHome("course-1")
        home.tap(home.getString(R.string.course_home_start_btn))
        // Only the first lesson is opened at start; its questions show the stored answer text.
        home.waitFor("Getting Started", "What Tracking Is", "Why track", "Every book travels.",
            "Which book would you share?", "My favourite novel", "Going Further")
        val shown = texts(home.window.decorView)
        // Filtering keeps both order and absence: the visible titles must be exactly these, and A
        // Page a Day must not appear.
        val titles = listOf("Getting Started", "What Tracking Is", "Your First Number", "Going Further", "Following a Book")
        assertEquals(titles, shown.filter { it in titles + "A Page a Day" })   // not another course's lesson
        // A lesson's sections stay hidden until that lesson is tapped.
        assertFalse(shown.contains("The tracking guide"))

        home.tap("Your First Number")
        home.waitFor("The tracking guide", "Tracking page", home.getString(R.string.course_section_audio_btn))
        home.tap("The tracking guide")
        // Tapping a document section starts an intent with the file's URL as data.
        assertEquals("https://media.example.com/docs/guide.pdf", shadowOf(home).nextStartedActivity.dataString)

        // The answer field is found by the text already stored in it.
        val answer = find(home.window.decorView, "My favourite novel") as EditText
        answer.setText("A travel guide")
        home.tap(home.getString(R.string.course_lesson_save_answers_btn))
        waitUntil("saved") { ShadowToast.getTextOfLatestToast() == home.getString(R.string.course_lesson_answers_saved_msg) }
        val entry = server.records("journal_entries").single { it["lesson_id"].asString == "lesson-1" }
        assertEquals("A travel guide", entry["answer_1"].asString)
        // Saving sends both answers: the edited one and the unchanged second one.
        assertEquals("A friend", entry["answer_2"].asString)

        home.tap(home.getString(R.string.course_lesson_complete_btn))
        home.waitFor(home.getString(R.string.course_lesson_completed_text))
        // Completing the lesson updates the server's lesson record, and the edited answer is still
        // on screen afterwards.
        assertTrue(server.records("lessons").first { it["id"].asString == "lesson-1" }["is_completed"].asBoolean)
        assertTrue(texts(home.window.decorView).contains("A travel guide"))
    }

    private fun journalOf(course: String): CourseJournalEntriesActivity {
        val home = courseHome(course)
        home.findViewById<View>(R.id.journal_button).performClick()
        // The journal activity is built from the intent the home screen's journal button started.
        return Robolectric.buildActivity(CourseJournalEntriesActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    @Test
    fun journalEntriesOpenFromTheCourseHomeShowOneAndDeleteIt() {
        UserPreferences.login(Member(token = "member-1"))
        // course-2 has no journal entries, so the empty text shows.
        journalOf("course-2").run { waitFor(getString(R.string.no_journal_entries_text)) }
        val journal = journalOf("course-1")
        // The entry row shows the lesson title, its date and the answer.
        journal.waitFor("What Tracking Is", "2026-11-20", "My favourite novel")

        journal.tap("What Tracking Is")
        journal.waitFor("Which book would you share?", "Who would you give it to?", "A friend")
        // Returns from the entry's details to the list before deleting.
        journal.onBackPressed()
        journal.tap(journal.getString(R.string.journal_entry_delete_btn))
        dialogSays(journal.getString(R.string.journal_entry_delete_message))
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        journal.waitFor(journal.getString(R.string.no_journal_entries_text))
        // The assertion expects the server's whole journal_entries collection to be empty
        // afterwards.
        assertTrue(server.records("journal_entries").isEmpty())
    }

    @Test
    fun coursesSortEnrolledFirstModulesByOrderAndOptionsComeFromTheNestedBundle() {
        val courses = listOf(Course(id = "a", order = 1), Course(id = "b", order = 5, isEnrolled = true),
            Course(id = "c", order = 0), Course(id = "d", order = 2, isEnrolled = true))
        // Enrolled courses come first, each group sorted by order: d at 2, b at 5, then c at 0, a
        // at 1.
        assertEquals(listOf("d", "b", "c", "a"), courses.sorted().map { it.id })
        val modules = listOf(CourseModule(id = "m2", order = 2), CourseModule(id = "m1", order = 1))
        // Modules come back sorted by order whatever order they were passed in.
        assertEquals(listOf("m1", "m2"), Course(modules = modules).getSortedModules().map { it.id })

        val args = Bundle().apply {
            putString("course_id", "outer")
            putBundle("intent_options", Bundle().apply { putString("course_id", "course-1"); putBoolean("featured", true) })
        }
        // Only the nested intent_options bundle is read, so the outer course_id is ignored; the
        // boolean comes back as the string "true".
        assertEquals(mapOf("course_id" to "course-1", "featured" to "true"), getQueryOptions(args))
        // Without a nested intent_options bundle, the result is an empty map.
        assertEquals(emptyMap<String, String>(), getQueryOptions(Bundle().apply { putString("course_id", "x") }))
    }
}
