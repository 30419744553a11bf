package com.lorsatro.collaborate.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.ui.fragments.ActionlistListFragment
import com.lorsatro.collaborate.utilities.UserPreferences

/**
 * The action lists opened from the drawer.
 */
class ActionlistTabActivity : BaseActivity() {

    /**
     * Read by ActionlistListFragment: while true, the next list it receives puts featured lists
     * first, and the fragment then sets it to false, so later refreshes sort subscribed lists
     * first.
     */
    var isFeatured = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragmentVisibility()
        // The feature label from the app setup, or the default title when the setup has none.
        val title = UserPreferences.getPreference("actionlist_name_key")
            .ifEmpty { getString(R.string.actionbar_actionlist_text) }
        setCurrentScreenEventForAnalytics(title)
        supportActionBar?.title = title
        if (savedInstanceState == null) {
            val bundle = Bundle().apply {
                putInt("intent_content_type", 4)
            }
            val fragment = ActionlistListFragment.newInstance(bundle)
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }
    }

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, ActionlistTabActivity::class.java)
        }
    }
}
