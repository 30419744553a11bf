/*
 * Robolectric tests that drive MainActivity and RegisterActivity against the stub server set up by
 * StubServerTest. Its waitUntil is used to wait for a condition, and server.records lists what the
 * server holds. Small helpers run the main looper, read and click views, and find the latest alert
 * dialog still showing. Most tests start with home() and then switch the server URL, enterprise
 * and review preferences between steps to reach each branch. They assert on screen text,
 * visibility, started intents, stored preferences or server records.
 */
package com.lorsatro.collaborate

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.FavoriteContent
import com.lorsatro.collaborate.data.Member
import com.lorsatro.collaborate.data.Profile
import com.lorsatro.collaborate.data.VirtualEvent
import com.lorsatro.collaborate.ui.activities.BrowserActivity
import com.lorsatro.collaborate.ui.activities.MainActivity
import com.lorsatro.collaborate.ui.activities.RegisterActivity
import com.lorsatro.collaborate.ui.activities.TrackNowActivity
import com.lorsatro.collaborate.ui.fragments.SignInFragment
import com.lorsatro.collaborate.utilities.UserPreferences as Prefs
import com.lorsatro.collaborate.utilities.isValidEmail
import com.lorsatro.collaborate.utilities.validate
import com.lorsatro.collaborate.viewmodels.AccountViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class AccountTest : StubServerTest() {

    /**
     * Runs every task queued on the main looper, so work posted by a click or a LiveData reply is
     * done before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Idles after the click so its posted work has run on return. The password reset test calls
     * performClick directly where it must see the in-progress state before idling.
     */
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { idle() }
    /**
     * The latest dialog counts only while it is still showing, so a dismissed one from an earlier
     * step never satisfies dialogSays. The safe cast yields null for dialogs that are not
     * appcompat AlertDialogs.
     */
    private fun dialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
    /**
     * The expected message doubles as the waitUntil description, so a timeout names the text it
     * waited for.
     */
    private fun dialogSays(message: String) =
        waitUntil(message) { dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }

    private fun home(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the creator name preference is non-empty, so the profile and drawer are read
        // only after MainActivity's setup has stored it.
        waitUntil("the setup") { Prefs.getPreference("creator_name_key").isNotEmpty() }
        return main
    }

    /**
     * Clicks the toolbar's first ImageButton child, then runs the menu item whose title matches
     * exactly. first throws NoSuchElementException when no child or title matches.
     */
    private fun tapDrawer(main: MainActivity, title: String) {
        val toolbar = main.getToolBar()
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }.itemId, 0)
        idle()
    }

    /**
     * Robolectric hands out each started intent once, so successive calls see successive starts.
     */
    private fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity
    /**
     * Compares class name and data URI as one string, so a failure shows both in one message.
     */
    private fun assertBrowser(a: Activity, url: String) =
        assertEquals(BrowserActivity::class.java.name + " " + url, started(a).let { "${it.component!!.className} ${it.dataString}" })

    /**
     * Arguments shaped as getQueryOptions reads them: an "intent_options" bundle whose "id" entry
     * becomes the option map {"id" to id}.
     */
    private fun profile(id: String) = Bundle().apply { putBundle("intent_options", Bundle().apply { putString("id", id) }) }

    /**
     * Expects the first profile's texts and its link buttons: LinkedIn, email and Facebook show,
     * while Twitter, Instagram and YouTube stay hidden.
     */
    @Test
    fun drawerProfileShowsTheFirstProfileWhoseLinksOpenTheirAppOrTheBrowser() {
        val main = home()
        tapDrawer(main, "Profile")
        waitUntil("the profile") { text(main, R.id.name) == "Demo Creator" }
        assertEquals(listOf("Founder", "Collaborate Demo", "Started the demo club."),
            listOf(R.id.title, R.id.business, R.id.bio).map { text(main, it) })
        assertEquals(listOf(true, true, true, false, false, false), listOf(R.id.linkedinIB, R.id.emailIB,
            R.id.facebookIB, R.id.twitterIB, R.id.instagramIB, R.id.youtubeIB).map { shown(main, it) })

        click(main, R.id.emailIB)
        val mail = started(main)
        // Email goes through a chooser that wraps a mailto intent, which is read back from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, mail.action)
        assertEquals("mailto:creator@example.com", mail.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)

        // No LinkedIn or Facebook app here: the browser opens the link
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        click(main, R.id.linkedinIB)
        assertBrowser(main, "https://linkedin.com/in/democreator")
        click(main, R.id.facebookIB)
        assertBrowser(main, "https://facebook.com/democreator")
        val app = "com.linkedin.android"
        // Registering a resolver for the LinkedIn URL with that package makes the same click start
        // the app, so the started intent names the package.
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://linkedin.com/in/democreator"))
            .setPackage(app), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app; name = "V" } })
        click(main, R.id.linkedinIB)
        assertEquals(app, started(main).`package`)

        // The website menu item and the call-to-action bar each open their page in
        // BrowserActivity.
        shadowOf(main).clickMenuItem(R.id.menu_website)
        assertBrowser(main, "https://www.example.com")
        assertEquals("Contact us", text(main, R.id.callActionBarText))
        click(main, R.id.callActionBar)
        assertBrowser(main, "https://www.example.com/contact")
    }

    /**
     * Port 1 on localhost is expected to refuse the connection, so the profile fetch fails and the
     * content error dialog shows. The real URL is restored before the refresh so the refetch
     * succeeds.
     */
    @Test
    fun aFailedOrEmptyProfileFetchSaysSoAndPullToRefreshFetchesAgain() {
        val main = home()
        val url = Prefs.serverUrl
        Prefs.setPreference("server_url_key", "http://localhost:1/")
        main.showScreen(MainActivity.SCREEN_PROFILE)
        dialogSays(main.getString(R.string.content_get_error))

        Prefs.setPreference("server_url_key", url)
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        // The refresh listener is private, so reflection reads mListener and calls onRefresh as a
        // swipe would. isRefreshing is set first so the test can see the screen clear it once the
        // reply arrives.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("the profile") { text(main, R.id.name) == "Demo Creator" }
        assertFalse(swipe.isRefreshing)

        // An id that matches no profile gives the no-profile dialog rather than the content error.
        main.showScreen(MainActivity.SCREEN_PROFILE, profile("profile-9"))
        dialogSays(main.getString(R.string.no_profile_data_text))
    }

    /**
     * A speaker passed with the selected event is shown as given, without a fetch. Pull-to-refresh
     * is off, and the website item only toasts because the speaker has no website.
     */
    @Test
    fun speakerIsNotFetchedBarOpensUrlOutsideEnterpriseModeReviewModeHidesBarAndWebsite() {
        val main = home()
        main.onEventSelected(VirtualEvent(speaker = Profile(name = "Jordan Blake")))
        idle()
        assertEquals("Jordan Blake", text(main, R.id.name))
        assertFalse(main.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isEnabled)
        shadowOf(main).clickMenuItem(R.id.menu_website)
        assertEquals(main.getString(R.string.profile_no_media), ShadowToast.getTextOfLatestToast())

        // Outside enterprise mode the bar opens the shown profile's own site rather than the
        // contact page.
        Prefs.setPreference("enterprise_activation_key", false)
        main.showScreen(MainActivity.SCREEN_PROFILE, profile("profile-2"))
        waitUntil("the partner profile") { text(main, R.id.name) == "Partner Hub" }
        click(main, R.id.callActionBar)
        assertBrowser(main, "https://partner.example.com")

        // Review mode hides both the bar and the website menu item, even for the default profile.
        Prefs.setPreference("review_mode_key", true)
        main.showScreen(MainActivity.SCREEN_PROFILE)
        waitUntil("the profile") { text(main, R.id.name) == "Demo Creator" }
        assertFalse(shown(main, R.id.callActionBar))
        assertFalse(main.getToolBar().menu.findItem(R.id.menu_website).isVisible)
    }

    @Test
    fun signInFromTheDrawerFindsTheMemberByEmailAndSignOutForgetsThem() {
        val main = home()
        tapDrawer(main, "Sign In")
        // Robolectric does not launch the next activity by itself, so the intent the drawer
        // started is used to build RegisterActivity.
        val register = Robolectric.buildActivity(RegisterActivity::class.java, started(main)).setup().get()
        val email = register.findViewById<EditText>(R.id.emailET)
        email.setText("alex@")
        // An invalid address only sets the field error; the progress view never shows, so no
        // sign-in is sent.
        click(register, R.id.signInBtn)
        assertEquals(register.getString(R.string.registration_email_validation_error), email.error)
        assertFalse(shown(register, R.id.progress_send))

        email.setText("nobody@example.com")
        // An unknown email shows the no-member dialog, brings the button back and leaves the user
        // signed out.
        click(register, R.id.signInBtn)
        dialogSays(register.getString(R.string.sign_in_no_member_text))
        assertTrue(shown(register, R.id.signInBtn))
        assertFalse(Prefs.loginStatus())

        email.setText("alex@example.com")
        click(register, R.id.signInBtn)
        waitUntil("the sign-in") { register.isFinishing }
        assertEquals(listOf("member-1", "Alex Morgan", "alex@example.com"),
            listOf(Prefs.memberId, Prefs.memberName, Prefs.memberEmail))
        // Opened from the drawer without "intent_item_track", sign-in just finishes and starts
        // nothing, unlike the password reset test.
        assertNull(shadowOf(register).nextStartedActivity)
        // The push token record gets the member id by a request that may finish after the
        // activity, hence the wait.
        waitUntil("the member's push token") { server.records("push_tokens").singleOrNull()?.get("member_id")?.asString == "member-1" }

        // Sign-out clears the login at once. The token record's member id is emptied later, so
        // that check waits.
        tapDrawer(main, "Sign Out")
        assertFalse(Prefs.loginStatus())
        assertEquals(main.getString(R.string.drawer_signed_out_name), text(main, R.id.profile_name))
        waitUntil("the token to leave") { server.records("push_tokens")[0]["member_id"].asString == "" }
    }

    @Test
    fun passwordResetChecksTheEmailSendsItAndOkReturnsToSignInWhichReturnsToTracking() {
        // With "intent_item_track", a later sign-in must return to TrackNowActivity. CLEAR_TOP
        // with SINGLE_TOP brings an existing instance to the top instead of stacking a new one.
        val intent = RegisterActivity.newIntent(RuntimeEnvironment.getApplication()).putExtra("intent_item_track", true)
        val register = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
        click(register, R.id.forgotPasswordTV)
        assertEquals("Forgot Password", register.supportActionBar!!.title)
        val email = register.findViewById<EditText>(R.id.emailET)
        email.setText("sam")
        // A short invalid address sets the field error and sends nothing, so the server holds no
        // reset record.
        click(register, R.id.submitBtn)
        assertEquals(register.getString(R.string.registration_email_validation_error), email.error)
        assertTrue(server.records("password_resets").isEmpty())

        email.setText("nobody@example.com")
        // Clicked without idling so the progress view can be seen shown, and the submit button
        // hidden, before the reply is handled.
        register.findViewById<View>(R.id.submitBtn).performClick()
        assertTrue(shown(register, R.id.progress_send) && !shown(register, R.id.submitBtn))
        // The server is expected to refuse an unknown address, which surfaces as the general
        // content error; the submit button then returns.
        dialogSays(register.getString(R.string.content_get_error))
        assertTrue(shown(register, R.id.submitBtn))

        email.setText("sam@example.com")
        click(register, R.id.submitBtn)
        dialogSays(register.getString(R.string.forgot_successful_msg))
        assertEquals("sam@example.com", server.records("password_resets").single()["email"].asString)
        // Pressing Ok on the success dialog goes back to SignInFragment in the same container.
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(register.supportFragmentManager.findFragmentById(R.id.fragment_container) is SignInFragment)

        // The field is looked up again because SignInFragment replaced the form; the reset address
        // now signs in as member-2.
        register.findViewById<EditText>(R.id.emailET).setText("sam@example.com")
        click(register, R.id.signInBtn)
        waitUntil("the sign-in") { register.isFinishing }
        val back = started(register)
        assertEquals(TrackNowActivity::class.java.name, back.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, back.flags)
        assertEquals("member-2", Prefs.memberId)
    }

    // The first reply to the call
    private fun <T> reply(live: LiveData<ApiPayload<T>>, call: () -> Unit): ApiPayload<T> {
        var last: ApiPayload<T>? = null
        val observer = Observer<ApiPayload<T>> { last = it }
        live.observeForever(observer)
        // observeForever delivers any value the LiveData already holds right away. Clearing last
        // drops that older reply so only the reply to this call counts.
        last = null
        call()
        // LOADING values arrive first, so the wait skips them until a final status comes.
        waitUntil("the reply") { last != null && last!!.status != ApiPayload.Status.LOADING }
        // Removed so a later reply call on the same LiveData is not also written by this observer.
        live.removeObserver(observer)
        return last!!
    }

    // No screen updates or deletes the member: the view model is called as a screen would
    @Test
    fun theAccountViewModelFetchesUpdatesAndDeletesTheSignedInMember() {
        // No screen owns this view model, so its LiveData run only while reply observes them.
        val account = AccountViewModel()
        val signedOut = reply(account.memberLiveData) { account.fetchMember(emptyMap()) }
        // Signed out, the member fetch is expected to fail with HTTP 401, carried as the payload's
        // exception.
        assertEquals(401, (signedOut.exception as HttpException).code())

        // A Member with only an id is enough for the fetch to find member-1; the password comes
        // back empty.
        Prefs.login(Member("member-1"))
        val member = reply(account.memberLiveData) { account.fetchMember(emptyMap()) }.data!!
        assertEquals(listOf("Alex Morgan", "alex@example.com", ""), listOf(member.memberName, member.memberEmail, member.memberPassword))

        // The reply carries the member id, and the stored record holds both the new name and the
        // new password.
        val update = reply(account.accountLiveData) { account.updateMember(mapOf("name" to "Alex M.", "password" to "new-secret")) }
        assertEquals("member-1", update.data!!.data!!.id)
        val stored = server.records("members").first { it["id"].asString == "member-1" }
        assertEquals(listOf("Alex M.", "new-secret"), listOf(stored["name"].asString, stored["password"].asString))

        // After the delete, member-2 is the only member left on the server.
        assertEquals(ApiPayload.Status.SUCCESS, reply(account.deleteLiveData) { account.deleteMember(emptyMap()) }.status)
        assertEquals(listOf("member-2"), server.records("members").map { it["id"].asString })
    }

    @Test
    fun emailRuleAndSignInFavouriteLaunchedAppAndPushStateOnTheDevice() {
        // Plus signs and subdomains pass. Empty text, a missing domain, a missing @ and a missing
        // local part each fail.
        assertEquals(listOf(true, true, false, false, false, false),
            listOf("alex@example.com", "a.b+c@mail.example.org", "", "alex@", "alex example.com", "@example.com").map { it.isValidEmail() })
        val field = EditText(RuntimeEnvironment.getApplication())
        // The same field gets the message for a refused text and then null for an accepted one,
        // because validate also clears the error.
        val errors = listOf("alex@", "alex@example.com").map { field.setText(it); field.validate("bad") { it.isValidEmail() }; field.error }
        assertEquals(listOf("bad", null), errors)

        Prefs.login(Member("member-2", "Sam Lee", "sam@example.com"))
        assertTrue(Prefs.loginStatus())
        Prefs.logout()
        assertEquals(listOf(false, "", "", ""), listOf(Prefs.loginStatus(), Prefs.memberId,
            Prefs.memberName, Prefs.memberEmail))

        // Removing from a list that was never stored must not throw.
        Prefs.removeFavorite("a")   // nothing stored yet
        Prefs.setPreference("favorites_key", Gson().toJson(listOf("a", "b", "a").map { FavoriteContent(id = it) }))
        // Both entries with id "a" are removed, not just the first, and the rest is written back
        // with FavoriteContent's default fields.
        Prefs.removeFavorite("a")
        assertEquals("""[{"appUUID":"","id":"b","type":"TOPIC","title":"","imageUrl":""}]""", Prefs.getPreference("favorites_key"))

        Prefs.addLaunchedApp("Partner Hub", "app-enterprise")
        Prefs.addLaunchedApp("Team Space", "app-enterprise-2")
        // Adding the same app a second time still leaves it launched, while an app never added is
        // not.
        Prefs.addLaunchedApp("Partner Hub", "app-enterprise")
        assertEquals(listOf(true, true, false), listOf("app-enterprise", "app-enterprise-2", "app-other").map { Prefs.isLaunchedApp(it) })

        // Each FCM error setter is expected to change only its own fcm_..._error_key flag, so
        // setting one leaves the other two unchanged.
        val flags = { listOf("token", "associate", "dissociate").map { Prefs.getBooleanPreference("fcm_${it}_error_key") } }
        Prefs.setFCMAssociateError(true)
        assertEquals(listOf(false, true, false), flags())
        Prefs.setFCMTokenError(true); Prefs.setFCMDissociateError(true); Prefs.setFCMAssociateError(false)
        assertEquals(listOf(true, false, true), flags())
    }
}
