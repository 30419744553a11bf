/*
 * Shows the instructions screen for custom lists. onCreateView inflates the layout and keeps the
 * title view; onViewCreated then applies the dark styling when the "switch_app" preference is on,
 * turns on the host activity's back button, reports the screen name for analytics, sets the action
 * bar title and fills in the title text.
 */
package com.lorsatro.collaborate.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.setBottomBorderBackground
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setGradientBackground

class CustomlistInstructionsFragment : Fragment() {

    /**
     * Set in onCreateView and read in onViewCreated, which runs after it.
     */
    private lateinit var titleTextView: TextView

    companion object {
        fun newInstance(bundle: Bundle): CustomlistInstructionsFragment = CustomlistInstructionsFragment().apply {
            arguments = bundle
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_customlist_instructions, container, false)
        titleTextView = view.findViewById(R.id.title)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The same dark styling the list screen uses for its background, title bar and title.
        val isDark = UserPreferences.getBooleanPreference("switch_app")
        if (isDark) {
            val scrollView = requireView().findViewById<View>(R.id.scroll_view)
            scrollView.setGradientBackground()
            val titleToolbar = requireView().findViewById<View>(R.id.titlebar)
            titleToolbar.setBottomBorderBackground()
            titleTextView.setDarkTextColor()
        }

        (activity as BaseActivity).apply {
            // Throws if the host is not a BaseActivity.
            drawer.showBackButton(true)
            setCurrentScreenEventForAnalytics(
                getString(R.string.actionbar_customlist_instructions_text)
            )
            supportActionBar?.apply {
                title = getString(R.string.actionbar_customlist_instructions_text)
            }
        }
        // The title comes from a fixed string resource, not from the arguments.
        titleTextView.text = getString(R.string.customlist_instructions_title)
    }
}
