/*
 * Shows one offer taken from the "intent_offer" argument. The views are bound in onCreateView, and
 * onViewCreated reads the offer and fills them in. It also picks video or image media and decides
 * whether the call-to-action bar shows. The click listeners are attached in onStart and read the
 * offer stored by onViewCreated, so that method must run first. A video tap opens
 * VideoPlayerActivity, and a tap on the bar opens BrowserActivity.
 */
package com.lorsatro.collaborate.ui.fragments

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.TrackOffer
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.BrowserActivity
import com.lorsatro.collaborate.ui.activities.VideoPlayerActivity
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.loadImageFromUrl

/**
 * Shows a tracked offer ("intent_offer"): its title, message, image or video, and call-to-action.
 */
class TrackOfferFragment : Fragment() {

    /**
     * Set in onViewCreated and read again by both click listeners, which are attached later in
     * onStart.
     */
    private lateinit var offer: TrackOffer
    private lateinit var titleTextView: TextView
    private lateinit var messageTextView: TextView
    private lateinit var offerImage: ImageView
    private lateinit var videoView: View
    private lateinit var videoPlayerImage: ImageView
    private lateinit var actionBarView: View
    private lateinit var actionBarTextView: TextView

    /**
     * Only binds views; every lateinit view must be set here before onViewCreated and onStart use
     * it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_track_offer, container, false)
        titleTextView = view.findViewById(R.id.title)
        messageTextView = view.findViewById(R.id.message)
        offerImage = view.findViewById(R.id.image_view)
        videoView = view.findViewById(R.id.video_view)
        videoPlayerImage = view.findViewById(R.id.video_image)
        actionBarView = view.findViewById(R.id.callActionBar)
        actionBarTextView = view.findViewById(R.id.callActionBarText)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BaseActivity).drawer.showBackButton(true)
        (activity as BaseActivity).setCurrentScreenEventForAnalytics(getString(R.string.actionbar_item_track_offer_text))
        (activity as BaseActivity).supportActionBar?.title = getString(R.string.actionbar_item_track_offer_text)

        // API 33 and above use the typed getParcelable; older versions use the untyped one. A
        // bundle without "intent_offer" gives an empty TrackOffer(), but a fragment with no
        // arguments at all makes requireArguments throw.
        offer = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requireArguments().getParcelable("intent_offer", TrackOffer::class.java)
        else
            requireArguments().getParcelable("intent_offer")) ?: TrackOffer()

        titleTextView.text = offer.title
        messageTextView.text = offer.offerMsg

        // A video replaces the image; with neither, no media shows.
        val videoUrl = offer.getFormatVideoUrl()
        val imageUrl = offer.getFormatImageUrl()
        // Example: a non-empty video URL and a non-empty image URL show only the video thumbnail,
        // because the video branch hides the image.
        if (videoUrl.isNotEmpty()) {
            offerImage.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            UtilMethods.displayVideoImage(videoUrl, videoPlayerImage)
        } else {
            videoView.visibility = View.GONE
            // The image stays visible only for a non-empty URL, so an offer with neither URL shows
            // no media at all.
            offerImage.visibility = if (imageUrl.isEmpty()) View.GONE else View.VISIBLE
            offerImage.loadImageFromUrl(imageUrl, R.drawable.default_not_available)
        }

        // Review mode hides the call-to-action bar, as on the tracking screen.
        if (UserPreferences.getBooleanPreference("review_mode_key") || offer.actionBarText.isEmpty()) {
            // The bar is hidden by review_mode_key, and also by an empty actionBarText even
            // outside review mode.
            actionBarView.visibility = View.GONE
        } else {
            actionBarView.visibility = View.VISIBLE
            actionBarTextView.text = offer.actionBarText
        }
    }

    override fun onStart() {
        super.onStart()
        // Reads the video URL from the offer on each tap, so the offer must already be set.
        videoView.setOnClickListener {
            val videoUrl = offer.getFormatVideoUrl()
            if (videoUrl.isNotEmpty())
                startActivity(VideoPlayerActivity.newIntent(requireContext(), Uri.parse(videoUrl)))
        }
        actionBarView.setOnClickListener {
            val actionBarUrl = offer.getFormatActionBarUrl()
            // Both checks must pass: an empty URL or empty text opens nothing, and an empty text
            // also matches the bar being hidden.
            if (actionBarUrl.isNotEmpty() && offer.actionBarText.isNotEmpty())
                startActivity(BrowserActivity.newIntent(requireContext(), Uri.parse(actionBarUrl)))
        }
    }

    companion object {
        /**
         * The bundle holds the offer as "intent_offer".
         */
        fun newInstance(bundle: Bundle): TrackOfferFragment {
            // Stores the bundle as the arguments, which onViewCreated reads as "intent_offer".
            return TrackOfferFragment().apply {
                arguments = bundle
            }
        }
    }
}
