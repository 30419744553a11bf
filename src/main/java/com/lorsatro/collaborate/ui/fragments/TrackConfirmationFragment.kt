/*
 * Shows a confirmation for an item's track, built only from the fragment's arguments. The message
 * is formed from the item's type and number, the item's image is loaded, and a call-to-action bar
 * opens its link in BrowserActivity. onViewCreated fills the views and decides what is visible.
 * onStart sets the bar's click handler, which reads the arguments again, and any missing key reads
 * as an empty string.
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
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.BrowserActivity
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.loadImageFromUrl

/**
 * Confirms a track's updated message: the item ("type", "item_number"), its "image_url", and the
 * call-to-action ("action_bar_text", "action_bar_url").
 */
class TrackConfirmationFragment : Fragment() {

    private lateinit var messageTextView: TextView
    private lateinit var itemImage: ImageView
    private lateinit var actionBarView: View
    private lateinit var actionBarTextView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_track_confirmation, container, false)
        messageTextView = view.findViewById(R.id.message)
        itemImage = view.findViewById(R.id.image_view)
        actionBarView = view.findViewById(R.id.callActionBar)
        actionBarTextView = view.findViewById(R.id.callActionBarText)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BaseActivity).drawer.showBackButton(true)
        (activity as BaseActivity).setCurrentScreenEventForAnalytics(getString(R.string.actionbar_item_track_confirmation_text))
        (activity as BaseActivity).supportActionBar?.title = getString(R.string.actionbar_item_track_confirmation_text)

        val args = requireArguments()
        // A missing "type" or "item_number" becomes an empty string in the formatted message; the
        // two values fill the string's placeholders in that order.
        messageTextView.text = getString(R.string.item_track_confirmation_text,
            args.getString("type", ""), args.getString("item_number", ""))

        val imageUrl = args.getString("image_url", "")
        // An empty URL hides the image view, but the load below still runs with the default
        // drawable passed in.
        itemImage.visibility = if (imageUrl.isEmpty()) View.GONE else View.VISIBLE
        itemImage.loadImageFromUrl(imageUrl, R.drawable.default_track_now)

        // Review mode hides the call-to-action bar, as on the tracking screen.
        val actionBarText = args.getString("action_bar_text", "")
        // The bar shows only when review mode is off and there is text for it.
        if (UserPreferences.getBooleanPreference("review_mode_key") || actionBarText.isEmpty()) {
            actionBarView.visibility = View.GONE
        } else {
            actionBarView.visibility = View.VISIBLE
            actionBarTextView.text = actionBarText
        }
    }

    override fun onStart() {
        super.onStart()
        // Set on each onStart, so every start installs a fresh listener that replaces the old one.
        actionBarView.setOnClickListener {
            val actionBarUrl = requireArguments().getString("action_bar_url", "")
            // A bar without a URL, or without text, opens nothing when tapped.
            if (actionBarUrl.isNotEmpty() && requireArguments().getString("action_bar_text", "").isNotEmpty())
                startActivity(BrowserActivity.newIntent(requireContext(), Uri.parse(actionBarUrl)))
        }
    }

    companion object {
        /**
         * The bundle holds "item_number", "image_url", "type", "action_bar_text" and
         * "action_bar_url".
         */
        fun newInstance(bundle: Bundle): TrackConfirmationFragment {
            // Setting the arguments here is what lets requireArguments in onViewCreated and
            // onStart succeed.
            return TrackConfirmationFragment().apply {
                arguments = bundle
            }
        }
    }
}
