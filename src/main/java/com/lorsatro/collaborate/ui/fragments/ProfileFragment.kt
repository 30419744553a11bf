/*
 * Shows one person's profile: name, title, business, bio, image, social-link buttons and an
 * optional call-to-action bar. The profile comes either ready-made from the fragment arguments or
 * from a fetch through ProfileViewModel, whose LiveData result is rendered by updateUI.
 * onCreateView binds every view field, and onViewCreated picks the data source and applies the
 * alternate theme. onStart wires the click and refresh handlers, which read whatever profile is
 * current when tapped. Because the view fields are lateinit, onCreateView must run before any
 * other method here touches them.
 */
package com.lorsatro.collaborate.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Profile
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.BrowserActivity
import com.lorsatro.collaborate.ui.drawer.Drawer
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayErrorMessage
import com.lorsatro.collaborate.utilities.getQueryOptions
import com.lorsatro.collaborate.utilities.loadImageFromUrl
import com.lorsatro.collaborate.utilities.setBottomBorderBackground
import com.lorsatro.collaborate.utilities.setDarkBackgroundColor
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setGradientBackground
import com.lorsatro.collaborate.utilities.setMediumBackgroundColor
import com.lorsatro.collaborate.utilities.setMediumTextColor
import com.lorsatro.collaborate.viewmodels.ProfileViewModel
import retrofit2.HttpException

/**
 * Expects its arguments Bundle to be set through newInstance, because onViewCreated calls
 * requireArguments, which throws when no arguments were set.
 */
class ProfileFragment : Fragment() {

    /**
     * ViewModelProvider(this) scopes the view model to this fragment, so its LiveData and any
     * loaded result outlive configuration changes; lazy defers creation until first use, after the
     * fragment is attached.
     */
    private val profileViewModel : ProfileViewModel by lazy {
        ViewModelProvider(this).get(ProfileViewModel :: class.java)
    }

    /**
     * Assigned either from the arguments (type 4) or from the first item of a successful fetch;
     * an empty profile until then. The click handlers and the website menu item read it.
     */
    private var profile = Profile()
    /**
     * Lives on the fragment instance, not the view, so recreating the view (for example when
     * returning from the back stack) does not start a second fetch; the new observer simply
     * receives the LiveData's latest value again.
     */
    private var firstQuery = true

    /**
     * All lateinit views are assigned only in onCreateView; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var swipeRefreshLayout : SwipeRefreshLayout
    private lateinit var titleTextView : TextView
    private lateinit var nameTextView : TextView
    private lateinit var businessTextView : TextView
    private lateinit var bioTextView : TextView
    private lateinit var profileImage : ImageView
    private lateinit var linkedinButton : ImageButton
    private lateinit var emailButton : ImageButton
    private lateinit var facebookButton : ImageButton
    private lateinit var twitterButton : ImageButton
    private lateinit var instagramButton : ImageButton
    private lateinit var youtubeButton : ImageButton
    /**
     * Root of the call-to-action bar; updateUI decides its visibility and text, and its click
     * handler in onStart decides what it opens.
     */
    private lateinit var actionBarView: View
    private lateinit var actionBarTextView: TextView

    companion object {

        /**
         * The bundle is stored as-is; later code reads the keys intent_content_type,
         * intent_content, intent_title and intent_options from it.
         */
        fun newInstance(bundle :  Bundle) : ProfileFragment {

            val fragment = ProfileFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called and the
        // website item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val fragmentView = inflater.inflate(R.layout.fragment_profile, container, false)

        swipeRefreshLayout = fragmentView.findViewById(R.id.swipeContainer)
        titleTextView = fragmentView.findViewById(R.id.title)
        nameTextView = fragmentView.findViewById(R.id.name)
        businessTextView = fragmentView.findViewById(R.id.business)
        bioTextView = fragmentView.findViewById(R.id.bio)
        profileImage = fragmentView.findViewById(R.id.image)
        linkedinButton = fragmentView.findViewById(R.id.linkedinIB)
        emailButton = fragmentView.findViewById(R.id.emailIB)
        facebookButton = fragmentView.findViewById(R.id.facebookIB)
        twitterButton = fragmentView.findViewById(R.id.twitterIB)
        instagramButton = fragmentView.findViewById(R.id.instagramIB)
        youtubeButton = fragmentView.findViewById(R.id.youtubeIB)
        actionBarView = fragmentView.findViewById(R.id.callActionBar)
        actionBarTextView = fragmentView.findViewById(R.id.callActionBarText)

        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When the stored switch_app preference is true, the alternate look is applied once,
        // before any data is shown.
        val themeSwitch = UserPreferences
            .getBooleanPreference("switch_app")

        if(themeSwitch){

            requireView().findViewById<View>(R.id.scroll_view).setGradientBackground()
            requireView().findViewById<View>(R.id.titlebar).setBottomBorderBackground()
            titleTextView.setMediumTextColor()
            nameTextView.setDarkTextColor()
            requireView().findViewById<View>(R.id.banner_LL).setMediumBackgroundColor()
            actionBarTextView.setDarkBackgroundColor()
        }

        // The host must be a BaseActivity.
        val baseActivity = activity as BaseActivity
        val drawer: Drawer = baseActivity.drawer
        drawer.showBackButton(true)

        // A content type of 4 means the profile is already in the arguments, so no fetch, observer
        // or loading dialog is used; any other value fetches it.
        if (requireArguments().getInt("intent_content_type") == 4) {

            baseActivity.setCurrentScreenEventForAnalytics(
                getString(R.string.actionbar_virtual_event_speaker_text)
            )

            baseActivity.supportActionBar?.setTitle(
                getString(R.string.actionbar_virtual_event_speaker_text)
            )

            // Pull-to-refresh is turned off here because this path has no network source to
            // reload.
            swipeRefreshLayout.isEnabled = false

            // Falls back to an empty profile when no content was passed
            profile = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireArguments().getParcelable("intent_content", Profile::class.java) ?: Profile()
            } else {
                requireArguments().getParcelable("intent_content") ?: Profile()
            }

            updateUI()

        } else{

            baseActivity.setCurrentScreenEventForAnalytics(
                requireArguments().getString("intent_title", "")
            )

            baseActivity.supportActionBar?.setTitle(
                requireArguments().getString("intent_title")
            )

            // The loading dialog is shown before the call and hidden in the ERROR and SUCCESS
            // branches of the observer below.
            if(firstQuery){

                firstQuery = false
                UtilMethods.showLoading(requireContext())
                makeAPICall()
            }

            // Observing with viewLifecycleOwner ties the subscription to the view, so no updates
            // reach views that have been destroyed, and re-observing after view recreation does
            // not stack observers.
            profileViewModel.profileLiveData.observe(viewLifecycleOwner) { response ->

                if(swipeRefreshLayout.isRefreshing) swipeRefreshLayout.isRefreshing = false

                // Any delivered result ends a pull-to-refresh spinner first, whatever its status.
                when (response.status) {

                    ApiPayload.Status.LOADING -> {
                        println("Data is loading...")
                    }

                    ApiPayload.Status.ERROR -> {

                        UtilMethods.hideLoading()

                        // An HttpException means the server answered with a non-success status;
                        // its code and message are logged before the generic content error is
                        // shown.
                        if (response.exception is HttpException) {

                            val exception = response.exception
                            exception.printStackTrace()
                            val errorCode = exception.code()
                            // The elvis operator supplies an empty string, so the log line never
                            // contains the text null.
                            val errorMessage = exception.message() ?: ""
                            UtilMethods.printLogInfo("ProfileFragment", "Fetched Failed: $errorCode  $errorMessage ")

                            requireActivity().displayErrorMessage(
                                getString(R.string.error_title),
                                getString(R.string.content_get_error)
                            )
                        } else {

                            // Any non-HTTP failure, such as a network or parsing exception, is
                            // shown under the unexpected-error title instead.
                            val exception = response.exception
                            exception!!.printStackTrace()

                            requireActivity().displayErrorMessage(
                                getString(R.string.unexpected_error_title),
                                getString(R.string.content_get_error)
                            )
                        }
                    }

                    ApiPayload.Status.SUCCESS -> {

                        UtilMethods.hideLoading()
                        // Only the first item of the returned list is displayed; an empty list
                        // shows the no-content message and leaves the previous profile on screen.
                        if (response.data!!.isNotEmpty()) {

                            profile = response.data[0]
                            updateUI()

                        } else {

                            requireActivity().displayErrorMessage(
                                getString(R.string.no_content_title),
                                getString(R.string.no_profile_data_text)
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // The listeners are set again on every start, and each call replaces the previous listener
        // on that view rather than adding another. With no connection, the spinner is stopped
        // right away because no result will arrive to stop it.
        swipeRefreshLayout.setOnRefreshListener {

            if (!UtilMethods.isConnectedToInternet(requireContext())) {

                UtilMethods.showLongToast(
                    requireContext(),
                    getString(R.string.error_no_connection)
                )

                swipeRefreshLayout.isRefreshing = false

            } else {
                makeAPICall()
            }
        }

        // setPackage restricts the view intent to that one app; if it is not installed,
        // startActivity throws ActivityNotFoundException, which the catch turns into opening the
        // same URL in BrowserActivity.
        linkedinButton.setOnClickListener {

            if (profile.formatLinkedinUrl.isEmpty()) {

                UtilMethods.showToast(
                    requireContext(),
                    getString(R.string.profile_no_media)
                );

            } else {

                try {

                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(profile.formatLinkedinUrl))
                            .setPackage("com.linkedin.android")
                    )

                } catch (e: Exception) {

                    startActivity(BrowserActivity.newIntent(requireContext(), Uri.parse(profile.formatLinkedinUrl)));
                }
            }
        }

        // ACTION_SENDTO with a mailto URI matches only email apps, and the chooser lets the user
        // pick one even if a default is set.
        emailButton.setOnClickListener {

            if (profile.email.isEmpty()) {

                UtilMethods.showToast(
                    requireContext(),
                    getString(R.string.profile_no_media)
                )

            } else {

                startActivity(
                    Intent.createChooser(
                    Intent(Intent.ACTION_SENDTO, Uri.parse(
                        "mailto:" + profile.email)),
                    "Send mail..."
                ))
            }
        }

        facebookButton.setOnClickListener {

            if (profile.formatFacebookUrl.isEmpty()) {

                UtilMethods.showToast(
                    requireContext(),
                    getString(R.string.profile_no_media)
                )

            } else {

                try {

                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(
                            "fb://facewebmodal/f?href=" + profile.formatFacebookUrl))
                    )

                } catch (e: Exception) {

                    startActivity(BrowserActivity.newIntent(requireContext(), Uri.parse(profile.formatFacebookUrl)));
                }
            }
        }

        // Same pattern as the LinkedIn button: the named app first, then BrowserActivity when
        // startActivity throws.
        twitterButton.setOnClickListener {

            if (profile.formatTwitterUrl.isEmpty()) {

                UtilMethods.showToast(
                    requireContext(),
                    getString(R.string.profile_no_media)
                );

            } else {

                try {

                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(profile.formatTwitterUrl))
                            .setPackage("com.twitter.android")
                    )

                } catch (e: Exception) {

                    startActivity(BrowserActivity.newIntent(requireContext(), Uri.parse(profile.formatTwitterUrl)));
                }
            }
        }

        instagramButton.setOnClickListener {

            if (profile.formatInstagramUrl.isEmpty()) {

                UtilMethods.showToast(
                    requireContext(),
                    getString(R.string.profile_no_media)
                );

            } else {

                try {

                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(profile.formatInstagramUrl))
                            .setPackage("com.instagram.android")
                    )

                } catch (e: Exception) {

                    startActivity(BrowserActivity.newIntent(requireContext(), Uri.parse(profile.formatInstagramUrl)));
                }
            }
        }

        youtubeButton.setOnClickListener {

            if (profile.formatYoutubeUrl.isEmpty()) {

                UtilMethods.showToast(
                    requireContext(),
                    getString(R.string.profile_no_media)
                );

            } else {

                try {

                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(profile.formatYoutubeUrl))
                            .setPackage("com.google.android.youtube")
                    )

                } catch (e: Exception) {

                    startActivity(BrowserActivity.newIntent(requireContext(), Uri.parse(profile.formatYoutubeUrl)));
                }
            }
        }

        // Mirrors the visibility logic in updateUI. In enterprise mode, a profile that is
        // enterprise and has a non-empty enterpriseApp id launches that app. Every other case
        // opens the action URL, but only when both the URL and the bar text are non-empty, so a
        // visible bar with an empty URL does nothing when tapped.
        actionBarView.setOnClickListener {

            val enterpriseMode = UserPreferences.isEnterpriseMode()

            if(enterpriseMode) {
                if (profile.isEnterprise && profile.enterpriseApp.id.isNotEmpty()) {

                    UtilMethods.launchApp(requireActivity() as BaseActivity, profile.enterpriseApp)

                } else {
                    if(!TextUtils.isEmpty(profile.formatActionBarUrl) && !TextUtils.isEmpty(profile.actionBarText)) {

                        startActivity(BrowserActivity.newIntent(requireContext(), Uri.parse(profile.formatActionBarUrl)));
                    }
                }
            }
            else {
                if(!TextUtils.isEmpty(profile.formatActionBarUrl) && !TextUtils.isEmpty(profile.actionBarText)) {

                    startActivity(BrowserActivity.newIntent(requireContext(), Uri.parse(profile.formatActionBarUrl)));
                }
            }
        }
    }

    /**
     * Called only because onCreate enabled the options menu; the website item it adds is handled
     * in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.opt_website, menu)
    }

    /**
     * Runs each time the menu is shown, so a change to review_mode_key takes effect without
     * recreating the fragment.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val reviewMode = UserPreferences.getBooleanPreference("review_mode_key")
        if(reviewMode){
            menu.findItem(R.id.menu_website).isVisible = false
        }
    }

    /**
     * Returning true marks the website item as handled even when only the no-media toast is shown;
     * all other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.menu_website) {

            if (!TextUtils.isEmpty(profile.formatWebsiteUrl)) {

                val intent = BrowserActivity.newIntent(requireContext(), Uri.parse(profile.formatWebsiteUrl));
                startActivity(intent)

            } else {

                UtilMethods.showToast(
                    requireContext(),
                    getString(R.string.profile_no_media)
                )
            }

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Used both for the first load and for pull-to-refresh. With intent_options present, the query
     * options are read from the arguments; otherwise the view model's no-argument fetch is used.
     * The result arrives through profileLiveData, not as a return value.
     */
    private fun makeAPICall(){

        if(arguments != null && requireArguments().containsKey("intent_options")){

            profileViewModel.fetchProfiles(requireArguments().getQueryOptions())

        } else {

            profileViewModel.fetchProfiles()
        }
    }

    /**
     * Renders the current profile and may be called more than once, so every view gets an explicit
     * visibility in both branches rather than relying on its previous state.
     */
    private fun updateUI(){

        val reviewMode = UserPreferences.getBooleanPreference("review_mode_key")

        // Review mode hides the call-to-action bar whatever the profile contains.
        if(reviewMode){

            actionBarView.visibility = View.GONE

        } else {

            val enterpriseMode = UserPreferences.isEnterpriseMode()

            // Example: enterprise mode on, isEnterprise true, an enterpriseApp id of "abc" and
            // actionBarText "" shows the bar with the default enterprise text. The same profile
            // with enterprise mode off falls to the else branch and hides the bar, because the
            // text is empty.
            if (enterpriseMode && profile.isEnterprise && profile.enterpriseApp.id.isNotEmpty()) {

                if(profile.actionBarText.isEmpty()){

                    actionBarTextView.text = getString(R.string.enterprise_calltoaction_default_text)

                } else {

                    actionBarTextView.text = profile.actionBarText
                }
                actionBarView.visibility = View.VISIBLE

            } else {

                if(profile.actionBarText.isEmpty()){
                    actionBarView.visibility = View.GONE
                } else {
                    actionBarView.visibility = View.VISIBLE
                    actionBarTextView.text = profile.actionBarText
                }
            }
        }

        // Empty title, name or business fields collapse with GONE, so they take no space in the
        // layout.
        if(profile.title.isEmpty()){

            titleTextView.visibility = View.GONE

        } else {

            titleTextView.visibility = View.VISIBLE
            titleTextView.text = profile.title
        }

        if(profile.name.isEmpty()){

            nameTextView.visibility = View.GONE

        } else {


            nameTextView.visibility = View.VISIBLE
            nameTextView.text = profile.name
        }

        if(profile.businessName.isEmpty()){

            businessTextView.visibility = View.GONE

        } else {

            businessTextView.visibility = View.VISIBLE
            businessTextView.text = profile.businessName
        }

        // The bio is set even when empty, so its view stays in the layout rather than collapsing
        // like the fields above.
        bioTextView.text = profile.bio

        // Each social button is shown only when its value is non-empty, using the same fields its
        // click handler in onStart checks.
        if(profile.formatLinkedinUrl.isEmpty()){
            linkedinButton.visibility = View.GONE
        } else {
            linkedinButton.visibility = View.VISIBLE
        }

        if(profile.email.isEmpty()){
            emailButton.visibility = View.GONE
        } else {
            emailButton.visibility = View.VISIBLE
        }

        if(profile.formatFacebookUrl.isEmpty()){
            facebookButton.visibility = View.GONE
        } else {
            facebookButton.visibility = View.VISIBLE
        }

        if(profile.formatTwitterUrl.isEmpty()){
            twitterButton.visibility = View.GONE
        } else {
            twitterButton.visibility = View.VISIBLE
        }

        if(profile.formatInstagramUrl.isEmpty()){
            instagramButton.visibility = View.GONE
        } else {
            instagramButton.visibility = View.VISIBLE
        }

        if(profile.formatYoutubeUrl.isEmpty()){
            youtubeButton.visibility = View.GONE
        } else {
            youtubeButton.visibility = View.VISIBLE
        }

        // default_profile is the placeholder passed to loadImageFromUrl.
        profileImage.loadImageFromUrl(profile.formatProfileImageUrl,
            R.drawable.default_profile)
    }
}
