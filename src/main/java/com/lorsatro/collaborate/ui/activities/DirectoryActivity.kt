/*
 * Hosts the directory list and, through the fragment's Callbacks, opens a directory's businesses
 * in DirectoryTopicListFragment in the same container. Each step onward replaces the fragment on
 * screen and goes on the back stack, so Back returns to the list.
 */
package com.lorsatro.collaborate.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.Directory
import com.lorsatro.collaborate.ui.fragments.DirectoryListFragment
import com.lorsatro.collaborate.ui.fragments.DirectoryTopicListFragment
import com.lorsatro.collaborate.utilities.UserPreferences

class DirectoryActivity : BaseActivity(), DirectoryListFragment.Callbacks {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragmentVisibility()
        if (savedInstanceState == null) {
            // The extras (intent_content_type 6 for the enterprise directory) are the list's
            // arguments
            val fragment = DirectoryListFragment.newInstance(intent.extras ?: Bundle())
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }
    }

    /**
     * Shows the directory's businesses, titled by its name.
     */
    override fun onDirectorySelected(directory: Directory, isEnterprise: Boolean) {
        // Puts the title under "directory" and the directory's id in the nested "intent_options"
        // bundle; content type 6 is added only for enterprise directories.
        val args = Bundle().apply {
            putString("directory", directory.name)
            if (isEnterprise) putInt("intent_content_type", 6)
            putBundle("intent_options", Bundle().apply { putString("directory_id", directory.id) })
        }
        showFragment(DirectoryTopicListFragment.newInstance(args))
    }

    /**
     * Opens the list of all enterprise businesses, where the search box filters them by name.
     */
    fun onSearchSelected() {
        val args = Bundle().apply {
            // The title is the enterprise label from the app setup, or the default title when none
            // is stored; intent_options carries enterprise "true" where a directory would carry
            // its id.
            putString("directory", UserPreferences.getPreference("enterprise_name_key").ifEmpty {
                getString(R.string.actionbar_enterprise_directory_list_text)
            })
            putInt("intent_content_type", 6)
            putBundle("intent_options", Bundle().apply { putString("enterprise", "true") })
        }
        showFragment(DirectoryTopicListFragment.newInstance(args))
    }

    /**
     * addToBackStack lets Back undo the replace and show the previous fragment again.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    companion object {

        /**
         * Put "intent_content_type" 6 for the enterprise directory.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, DirectoryActivity::class.java)
        }
    }
}
