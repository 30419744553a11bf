/*
 * Shows the details of one event: its name, description, date, time and location, an image or
 * video preview, and an optional call-to-action bar. onCreateView binds the views, and
 * onViewCreated sets the action-bar title and picks a data source from the "intent_content_type"
 * argument. Type 4 reads the event from the activity-scoped ContentViewModel; every other type
 * starts a fetch through EventViewModel and reacts to its LOADING, ERROR and SUCCESS payloads.
 * Both paths store the result in the event field and then call updateUI, and the click listeners
 * added in onStart read that same field.
 */
package com.lorsatro.collaborate.ui.fragments

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Event
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.BrowserActivity
import com.lorsatro.collaborate.ui.activities.VideoPlayerActivity
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayErrorMessage
import com.lorsatro.collaborate.utilities.getQueryOptions
import com.lorsatro.collaborate.utilities.loadImageFromUrl
import com.lorsatro.collaborate.utilities.setBottomBorderBackground
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setGradientBackground
import com.lorsatro.collaborate.utilities.setMediumBackgroundColor
import com.lorsatro.collaborate.viewmodels.ContentViewModel
import com.lorsatro.collaborate.viewmodels.EventViewModel

/**
 * Used only as the log tag for failed HTTP fetches.
 */
private const val TAG = "EventFragment"

class EventFragment : Fragment() {

    /**
     * Assigned only by the two LiveData observers, just before updateUI runs.
     */
    private lateinit var event: Event

    private lateinit var titleTextView: TextView
    private lateinit var descrTextView: TextView
    private lateinit var dateTextView: TextView
    private lateinit var timeLocationTextView: TextView
    private lateinit var videoView: View
    private lateinit var videoPlayerImage: ImageView
    private lateinit var eventImage: ImageView
    private lateinit var actionBarView: View
    private lateinit var actionBarTextView: TextView

    /**
     * Scoped to this fragment, unlike the activity-scoped ContentViewModel, and created on first
     * access in makeAPICall.
     */
    private val eventViewModel: EventViewModel by lazy {
        ViewModelProvider(this).get(EventViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_event, container, false)
        titleTextView = view.findViewById(R.id.title)
        descrTextView = view.findViewById(R.id.descr)
        dateTextView = view.findViewById(R.id.date)
        timeLocationTextView = view.findViewById(R.id.time_location)
        videoView = view.findViewById(R.id.video_view)
        videoPlayerImage = view.findViewById(R.id.video_image)
        eventImage = view.findViewById(R.id.image_view)
        actionBarView = view.findViewById(R.id.callActionBar)
        actionBarTextView = view.findViewById(R.id.callActionBarText)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When the "switch_app" preference is set, the alternate styling is applied to the scroll
        // view, title bar, title text and action bar text.
        if (UserPreferences.getBooleanPreference("switch_app")) {

            val scrollView = requireView().findViewById<View>(R.id.scroll_view)
            scrollView.setGradientBackground()

            val titleBar = requireView().findViewById<View>(R.id.titlebar)
            titleBar.setBottomBorderBackground()
            titleTextView.setDarkTextColor()
            actionBarTextView.setMediumBackgroundColor()
        }

        (activity as BaseActivity).drawer.showBackButton(true)

        var title: String
        // Type 2 always gets the fixed featured-content title. Other types use the stored event
        // name and fall back to the generic event text when that name is empty.
        if (requireArguments().getInt("intent_content_type") == 2) {
            title = this.getString(R.string.actionbar_featured_content_text)
        } else {
            title = UserPreferences.getPreference("event_name_key")
            if (title.isEmpty()) {
                title = this.getString(R.string.actionbar_event_text)
            }
        }

        (requireActivity() as BaseActivity).setCurrentScreenEventForAnalytics(title)

        (activity as BaseActivity).supportActionBar?.setTitle(title)

        // For type 4 the event is already held by the activity, so no request is made and no
        // loading indicator is shown.
        if (requireArguments().getInt("intent_content_type") == 4) {

            // Observe the event held by the activity's ContentViewModel
            // The ViewModel is taken from the activity store, but the observer is bound to
            // viewLifecycleOwner. It is removed when the view is destroyed, so a recreated view
            // does not stack a second observer.
            val contentViewModel = ViewModelProvider(requireActivity()).get(
                ContentViewModel::class.java
            )
            // The cast requires the shared content to be an Event; each new value refills the
            // views.
            contentViewModel.mContent.observe(viewLifecycleOwner, Observer {
                event = it as Event
                updateUI()
            })
        } else {

            // The indicator is shown before the request and hidden in both the ERROR and SUCCESS
            // branches; LOADING leaves it on screen.
            UtilMethods.showLoading(requireContext())
            makeAPICall()

            // Observe Events LiveData from ViewModel
            eventViewModel.eventLiveData.observe(viewLifecycleOwner, Observer {  payload ->

                if (payload.status == ApiPayload.Status.LOADING) {
                    // Data is still being fetched.
                    println("Data is loading...")
                } else if (payload.status == ApiPayload.Status.ERROR) {
                    // Handle error
                    UtilMethods.hideLoading()
                    // Only an HttpException carries a status code, which is logged together with
                    // its message; any other exception gets the "unexpected error" title.
                    if (payload.exception is retrofit2.HttpException) {
                        payload.exception.printStackTrace()
                        val code = payload.exception.code()
                        val message = payload.exception.message() ?: ""
                        UtilMethods.printLogInfo(TAG, "Fetched Failed: $code  $message ")
                        displayErrorMessage(requireActivity(), getString(R.string.error_title), getString(R.string.content_get_error))
                    } else {
                        payload.exception!!.printStackTrace()
                        displayErrorMessage(requireActivity(), getString(R.string.unexpected_error_title), getString(R.string.content_get_error))
                    }
                } else if (payload.status == ApiPayload.Status.SUCCESS) {
                    // Data is loaded successfully. Display the data.
                    UtilMethods.hideLoading()
                    val data = payload.data!!
                    // An event with an empty id counts as no data. The no-content message is shown
                    // and the event field is left unassigned.
                    if (data.id.length > 0) {
                        event = data
                        updateUI()
                    } else {
                        displayErrorMessage(requireActivity(), getString(R.string.no_content_title), getString(R.string.no_event_data_text))
                    }
                }
            })
        }
    }

    override fun onStart() {
        super.onStart()

        // These listeners are set again on every start; setOnClickListener replaces the previous
        // listener, so they do not accumulate.
        videoView.setOnClickListener {
            if (event.getFormatVideoUrl().length > 0) {
                startActivity(
                    VideoPlayerActivity.newIntent(
                        requireContext(),
                        Uri.parse(event.getFormatVideoUrl())
                    )
                )
            }
        }

        actionBarView.setOnClickListener {
            // The browser opens only when both the action URL and the bar text are non-empty.
            // updateUI checks only the text when it decides whether to show the bar.
            if (!TextUtils.isEmpty(event.getFormatActionBarUrl()) &&
                !TextUtils.isEmpty(event.actionBarText)
            ) {
                startActivity(
                    BrowserActivity.newIntent(
                        requireContext(),
                        Uri.parse(event.getFormatActionBarUrl())
                    )
                )
            }
        }
    }

    /**
     * Chooses the request from the arguments. With "intent_options", the options built by
     * getQueryOptions go to fetchEvent when they contain "intent_id" and to fetchEvents otherwise.
     * Without that argument, fetchEvents receives an empty map.
     */
    private fun makeAPICall() {
        if (arguments != null && requireArguments().containsKey("intent_options")) {
            val options = getQueryOptions(requireArguments())
            if(options.containsKey("intent_id")) {
                eventViewModel.fetchEvent(options)
            } else {
                eventViewModel.fetchEvents(options)
            }
        }else {
            eventViewModel.fetchEvents(mutableMapOf())
        }
    }

    private fun updateUI() {
        titleTextView.text = event.name
        descrTextView.text = event.descr
        // The day is converted to a String before formatting, so the pattern receives text for
        // both month and day.
        val datestring = String.format(
            getString(R.string.event_date_line),
            event.month, event.day.toString()
        )
        dateTextView.text = datestring
        val locString = String.format(
            getString(R.string.event_time_location_line),
            event.time, event.location
        )
        timeLocationTextView.text = locString
        // Review mode hides the bar whatever the event holds. Otherwise the bar is shown only when
        // actionBarText is non-empty, and it then displays that text.
        if (UserPreferences.getBooleanPreference("review_mode_key")) {
            actionBarView.visibility = View.GONE
        } else {
            if (event.actionBarText.length == 0) {
                actionBarView.visibility = View.GONE
            } else {
                actionBarView.visibility = View.VISIBLE
                actionBarTextView.text = event.actionBarText
            }
        }
        // Exactly one of the image and the video preview ends up visible. An empty video URL shows
        // the image, with a placeholder chosen by whether the app is switched; otherwise a
        // thumbnail for the video URL is loaded.
        if (event.getFormatVideoUrl().length == 0) {
            eventImage.visibility = View.VISIBLE
            videoView.visibility = View.GONE
            loadImageFromUrl(
                eventImage, event.getFormatImageUrl(),
                if (UserPreferences.isAppSwitched()) R.drawable.default_switched_image else R.drawable.default_image
            )
        } else {
            eventImage.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            val videoUrl = event.getFormatVideoUrl()
            UtilMethods.displayVideoImage(videoUrl, videoPlayerImage)
        }
    }

    companion object {
        /**
         * The bundle becomes the fragment's arguments. onViewCreated calls requireArguments, which
         * throws IllegalStateException when no arguments are set, so this bundle must be supplied.
         */
        fun newInstance(bundle: Bundle): EventFragment {
            val fragment = EventFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
