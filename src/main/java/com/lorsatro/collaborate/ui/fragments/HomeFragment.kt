/*
 * Shows the welcome screen, made up of texts, an icon, an image or video, a call-to-action bar and
 * two featured buttons, all filled from a Welcome fetched by HomeViewModel. onCreateView binds the
 * views. onViewCreated sets the action bar and colours, starts the fetch on the fragment's first
 * view and observes welcomeLiveData. Each success stores the Welcome and runs updateUI. onStart
 * wires click listeners that read the stored Welcome at tap time. The applySwitchToParent
 * extension lets the host repaint the drawer, activity and this screen and fetch again. The host
 * must be a MainActivity, since the drawer and several buttons cast to it.
 */
package com.lorsatro.collaborate.ui.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Welcome
import com.lorsatro.collaborate.ui.activities.ActionlistTabActivity
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.BrowserActivity
import com.lorsatro.collaborate.ui.activities.DirectoryActivity
import com.lorsatro.collaborate.ui.activities.MainActivity
import com.lorsatro.collaborate.ui.activities.TrackNowActivity
import com.lorsatro.collaborate.ui.activities.VideoPlayerActivity
import com.lorsatro.collaborate.utilities.AppType
import com.lorsatro.collaborate.utilities.Constants
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayErrorMessage
import com.lorsatro.collaborate.utilities.loadImageFromUrl
import com.lorsatro.collaborate.utilities.setBottomBorderBackground
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setGradientBackground
import com.lorsatro.collaborate.utilities.setLightBackgroundColor
import com.lorsatro.collaborate.utilities.setMediumBackgroundColor
import com.lorsatro.collaborate.utilities.setMediumTextColor
import com.lorsatro.collaborate.viewmodels.HomeViewModel
import retrofit2.HttpException

/**
 * Tag for the failure lines logged by the welcome observer.
 */
private const val TAG = "HomeFragment"

/**
 * Order matters: the drawer and activity colour state are updated before this screen repaints
 * itself, and the new fetch comes last, its result arriving through the observer set in
 * onViewCreated. The view must exist, because setCurrentColors calls requireView.
 */
fun HomeFragment.applySwitchToParent() {
    val drawer = (requireActivity() as MainActivity).drawer
    drawer.updateDrawer()
    (requireActivity() as BaseActivity).setColorState()
    setCurrentColors()
    makeAPICall()
}

/**
 * The welcome screen: texts, image or video, the call-to-action bar and two featured buttons.
 */
class HomeFragment : Fragment() {

    // Empty until the welcome screen arrives, so early taps open nothing
    private var welcome = Welcome()

    /**
     * All set in onCreateView and used by setCurrentColors, updateUI and the click listeners.
     */
    private lateinit var iconImage: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var welcomeImage: ImageView
    private lateinit var videoView: View
    private lateinit var videoPlayerImage: ImageView
    private lateinit var newTitleTextView: TextView
    private lateinit var newTextView: TextView
    private lateinit var leftButton: View
    private lateinit var leftIcon: ImageView
    private lateinit var leftTitle: TextView
    private lateinit var rightButton: View
    private lateinit var rightIcon: ImageView
    private lateinit var rightTitle: TextView
    private lateinit var actionBarView: View
    private lateinit var actionBarTextView: TextView

    /**
     * One view model per fragment instance, created on first use in onViewCreated.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProvider(this)[HomeViewModel::class.java]
    }

    // Only the first view creation fetches; the view model keeps the result for the others
    private var firstQuery = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        iconImage = view.findViewById(R.id.welcome_icon)
        titleTextView = view.findViewById(R.id.title)
        welcomeImage = view.findViewById(R.id.image_view)
        videoView = view.findViewById(R.id.video_view)
        videoPlayerImage = view.findViewById(R.id.video_image)
        newTitleTextView = view.findViewById(R.id.new_title)
        newTextView = view.findViewById(R.id.new_text)
        leftButton = view.findViewById(R.id.left_button)
        leftIcon = view.findViewById(R.id.left_button_icon)
        leftTitle = view.findViewById(R.id.left_button_title)
        rightButton = view.findViewById(R.id.right_button)
        rightIcon = view.findViewById(R.id.right_button_icon)
        rightTitle = view.findViewById(R.id.right_button_title)
        actionBarView = view.findViewById(R.id.callActionBar)
        actionBarTextView = view.findViewById(R.id.callActionBarText)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val baseActivity = requireActivity() as BaseActivity
        baseActivity.drawer.showBackButton(false)
        // The analytics screen name is the same string as the action bar title.
        baseActivity.setCurrentScreenEventForAnalytics(getString(R.string.actionbar_home_text))
        baseActivity.supportActionBar?.title = getString(R.string.actionbar_home_text)
        // Colours are applied before any data arrives, so the screen is styled while loading.
        setCurrentColors()

        if (firstQuery) {
            firstQuery = false
            // The loading indicator is dismissed by the observer's ERROR or SUCCESS branch.
            UtilMethods.showLoading(requireContext())
            makeAPICall()
        }

        // LOADING only prints. ERROR hides the indicator and shows a dialog while keeping the old
        // Welcome. SUCCESS replaces it and refreshes the views.
        homeViewModel.welcomeLiveData.observe(viewLifecycleOwner) { payload ->
            if (payload.status == ApiPayload.Status.LOADING) {
                println("Data is loading...")
            } else if (payload.status == ApiPayload.Status.ERROR) {
                UtilMethods.hideLoading()
                val exception = payload.exception
                if (exception is HttpException) {
                    // HTTP failures are logged with their status code, and the dialog text is the
                    // same as for other failures apart from the title.
                    UtilMethods.printLogInfo(TAG, "Fetched Failed: ${exception.code()}  ${exception.message() ?: ""} ")
                    displayErrorMessage(requireActivity(), getString(R.string.error_title), getString(R.string.content_get_error))
                } else {
                    exception!!.printStackTrace()
                    displayErrorMessage(requireActivity(), getString(R.string.unexpected_error_title), getString(R.string.content_get_error))
                }
            } else if (payload.status == ApiPayload.Status.SUCCESS) {
                UtilMethods.hideLoading()
                // A success without data resets to an empty Welcome, so the buttons and links
                // behave as they did before the first load.
                welcome = payload.data ?: Welcome()
                updateUI()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // The listeners read the welcome field when tapped, not when set, so they follow the
        // latest successful fetch.
        videoView.setOnClickListener {
            if (welcome.getFormatVideoUrl().isNotEmpty()) {
                startActivity(VideoPlayerActivity.newIntent(requireContext(), Uri.parse(welcome.getFormatVideoUrl())))
            }
        }
        actionBarView.setOnClickListener {
            // Both a URL and a text are required, matching updateUI, which hides the bar when the
            // text is empty.
            if (welcome.getFormatActionBarUrl().isNotEmpty() && welcome.actionBarText.isNotEmpty()) {
                startActivity(BrowserActivity.newIntent(requireContext(), Uri.parse(welcome.getFormatActionBarUrl())))
            }
        }
        leftButton.setOnClickListener {
            // Each button passes its own fallback, AppType.LT_HOME_BTN or AppType.RT_HOME_BTN, for
            // targets the app does not recognise.
            openButtonTarget(Welcome.getLeftButtonTarget(welcome), Welcome.getLeftButtonURL(welcome), AppType.LT_HOME_BTN)
        }
        rightButton.setOnClickListener {
            openButtonTarget(Welcome.getRightButtonTarget(welcome), Welcome.getRightButtonURL(welcome), AppType.RT_HOME_BTN)
        }
    }

    /**
     * Paints the screen in the current app's colours (the defaults once they are reset).
     */
    internal fun setCurrentColors() {
        // requireView throws once the view is gone, so this must only run while the view exists,
        // as in onViewCreated or applySwitchToParent.
        requireView().findViewById<View>(R.id.scroll_view).setGradientBackground()
        requireView().findViewById<View>(R.id.titlebar).setBottomBorderBackground()
        titleTextView.setDarkTextColor()
        newTitleTextView.setDarkTextColor()
        newTextView.setMediumTextColor()
        setLightBackgroundColor(leftButton)
        setLightBackgroundColor(rightButton)
        leftTitle.setDarkTextColor()
        rightTitle.setDarkTextColor()
        actionBarTextView.setMediumBackgroundColor()
    }

    /**
     * Fetches the welcome screen of the current app (AppType.APPSERVER.appId).
     */
    internal fun makeAPICall() {
        // The empty parameter map leaves the request's contents to the view model.
        homeViewModel.fetchWelcomeScreen(mutableMapOf())
    }

    private fun updateUI() {
        titleTextView.text = welcome.title
        newTitleTextView.text = welcome.newTitle
        newTextView.text = welcome.newText

        // Without an icon URL the icon is removed from the layout rather than left blank.
        if (welcome.getFormatIconUrl().isEmpty()) {
            iconImage.visibility = View.GONE
        } else {
            iconImage.visibility = View.VISIBLE
            iconImage.loadImageFromUrl(welcome.getFormatIconUrl(), R.drawable.default_image)
        }

        // A video takes the image's place
        if (welcome.getFormatVideoUrl().isEmpty()) {
            welcomeImage.visibility = View.VISIBLE
            videoView.visibility = View.GONE
            // The placeholder depends on whether the app is switched, so a missing image still
            // matches the current styling.
            welcomeImage.loadImageFromUrl(
                welcome.getFormatImageUrl(),
                if (UserPreferences.isAppSwitched()) R.drawable.default_switched_image else R.drawable.default_image
            )
        } else {
            welcomeImage.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // Only a preview image is loaded here; playback starts in VideoPlayerActivity when
            // videoView is tapped.
            UtilMethods.displayVideoImage(welcome.getFormatVideoUrl(), videoPlayerImage)
        }

        // Review mode hides the call-to-action bar even when the Welcome has text for it.
        if (UserPreferences.getBooleanPreference("review_mode_key") || welcome.actionBarText.isEmpty()) {
            actionBarView.visibility = View.GONE
        } else {
            actionBarView.visibility = View.VISIBLE
            actionBarTextView.text = welcome.actionBarText
        }

        // Each button gets an icon resource id and a title as a pair, so the icon, the title and
        // the tap target come from the same Welcome.
        val (leftIconId, leftText) = Welcome.getLeftButton(welcome)
        leftIcon.setImageResource(leftIconId)
        leftTitle.text = leftText
        val (rightIconId, rightText) = Welcome.getRightButton(welcome)
        rightIcon.setImageResource(rightIconId)
        rightTitle.text = rightText
    }

    /**
     * Opens the screen a featured button names. A target the app does not know falls back to the
     * button's default, as its icon and title do; tips and podcasts have no screen here.
     */
    private fun openButtonTarget(target: String, url: String, defaultTarget: String) {
        // Unknown targets are replaced by defaultTarget before matching, so both featured buttons
        // go through the single when below.
        val button = if (target in Constants.HOMEBTNS) target else defaultTarget
        val mainActivity = requireActivity() as MainActivity
        // Entries are matched by their index in Constants.HOMEBTNS, so reordering that list
        // changes which screen each button opens. A value with no branch, such as index 2 or 9,
        // does nothing.
        when (button) {
            Constants.HOMEBTNS[0] -> startActivity(TrackNowActivity.newIntent(mainActivity))
            Constants.HOMEBTNS[1] -> mainActivity.showScreen(MainActivity.SCREEN_TOPICS)
            Constants.HOMEBTNS[3] -> startActivity(DirectoryActivity.newIntent(mainActivity))
            Constants.HOMEBTNS[4] -> mainActivity.showScreen(MainActivity.SCREEN_SUMMITS)
            Constants.HOMEBTNS[5] -> mainActivity.showScreen(MainActivity.SCREEN_VIRTUAL_EVENTS)
            Constants.HOMEBTNS[6] -> mainActivity.showScreen(MainActivity.SCREEN_COURSES)
            Constants.HOMEBTNS[7] -> startActivity(ActionlistTabActivity.newIntent(mainActivity))
            // The web entry needs its own URL, and an empty one leaves the tap without effect.
            Constants.HOMEBTNS[8] -> if (url.isNotEmpty()) startActivity(BrowserActivity.newIntent(mainActivity, Uri.parse(url)))
            Constants.HOMEBTNS[10] -> mainActivity.showScreen(MainActivity.SCREEN_CLIPS)
            Constants.HOMEBTNS[11] -> {
                // Same mode test as Welcome's icon: otherwise the button is the tracking one
                if ((UserPreferences.isEnterpriseMode && !UserPreferences.isAppSwitched) ||
                    (UserPreferences.isEnterpriseSwitchedMode && UserPreferences.isAppSwitched)) {
                    startActivity(DirectoryActivity.newIntent(mainActivity).putExtra("intent_content_type", 6))
                } else {
                    startActivity(TrackNowActivity.newIntent(mainActivity))
                }
            }
        }
    }

    companion object {
        /**
         * Takes no arguments, because everything shown comes from the fetched Welcome.
         */
        fun newInstance() = HomeFragment()
    }
}
