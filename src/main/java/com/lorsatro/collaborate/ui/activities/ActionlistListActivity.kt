package com.lorsatro.collaborate.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.ui.fragments.ActionlistListFragment

/**
 * Hosts the favourite and featured action lists. The fragment sets its own title and back button
 * when its host is this activity.
 */
class ActionlistListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragmentVisibility()
        if (savedInstanceState == null) {
            // Every intent extra becomes the fragment's bundle: "intent_content_type",
            // "intent_title" and "intent_options" are read there. newIntent adds none, so callers
            // supply them.
            val fragment = ActionlistListFragment.newInstance(intent.extras ?: Bundle())
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }
    }

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, ActionlistListActivity::class.java)
        }
    }
}
