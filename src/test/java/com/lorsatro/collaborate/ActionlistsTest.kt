/*
 * Robolectric tests that drive the action-list screens against the stub server held by
 * StubServerTest, and check the records that server keeps. Screens are reached either through
 * MainActivity's drawer, by way of fromDrawer, or by building an activity straight from an intent.
 * Loading is asynchronous, so every check is a waitUntil poll on what is currently laid out or
 * stored, not an immediate assertion. Tests that read or write the shared realm call usesRealm
 * first, which both skips unsupported machines and wipes data left by earlier tests.
 */
package com.lorsatro.collaborate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.text.style.TypefaceSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lorsatro.collaborate.data.ActionItem
import com.lorsatro.collaborate.data.ActionlistArchive
import com.lorsatro.collaborate.data.ActionlistRecord
import com.lorsatro.collaborate.data.Content
import com.lorsatro.collaborate.data.CustomlistRecord
import com.lorsatro.collaborate.data.FAVORITETYPES
import com.lorsatro.collaborate.data.FavoriteContent
import com.lorsatro.collaborate.ui.activities.ActionlistActivity
import com.lorsatro.collaborate.ui.activities.ActionlistInstructionsActivity
import com.lorsatro.collaborate.ui.activities.ActionlistJournalEntriesActivity
import com.lorsatro.collaborate.ui.activities.ActionlistListActivity
import com.lorsatro.collaborate.ui.activities.ActionlistTabActivity
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.MainActivity
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import io.realm.kotlin.Realm
import io.realm.kotlin.ext.query
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File
import java.time.LocalDate

/**
 * The stub server, the realm and waitUntil come from StubServerTest; the server's stored records
 * are read back to confirm what each screen sent.
 */
@RunWith(RobolectricTestRunner::class)
class ActionlistsTest : StubServerTest() {

    /** The app's Realm is one per JVM (in the first user's files folder, kept until the JVM exits): empty it first. */
    private fun usesRealm() {
        // On any other os.arch value the test is skipped rather than failed, and the wipe below
        // never runs.
        assumeTrue("Realm's native library is x86_64-only", System.getProperty("os.arch") in setOf("amd64", "x86_64"))
        // Without this wipe, records from an earlier test would break checks such as single() and
        // the exact journal rows.
        realm.writeBlocking { deleteAll() }
    }

    /** MainActivity, then the drawer's item labelled by the app setup. */
    private fun fromDrawer(): ActivityController<ActionlistTabActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The drawer lookup further down depends on the app's setup having stored a non-empty
        // actionlist_name_key.
        waitUntil("the setup") { UserPreferences.getPreference("actionlist_name_key") != "" }
        // Taps the first ImageButton child of the toolbar to open the drawer; first() throws if
        // the toolbar has none.
        main.getToolBar().run { (0 until childCount).map { getChildAt(it) }.first { it is ImageButton }.performClick() }
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // Picks the menu item by its visible title, not by id, and runs its action as a tap would.
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == "Action Lists" }.itemId, 0)
        // The drawer action only records a started intent, so the tab activity is built from that
        // intent here.
        return start(ActionlistTabActivity::class.java, shadowOf(main).nextStartedActivity)
    }

    /**
     * setup() moves the activity through create, start, resume and on to visible before it is
     * returned.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent) = Robolectric.buildActivity(type, intent).setup()

    /** The texts of view [id] in the list's rows, all laid out. */
    private fun column(a: Activity, id: Int = R.id.title) = a.findViewById<RecyclerView>(R.id.recycler_view).run {
        // Robolectric lays nothing out by itself; without a measure and layout pass the
        // RecyclerView has no child rows to read.
        measure(0, 0)
        // A height of 20000 lets every row be laid out at once, so child index equals row index.
        layout(0, 0, 1080, 20000)
        (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    private fun tapRow(a: Activity, title: String): Intent {
        // Waits until the title is among the laid-out rows; indexOf below would otherwise return
        // -1.
        waitUntil(title) { title in column(a) }
        a.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(column(a).indexOf(title)).performClick()
        return shadowOf(a).nextStartedActivity
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE hides its whole subtree. EditText,
     * CheckBox and Button are TextViews, so their text counts too.
     */
    private fun texts(v: View): List<String> = if (v.visibility != View.VISIBLE) emptyList() else when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Only presence matters: order and any extra texts on screen are ignored.
     */
    private fun showing(a: Activity, vararg shown: String) =
        waitUntil(shown.joinToString()) { texts(a.window.decorView).containsAll(shown.toList()) }

    private fun dialogSays(message: String): AlertDialog {
        // Passes only when the latest dialog is an AlertDialog whose message view holds exactly
        // this text.
        waitUntil(message) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text == message }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun menuItem(a: BaseActivity, id: Int) {
        // The toolbar menu can be filled in after the activity starts, so this waits for the item
        // to be visible before running it.
        waitUntil("menu item") { a.getToolBar().menu.findItem(id)?.isVisible == true }
        a.getToolBar().menu.performIdentifierAction(id, 0)
    }

    /**
     * Reads list-2's is_subscribed flag as stored by the stub server; first() throws if that
     * record is missing.
     */
    private fun subscribed() = server.records("contents").first { it["id"].asString == "list-2" }["is_subscribed"].asBoolean

    /**
     * Each child row of items_layout holds one item_checkbox, in on-screen order.
     */
    private fun checkBoxes(a: Activity) = a.findViewById<ViewGroup>(R.id.items_layout).run {
        (0 until childCount).map { getChildAt(it).findViewById<CheckBox>(R.id.item_checkbox) }
    }

    /**
     * The answer field of the first question row.
     */
    private fun answer1(a: Activity) = a.findViewById<ViewGroup>(R.id.questions_layout).getChildAt(0).findViewById<EditText>(R.id.answer)

    @Test
    fun drawerListsFeaturedFirstOnceThenSubscribedFirstAndOpensListsJournalAndInstructions() {
        val tab = fromDrawer()
        val a = tab.get()
        assertEquals("Action Lists", a.supportActionBar!!.title)
        // The first load puts the featured lists first.
        waitUntil("featured first") { column(a) == listOf("Morning Routine", "Reading Habit", "Weekly Review") }
        // The first row is a list already subscribed to; the others show a price or Free.
        assertEquals(listOf("SUBSCRIBED", "$5", "Free"), column(a, R.id.status))
        // A pause and resume reloads the list, and now subscribed lists come first.
        tab.pause().resume()
        waitUntil("subscribed first") { column(a) == listOf("Morning Routine", "Weekly Review", "Reading Habit") }

        // As the system hands it on, written to a parcel and read back (the server sends nulls for some of list-2's fields)
        for ((title, type) in listOf("Weekly Review" to 0, "Morning Routine" to 1)) with(parcelled(tapRow(a, title))) {
            // Type 0 for Weekly Review and 1 for Morning Routine must survive the parcel, as must
            // the title inside the Content extra.
            assertEquals(listOf(ActionlistActivity::class.java.name, title, type), listOf(component!!.className,
                getParcelableExtra("intent_actionlist", Content::class.java)!!.title, getIntExtra("intent_actionlist_type", -1)))
        }
        menuItem(a, R.id.menu_journal_entries)
        assertEquals(ActionlistJournalEntriesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        menuItem(a, R.id.menu_instructions)
        // The instructions screen is built from the intent the menu action started.
        val howTo = start(ActionlistInstructionsActivity::class.java, shadowOf(a).nextStartedActivity).get()
        showing(howTo, "How to use this list")
        assertEquals("List Instructions", howTo.supportActionBar!!.title)
    }

    private fun parcelled(intent: Intent): Intent = Parcel.obtain().run {
        // Writes the whole intent, extras included.
        intent.writeToParcel(this, 0)
        // Rewinds the parcel; reading from the end of the written data would produce nothing
        // useful.
        setDataPosition(0)
        // The parcel is recycled only after the copy has been read out.
        Intent.CREATOR.createFromParcel(this).also { recycle() }
    }

    /**
     * Each pair becomes a string entry in the intent_options bundle; type is the content type the
     * list host is asked for.
     */
    private fun listHost(type: Int, vararg options: Pair<String, String>) = start(ActionlistListActivity::class.java,
        ActionlistListActivity.newIntent(RuntimeEnvironment.getApplication()).putExtra("intent_content_type", type)
            .putExtra("intent_options", Bundle().apply { options.forEach { (k, v) -> putString(k, v) } })).get()

    @Test
    fun favouriteAndFeaturedHostsShowTheirTitlesTheEmptyMessageAndDropAStaleFavourite() {
        // Type 2 with featured=true lists only the featured lists.
        val featured = listHost(2, "featured" to "true")
        waitUntil("featured") { column(featured) == listOf("Morning Routine", "Reading Habit") }
        assertEquals("Featured", featured.supportActionBar!!.title)
        // Type 1 with an intent_id lists just that one list.
        val favourite = listHost(1, "intent_id" to "list-2")
        waitUntil("favourite") { column(favourite) == listOf("Weekly Review") }
        assertEquals("Favorite Actionlists", favourite.supportActionBar!!.title)

        // list-9 is unknown to the stub server; list-2 is known.
        val favourites = listOf("list-2", "list-9").map { FavoriteContent(id = it, type = FAVORITETYPES.ACTIONLIST) }
        UserPreferences.setPreference("favorites_key", Gson().toJson(favourites))
        listHost(2, "intent_id" to "list-9")
        // Outside the favourites host (type 2), an unknown id gives a plain error and leaves the
        // favourites untouched.
        dialogSays(featured.getString(R.string.content_get_error)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(UserPreferences.getPreference("favorites_key").contains("list-9"))
        // In the favourites host (type 1), the same unknown id gives a different message;
        // confirming it closes the screen.
        val stale = listHost(1, "intent_id" to "list-9")
        dialogSays(featured.getString(R.string.no_favorite_list_text)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the screen to close") { stale.isFinishing }
        val kept = UserPreferences.getPreference("favorites_key")
        // Only the stale entry is dropped; list-2 stays.
        assertTrue(kept, !kept.contains("list-9") && kept.contains("list-2"))

        val data = JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject
        // Clears the featured flag on every content, so the featured list comes back empty.
        data["contents"].asJsonArray.forEach { it.asJsonObject.addProperty("featured", false) }
        server.stop()
        // Replaces the shared server field with one serving the edited data from a temp file,
        // which is deleted when the JVM exits.
        server = StubServer(dataFile = File.createTempFile("none", ".json").apply { writeText("$data"); deleteOnExit() })
        // The app finds the new server through this preference; the port is the value start()
        // returns.
        UserPreferences.setPreference("server_url_key", "http://localhost:${server.start()}/")
        listHost(2, "featured" to "true")
        dialogSays(featured.getString(R.string.no_actionlist_list_text))
    }

    @Test
    fun subscribingShowsTheChecklistUnsubscribingClosesItAndTheListShowsBoth() {
        usesRealm()
        val tab = fromDrawer()
        val info = start(ActionlistActivity::class.java, tapRow(tab.get(), "Weekly Review")).get()
        // Before subscribing, the info screen shows the description and price.
        showing(info, "Weekly Review", "Every Sunday.", "Free")
        info.findViewById<View>(R.id.subscribe_button).performClick()
        // Subscribing reveals the checklist items and the questions.
        showing(info, "Clear the inbox", "Set three goals", "What went well?")
        assertTrue(ShadowToast.showedToast(info.getString(R.string.actionlist_subscribed_msg)) && subscribed())
        tab.pause().resume()
        // Both subscribed lists now come first, followed by the paid one.
        waitUntil("subscribed") { column(tab.get(), R.id.status) == listOf("SUBSCRIBED", "SUBSCRIBED", "$5") }

        menuItem(info, R.id.menu_unsubscribe)
        // Unsubscribing asks for confirmation; the positive button confirms it.
        dialogSays("Stop following Weekly Review?").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the list to close") { info.isFinishing }
        assertTrue(ShadowToast.showedToast(info.getString(R.string.actionlist_unsubscribed_msg)) && !subscribed())
        tab.pause().resume()
        waitUntil("unsubscribed") { column(tab.get(), R.id.status) == listOf("SUBSCRIBED", "Free", "$5") }

        // Unknown to the server
        val unknown = ActionlistActivity.newIntent(info).putExtra("intent_actionlist", Content(id = "list-9", title = "Gone"))
        // Subscribing to an id the server lacks must end in the error dialog.
        start(ActionlistActivity::class.java, unknown).get().findViewById<View>(R.id.subscribe_button).performClick()
        dialogSays(info.getString(R.string.actionlist_subscribe_error))
    }

    @Test
    fun checksAreKeptOnTheDeviceAndShownOnReopeningAndAfterARestart() {
        usesRealm()
        // Items are built in reverse order, 19 down to 1, to show that the screen sorts them by
        // order.
        val list = Content(id = "list-1", title = "Morning Routine", items = (19 downTo 1).map { ActionItem(text = "Step $it", order = it) })
        val intent = ActionlistActivity.newIntent(RuntimeEnvironment.getApplication())
            .putExtra("intent_actionlist", list).putExtra("intent_actionlist_type", 1)
        val first = start(ActionlistActivity::class.java, intent)
        waitUntil("the checklist") { checkBoxes(first.get()).size == 19 }
        val boxes = checkBoxes(first.get())
        assertEquals((1..19).map { "Step $it" }, boxes.map { it.text.toString() })
        (boxes + boxes[1] + boxes[11]).forEach { it.performClick() }
        // Clicking every box and then boxes 1 and 11 again leaves all checked except indexes 1 and
        // 11. Only 18 flags are expected, because the record has 18 check fields.
        val kept = List(18) { it != 1 && it != 11 }
        fun CustomlistRecord.checks() = listOf(listItem1CK, listItem2CK, listItem3CK, listItem4CK, listItem5CK, listItem6CK,
            listItem7CK, listItem8CK, listItem9CK, listItem10CK, listItem11CK, listItem12CK, listItem13CK, listItem14CK,
            listItem15CK, listItem16CK, listItem17CK, listItem18CK)
        // Polls the Realm record with ID list-1 until its 18 check fields match.
        waitUntil("the checks stored") { realm.query<CustomlistRecord>("ID == $0", "list-1").first().find()?.checks() == kept }
        // Destroying the first screen makes sure the second one reads the stored state.
        first.pause().stop().destroy()

        val again = start(ActionlistActivity::class.java, intent).get()
        // The 19th item has no stored field, so it comes back unchecked.
        waitUntil("the checks shown") { checkBoxes(again).map { it.isChecked } == kept + false }
        // A restart opens the file anew
        val reopened = Realm.open(realm.configuration)
        // single() also checks that reopening created no duplicate record.
        val record = reopened.query<CustomlistRecord>("ID == $0", "list-1").find().single()
        assertEquals(kept to "Morning Routine", record.checks() to record.name)
        reopened.close()
    }

    @Test
    fun savedAnswersFillTheJournalNewestFirstOneEntryADayForThirtyDays() {
        usesRealm()
        // The date becomes ISO yyyy-MM-dd plus a fixed 07:30, counted back from today.
        fun entry(days: Long, answer: String) = ActionlistArchive().apply { date = "${LocalDate.now().minusDays(days)} 07:30"; answer1 = answer }
        realm.writeBlocking {
            // list-1's entry is 31 days old, outside the thirty-day window; list-2's entry, 3 days
            // old, is inside it.
            copyToRealm(ActionlistRecord().apply { ID = "list-1"; archive.add(entry(31, "Too old")) })
            copyToRealm(ActionlistRecord().apply { ID = "list-2"; title = "Weekly Review"; question1 = "What went well?"; archive.add(entry(3, "Fine")) })
        }
        val tab = fromDrawer()
        val open = tapRow(tab.get(), "Morning Routine")
        val list = start(ActionlistActivity::class.java, open)
        showing(list.get(), "Drink water", "Stretch", "Ten minutes.", "How did you sleep?", "What is your goal today?")
        // Checks Drink water, so the saved entry lists it as done.
        checkBoxes(list.get())[0].performClick()
        for (answer in listOf("Badly", "Well")) {
            answer1(list.get()).setText(answer)
            // Resetting the toasts lets the wait see the second save's toast, not the first one's.
            ShadowToast.reset()
            list.get().findViewById<View>(R.id.save_button).performClick()
            waitUntil("saved") { ShadowToast.getTextOfLatestToast() == list.get().getString(R.string.customlist_answers_saved_msg) }
        }
        list.pause().stop().destroy()

        menuItem(tab.get(), R.id.menu_journal_entries)
        val journal = start(ActionlistJournalEntriesActivity::class.java, shadowOf(tab.get()).nextStartedActivity).get()
        assertEquals("My Journal", journal.supportActionBar!!.title)
        // The 31-day-old entry is gone; two saves on the same day give one Morning Routine row.
        assertEquals(listOf("Morning Routine", "Weekly Review"), column(journal))
        // A note holds the question, the latest answer ("Well" replaces "Badly") and the checked
        // items.
        assertEquals(listOf("How did you sleep?\nWell\nDone: Drink water", "What went well?\nFine"),
            column(journal, R.id.note))
        // The saved entry is dated today.
        assertTrue(column(journal, R.id.date)[0].startsWith("${LocalDate.now()}"))
        val question = UtilMethods.customizeJournalQuestion(journal, "Q1. ", "How did you sleep?")
        // A single TypefaceSpan covers exactly the 4 characters of "Q1. ".
        assertEquals(listOf(0, 4), question.getSpans(0, question.length, TypefaceSpan::class.java).single().let { listOf(question.getSpanStart(it), question.getSpanEnd(it)) })
        // An empty prefix must not throw.
        UtilMethods.customizeJournalQuestion(journal, "", "A question with no title")

        // Reopening the list with the same intent fills in the stored answer.
        val reopened = start(ActionlistActivity::class.java, open).get()
        waitUntil("the stored answer") { answer1(reopened).text.toString() == "Well" }
    }

    @Test
    fun weekdayFlagsMatchTheTwoLetterCodesAndItemsSortByOrderThenText() {
        fun Content.days() = listOf(hasMondayFrequency, hasTuesdayFrequency, hasWednesdayFrequency, hasThursdayFrequency,
            hasFridayFrequency, hasSaturdayFrequency, hasSundayFrequency)
        // Matching is exact: "fr" in lower case and the three-letter "Sun" set no flag.
        assertEquals(listOf(true, false, true, false, false, false, false), Content(dayOfWeek = listOf("Mo", "We", "fr", "Sun")).days())
        // All seven codes in any order set all seven flags.
        assertEquals(List(7) { true }, Content(dayOfWeek = listOf("Su", "Sa", "Fr", "Th", "We", "Tu", "Mo")).days())

        val items = listOf("b" to 1, "a" to 2, "a" to 1, "z" to -1).map { ActionItem(text = it.first, order = it.second) }
        // Sorting is by order first, then by text: z at -1, then a and b at 1, then a at 2.
        assertEquals(listOf("z" to -1, "a" to 1, "b" to 1, "a" to 2), items.sorted().map { it.text to it.order })
    }
}
