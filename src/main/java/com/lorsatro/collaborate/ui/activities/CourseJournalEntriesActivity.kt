package com.lorsatro.collaborate.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.JournalEntry
import com.lorsatro.collaborate.ui.fragments.CourseJournalEntryFragment
import com.lorsatro.collaborate.ui.fragments.CourseJournalEntryListFragment
import com.lorsatro.collaborate.viewmodels.ContentViewModel

/**
 * Shows a list of journal entries built from the launch intent's extras. When an entry is
 * selected, it is stored in the activity-scoped ContentViewModel and a detail fragment replaces
 * the list on the back stack, so a back press returns to the list.
 */
class CourseJournalEntriesActivity : BaseActivity(), CourseJournalEntryListFragment.Callbacks {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragmentVisibility()
        if (savedInstanceState == null) {
            // All intent extras are forwarded as the list fragment's arguments; with no extras, an
            // empty Bundle is passed.
            val fragment = CourseJournalEntryListFragment.newInstance(intent.extras ?: Bundle())
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }
    }

    override fun onItemSelected(journalEntry: JournalEntry) {
        // The entry is stored before the detail fragment is created, so that fragment can read it
        // from the shared model rather than from arguments.
        val contentViewModel = ViewModelProvider(this)[ContentViewModel::class.java]
        contentViewModel.setContent(journalEntry)
        val fragment = CourseJournalEntryFragment.newInstance()
        // With the list at the root, back first pops to the list; a second back press finds an
        // empty stack and finishes the activity.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, CourseJournalEntriesActivity::class.java)
        }
    }
}
