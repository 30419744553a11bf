/*
 * Builds a read-only list of answers from the local Realm database. Each ActionlistRecord holds
 * one list's five questions and an archive of days, and every archived day becomes one row with
 * the list's title, the day's date and a text of answer lines. The rows are sorted by date, newest
 * first, and shown through a RecyclerView in the fragment_base_list layout; when there are no
 * rows, an empty message shows instead.
 */
package com.lorsatro.collaborate.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ActionlistRecord
import com.lorsatro.collaborate.realm
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setLightBackgroundColor
import com.lorsatro.collaborate.utilities.setMediumTextColor
import io.realm.kotlin.ext.query

/**
 * The answers to the action lists' questions that are kept on the device (ActionlistRecord and
 * its archive, one entry per list and day), newest first.
 */
class ActionlistJournalEntriesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragmentVisibility()
        val container = findViewById<FrameLayout>(R.id.fragment_container)
        // Inflated straight into fragment_container, with no fragment in between.
        val view = layoutInflater.inflate(R.layout.fragment_base_list, container, false)
        // Nothing to fetch from the server, so there is no pull to refresh.
        view.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isEnabled = false
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        val emptyTextView = view.findViewById<TextView>(R.id.empty)
        container.addView(view)

        drawer.showBackButton(true)
        // Uses the journal entries label from the app setup, or the default title when none is
        // stored.
        val title = UserPreferences.getPreference("journal_entry_name_key")
            .ifEmpty { getString(R.string.actionbar_actionlist_journal_entries_text) }
        setCurrentScreenEventForAnalytics(title)
        supportActionBar?.title = title

        // Nothing can save answers while this screen shows, so the entries are read once.
        val entries = mutableListOf<JournalEntryRow>()
        for (record in realm.query<ActionlistRecord>().find()) {
            val questions = listOf(record.question1, record.question2, record.question3, record.question4, record.question5)
            // One row per archived day, so a record with three archived days gives three rows.
            for (day in record.archive) {
                val answers = listOf(day.answer1, day.answer2, day.answer3, day.answer4, day.answer5)
                val lines = mutableListOf<String>()
                // Answers pair with questions by index, and an empty answer drops its line; for
                // example, if only answers 1 and 3 are filled, the row gets two lines.
                questions.forEachIndexed { index, question ->
                    if (answers[index].isNotEmpty()) {
                        lines.add(getString(R.string.actionlist_journal_answer_line, question, answers[index]))
                    }
                }
                // The day's items, if there are any, follow as one comma-separated line.
                if (day.items.isNotEmpty()) {
                    lines.add(getString(R.string.actionlist_journal_items_line, day.items.joinToString(", ")))
                }
                // The lines are joined with newlines into the single text that the card shows.
                entries.add(JournalEntryRow(record.title, day.date, lines.joinToString("\n")))
            }
        }
        // Dates are "yyyy-MM-dd HH:mm", so they sort as text.
        entries.sortByDescending { it.date }
        // The list is hidden, not left empty, so that only the message shows.
        if (entries.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyTextView.text = getString(R.string.no_actionlist_journal_entries_text)
            emptyTextView.visibility = View.VISIBLE
        } else {
            recyclerView.adapter = JournalEntryAdapter(entries)
        }
    }

    /**
     * One display row, built once in onCreate and not changed afterwards.
     */
    private class JournalEntryRow(val title: String, val date: String, val text: String)

    private class JournalEntryHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val titleTextView: TextView = itemView.findViewById(R.id.title)
        private val dateTextView: TextView = itemView.findViewById(R.id.date)
        private val noteTextView: TextView = itemView.findViewById(R.id.note)

        fun bind(entry: JournalEntryRow) {
            // Recolours each bound card when the switch_app preference is on; when it is off, the
            // layout's own colours stay.
            if (UserPreferences.getBooleanPreference("switch_app")) {
                setLightBackgroundColor(itemView.findViewById(R.id.card_view))
                setDarkTextColor(titleTextView)
                setMediumTextColor(dateTextView)
                setMediumTextColor(noteTextView)
            }
            titleTextView.text = entry.title
            dateTextView.text = entry.date
            noteTextView.text = entry.text
        }
    }

    /**
     * An inner class, so that it can use the activity's layoutInflater.
     */
    private inner class JournalEntryAdapter(var entries: List<JournalEntryRow>) :
        RecyclerView.Adapter<JournalEntryHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JournalEntryHolder {
            val view = layoutInflater.inflate(R.layout.list_item_actionlist_journal_entry, parent, false)
            return JournalEntryHolder(view)
        }

        override fun getItemCount(): Int {
            return entries.size
        }

        override fun onBindViewHolder(holder: JournalEntryHolder, position: Int) {
            holder.bind(entries[position])
        }
    }

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, ActionlistJournalEntriesActivity::class.java)
        }
    }
}
