/*
 * Lists the member's journal entries for one course and lets each be opened or deleted. The
 * fragment-scoped JournalEntryViewModel does the requests. onViewCreated starts the first fetch
 * and observes both the list and the delete result, a swipe refetches, and a confirmed delete
 * reloads the list when it succeeds. A loading dialog is shown before the first fetch and before
 * each delete. Tapping a row hands the entry to the hosting activity through Callbacks, so the
 * host must implement Callbacks and be a BaseActivity.
 */
package com.lorsatro.collaborate.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.JournalEntry
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.utilities.AlertDialogHelper
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.getQueryOptions
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setLightBackgroundColor
import com.lorsatro.collaborate.utilities.setMediumTextColor
import com.lorsatro.collaborate.utilities.displayRequestError
import com.lorsatro.collaborate.viewmodels.JournalEntryViewModel

/**
 * The member's journal entries of one course ("intent_options" holds "course_id"). An entry can
 * be opened or deleted.
 */
class CourseJournalEntryListFragment : Fragment() {

    /**
     * The hosting activity implements this. onAttach casts the context to it, so a host without it
     * fails at attach time.
     */
    interface Callbacks {
        fun onItemSelected(journalEntry: JournalEntry)
    }

    private var callbacks: Callbacks? = null
    /**
     * The view model is created on first use and scoped to the fragment, so it and its LiveData
     * outlive a recreated view.
     */
    private val journalEntryViewModel: JournalEntryViewModel by lazy {
        ViewModelProvider(this)[JournalEntryViewModel::class.java]
    }
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyTextView: TextView

    /**
     * The list is requested once per fragment; a recreated view gets the last result again.
     */
    private var firstQuery = true

    /**
     * Set when the member deletes an entry, so a result replayed to a recreated view is not
     * handled twice.
     */
    private var isDeleting = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        callbacks = context as Callbacks
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_base_list, container, false)
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer)
        recyclerView = view.findViewById(R.id.recycler_view)
        emptyTextView = view.findViewById(R.id.empty)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BaseActivity).drawer.showBackButton(true)
        // A non-empty "journal_entry_name_key" preference names the screen. Otherwise the default
        // resource title is used.
        val title = UserPreferences.getPreference("journal_entry_name_key")
            .ifEmpty { getString(R.string.actionbar_course_journal_entries_text) }
        (requireActivity() as BaseActivity).setCurrentScreenEventForAnalytics(title)
        (activity as BaseActivity).supportActionBar?.title = title

        if (firstQuery) {
            firstQuery = false
            UtilMethods.showLoading(requireContext())
            makeAPICall()
        }

        // Every result stops the swipe spinner, and LOADING only prints. ERROR and SUCCESS both
        // hide the loading dialog.
        journalEntryViewModel.journalEntryListLiveData.observe(viewLifecycleOwner) { payload ->
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }
            when (payload.status) {
                ApiPayload.Status.LOADING -> println("Data is loading...")
                ApiPayload.Status.ERROR -> {
                    UtilMethods.hideLoading()
                    requireActivity().displayRequestError(TAG, payload.exception, R.string.content_get_error)
                }
                ApiPayload.Status.SUCCESS -> {
                    UtilMethods.hideLoading()
                    // A null list is treated as empty. A non-empty list gets a new adapter each
                    // time instead of updating the old one.
                    val entries = payload.data ?: emptyList()
                    if (entries.isNotEmpty()) {
                        recyclerView.visibility = View.VISIBLE
                        emptyTextView.visibility = View.GONE
                        recyclerView.adapter = JournalEntryAdapter(entries)
                    } else {
                        recyclerView.visibility = View.GONE
                        emptyTextView.text = getString(R.string.no_journal_entries_text)
                        emptyTextView.visibility = View.VISIBLE
                    }
                }
            }
        }

        journalEntryViewModel.deleteJournalEntryLiveData.observe(viewLifecycleOwner) { payload ->
            if (!isDeleting || payload.status == ApiPayload.Status.LOADING) {
                return@observe
            }
            isDeleting = false
            UtilMethods.hideLoading()
            if (payload.status == ApiPayload.Status.ERROR) {
                requireActivity().displayRequestError(TAG, payload.exception, R.string.journal_entry_delete_error)
            } else {
                UtilMethods.showToast(requireContext(), getString(R.string.journal_entry_deleted_msg))
                // Reloads the list, so it shows what the server now holds.
                makeAPICall()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The listener is set in onStart. Without a connection the spinner is stopped right away,
        // because no result will arrive to stop it.
        swipeRefreshLayout.setOnRefreshListener {
            if (UtilMethods.isConnectedToInternet(requireContext())) {
                makeAPICall()
            } else {
                UtilMethods.showLongToast(requireContext(), getString(R.string.error_no_connection))
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    /** Asks for the entries of the course named in "intent_options". */
    private fun makeAPICall() {
        journalEntryViewModel.fetchJournalEntries(getQueryOptions(requireArguments()))
    }

    /**
     * Nothing is sent until the positive button is pressed, and the negative button only closes
     * the dialog. The request carries just the entry's id.
     */
    private fun confirmDelete(journalEntry: JournalEntry) {
        AlertDialogHelper(
            requireContext(),
            getString(R.string.journal_entry_delete_title),
            getString(R.string.journal_entry_delete_message)
        ).apply {
            positiveButton(R.string.journal_entry_delete_btn) {
                // Set before the request, so the delete observer accepts the result that follows.
                isDeleting = true
                UtilMethods.showLoading(requireContext())
                journalEntryViewModel.deleteJournalEntry(mapOf("id" to journalEntry.id))
            }
            negativeButton(R.string.journal_entry_cancel_btn) {}
        }.create().show()
    }

    /**
     * One list row. RecyclerView reuses holders, so bind reassigns journalEntry, and both click
     * handlers act on whichever entry is bound at the moment of the tap.
     */
    private inner class JournalEntryHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        private val titleTextView: TextView = itemView.findViewById(R.id.title)
        private val dateTextView: TextView = itemView.findViewById(R.id.date)
        private val noteTextView: TextView = itemView.findViewById(R.id.note)
        private val deleteButton: Button = itemView.findViewById(R.id.delete_button)
        private lateinit var journalEntry: JournalEntry

        init {
            itemView.setOnClickListener(this)
            // The listeners are set once, when the holder is made. They read journalEntry when
            // tapped, and bind has set it before the row shows.
            deleteButton.setOnClickListener { confirmDelete(journalEntry) }
        }

        fun bind(item: JournalEntry) {
            journalEntry = item
            // When "switch_app" is on, the card and the texts get the alternate colours on every
            // bind.
            if (UserPreferences.getBooleanPreference("switch_app")) {
                setLightBackgroundColor(itemView.findViewById(R.id.card_view))
                setDarkTextColor(titleTextView)
                setMediumTextColor(dateTextView)
                setMediumTextColor(noteTextView)
            }
            titleTextView.text = item.title
            // The preview uses the first non-empty answer. Example: answers "", "b", "c" preview
            // "b", and all-empty answers give "".
            dateTextView.text = item.date
            // The first answer given, as a preview of the entry.
            noteTextView.text = listOf(item.answer1, item.answer2, item.answer3, item.answer4, item.answer5)
                .firstOrNull { it.isNotEmpty() } ?: ""
        }

        override fun onClick(v: View) {
            callbacks?.onItemSelected(journalEntry)
        }
    }

    /**
     * Holds the list it was built with. A new result replaces the whole adapter rather than
     * changing entries.
     */
    private inner class JournalEntryAdapter(var entries: List<JournalEntry>) : RecyclerView.Adapter<JournalEntryHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JournalEntryHolder {
            val view = layoutInflater.inflate(R.layout.list_item_journal_entry, parent, false)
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

        private const val TAG = "CourseJournalEntryListFragment"

        /**
         * The bundle holds "intent_options" with the course's "course_id".
         */
        fun newInstance(bundle: Bundle): CourseJournalEntryListFragment {
            // The bundle becomes the arguments that makeAPICall reads through getQueryOptions on
            // every fetch.
            val fragment = CourseJournalEntryListFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
