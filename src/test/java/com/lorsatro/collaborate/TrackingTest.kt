/*
 * Drives the tracking screen end to end under Robolectric, against the inherited stub server and
 * its data. A test calls open, which optionally signs a member in, builds MainActivity, waits for
 * the setup to arrive and then calls launch. launch opens the drawer, picks "Track a Book", builds
 * TrackNowActivity from the Intent that MainActivity started, and waits for the loading dialog to
 * close. After that, submit types a number and waits for the reply, and the helpers read the
 * dialog, the top fragment or the fields of the newest activity. UserPreferences, CameraStandIn
 * and the server's records are shared state that the tests set and read directly.
 */
package com.lorsatro.collaborate

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.lorsatro.collaborate.data.Course
import com.lorsatro.collaborate.data.Member
import com.lorsatro.collaborate.data.Track
import com.lorsatro.collaborate.ui.activities.MainActivity
import com.lorsatro.collaborate.ui.activities.ScanBarcodeActivity
import com.lorsatro.collaborate.ui.activities.TrackNowActivity
import com.lorsatro.collaborate.ui.fragments.TrackConfirmationFragment
import com.lorsatro.collaborate.ui.fragments.TrackListFragment
import com.lorsatro.collaborate.ui.fragments.TrackNowFragment
import com.lorsatro.collaborate.ui.fragments.TrackOfferFragment
import com.lorsatro.collaborate.ui.fragments.TrackUpdateMessageFragment
import com.lorsatro.collaborate.ui.fragments.UnlockConfirmationFragment
import com.lorsatro.collaborate.utilities.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.camera.CameraStandIn

/**
 * The Robolectric runner simulates the views, dialogs and main looper on the JVM, so clicks and
 * fragment changes only take effect once the looper is idled or waited on.
 */
@RunWith(RobolectricTestRunner::class)
class TrackingTest : StubServerTest() {

    /**
     * The tracking activity under test. launch replaces it, so the helpers always read the
     * instance built most recently.
     */
    private lateinit var a: TrackNowActivity
    /**
     * The home activity. A second launch reuses it rather than rebuilding it, so the drawer keeps
     * the label it already has.
     */
    private lateinit var main: MainActivity

    /** From the home screen, the drawer's tracking item (labelled by the setup) opens the tracking screen. */
    private fun open(signedIn: Boolean = true) {
        // Signing in before MainActivity is built means the activity starts with a member already
        // stored.
        if (signedIn) UserPreferences.login(Member("member-1", "Alex Morgan", "alex@example.com"))
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The drawer item is found by its label in launch. Waiting here until the setup has stored
        // "track_name_key" keeps that lookup from running before the label exists.
        waitUntil("the setup") { UserPreferences.getPreference("track_name_key").isNotEmpty() }
        launch()
    }

    private fun launch() {
        // The toolbar's first ImageButton child is clicked as the drawer button. first throws if
        // the toolbar has no such child.
        val toolbar = main.getToolBar()
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // performIdentifierAction runs the item's action as if it were tapped. first fails the
        // test if no item is titled "Track a Book".
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == "Track a Book" }.itemId, 0)
        // nextStartedActivity hands over the Intent that the menu action started and removes it
        // from the queue, so the new TrackNowActivity gets the same extras the app passed.
        a = Robolectric.buildActivity(TrackNowActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Waits until the latest dialog has closed, which happens once the tracking info has
        // loaded or failed to load.
        waitUntil("the tracking info") { !ShadowDialog.getLatestDialog().isShowing }
    }

    /**
     * Runs every task queued on the main looper, so posted dialog shows and fragment transactions
     * happen before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun top() = a.supportFragmentManager.findFragmentById(R.id.fragment_container)
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Reads the body text of the most recent AlertDialog. The !! fails if that dialog has no
     * message view.
     */
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Idles the looper after the click, so the dialog's effect (a new fragment, a started
     * activity) can be seen straight away.
     */
    private fun press(button: Int) { dialog().getButton(button).performClick(); idle() }
    private fun back() { a.backPressed(); idle() }

    /** Types the number, taps Track and waits for the answer (the Track button is back). */
    private fun submit(number: String) {
        val button = a.findViewById<View>(R.id.trackBtn)
        a.findViewById<EditText>(R.id.itemIdET).setText(number)
        button.performClick()
        // The Track button is hidden while a request is pending, so its return means the answer
        // has arrived. The number doubles as the wait's label.
        waitUntil(number) { button.visibility == View.VISIBLE }
        // Idles once more so the dialog or fragment shown in response to the answer is on screen
        // before the caller asserts.
        idle()
    }

    /** Back on the tracking screen: the last result is not shown again. */
    private fun assertBackOnTrackNow() {
        // Back has to pop to TrackNowFragment. The old result dialog must also stay closed,
        // otherwise it would reappear over the form.
        back()
        assertTrue(top() is TrackNowFragment)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun trackingInfoFillsTheScreenOrDefaultsWithoutIt() {
        open()
        // These texts come from the tracking info the server returns, not from resources.
        assertEquals("Track a Book", a.supportActionBar!!.title)
        assertEquals("Track a Book", text(R.id.title))
        assertEquals("Enter the number inside the cover to see where the book has been.", text(R.id.descr))
        assertEquals("How it works", text(R.id.callActionBarText))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.image_view).visibility)

        // With the server stopped, launch builds a fresh TrackNowActivity. It opens through the
        // reused home screen, since the drawer label is already there.
        server.stop()
        launch()
        // With no tracking info, the title and description fall back to the app's own text and
        // string resource.
        assertEquals("Track Your Item", text(R.id.title))
        assertEquals(a.getString(R.string.item_track_descr_text), text(R.id.descr))
    }

    @Test
    fun scannedNumberLandsInTheFieldAndNothingScannedShowsTheInvalidDialog() {
        open()
        // Two scans run in turn: a readable code, then null, meaning nothing is in front of the
        // camera. After the loop, the field still holds the first round's number and the dialog
        // comes from the second round.
        for (code in listOf("100001", null)) {
            a.findViewById<View>(R.id.scanTV).performClick()
            val scan = shadowOf(a).nextStartedActivity
            assertEquals(ScanBarcodeActivity::class.java.name, scan.component!!.className)
            // The scanner activity is only created here, so the code it detects must already be in
            // front of the camera. CameraStandIn is a global object, so this setting lasts beyond
            // this test.
            if (code == null) CameraStandIn.takeAway() else CameraStandIn.putInFront(code)
            val scanner = shadowOf(Robolectric.buildActivity(ScanBarcodeActivity::class.java, scan).create().get())
            // Hands the scanner's result code and Intent back to the tracking activity as the
            // result of the scan request.
            shadowOf(a).receiveResult(scan, scanner.resultCode, scanner.resultIntent)
            idle()
        }
        assertEquals("100001", text(R.id.itemIdET))
        assertEquals(a.getString(R.string.item_track_invalid_barcode_text), message())
    }

    @Test
    fun signedOutSubmitAsksToSignInByFirstDigitAndItsButtonsDoWhatTheySay() {
        open(signedIn = false)
        // An empty number is rejected at the field with an error, and no sign-in prompt appears.
        submit("")
        assertEquals("Please enter a number.", a.findViewById<EditText>(R.id.itemIdET).error)

        // The first digit decides which prompt a signed-out member gets: 7 for a course, 8 for
        // content, 9 for an offer and 1 for a book. For example, "800001" expects the
        // content-unlock sign-in message.
        val asks = mapOf("700002" to R.string.course_unlock_login_message, "800001" to R.string.content_unlock_login_message,
            "900001" to R.string.item_track_offer_tracking_login_message, "100001" to R.string.item_track_login_message)
        for ((number, ask) in asks) {
            submit(number)
            // The number is passed as the assertion's failure message, so a failure names the code
            // that went wrong.
            assertEquals(number, a.getString(ask), message())
        }
        // The last prompt was the one for 100001. Its positive button starts RegisterActivity with
        // "intent_item_track" set to true.
        press(BUTTON_POSITIVE)
        val register = shadowOf(a).nextStartedActivity
        assertEquals("com.lorsatro.collaborate.ui.activities.RegisterActivity", register.component!!.className)
        assertTrue(register.getBooleanExtra("intent_item_track", false))

        // "Not Now" tracks the book anyway; its track screen then offers no message subscription
        submit("100001")
        press(BUTTON_NEGATIVE)
        // Waits for the list because the track request only starts after "Not Now" is pressed.
        waitUntil("the track list") { top() is TrackListFragment }
        pickFirstTrack()
        assertEquals(View.GONE, a.findViewById<View>(R.id.receiveMsgCB).visibility)
    }

    /** Opens the first row of the track list and taps its message. */
    private fun pickFirstTrack() {
        idle()
        val rows = a.findViewById<RecyclerView>(R.id.recycler_view)
        // Robolectric does not lay out a RecyclerView by itself, so it has no child views until it
        // is measured and laid out by hand.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        rows.getChildAt(0).performClick()
        // Clicking the first row changes the rows, so the list is laid out again before its
        // message, which is then child 1, is tapped.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        rows.getChildAt(1).performClick()
        idle()
        assertTrue(top() is TrackUpdateMessageFragment)
    }

    @Test
    fun bookNumbersOpenTheTrackListOrOfferToStartAndMessagesUpdate() {
        open()
        submit("300000")
        // The served data has no item whose range contains 300000, so a not-found dialog appears
        // instead of a list.
        assertEquals(a.getString(R.string.item_track_not_found_text), message())

        submit("100001")
        val rows = a.findViewById<RecyclerView>(R.id.recycler_view)
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        // Book 100001 has two tracks in the data, listed in this order. The first one opened below
        // is "track-1".
        assertEquals(listOf("Alex - Boston", "Sam - Portland"),
            (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() })
        pickFirstTrack()
        assertEquals("Left it on a train.", text(R.id.messageET))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.receiveMsgCB).visibility)

        a.findViewById<EditText>(R.id.messageET).setText("")
        shadowOf(a).clickMenuItem(R.id.menu_item_update)
        // An empty message is refused at the field before anything is sent to the server.
        assertEquals("Please enter a message.", a.findViewById<EditText>(R.id.messageET).error)
        a.findViewById<EditText>(R.id.messageET).setText("Passed it on in Salem.")
        shadowOf(a).clickMenuItem(R.id.menu_item_update)
        waitUntil("the confirmation") { top() is TrackConfirmationFragment }
        assertEquals("Your message for Book 100001 has been saved.", text(R.id.message))
        // The server's stored track-1 must now hold the new message, which shows the update was
        // sent and not only displayed.
        assertEquals("Passed it on in Salem.", server.records("tracks").first { it["id"].asString == "track-1" }["message"].asString)

        // Back from the confirmation returns to the track list. A second back, inside
        // assertBackOnTrackNow, returns to the form.
        back()
        assertTrue(top() is TrackListFragment)
        assertBackOnTrackNow()

        submit("100002")
        // 100002 is a known book with no tracks, so it offers to start one instead of showing a
        // list.
        assertEquals(a.getString(R.string.item_track_starting_text), message())
        press(BUTTON_POSITIVE)
        assertTrue(top() is TrackListFragment)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.start_view).visibility)
        // The start form is prefilled with the number that was submitted.
        assertEquals("100002", text(R.id.itemNumberET))
        mapOf(R.id.nameET to "Jo", R.id.locationET to "Salem", R.id.messageET to "Found it.").forEach { (id, v) -> a.findViewById<EditText>(id).setText(v) }
        a.findViewById<View>(R.id.startBtn).performClick()
        waitUntil("the started track") { a.findViewById<View>(R.id.recycler_view).visibility == View.VISIBLE }
        // The new record must be stored as started, with the name that was typed in.
        assertTrue(server.records("tracks").any { it["item_number"].asString == "100002" && it["started"].asBoolean && it["name"].asString == "Jo" })
        assertBackOnTrackNow()
    }

    @Test
    fun offerCodesShowTheOfferOrNotFound() {
        open()
        submit("300000")
        submit("900009")
        // 900009 starts with 9 but matches no offer code, so the offer not-found dialog appears.
        assertEquals(a.getString(R.string.item_track_offer_not_found_text), message())
        press(BUTTON_POSITIVE)

        submit("900001")
        assertTrue(top() is TrackOfferFragment)
        assertEquals("Free Bookmark", text(R.id.title))
        assertEquals("Show this screen at the counter.", text(R.id.message))
        assertEquals("Find a shop", text(R.id.callActionBarText))
        assertBackOnTrackNow()
        // Going back from the offer screen leaves the number field empty.
        assertEquals("", text(R.id.itemIdET))
    }

    @Test
    fun unlockCodesConfirmOrTellWhyNot() {
        open()
        // 799999 and 899999 match no unlock code. 700001 belongs to a course member-1 is already
        // enrolled in. Each of these answers with a dialog, which is dismissed before the next
        // number.
        val answers = mapOf("799999" to R.string.course_unlock_invalid_number, "700001" to R.string.course_unlock_enrolled_msg,
            "899999" to R.string.content_unlock_invalid_number)
        for ((number, answer) in answers) {
            submit(number)
            assertEquals(number, a.getString(answer), message())
            press(BUTTON_POSITIVE)
        }

        submit("700003")
        assertTrue(top() is UnlockConfirmationFragment)
        assertEquals("Unlocked!", text(R.id.title))
        assertEquals(a.getString(R.string.item_unlock_course_message), text(R.id.message))
        // The course button opens that course's home screen and passes the unlocked Course as a
        // Parcelable.
        a.findViewById<View>(R.id.courseBtn).performClick()
        val course = shadowOf(a).nextStartedActivity
        assertEquals("com.lorsatro.collaborate.ui.activities.CourseHomeActivity", course.component!!.className)
        assertEquals("course-3", course.getParcelableExtra("intent_course", Course::class.java)!!.id)
        // The server must have added course-3 to member-1's courses.
        assertTrue(server.records("members").first { it["id"].asString == "member-1" }["courses"].toString().contains("course-3"))
        assertBackOnTrackNow()

        submit("800001")
        assertEquals("Clips unlocked", text(R.id.title))
        assertEquals("The bonus clips are yours.", text(R.id.message))
        assertBackOnTrackNow()
        // Redeeming 800001 a second time makes the stub server answer 409, and the app shows the
        // already-enrolled message.
        submit("800001")
        assertEquals(a.getString(R.string.content_unlock_enrolled_msg), message())

        // With "course_activation_key" set to false, a course code only shows a toast. The member
        // stays unenrolled in course-2.
        UserPreferences.setPreference("course_activation_key", false)
        submit("700002")
        assertEquals(a.getString(R.string.item_track_id_no_pro_text), ShadowToast.getTextOfLatestToast())
        assertFalse(server.records("members").first { it["id"].asString == "member-1" }["courses"].toString().contains("course-2"))
    }

    @Test
    fun tracksSortStartedFirstThenByDateAdded() {
        // Started tracks sort ahead of the others, and within each group by dateAdded. The ISO
        // dates compare correctly as text, so "2025-12-01" comes before "2026-02-01", giving
        // started-early, started-late, early, late.
        val tracks = listOf(Track(id = "late", dateAdded = "2026-03-01"), Track(id = "started-late", isStarted = true, dateAdded = "2026-02-01"),
            Track(id = "early", dateAdded = "2026-01-01"), Track(id = "started-early", isStarted = true, dateAdded = "2025-12-01"))
        assertEquals(listOf("started-early", "started-late", "early", "late"), tracks.sorted().map { it.id })
        // Checks the comparison operators in both directions, not only sorted, which a one-sided
        // or inconsistent compareTo would fail.
        assertTrue(tracks[1] > tracks[3] && tracks[3] < tracks[1] && tracks[2] < tracks[0])
    }
}
