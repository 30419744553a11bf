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
import android.widget.ImageView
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
import com.lorsatro.collaborate.utilities.UserPreferences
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

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { idle() }
    private fun dialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
    private fun dialogSays(message: String) =
        waitUntil(message) { dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }

    private fun home(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the setup") { UserPreferences.getPreference("creator_name_key").isNotEmpty() }
        return main
    }

    /** Opens the drawer with the toolbar's menu button and taps the item of that title. */
    private fun tapDrawer(main: MainActivity, title: String) {
        val toolbar = main.getToolBar()
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }.itemId, 0)
        idle()
    }

    private fun assertBrowser(a: Activity, url: String) {
        val started = shadowOf(a).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component!!.className)
        assertEquals(url, started.dataString)
    }

    private fun profile(id: String) = Bundle().apply { putBundle("intent_options", Bundle().apply { putString("id", id) }) }

    @Test
    fun profileFromTheDrawerShowsTheFirstProfileWhoseLinksOpenTheirAppOrTheBrowser() {
        val main = home()
        tapDrawer(main, "Profile")
        waitUntil("the profile") { text(main, R.id.name) == "Demo Creator" }
        assertEquals(listOf("Founder", "Collaborate Demo", "Started the demo club."),
            listOf(R.id.title, R.id.business, R.id.bio).map { text(main, it) })
        assertEquals(R.drawable.default_profile, shadowOf(main.findViewById<ImageView>(R.id.image).drawable).createdFromResId)
        assertEquals(listOf(true, true, true, false, false, false), listOf(R.id.linkedinIB, R.id.emailIB,
            R.id.facebookIB, R.id.twitterIB, R.id.instagramIB, R.id.youtubeIB).map { shown(main, it) })

        click(main, R.id.emailIB)
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, mail.action)
        assertEquals("mailto:creator@example.com", mail.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)

        // No LinkedIn or Facebook app here: the browser opens the link
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        click(main, R.id.linkedinIB)
        assertBrowser(main, "https://linkedin.com/in/democreator")
        click(main, R.id.facebookIB)
        assertBrowser(main, "https://facebook.com/democreator")
        val linkedin = Intent(Intent.ACTION_VIEW, Uri.parse("https://linkedin.com/in/democreator")).setPackage("com.linkedin.android")
        shadowOf(main.packageManager).addResolveInfoForIntent(linkedin, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.linkedin.android"; name = "Viewer" }
        })
        click(main, R.id.linkedinIB)
        assertEquals("com.linkedin.android", shadowOf(main).nextStartedActivity.`package`)

        shadowOf(main).clickMenuItem(R.id.menu_website)
        assertBrowser(main, "https://www.example.com")
        assertEquals("Contact us", text(main, R.id.callActionBarText))
        click(main, R.id.callActionBar)
        assertBrowser(main, "https://www.example.com/contact")
    }

    @Test
    fun aFailedOrEmptyProfileFetchSaysSoAndPullToRefreshFetchesAgain() {
        val main = home()
        val url = UserPreferences.serverUrl
        UserPreferences.setPreference("server_url_key", "http://localhost:1/")
        main.showScreen(MainActivity.SCREEN_PROFILE)
        dialogSays(main.getString(R.string.content_get_error))

        UserPreferences.setPreference("server_url_key", url)
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("the profile") { text(main, R.id.name) == "Demo Creator" }
        assertFalse(swipe.isRefreshing)

        main.showScreen(MainActivity.SCREEN_PROFILE, profile("profile-9"))
        dialogSays(main.getString(R.string.no_profile_data_text))
    }

    @Test
    fun speakerShowsWithoutFetchOutsideEnterpriseModeTheBarOpensItsUrlAndReviewModeHidesBarAndWebsite() {
        val main = home()
        main.onEventSelected(VirtualEvent(speaker = Profile(name = "Jordan Blake", twitterUrl = "https://twitter.com/jb")))
        idle()
        assertEquals("Speaker", main.supportActionBar!!.title)
        assertEquals("Jordan Blake", text(main, R.id.name))
        assertFalse(main.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isEnabled)
        shadowOf(main).clickMenuItem(R.id.menu_website)
        assertEquals(main.getString(R.string.profile_no_media), ShadowToast.getTextOfLatestToast())

        UserPreferences.setPreference("enterprise_activation_key", false)
        main.showScreen(MainActivity.SCREEN_PROFILE, profile("profile-2"))
        waitUntil("the partner profile") { text(main, R.id.name) == "Partner Hub" }
        click(main, R.id.callActionBar)
        assertBrowser(main, "https://partner.example.com")
        assertFalse(UserPreferences.isAppSwitched())

        UserPreferences.setPreference("review_mode_key", true)
        main.showScreen(MainActivity.SCREEN_PROFILE)
        waitUntil("the profile") { text(main, R.id.name) == "Demo Creator" }
        assertFalse(shown(main, R.id.callActionBar))
        assertFalse(main.getToolBar().menu.findItem(R.id.menu_website).isVisible)
    }

    @Test
    fun signInFromTheDrawerFindsTheMemberByEmailAndSignOutForgetsThem() {
        val main = home()
        tapDrawer(main, "Sign In")
        val register = Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("Sign In", register.supportActionBar!!.title)
        val email = register.findViewById<EditText>(R.id.emailET)
        email.setText("alex@")
        click(register, R.id.signInBtn)
        assertEquals(register.getString(R.string.registration_email_validation_error), email.error)
        assertFalse(shown(register, R.id.progress_send))

        email.setText("nobody@example.com")
        click(register, R.id.signInBtn)
        dialogSays(register.getString(R.string.sign_in_no_member_text))
        assertTrue(shown(register, R.id.signInBtn))
        assertFalse(UserPreferences.loginStatus())

        email.setText("alex@example.com")
        click(register, R.id.signInBtn)
        waitUntil("the sign-in") { register.isFinishing }
        assertEquals(listOf("member-1", "Alex Morgan", "alex@example.com"),
            listOf(UserPreferences.memberId, UserPreferences.memberName, UserPreferences.memberEmail))
        assertNull(shadowOf(register).nextStartedActivity)
        waitUntil("the member's push token") { server.records("push_tokens").singleOrNull()?.get("member_id")?.asString == "member-1" }

        tapDrawer(main, "Sign Out")
        assertFalse(UserPreferences.loginStatus())
        assertEquals(main.getString(R.string.drawer_signed_out_name), text(main, R.id.profile_name))
        waitUntil("the token to leave") { server.records("push_tokens")[0]["member_id"].asString == "" }
    }

    @Test
    fun passwordResetChecksTheEmailSendsItAndItsOkReturnsToSignInWhichThenReturnsToTracking() {
        val intent = RegisterActivity.newIntent(RuntimeEnvironment.getApplication()).putExtra("intent_item_track", true)
        val register = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
        click(register, R.id.forgotPasswordTV)
        assertEquals("Forgot Password", register.supportActionBar!!.title)
        val email = register.findViewById<EditText>(R.id.emailET)
        email.setText("sam")
        click(register, R.id.submitBtn)
        assertEquals(register.getString(R.string.registration_email_validation_error), email.error)
        assertTrue(server.records("password_resets").isEmpty())

        email.setText("nobody@example.com")
        register.findViewById<View>(R.id.submitBtn).performClick()
        assertTrue(shown(register, R.id.progress_send) && !shown(register, R.id.submitBtn))
        dialogSays(register.getString(R.string.content_get_error))
        assertTrue(shown(register, R.id.submitBtn))

        email.setText("sam@example.com")
        click(register, R.id.submitBtn)
        dialogSays(register.getString(R.string.forgot_successful_msg))
        assertEquals("sam@example.com", server.records("password_resets").single()["email"].asString)
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(register.supportFragmentManager.findFragmentById(R.id.fragment_container) is SignInFragment)

        register.findViewById<EditText>(R.id.emailET).setText("sam@example.com")
        click(register, R.id.signInBtn)
        waitUntil("the sign-in") { register.isFinishing }
        val back = shadowOf(register).nextStartedActivity
        assertEquals(TrackNowActivity::class.java.name, back.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, back.flags)
        assertEquals("member-2", UserPreferences.memberId)
    }

    /** Observes [live], runs [call] and returns the first reply after it. */
    private fun <T> reply(live: LiveData<ApiPayload<T>>, call: () -> Unit): ApiPayload<T> {
        var last: ApiPayload<T>? = null
        val observer = Observer<ApiPayload<T>> { last = it }
        live.observeForever(observer)
        last = null
        call()
        waitUntil("the reply") { last != null && last!!.status != ApiPayload.Status.LOADING }
        live.removeObserver(observer)
        return last!!
    }

    // No screen updates or deletes the member: the view model is called as a screen would
    @Test
    fun theAccountViewModelFetchesUpdatesAndDeletesTheSignedInMember() {
        val account = AccountViewModel()
        val signedOut = reply(account.memberLiveData) { account.fetchMember(emptyMap()) }
        assertEquals(401, (signedOut.exception as HttpException).code())

        UserPreferences.login(Member("member-1"))
        val member = reply(account.memberLiveData) { account.fetchMember(emptyMap()) }.data!!
        assertEquals(listOf("Alex Morgan", "alex@example.com", ""), listOf(member.memberName, member.memberEmail, member.memberPassword))

        val update = reply(account.accountLiveData) { account.updateMember(mapOf("name" to "Alex M.", "password" to "new-secret")) }
        assertEquals("member-1", update.data!!.data!!.id)
        val stored = server.records("members").first { it["id"].asString == "member-1" }
        assertEquals(listOf("Alex M.", "new-secret"), listOf(stored["name"].asString, stored["password"].asString))

        assertEquals(ApiPayload.Status.SUCCESS, reply(account.deleteLiveData) { account.deleteMember(emptyMap()) }.status)
        assertEquals(listOf("member-2"), server.records("members").map { it["id"].asString })
    }

    @Test
    fun emailRuleAndTheSignInFavouriteLaunchedAppAndPushStateKeptOnTheDevice() {
        assertEquals(listOf(true, true, false, false, false, false),
            listOf("alex@example.com", "a.b+c@mail.example.org", "", "alex@", "alex example.com", "@example.com").map { it.isValidEmail() })
        val field = EditText(RuntimeEnvironment.getApplication())
        field.setText("alex@")
        field.validate("bad") { it.isValidEmail() }
        assertEquals("bad", field.error)
        field.setText("alex@example.com")
        field.validate("bad") { it.isValidEmail() }
        assertNull(field.error)

        UserPreferences.login(Member("member-2", "Sam Lee", "sam@example.com"))
        assertTrue(UserPreferences.loginStatus())
        UserPreferences.logout()
        assertEquals(listOf(false, "", "", ""), listOf(UserPreferences.loginStatus(), UserPreferences.memberId,
            UserPreferences.memberName, UserPreferences.memberEmail))

        UserPreferences.removeFavorite("a")   // nothing stored yet
        UserPreferences.setPreference("favorites_key", Gson().toJson(listOf("a", "b", "a").map { FavoriteContent(id = it) }))
        UserPreferences.removeFavorite("a")
        assertEquals("""[{"appUUID":"","id":"b","type":"TOPIC","title":"","imageUrl":""}]""", UserPreferences.getPreference("favorites_key"))

        UserPreferences.addLaunchedApp("Partner Hub", "app-enterprise")
        UserPreferences.addLaunchedApp("Team Space", "app-enterprise-2")
        UserPreferences.addLaunchedApp("Partner Hub", "app-enterprise")
        assertEquals(listOf(true, true, false), listOf("app-enterprise", "app-enterprise-2", "app-other").map { UserPreferences.isLaunchedApp(it) })

        val flags = { listOf("token", "associate", "dissociate").map { UserPreferences.getBooleanPreference("fcm_${it}_error_key") } }
        UserPreferences.setFCMAssociateError(true)
        assertEquals(listOf(false, true, false), flags())
        UserPreferences.setFCMTokenError(true)
        UserPreferences.setFCMDissociateError(true)
        UserPreferences.setFCMAssociateError(false)
        assertEquals(listOf(true, false, true), flags())
        UserPreferences.setFCMToken("token-1")
        assertEquals(Triple("", "false", "token-1"), UserPreferences.getFCMToken())
    }
}
