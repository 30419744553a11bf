/*
 * Screen where the user enters or scans an item number, which is routed by its first digit to one
 * of four view-model requests: course unlock, content tag unlock, offer tracking, or book/card
 * tracking. onCreateView binds the views. onViewCreated styles them, registers the barcode
 * launcher and subscribes to five LiveData streams. onStart wires the input, button, scan, video
 * and call-to-action listeners. Each request shows an inline progress state, and its observer
 * clears it, then shows a dialog or hands the result to the host TrackNowActivity as a track list,
 * offer or unlock confirmation. The firstQuery flag, shared by trackNumber and the observers,
 * decides which payloads may drive dialogs and navigation, while the trackInfo stream fills the
 * header.
 */
package com.lorsatro.collaborate.ui.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lorsatro.collaborate.CreatorApplication
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Course
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_ITEM_NUMBER
import com.lorsatro.collaborate.data.Tag
import com.lorsatro.collaborate.data.TrackInfo
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.BrowserActivity
import com.lorsatro.collaborate.ui.activities.RegisterActivity
import com.lorsatro.collaborate.ui.activities.ScanBarcodeActivity
import com.lorsatro.collaborate.ui.activities.TrackNowActivity
import com.lorsatro.collaborate.ui.activities.VideoPlayerActivity
import com.lorsatro.collaborate.utilities.AlertDialogHelper
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayErrorMessage
import com.lorsatro.collaborate.utilities.hideKeyboard
import com.lorsatro.collaborate.utilities.loadImageFromUrl
import com.lorsatro.collaborate.utilities.setBottomBorderBackground
import com.lorsatro.collaborate.utilities.setColorFilter
import com.lorsatro.collaborate.utilities.setDarkButton
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setGradientBackground
import com.lorsatro.collaborate.utilities.setMediumBackgroundColor
import com.lorsatro.collaborate.utilities.setMediumLineDivider
import com.lorsatro.collaborate.utilities.setMediumTextColor
import com.lorsatro.collaborate.utilities.validate
import com.lorsatro.collaborate.viewmodels.TrackNowViewModel
import com.google.android.gms.vision.barcode.Barcode
import com.google.firebase.analytics.logEvent
import retrofit2.HttpException

/**
 * Keeps no saved state of its own: the entered number lives in the EditText and the request
 * results live in the fragment-scoped view model, so a rebuilt view subscribes again and may
 * receive the last payload of each stream again.
 */
class TrackNowFragment : Fragment() {

    companion object {
        fun newInstance(): TrackNowFragment {
            return TrackNowFragment()
        }
    }

    /**
     * Created on first access with the fragment as owner, so the same view model and its LiveData
     * outlive view rebuilds while the fragment is kept, but they are not shared with the activity
     * or with other fragments.
     */
    private val trackItemViewModel by lazy {
        ViewModelProvider(this).get(TrackNowViewModel::class.java)
    }

    /**
     * All views are bound in onCreateView; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var titleTextView: TextView
    private lateinit var descrTextView: TextView
    private lateinit var title2TextView: TextView
    private lateinit var videoPlayerImage: ImageView
    private lateinit var trackImage: ImageView
    private lateinit var itemIdEditText: EditText
    private lateinit var trackButton: Button
    private lateinit var scanTextView: TextView
    private lateinit var videoView: View
    private lateinit var actionBarView: View
    private lateinit var actionBarTextView: TextView
    private lateinit var progressLoading: View

    /**
     * Registered in onViewCreated and launched by the scan listener set in onStart, which relies
     * on onViewCreated running before onStart in the fragment lifecycle.
     */
    private lateinit var scanBarcodeLauncher: ActivityResultLauncher<Intent>

    /**
     * Gate shared by onViewCreated, trackNumber and the request observers. It is true on creation
     * and after each trackNumber call, and it is set false at the end of onViewCreated and after
     * an offer is shown. The four request observers return early while it is false, and
     * onViewCreated shows the blocking loader only while it is true.
     */
    var firstQuery = true
    var firstQuery2 = true

    /**
     * Set by the trackInfo observer from the first element of the returned list, or set to an
     * empty TrackInfo by updateUI when no data has arrived yet; the video and call-to-action click
     * listeners read it at click time.
     */
    private lateinit var itemInfo: TrackInfo

    /**
     * Only inflates fragment_item_track and caches the views; styling, observers and listeners are
     * attached later in onViewCreated and onStart, which use these cached references.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_item_track, container, false)
        titleTextView = view.findViewById(R.id.title)
        descrTextView = view.findViewById(R.id.descr)
        title2TextView = view.findViewById(R.id.title2)
        videoView = view.findViewById(R.id.video_view)
        videoPlayerImage = view.findViewById(R.id.video_image)
        trackImage = view.findViewById(R.id.image_view)
        itemIdEditText = view.findViewById(R.id.itemIdET)
        trackButton = view.findViewById(R.id.trackBtn)
        scanTextView = view.findViewById(R.id.scanTV)
        actionBarView = view.findViewById(R.id.callActionBar)
        actionBarTextView = view.findViewById(R.id.callActionBarText)
        progressLoading = view.findViewById(R.id.progress_send)
        return view
    }

    /**
     * Runs on every view creation, including a return from the back stack. Observers are attached
     * to viewLifecycleOwner, which removes them when the view is destroyed, so they do not pile up
     * across rebuilds.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When the switch_app preference is set, the alternate look is applied through the view
        // extension helpers; otherwise the layout's own styling stays.
        val switchApp = UserPreferences.getBooleanPreference("switch_app")
        if (switchApp) {
            requireView().findViewById<View>(R.id.scroll_view).setGradientBackground()
            requireView().findViewById<View>(R.id.titlebar).setBottomBorderBackground()
            requireView().findViewById<View>(R.id.divider).setMediumLineDivider()
            titleTextView.setDarkTextColor()
            trackButton.setDarkButton()
            scanTextView.setMediumTextColor()
            title2TextView.setDarkTextColor()
            actionBarTextView.setMediumBackgroundColor()
        }

        // The host must be a BaseActivity. The success paths further cast it to TrackNowActivity.
        val baseActivity = activity as BaseActivity
        val drawer = baseActivity.drawer
        drawer.showBackButton(true)
        // The title comes from the track_name_key preference; an empty value falls back to the
        // default action bar string, and the same text is reported as the analytics screen name.
        val screenTitle = UserPreferences.getPreference("track_name_key").ifEmpty {
            getString(R.string.actionbar_item_track_text)
        }


        baseActivity.setCurrentScreenEventForAnalytics(screenTitle)

        baseActivity.supportActionBar?.title = screenTitle

        // The barcode is read only when the scanner returns RESULT_CANCELED; any other result code
        // leaves the field unchanged. With data, the intent_barcode_number extra is read as a
        // Barcode, while a result without data shows the invalid-barcode dialog.
        scanBarcodeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_CANCELED) {
                if (result.data != null) {
                    // API 33 added the typed getParcelableExtra overload and deprecated the
                    // untyped one, so the version check picks the matching call.
                    val barcode = if (Build.VERSION.SDK_INT >= 33) {
                        result.data!!.getParcelableExtra("intent_barcode_number", Barcode::class.java)
                    } else {
                        result.data!!.getParcelableExtra<Barcode>("intent_barcode_number")
                    }
                    when {

                        // A result that has data but no barcode extra ends here, with the same
                        // invalid-barcode dialog as a result that carries no data at all.
                        barcode == null -> {
                            val alertDialogHelper = AlertDialogHelper(requireContext(),
                                requireContext().getString(R.string.item_track_invalid_barcode_title),
                                requireContext().getString(R.string.item_track_invalid_barcode_text))

                            alertDialogHelper.positiveButton("Ok") {}
                            alertDialogHelper.create().show()
                        }

                        else -> {
                            UtilMethods.printLogInfo("TrackNowFragment","Barcode value:${barcode.displayValue}")
                            // The scanned value only fills the field. Validation runs at once so
                            // the empty-value error is shown or cleared, but tracking still waits
                            // for the button or the keyboard Done action.
                            itemIdEditText.setText(barcode.displayValue)
                            itemIdEditText.validate(getString(R.string.item_track_id_error_text)) { it.isNotEmpty() }
                        }
                    }
                }
                else {
                    val alertDialogHelper = AlertDialogHelper(requireContext(),
                    requireContext().getString(R.string.item_track_invalid_barcode_title),
                    requireContext().getString(R.string.item_track_invalid_barcode_text))
                    alertDialogHelper.positiveButton("Ok") {}
                    alertDialogHelper.create().show()
                }
            }
        }

        // Change Color of Scan Icon
        scanTextView.compoundDrawablesRelative.forEach {
            // compoundDrawablesRelative always has four slots, and the unused ones are null, hence
            // the safe call.
            it?.setColorFilter(ContextCompat.getColor(CreatorApplication.applicationContext(),
                R.color.medium))
        }

        // The loader shows whenever firstQuery is still true at this point: on the first creation,
        // and on a rebuild after trackNumber ran with no offer shown since. The trackInfo observer
        // hides it on its first ERROR or SUCCESS payload.
        if (firstQuery)
            UtilMethods.showLoading(requireContext())

        // Feeds the header, not navigation, so it is not gated by firstQuery, and every delivery,
        // including a redelivered one, refreshes the screen. On SUCCESS the first list element
        // becomes itemInfo. An empty list keeps the previous itemInfo, and updateUI falls back to
        // defaults only if none was ever set. LOADING only prints to standard output.
        trackItemViewModel.trackInfoLiveData.observe(viewLifecycleOwner) { payload ->
            when {
                payload.status === ApiPayload.Status.LOADING -> println("Data is loading...")

                payload.status === ApiPayload.Status.ERROR -> {
                    UtilMethods.hideLoading()
                    // On ERROR the loader is hidden and the failure is only logged; updateUI still
                    // runs, so a first failure shows the default title, description and image.
                    when (val exception = payload.exception) {
                        is HttpException -> {
                            exception.printStackTrace()
                            val code = exception.code()
                            val message = exception.message() ?: ""
                            UtilMethods.printLogInfo("TrackNowFragment","Fetched Failed: $code  $message ")

                        }
                        else -> {
                            // ERROR payloads are expected to carry an exception; a null one throws
                            // a NullPointerException here and in the matching branches of the
                            // other observers.
                            exception!!.printStackTrace()
                        }
                    }
                    updateUI()
                }
                payload.status === ApiPayload.Status.SUCCESS -> {
                    UtilMethods.hideLoading()
                        if (payload.data!!.isNotEmpty())
                            itemInfo = payload.data[0]
                    updateUI()
                }

            }
        }

        // Result of trackBookCard. An HTTP 404 means the number is not in any range, and any other
        // failure shows the generic error dialog.
        trackItemViewModel.trackItemLiveData.observe(viewLifecycleOwner) { payload ->
            if (!firstQuery) {
                return@observe
            }
            when {
                payload.status === ApiPayload.Status.LOADING -> println("Data is loading...")

                payload.status === ApiPayload.Status.ERROR -> {
                    disableProgressLoading()
                    // Stays 0 for non-HTTP exceptions, so they fall through to the generic error
                    // branch below; the other request observers use the same pattern.
                    var code = 0
                    when (val exception = payload.exception) {
                        is HttpException -> {
                            exception.printStackTrace()
                            code = exception.code()
                            val message = exception.message() ?: ""
                            UtilMethods.printLogInfo("TrackNowFragment", "Track Card/Book Failed: $code  $message ")
                        }
                        else -> {
                            exception!!.printStackTrace()
                        }
                    }
                    when (code) {
                        404 -> {
                            UtilMethods.printLogInfo("TrackNowFragment","Track Number not in a range")
                            val alertDialogHelper = AlertDialogHelper(requireContext(),
                                getString(R.string.item_track_not_found_title),
                                getString(R.string.item_track_not_found_text))

                            alertDialogHelper.positiveButton("Ok") {}
                            alertDialogHelper.create().show()

                        }
                        else -> {
                            displayErrorMessage(requireActivity(),
                                getString(R.string.unexpected_error_title),
                                getString(R.string.content_get_error))
                        }
                    }
                }

                payload.status === ApiPayload.Status.SUCCESS -> {
                    disableProgressLoading()
                    // The success path picks one of four outcomes, in this order. Exactly one
                    // started track opens the track list. Otherwise startNumber 0 shows the
                    // not-found dialog. Otherwise no tracks shows a starting dialog. Otherwise the
                    // error dialog appears. For example, three tracks with two started and
                    // startNumber 5 reach the last branch, while the same tracks with startNumber
                    // 0 get the not-found dialog.
                    val trackItem = payload.data!!
                    if (trackItem.tracks.isNotEmpty()) {
                        val startedTracks = trackItem.tracks.filter { it.isStarted }
                        // If one track, go right to track list
                        if (startedTracks.size == 1) {
                            val trackListArgs = Bundle()
                            (requireActivity() as BaseActivity).firebaseAnalytics.logEvent("select_item") {
                                param("item_id", itemIdEditText.text.toString())
                                param("value", "ITEM TRACKED")
                            }
                            // The whole track list is passed under intent_tracks, started or not;
                            // return@observe keeps the not-found and error checks below from also
                            // running.
                            trackListArgs.putParcelableArrayList("intent_tracks", ArrayList(trackItem.tracks))
                            (requireActivity() as TrackNowActivity).showTrackList(trackListArgs)
                            return@observe
                        }
                    }
                    if (trackItem.startNumber == 0)
                    {
                        UtilMethods.printLogInfo("TrackNowFragment", "Track Number not in a range")
                        val alertDialogHelper = AlertDialogHelper(requireContext(),
                            getString(R.string.item_track_not_found_title),
                            getString(R.string.item_track_not_found_text))

                        alertDialogHelper.positiveButton("Ok") {}
                        alertDialogHelper.create().show()
                    }
                    else if (trackItem.tracks.isEmpty()) {
                        (requireActivity() as BaseActivity).firebaseAnalytics.logEvent("select_item") {
                            param("item_id", itemIdEditText.text.toString())
                            param("value", "ITEM STARTED")
                        }
                        // Reached when startNumber is non-zero and there are no tracks. The ITEM
                        // STARTED event is logged before the dialog, and the track list opens,
                        // with an empty list, only if the user presses the dialog button.
                        val alertDialogHelper = AlertDialogHelper(requireContext(),
                            requireContext().getString(R.string.item_track_starting_title),
                            requireContext().getString(R.string.item_track_starting_text))
                        alertDialogHelper.positiveButton(R.string.item_track_starting_button) {
                            val trackListArgs = Bundle()
                            trackListArgs.putParcelableArrayList("intent_tracks", ArrayList(trackItem.tracks))
                            (requireActivity() as TrackNowActivity).showTrackList(trackListArgs)
                        }
                        alertDialogHelper.create().show()
                    }
                    else {
                        // Here tracks exist, but none of them, or more than one, is started.
                        UtilMethods.printLogInfo("TrackNowFragment", "No started Tracks, error....")
                        displayErrorMessage(requireActivity(),
                            getString(R.string.error_title),
                            getString(R.string.content_get_error))
                    }

                }
            }

        }


        // Result of trackOffer. A 404 means no offer is set up for the number, and any other
        // failure shows the generic error dialog.
        trackItemViewModel.trackOfferLiveData.observe(viewLifecycleOwner) { payload ->
            if (!firstQuery) {
                return@observe
            }
            when {
                payload.status === ApiPayload.Status.LOADING -> println("Data is loading...")

                payload.status === ApiPayload.Status.ERROR -> {
                    disableProgressLoading()
                    var code = 0
                    when (val exception = payload.exception) {
                        is HttpException -> {
                            exception.printStackTrace()
                            code = exception.code()
                            val message = exception.message() ?: ""
                            UtilMethods.printLogInfo("TrackNowFragment", "Track Offer Failed: $code  $message ")
                        }
                        else -> {
                            exception!!.printStackTrace()
                        }
                    }

                    when (code) {
                        404 -> {
                            UtilMethods.printLogInfo("TrackNowFragment", "Offer Code not setup")
                            AlertDialogHelper(requireContext(),
                              getString(R.string.no_content_title),
                              getString(R.string.item_track_offer_not_found_text))
                              .apply {
                                  positiveButton("Ok") {}
                              }
                              .create()
                              .show()
                        }
                        else -> {
                            displayErrorMessage(requireActivity(),
                                getString(R.string.unexpected_error_title),
                                getString(R.string.content_get_error))
                        }
                    }
                }

                payload.status === ApiPayload.Status.SUCCESS -> {
                    disableProgressLoading()
                    // The analytics event reads the field before clearTrackNumber empties it, so
                    // item_id holds the entered number. firstQuery is cleared before showOffer. A
                    // rebuilt view then skips the blocking loader, and the request observers skip
                    // this payload if it is delivered again.
                    val offer = payload.data!!

                    // Log analytic event for starting track offer
                    (requireActivity() as BaseActivity).firebaseAnalytics.logEvent("select_item") {
                        param("item_id", itemIdEditText.text.toString())
                        param("value", "Offer Tracked")
                    }

                    clearTrackNumber()
                    firstQuery = false
                    (requireActivity() as TrackNowActivity).showOffer(offer)
                }
            }
        }

        // Subscribe to get Premium Course Product to Unlock
        trackItemViewModel.unlockCourseLiveData.observe(viewLifecycleOwner) { payload ->
            if (!firstQuery) return@observe
            // Result of unlockCourse. A 404 means the code is not set up and a 409 shows the
            // already-enrolled dialog; anything else, including non-HTTP errors, shows the generic
            // error.
            when {
                payload.status === ApiPayload.Status.LOADING -> println("Data is loading...")

                payload.status === ApiPayload.Status.ERROR -> {
                    disableProgressLoading()
                    var code = 0
                    when (val exception = payload.exception) {
                        is HttpException -> {
                            exception.printStackTrace()
                            code = exception.code()
                            val message = exception.message() ?: ""
                            UtilMethods.printLogInfo("TrackNowFragment", "Unlock Course Failed: $code  $message ")
                        }
                        else -> {
                            exception!!.printStackTrace()
                        }
                    }
                    when (code) {
                        404 -> {
                            UtilMethods.printLogInfo("TrackNowFragment", "Course Code is not Setup")
                            AlertDialogHelper(requireContext(),
                                getString(R.string.no_content_title),
                                getString(R.string.course_unlock_invalid_number))
                                .apply {
                                    positiveButton("Ok") {}
                                }
                                .create()
                                .show()
                        }
                        409 -> {
                            UtilMethods.printLogInfo("TrackNowFragment","Course Code already unlocked")
                            AlertDialogHelper(requireContext(),
                                getString(R.string.course_unlock_enrolled_title),
                                getString(R.string.course_unlock_enrolled_msg))
                                .apply {
                                    positiveButton("Ok") {}
                                }
                                .create()
                                .show()

                        }
                        else -> {
                            displayErrorMessage(requireActivity(),
                                getString(R.string.unexpected_error_title),
                                getString(R.string.content_get_error))
                        }
                    }
                }

                payload.status === ApiPayload.Status.SUCCESS -> {
                    disableProgressLoading()
                    // A successful unlock logs the course title as item_id and moves on to the
                    // unlock confirmation built from the course.
                    val course = payload.data!!
                    UtilMethods.printLogInfo("TrackNowFragment", "*** Success Unlocking of Course Code ***")

                    // Log Analytic Event
                    (requireActivity() as BaseActivity).firebaseAnalytics.logEvent("unlock_achievement") {
                        param("item_id", course.title)
                        param("value", "Enrolled Course")
                    }

                    continueToUnlockConfirmation(course)
                }

            }
        }

        // Subscribe to unlock a content tag
        trackItemViewModel.unlockTagLiveData.observe(viewLifecycleOwner) { payload ->
            if (!firstQuery) return@observe
            // Result of unlockContent, with the same 404 and 409 handling as the course unlock but
            // with content-tag messages.
            when {
                payload.status === ApiPayload.Status.LOADING -> println("Data is loading...")

                payload.status === ApiPayload.Status.ERROR -> {
                    disableProgressLoading()
                    var code = 0
                    when (val exception = payload.exception) {
                        is HttpException -> {
                            exception.printStackTrace()
                            code = exception.code()
                            val message = exception.message() ?: ""
                            UtilMethods.printLogInfo("TrackNowFragment", "Unlock Tag Failed: $code  $message ")
                        }
                        else -> {
                            exception!!.printStackTrace()
                        }
                    }
                    when (code) {
                        404 -> {
                            UtilMethods.printLogInfo("TrackNowFragment","Content Tag is not Setup")

                            AlertDialogHelper(requireContext(),
                                getString(R.string.no_content_title),
                                getString(R.string.content_unlock_invalid_number))
                                .apply {
                                    positiveButton("Ok") {}
                                }
                                .create()
                                .show()
                        }
                        409 -> {
                            UtilMethods.printLogInfo("TrackNowFragment", "Content Tag already unlocked")

                            AlertDialogHelper(requireContext(),
                                getString(R.string.content_unlock_enrolled_title),
                                getString(R.string.content_unlock_enrolled_msg))
                                .apply {
                                    positiveButton("Ok") {}
                                }
                                .create()
                                .show()

                        }
                        else -> {
                            displayErrorMessage(requireActivity(),
                                getString(R.string.unexpected_error_title),
                                getString(R.string.content_get_error))
                        }
                    }
                }

                payload.status === ApiPayload.Status.SUCCESS -> {
                    val tag = payload.data!!
                    // Here the category only changes the log line. In continueToUnlockConfirmation
                    // it also picks the default message, and below, TagBundle selects the Bundle
                    // Tag analytics value while every other category gets Member Tag.
                    when (tag.category) {
                        "VirtualEvent" -> UtilMethods.printLogInfo("TrackNowFragment","*** Success Unlocking of Event Tag ***")
                        "Content" -> UtilMethods.printLogInfo("TrackNowFragment","*** Success Unlocking of Content Tag ***")
                        "TagBundle" -> UtilMethods.printLogInfo("TrackNowFragment","*** Success Unlocking of Tag Bundle ***")
                        "Summit" -> UtilMethods.printLogInfo("TrackNowFragment", "*** Success Unlocking of Summit Tag ***")
                        else -> UtilMethods.printLogInfo("TrackNowFragment","Type is unspecified...")
                    }

                    // Log Analytic Event
                    (requireActivity() as BaseActivity).firebaseAnalytics.logEvent("unlock_achievement") {
                        param("item_id", tag.code)
                        param("value", if (tag.category != "TagBundle") "Member Tag" else "Bundle Tag")
                    }

                    // Unlike the other success paths, the progress state is cleared after the
                    // analytics event rather than first; both happen before navigation.
                    disableProgressLoading()

                    continueToUnlockConfirmation(tag)
                }

            }
        }

        // What the observers get from here on before a new query is a payload redelivered to a
        // rebuilt view (after back), and is skipped.
        firstQuery = false
    }

    /**
     * Listeners are set here, so they are replaced on every start. They read itemIdEditText and
     * itemInfo when tapped, not when registered.
     */
    override fun onStart() {
        super.onStart()

        // Only the IME Done action is handled, and returning true consumes it; other actions
        // return false so the EditText's default handling runs. As with the button, validation
        // must leave error null before trackNumber runs, so an empty field shows the error instead
        // of starting a request.
        itemIdEditText.setOnEditorActionListener(OnEditorActionListener { _, actionID, _ ->
            if (actionID == EditorInfo.IME_ACTION_DONE) {

                itemIdEditText.validate(getString(R.string.item_track_id_error_text)) { it.isNotEmpty() }
                if (itemIdEditText.error == null)
                    trackNumber()

                return@OnEditorActionListener true
            }
            false
        })

        trackButton.setOnClickListener {
            itemIdEditText.validate(getString(R.string.item_track_id_error_text)) { it.isNotEmpty() }
            if (itemIdEditText.error == null)
                trackNumber()

        }

        scanTextView.setOnClickListener {

            // The scan result comes back through scanBarcodeLauncher, registered in onViewCreated.
            val intent = ScanBarcodeActivity.newIntent(requireActivity())
            scanBarcodeLauncher.launch(intent)
        }

        videoView.setOnClickListener {
            // Opens the player only for a non-empty video URL; updateUI hides this view when the
            // URL is empty.
            if (itemInfo.formatVideoUrl.isNotEmpty()) {
                val url = Uri.parse(itemInfo.formatVideoUrl)
                val intent = VideoPlayerActivity.newIntent(requireContext(), url)
                startActivity(intent)
            }

        }

        // Both the URL and the bar text must be non-empty. updateUI shows the bar only when the
        // text is non-empty and the review_mode_key preference is off.
        actionBarView.setOnClickListener {
            // Open the call-to-action URL in the browser
            if (!TextUtils.isEmpty(itemInfo.formatActionBarUrl)
                && !TextUtils.isEmpty(itemInfo.actionBarText))
            {
                val url = Uri.parse(itemInfo.formatActionBarUrl)
                val intent = BrowserActivity.newIntent(requireContext(), url)
                startActivity(intent)
            }
        }

    }

    /**
     * Routes the entered number by its first digit: 7 to course unlock, 8 to content tag unlock, 9
     * to offer, anything else to book or card tracking. Without the course_activation_key
     * preference, a 7 number stops at a toast before login is checked. Logged-in users go straight
     * to the request; others get a login dialog. Example: 8123 while logged in calls
     * unlockContent, while 7123 with course activation off shows the toast.
     */
    private fun trackNumber()
    {
        requireActivity().hideKeyboard()
        // Set before any request, so the request observers act on the result this call produces.
        firstQuery = true

        // Course codes need course activation
        if (!UserPreferences.getBooleanPreference("course_activation_key"))
        {
            if (itemIdEditText.text.toString().startsWith("7"))
            {
                UtilMethods.showLongToast(requireActivity(), getString(R.string.item_track_id_no_pro_text))
                return
            }
        }

        if (UserPreferences.loginStatus())
        {
            if (itemIdEditText.text.toString().startsWith("7"))
            {
                unlockCourse()
            }
            else if (itemIdEditText.text.toString().startsWith("8"))
            {
                unlockContent()
            }
            else if (itemIdEditText.text.toString().startsWith("9")) {
                trackOffer()
            }
            else {
                trackBookCard()

            }
        }
        else
        {
            // Course Unlock Tracking Dialog
            if (itemIdEditText.text.toString().startsWith("7"))
            {
                // For 7 and 8 numbers the negative button only closes the dialog, so no unlock
                // request is sent without a login.
                AlertDialogHelper(requireContext(),
                    getString(R.string.item_track_login_title),
                    getString(R.string.course_unlock_login_message))
                    .apply {
                        positiveButton(R.string.course_unlock_yes_login) {
                            showRegisterAccount()
                        }
                        negativeButton(R.string.course_unlock_no_login) {}
                    }
                    .create()
                    .show()
            }
            // Content Unlock Tracking Dialog
            else if (itemIdEditText.text.toString().startsWith("8"))
            {
                AlertDialogHelper(requireContext(),
                    getString(R.string.item_track_login_title),
                    getString(R.string.content_unlock_login_message))
                    .apply {
                        positiveButton(R.string.content_unlock_yes_login) {
                            showRegisterAccount()
                        }
                        negativeButton(R.string.content_unlock_no_login) {}
                    }
                    .create()
                    .show()
            }
            // Offer Tracking Dialog
            else if (itemIdEditText.text.toString().startsWith("9"))
            {
                AlertDialogHelper(requireContext(),
                    getString(R.string.item_track_login_title),
                    getString(R.string.item_track_offer_tracking_login_message))
                    .apply {
                        positiveButton(R.string.item_track_login_button) {
                            showRegisterAccount()
                        }
                        // For 9 numbers and for book or card numbers, declining login still sends
                        // the request without an account.
                        negativeButton(R.string.item_track_no_button_login) {
                            trackOffer()
                        }
                    }
                    .create()
                    .show()
            }
            // Book Card Tracking Dialog
            else {
                AlertDialogHelper(requireContext(),
                    getString(R.string.item_track_login_title),
                    getString(R.string.item_track_login_message))
                    .apply {
                        positiveButton(R.string.item_track_login_button) {
                            showRegisterAccount()
                        }
                        negativeButton(R.string.item_track_no_button_login) {
                            trackBookCard()
                        }
                    }
                    .create()
                    .show()
            }
        }
    }

    /**
     * Each request helper shows the inline progress state, then sends the raw field text under
     * KEY_ITEM_TRACK_ITEM_NUMBER. The matching observer in onViewCreated clears the progress state
     * on ERROR or SUCCESS.
     */
    private fun trackBookCard()
    {
        // Show Progress Loading
        enableProgressLoading()

        val itemNumber = itemIdEditText.text.toString()
        trackItemViewModel.trackBookCard(mutableMapOf(KEY_ITEM_TRACK_ITEM_NUMBER to itemNumber))
    }

    /**
     * Same shape as trackBookCard; the result arrives on trackOfferLiveData.
     */
    private fun trackOffer()
    {
        // Show Progress Loading
        enableProgressLoading()

        val itemNumber = itemIdEditText.text.toString()

        trackItemViewModel.trackOffer(mutableMapOf(KEY_ITEM_TRACK_ITEM_NUMBER to itemNumber))
    }

    /**
     * Same shape as trackBookCard; the result arrives on unlockCourseLiveData.
     */
    private fun unlockCourse()
    {
        // Show Progress Loading
        enableProgressLoading()

        val itemNumber = itemIdEditText.text.toString()



        trackItemViewModel.unlockCourse(mutableMapOf(KEY_ITEM_TRACK_ITEM_NUMBER to itemNumber))
    }

    /**
     * Calls unlockTag on the view model; the result arrives on unlockTagLiveData.
     */
    private fun unlockContent() {

        // Show Progress Loading
        enableProgressLoading()

        val itemNumber = itemIdEditText.text.toString()

        trackItemViewModel.unlockTag(mutableMapOf(KEY_ITEM_TRACK_ITEM_NUMBER to itemNumber))
    }

    private fun showRegisterAccount()
    {
        val intent = RegisterActivity.newIntent(requireActivity())
        // The intent_item_track extra is set to true on the registration intent.
        intent.putExtra("intent_item_track", true)
        startActivity(intent)
    }

    /**
     * Builds the confirmation labels for a course. With isCustom, the message, headline, image and
     * video come from course.confirmation, which must then be non-null. Otherwise default strings
     * are used and both URLs are empty strings. The course itself is passed along with the labels.
     */
    private fun continueToUnlockConfirmation(course: Course)
    {
        val confirmStaticLabel = Bundle()

        confirmStaticLabel.putString("message", if (course.isCustom) course.confirmation!!.message
        else getString(R.string.item_unlock_course_message))
        confirmStaticLabel.putString("headline", if (course.isCustom) course.confirmation!!.headline
        else getString(R.string.item_unlock_headline))
        confirmStaticLabel.putString("image_url", if (course.isCustom) course.confirmation!!.formatImageUrl
        else "")
        confirmStaticLabel.putString("video_url", if (course.isCustom) course.confirmation!!.formatVideoUrl
        else "")

        (requireActivity() as TrackNowActivity).showUnlockConfirmation(confirmStaticLabel, course)

    }
    /**
     * Builds the same label bundle for a tag, but the default message depends on the category.
     * VirtualEvent, Content and Summit each have their own text. Any other category, TagBundle
     * included, gets the content message even when isCustom is set. Headline, image and video
     * follow isCustom as for courses, and only the bundle is passed to the activity.
     */
    private fun continueToUnlockConfirmation(tag: Tag)
    {
        val confirmStaticLabel = Bundle()

        when (tag.category)
        {
            "VirtualEvent" -> confirmStaticLabel.putString("message", if (tag.isCustom) tag.confirmation!!.message
            else getString(R.string.item_unlock_event_message))
            "Content" -> confirmStaticLabel.putString("message", if (tag.isCustom) tag.confirmation!!.message
            else getString(R.string.item_unlock_content_message))
            "Summit" -> confirmStaticLabel.putString("message", if (tag.isCustom) tag.confirmation!!.message
            else getString(R.string.item_unlock_summit_message))
            else -> confirmStaticLabel.putString("message", getString(R.string.item_unlock_content_message))
        }

        confirmStaticLabel.putString("headline", if (tag.isCustom) tag.confirmation!!.headline
        else getString(R.string.item_unlock_headline))

        confirmStaticLabel.putString("image_url", if (tag.isCustom) tag.confirmation!!.formatImageUrl
        else "")
        confirmStaticLabel.putString("video_url", if (tag.isCustom) tag.confirmation!!.formatVideoUrl
        else "")

        (requireActivity() as TrackNowActivity).showUnlockConfirmation(confirmStaticLabel)
    }
    /**
     * Empties the field, drops focus and removes any validation error; it runs before an offer is
     * shown.
     */
    fun clearTrackNumber() {
        itemIdEditText.setText("")
        itemIdEditText.clearFocus()
        itemIdEditText.error = null
    }

    /**
     * Hides the track button and disables the scan link while a request runs, with the inline
     * progress view shown in their place.
     */
    private fun enableProgressLoading()
    {
        progressLoading.visibility = View.VISIBLE
        trackButton.visibility = View.GONE
        scanTextView.isEnabled = false
    }

    /**
     * Restores the input controls; each request observer calls it on both ERROR and SUCCESS.
     */
    private fun disableProgressLoading()
    {
        progressLoading.visibility = View.GONE
        trackButton.visibility = View.VISIBLE
        scanTextView.isEnabled = true
    }

    /**
     * When itemInfo is set, it fills the header. The call-to-action bar is hidden when the
     * review_mode_key preference is on or when its text is empty, and the image or the video
     * preview is shown depending on whether a video URL exists. Without itemInfo, an empty
     * TrackInfo is stored so the click listeners have an object to read, and the default title and
     * description strings are shown.
     */
    private fun updateUI() {

        if (this::itemInfo.isInitialized) {

            if (UserPreferences.getBooleanPreference("review_mode_key"))
            {
                actionBarView.visibility = View.GONE
            }
            else {
                // Check if Call To Action Bar
                if (itemInfo.actionBarText.isEmpty())
                    actionBarView.visibility = View.GONE
                else {
                    actionBarView.visibility = View.VISIBLE
                    actionBarTextView.text = itemInfo.actionBarText
                }
            }

            titleTextView.text = itemInfo.title
            descrTextView.text = itemInfo.descr

            if (itemInfo.formatVideoUrl.isEmpty())
            {
                trackImage.visibility = View.VISIBLE
                videoView.visibility = View.GONE

                // default_track_now is passed to loadImageFromUrl as the fallback drawable.
                trackImage.loadImageFromUrl(itemInfo.formatImageUrl, R.drawable.default_track_now)


            }
            else {
                trackImage.visibility = View.GONE
                videoView.visibility = View.VISIBLE

                // Only the video's preview image is loaded here; playback starts from the click
                // listener set in onStart.
                UtilMethods.displayVideoImage(itemInfo.formatVideoUrl, videoPlayerImage)

            }
        }
        else {
            itemInfo = TrackInfo()

            titleTextView.text = getString(R.string.item_track_title)
            descrTextView.text = getString(R.string.item_track_descr_text)

            trackImage.visibility = View.VISIBLE
            videoView.visibility = View.GONE
        }
    }

}
