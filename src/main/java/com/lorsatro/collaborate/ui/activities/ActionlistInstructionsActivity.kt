/*
 * Hosts CustomlistInstructionsFragment in fragment_container and passes all of the intent's extras
 * on as the fragment's arguments.
 */
package com.lorsatro.collaborate.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.ui.fragments.CustomlistInstructionsFragment

/**
 * How action lists work, opened from the action lists' menu.
 */
class ActionlistInstructionsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragmentVisibility()
        // Runs only on first creation; after recreation the fragment manager restores the
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // With no extras, the fragment gets an empty Bundle.
            val fragment = CustomlistInstructionsFragment.newInstance(intent.extras ?: Bundle())
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }
    }

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, ActionlistInstructionsActivity::class.java)
        }
    }
}
