package com.lorsatro.collaborate.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.Course
import com.lorsatro.collaborate.data.Track
import com.lorsatro.collaborate.data.TrackOffer
import com.lorsatro.collaborate.ui.fragments.TrackConfirmationFragment
import com.lorsatro.collaborate.ui.fragments.TrackListFragment
import com.lorsatro.collaborate.ui.fragments.TrackNowFragment
import com.lorsatro.collaborate.ui.fragments.TrackOfferFragment
import com.lorsatro.collaborate.ui.fragments.TrackUpdateMessageFragment
import com.lorsatro.collaborate.ui.fragments.UnlockConfirmationFragment
import com.lorsatro.collaborate.viewmodels.ContentViewModel

/**
 * The tracking screen (TrackNowFragment) and the screens its results lead to, each pushed onto
 * the back stack.
 */
class TrackNowActivity : BaseActivity(), TrackListFragment.Callbacks {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragmentVisibility()
        if (savedInstanceState == null) {
            val fragment = TrackNowFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }
    }

    /**
     * The bundle holds "intent_tracks" (ArrayList<Track>, empty when the item has no track yet).
     * The number typed on the tracking screen goes along as "item_number", for starting a track.
     */
    fun showTrackList(bundle: Bundle) {
        val itemIdEditText = findViewById<EditText>(R.id.itemIdET)
        if (itemIdEditText != null)
            bundle.putString("item_number", itemIdEditText.text.toString())
        val fragment = TrackListFragment.newInstance(bundle)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    fun showOffer(offer: TrackOffer) {
        val fragment = TrackOfferFragment.newInstance(bundleOf("intent_offer" to offer))
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * The course goes along as "intent_course", so the confirmation offers a way into it.
     */
    fun showUnlockConfirmation(bundle: Bundle, course: Course) {
        bundle.putParcelable("intent_course", course)
        showUnlockConfirmation(bundle)
    }

    /**
     * The bundle holds "message", "headline", "image_url" and "video_url".
     */
    fun showUnlockConfirmation(bundle: Bundle) {
        val fragment = UnlockConfirmationFragment.newInstance(bundle)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * The confirmation takes the place of the update screen that asks for it, so back returns to
     * the track list rather than to the finished update.
     */
    fun showConfirmation(bundle: Bundle) {
        supportFragmentManager.popBackStack()
        val fragment = TrackConfirmationFragment.newInstance(bundle)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * TrackUpdateMessageFragment reads the picked track from the activity's ContentViewModel.
     */
    override fun onTrackSelected(track: Track) {
        val contentViewModel = ViewModelProvider(this)[ContentViewModel::class.java]
        contentViewModel.setContent(track)
        val fragment = TrackUpdateMessageFragment.newInstance()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, TrackNowActivity::class.java)
        }
    }
}
