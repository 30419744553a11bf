/*
 * Keeps HomeFragment at the bottom of the container and pushes list fragments over it through
 * showScreen, which the drawer and onNewIntent call by screen name. First creation fetches the app
 * setup, registers the push token and may ask about launched-app messages. The answer goes to
 * HomeViewModel, whose LiveData is observed here. The Callbacks implementations turn a list
 * selection into another fragment, another activity or a toast.
 */
package com.lorsatro.collaborate.ui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.Course
import com.lorsatro.collaborate.data.CourseCategory
import com.lorsatro.collaborate.data.Summit
import com.lorsatro.collaborate.data.VirtualEvent
import com.lorsatro.collaborate.ui.fragments.CourseCategoryListFragment
import com.lorsatro.collaborate.ui.fragments.CourseListFragment
import com.lorsatro.collaborate.ui.fragments.EnterpriseLaunchedListFragment
import com.lorsatro.collaborate.ui.fragments.EventListFragment
import com.lorsatro.collaborate.ui.fragments.HomeFragment
import com.lorsatro.collaborate.ui.fragments.ProfileFragment
import com.lorsatro.collaborate.ui.fragments.RegisterLaunchedAppObserver
import com.lorsatro.collaborate.ui.fragments.SummitListFragment
import com.lorsatro.collaborate.ui.fragments.TopicListFragment
import com.lorsatro.collaborate.ui.fragments.VideoClipListFragment
import com.lorsatro.collaborate.ui.fragments.VirtualEventListFragment
import com.lorsatro.collaborate.ui.fragments.applySwitchToParent
import com.lorsatro.collaborate.utilities.AlertDialogHelper
import com.lorsatro.collaborate.utilities.AppType
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.viewmodels.HomeViewModel
import stubs.push.PushService

/**
 * The launcher. Hosts the home screen and the feature lists, which are pushed on the back stack
 * over it.
 */
class MainActivity : BaseActivity(), CourseCategoryListFragment.Callbacks, CourseListFragment.Callbacks,
    SummitListFragment.Callbacks, VirtualEventListFragment.Callbacks {

    /**
     * Lazy, so the ViewModelProvider is first used in onCreate, after the activity is attached;
     * the same HomeViewModel then serves the observer and registerLaunchedApp.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProvider(this)[HomeViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragmentVisibility()

        // Observed with this activity as lifecycle owner, so the observer goes away on destroy and
        // is added again on every recreation, not only on first creation.
        homeViewModel.registerLaunchedAppLiveData.observe(this, Observer(RegisterLaunchedAppObserver))

        // Setup fetch, token registration, the home fragment and the prompt run once per launch;
        // after a configuration change the fragment manager restores the fragments and none of
        // this repeats.
        if (savedInstanceState == null) {
            // The drawer and the screen titles follow the server's setup
            UtilMethods.fetchAppSetup()
            registerPushToken()

            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, HomeFragment.newInstance())
                .commit()

            // The extra defaults to false, so the prompt shows only when the caller sets it.
            if (intent.getBooleanExtra("intent_enterprise_push_prompt", false)) askLaunchedAppPush()
        }
    }

    /**
     * Runs when an existing instance is reused, as with the drawer's CLEAR_TOP | SINGLE_TOP
     * intent. setIntent makes later getIntent calls see the new extras. A missing or unknown
     * "intent_screen" changes nothing, since the when has no else branch.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra("intent_screen")?.let { showScreen(it) }
    }

    /**
     * Shows a feature list over the home screen; SCREEN_HOME goes back to the home screen and
     * SCREEN_PARENT leaves a switched app for the parent app.
     */
    fun showScreen(screen: String, bundle: Bundle = Bundle()) {
        when (screen) {
            // Pops every back stack entry; HomeFragment was added without addToBackStack, so it
            // stays in the container.
            SCREEN_HOME -> supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            SCREEN_PARENT -> {
                // The parent app's id is used for the next calls, and its colours return
                UserPreferences.setPreference("switch_app", false)
                UserPreferences.switchApp("")
                UserPreferences.resetAppColors()
                UtilMethods.fetchAppSetup()
                // The immediate pop is needed so the next line finds HomeFragment at once; with
                // the asynchronous pop the container would still hold the list fragment and the
                // cast would throw.
                supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                (supportFragmentManager.findFragmentById(R.id.fragment_container) as HomeFragment).applySwitchToParent()
            }
            SCREEN_TOPICS -> showFragment(TopicListFragment.newInstance(bundle))
            SCREEN_COURSES -> showFragment(CourseCategoryListFragment.newInstance())
            SCREEN_SUMMITS -> showFragment(SummitListFragment.newInstance(bundle))
            SCREEN_VIRTUAL_EVENTS -> showFragment(VirtualEventListFragment.newInstance(bundle))
            SCREEN_EVENTS -> {
                // The event list sets no title nor back button of its own
                drawer.showBackButton(true)
                // An empty stored label falls back to the string resource.
                supportActionBar?.title = UserPreferences.getPreference("event_name_key").ifEmpty {
                    getString(R.string.home_events_btn_text)
                }
                showFragment(EventListFragment.newInstance(bundle))
            }
            SCREEN_CLIPS -> showFragment(VideoClipListFragment.newInstance(bundle))
            SCREEN_PROFILE -> {
                // A title the caller already put in the bundle is kept. The default bundle is a
                // new Bundle on each call, so this put does not carry over to later calls.
                if (!bundle.containsKey("intent_title")) bundle.putString("intent_title", getString(R.string.drawer_profile_text))
                showFragment(ProfileFragment.newInstance(bundle))
            }
            SCREEN_LAUNCHED_APPS -> showFragment(EnterpriseLaunchedListFragment.newInstance())
        }
    }

    /**
     * The category's id goes in a nested "intent_options" bundle under "category_id", and its name
     * becomes the list title.
     */
    override fun onCategorySelected(category: CourseCategory) {
        val args = Bundle().apply {
            putString("intent_title", category.name)
            putBundle("intent_options", Bundle().apply { putString("category_id", category.id) })
        }
        showFragment(CourseListFragment.newInstance(args))
    }

    override fun onCourseSelected(course: Course) {
        startActivity(CourseHomeActivity.newIntent(this).putExtra("intent_course", course))
    }

    override fun onSummitSelected(summit: Summit) {
        // A summit with an empty access URL shows a toast instead of opening an empty page.
        if (summit.formatAccessUrl.isEmpty()) {
            UtilMethods.showToast(this, getString(R.string.summit_no_access_text))
        } else {
            startActivity(BrowserActivity.newIntent(this, Uri.parse(summit.formatAccessUrl)))
        }
    }

    /**
     * A virtual event opens its speaker's profile, with content type 4 as in EventActivity.
     */
    override fun onEventSelected(event: VirtualEvent) {
        val args = Bundle().apply {
            putInt("intent_content_type", 4)
            putParcelable("intent_content", event.speaker)
        }
        showFragment(ProfileFragment.newInstance(args))
    }

    /**
     * Each screen replaces the current one and is put on the back stack, so back returns to the
     * previous screen and SCREEN_HOME unwinds them all.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * The push service hands over its token; it is registered with the server once.
     */
    private fun registerPushToken() {
        // The token is stored every time it arrives, but it is sent to the server only while the
        // first value from getFCMToken is empty, so one registration per install.
        PushService.fetchToken(this) { token ->
            UserPreferences.setFCMToken(token)
            val (fcmUuid, _, _) = UserPreferences.getFCMToken()
            if (fcmUuid.isEmpty()) UtilMethods.sendFCMRegistrationTokenToServer(token, true, isNew = true)
        }
    }

    /**
     * After an app launch: asks whether the launched app may send its messages, and tells the
     * server the answer.
     */
    private fun askLaunchedAppPush() {
        // Both buttons call registerLaunchedApp, passing the choice as the Boolean.
        AlertDialogHelper(
            this,
            getString(R.string.enterprise_push_prompt_title),
            getString(R.string.enterprise_push_prompt_message)
        ).run {
            positiveButton(R.string.enterprise_push_prompt_yes) { registerLaunchedApp(true) }
            negativeButton(R.string.enterprise_push_prompt_no) { registerLaunchedApp(false) }
            create().show()
        }
    }

    /**
     * The loading indicator is shown before the request. The flag goes to the server as the string
     * "true" or "false" under "active".
     */
    private fun registerLaunchedApp(receiveMessages: Boolean) {
        UtilMethods.showLoading(this)
        homeViewModel.registerLaunchedApp(
            mapOf("app_id" to AppType.APPSERVER.appId, "active" to receiveMessages.toString())
        )
    }

    /**
     * These names are the values of the "intent_screen" extra and of showScreen's screen argument.
     */
    companion object {
        const val SCREEN_HOME = "home"
        const val SCREEN_PARENT = "parent"
        const val SCREEN_TOPICS = "topics"
        const val SCREEN_COURSES = "courses"
        const val SCREEN_SUMMITS = "summits"
        const val SCREEN_VIRTUAL_EVENTS = "virtual_events"
        const val SCREEN_EVENTS = "events"
        const val SCREEN_CLIPS = "clips"
        const val SCREEN_PROFILE = "profile"
        const val SCREEN_LAUNCHED_APPS = "launched_apps"

        /**
         * Extras read: "intent_screen" (one of the SCREEN_ names, when the activity is brought
         * back to the front) and "intent_enterprise_push_prompt" (Boolean).
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java)
        }
    }
}
