/*
 * Shows a single journal entry taken from the activity-scoped ContentViewModel, with one row for
 * each question slot that has a question or an answer. onViewCreated styles the screen, sets a
 * fixed title and subscribes. Each emitted entry is drawn by updateUI, which rebuilds the answer
 * rows from scratch.
 */
package com.lorsatro.collaborate.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.JournalEntry
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.setBottomBorderBackground
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setGradientBackground
import com.lorsatro.collaborate.viewmodels.ContentViewModel

/**
 * One journal entry: its title and date, then each question with the member's answer.
 */
class CourseJournalEntryFragment : Fragment() {

    private lateinit var titleTextView: TextView
    private lateinit var dateTextView: TextView
    private lateinit var answersLayout: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_course_journal_entry, container, false)
        titleTextView = view.findViewById(R.id.title)
        dateTextView = view.findViewById(R.id.date)
        answersLayout = view.findViewById(R.id.answers_layout)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the "switch_app" preference is on, the scroll view, the title bar and the title
        // text get the alternate styling.
        if (UserPreferences.getBooleanPreference("switch_app")) {
            requireView().findViewById<View>(R.id.scroll_view).setGradientBackground()
            requireView().findViewById<View>(R.id.titlebar).setBottomBorderBackground()
            titleTextView.setDarkTextColor()
        }
        (activity as BaseActivity).drawer.showBackButton(true)
        // The title comes from resources, not from the entry, and is also sent as the analytics
        // screen name.
        val title = getString(R.string.actionbar_course_journal_entry_text)
        (requireActivity() as BaseActivity).setCurrentScreenEventForAnalytics(title)
        (activity as BaseActivity).supportActionBar?.title = title

        // The activity puts the selected entry into its ContentViewModel before showing this.
        val contentViewModel = ViewModelProvider(requireActivity())[ContentViewModel::class.java]
        // The view model is scoped to the activity, so this sees the value the activity set. The
        // cast fails if it holds anything other than a JournalEntry.
        contentViewModel.mContent.observe(viewLifecycleOwner) {
            updateUI(it as JournalEntry)
        }
    }

    private fun updateUI(journalEntry: JournalEntry) {
        titleTextView.text = journalEntry.title
        dateTextView.text = journalEntry.date
        // Old rows are cleared first, so a second emitted entry replaces the rows instead of
        // adding to them.
        answersLayout.removeAllViews()
        // The two lists share positions: questions[i] pairs with answers[i] for the five slots.
        val questions = listOf(journalEntry.question1, journalEntry.question2, journalEntry.question3,
            journalEntry.question4, journalEntry.question5)
        val answers = listOf(journalEntry.answer1, journalEntry.answer2, journalEntry.answer3,
            journalEntry.answer4, journalEntry.answer5)
        questions.forEachIndexed { index, question ->
            if (question.isEmpty() && answers[index].isEmpty()) {
                return@forEachIndexed
            }
            val answerView = layoutInflater.inflate(R.layout.list_item_journal_answer, answersLayout, false)
            answerView.findViewById<TextView>(R.id.question).text = question
            answerView.findViewById<TextView>(R.id.answer).text =
                answers[index].ifEmpty { getString(R.string.journal_no_answer_text) }
            answersLayout.addView(answerView)
        }
    }

    companion object {

        /**
         * Takes no arguments, because the entry comes from the activity's ContentViewModel.
         */
        fun newInstance(): CourseJournalEntryFragment {
            return CourseJournalEntryFragment()
        }
    }
}
