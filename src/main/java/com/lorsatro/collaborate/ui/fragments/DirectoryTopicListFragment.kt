/*
 * Shows topics fetched through TopicViewModel, with a search box that filters the current list.
 * makeAPICall chooses fetchTopic when the query options include intent_id and fetchTopics
 * otherwise. Two observers handle the results: topicListLiveData delivers a list that fills topics
 * and filteredTopics, and topicLiveData delivers one Topic shown on its own. When the single fetch
 * fails with 401 or 404 for content type 1, that favourite can be removed from preferences before
 * going back. The search view, created in onCreateOptionsMenu, rebuilds filteredTopics from topics
 * on every query change, and the host must be a BaseActivity.
 */
package com.lorsatro.collaborate.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Topic
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.adapters.TopicAdapter
import com.lorsatro.collaborate.utilities.AlertDialogHelper
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayErrorMessage
import com.lorsatro.collaborate.utilities.getQueryOptions
import com.lorsatro.collaborate.utilities.hideKeyboard
import com.lorsatro.collaborate.utilities.setMediumBackgroundColor
import com.lorsatro.collaborate.viewmodels.TopicViewModel

import retrofit2.HttpException


private const val TAG = "DirectoryListFragment"

class DirectoryTopicListFragment : Fragment() {

    private lateinit var searchView: SearchView
    /**
     * Fragment-scoped TopicViewModel; both observers below read its LiveData.
     */
    private val directoryListViewModel: TopicViewModel by lazy {
        ViewModelProvider(this)[TopicViewModel::class.java]
    }
    /**
     * Full result of the latest list fetch. The search filter reads it and never modifies it.
     */
    private var topics = ArrayList<Topic>()
    /**
     * Filtered view of topics. It is cleared and refilled in place, and this same instance is
     * passed to each list and search TopicAdapter.
     */
    private var filteredTopics = ArrayList<Topic>()
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyTextView: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Required for onCreateOptionsMenu, which builds the search view.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_base_list, container, false)
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer)
        recyclerView = view.findViewById(R.id.recycler_view)
        emptyTextView = view.findViewById(R.id.empty)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val drawer = (activity as BaseActivity).drawer
        // The cast requires a BaseActivity host.
        drawer.showBackButton(true)

        // Types 1 and 2 get fixed titles. Any other value, including a missing key read as 0, uses
        // the directory preference, then the directory argument, and ends as an empty title if
        // both are absent.
        val intentContentType: Int = requireArguments().getInt("intent_content_type")
        val actionBarTitle: String = when (intentContentType) {
            // favorite list
            1 -> {
                getString(R.string.actionbar_directory_favorite_list_text)
            }

            // featured content
            2 -> {
                getString(R.string.actionbar_featured_content_text)
            }

            else -> {
                var directory: String = UserPreferences.getPreference("directory")
                if (directory.isEmpty()) {
                    directory = requireArguments().getString("directory") ?: ""
                }
                directory
            }
        }

        (requireActivity() as BaseActivity).setCurrentScreenEventForAnalytics(actionBarTitle)
        (activity as BaseActivity).supportActionBar?.title = actionBarTitle

        // Runs on every view creation, so coming back to this fragment refetches and shows the
        // loading indicator again.
        UtilMethods.showLoading(requireContext())
        makeAPICall()

        val topicListLiveData = directoryListViewModel.topicListLiveData
        topicListLiveData.observe(viewLifecycleOwner) { payload ->
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }

            if (payload.status == ApiPayload.Status.LOADING) {
                println("Data is loading...")
            } else if (payload.status == ApiPayload.Status.ERROR) {
                UtilMethods.hideLoading()
                if (payload.exception is HttpException) {
                    val errorCode = payload.exception.code()
                    payload.exception.printStackTrace()
                    val errorMessage = payload.exception.message() ?: ""
                    UtilMethods.printLogInfo(TAG, "Fetched Failed: $errorCode  $errorMessage ")
                    displayErrorMessage(
                        requireActivity(),
                        getString(R.string.error_title),
                        getString(R.string.content_get_error)
                    )
                } else {
                    payload.exception!!.printStackTrace()

                    displayErrorMessage(
                        requireActivity(),
                        getString(R.string.unexpected_error_title),
                        getString(R.string.content_get_error)
                    )
                }
            } else if (payload.status == ApiPayload.Status.SUCCESS) {
                UtilMethods.hideLoading()
                if (payload.data!!.isNotEmpty()) {

                    // topics gets a fresh copy of the data and filteredTopics is reset to all of
                    // it, so any earlier search filter is dropped on each successful fetch.
                    topics = ArrayList(payload.data)

                    filteredTopics.clear()
                    filteredTopics.addAll(topics)

                    recyclerView.visibility = View.VISIBLE
                    emptyTextView.visibility = View.GONE

                    // List results pass false and true; the single-topic observer passes true and
                    // true, and the search listeners use the constructor defaults.
                    val mAdapter = TopicAdapter(filteredTopics, false, true)
                    recyclerView.adapter = mAdapter

                } else {
                    recyclerView.visibility = View.GONE
                    emptyTextView.visibility = View.VISIBLE

                    // Type 6 gets the businesses wording; any other type, or a missing one read as
                    // -1, gets the topics wording.
                    val contentType = requireArguments().getInt("intent_content_type", -1)

                    emptyTextView.text = getString(
                        if (contentType == 6)
                            R.string.no_businesses_text else R.string.no_directory_topics_list_text
                    )
                }
            }
        }

        val topicLiveData = directoryListViewModel.topicLiveData
        topicLiveData.observe(viewLifecycleOwner) { payload ->
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }

            if (payload.status == ApiPayload.Status.LOADING) {
                println("Data is loading...")
            } else if (payload.status == ApiPayload.Status.ERROR) {
                UtilMethods.hideLoading()
                if (payload.exception is HttpException) {
                    val errorCode = payload.exception.code()
                    payload.exception.printStackTrace()
                    val errorMessage = payload.exception.message() ?: ""
                    UtilMethods.printLogInfo(TAG, "Fetched Failed: $errorCode  $errorMessage ")

                    val contentType = requireArguments().getInt("intent_content_type")

                    // a missing favorite is removed locally before going back
                    if (contentType == 1
                        && (errorCode == 401 || errorCode == 404)
                    ) {
                        // The favourite is removed only when the user taps Ok. Its id comes from
                        // the intent_id query option, and a missing id passes an empty string to
                        // removeFavorite.
                        val helper = AlertDialogHelper(
                            requireContext(),
                            getString(R.string.no_content_title),
                            getString(R.string.no_favorite_list_text)
                        )
                        helper.positiveButton("Ok") {
                            val options = requireArguments().getQueryOptions()
                            UserPreferences.removeFavorite(options["intent_id"] ?: "")
                            (requireActivity() as BaseActivity).backPressed()
                        }
                        helper.create().show()
                    } else {
                        displayErrorMessage(
                            requireActivity(),
                            getString(R.string.error_title),
                            getString(R.string.content_get_error)
                        )
                    }
                } else {
                    payload.exception!!.printStackTrace()

                    displayErrorMessage(
                        requireActivity(),
                        getString(R.string.unexpected_error_title),
                        getString(R.string.content_get_error)
                    )
                }
            } else if (payload.status == ApiPayload.Status.SUCCESS) {
                UtilMethods.hideLoading()
                // listOf always yields exactly one element, so a null data value shows a single
                // default Topic row.
                listOf(payload.data ?: Topic()).let {

                    if (it.isNotEmpty()) {
                        recyclerView.visibility = View.VISIBLE
                        emptyTextView.visibility = View.GONE

                        // The single topic is not stored in topics, so the search box filters only
                        // what the last list fetch returned.
                        val mAdapter = TopicAdapter(ArrayList(it), true, true)
                        recyclerView.adapter = mAdapter

                    } else {
                        recyclerView.visibility = View.GONE
                        emptyTextView.visibility = View.VISIBLE

                        emptyTextView.text = getString(R.string.no_favorite_list_text)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // When offline, the spinner just stops. Otherwise the search view is collapsed before
        // refetching, which needs onCreateOptionsMenu to have run first, because searchView is
        // lateinit.
        swipeRefreshLayout.setOnRefreshListener {

            if (!UtilMethods.isConnectedToInternet(requireContext())) {
                UtilMethods.showLongToast(requireContext(), getString(R.string.error_no_connection))
                swipeRefreshLayout.isRefreshing = false
            } else {
                searchView.isIconified = true
                searchView.isIconified = true

                makeAPICall()
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Hides the soft keyboard as the fragment leaves its activity, as onPause also does.
        hideKeyboard(requireActivity())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.opt_search, menu)
        val searchItem = menu.findItem(R.id.menu_item_search)
        // The search item's action view must be an androidx SearchView for this cast to succeed.
        searchView = searchItem.actionView as SearchView
        searchView.queryHint = getString(R.string.directorylist_search_hint)
        searchView.setMediumBackgroundColor()
        // Both callbacks filter topics and install a new adapter over filteredTopics, or show the
        // empty text when nothing matches. Submit also hides the keyboard and returns true to mark
        // the query as handled; change returns false, leaving the SearchView its default handling.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(queryText: String): Boolean {
                Log.d(TAG, "QueryTextSubmit: $queryText")
                hideKeyboard(requireActivity())
                filterList(queryText)
                if (filteredTopics.isNotEmpty()) {
                    recyclerView.visibility = View.VISIBLE
                    emptyTextView.visibility = View.GONE

                    val mAdapter = TopicAdapter(filteredTopics)
                    recyclerView.adapter = mAdapter
                } else {
                    recyclerView.visibility = View.GONE
                    val contentType = requireArguments().getInt("intent_content_type", -1)

                    emptyTextView.text = getString(
                        if (contentType == 6)
                            R.string.no_businesses_text else R.string.no_directory_topics_list_text
                    )
                    emptyTextView.visibility = View.VISIBLE
                }
                return true
            }

            override fun onQueryTextChange(queryText: String): Boolean {
                Log.d(TAG, "QueryTextChange: $queryText")
                filterList(queryText)
                if (filteredTopics.isNotEmpty()) {
                    recyclerView.visibility = View.VISIBLE
                    emptyTextView.visibility = View.GONE

                    val mAdapter = TopicAdapter(filteredTopics)
                    recyclerView.adapter = mAdapter
                } else {
                    recyclerView.visibility = View.GONE

                    val contentType = requireArguments().getInt("intent_content_type", -1)

                    emptyTextView.text = getString(
                        if (contentType == 6)
                            R.string.no_businesses_text else R.string.no_directory_topics_list_text
                    )
                    emptyTextView.visibility = View.VISIBLE
                }
                return false
            }
        })
        // On a tap of the search icon, the keyboard is hidden only if the view still reports
        // itself as iconified.
        searchView.setOnSearchClickListener {
            if (searchView.isIconified) {
                hideKeyboard(requireActivity())
            }
        }
    }

    /**
     * The search item is consumed here; typing in its SearchView drives the filtering.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_item_search -> {
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Hides the soft keyboard whenever the fragment pauses.
        hideKeyboard(requireActivity())
    }

    /**
     * Query options with intent_id go to fetchTopic. Options without it go to fetchTopics, and
     * missing options or arguments send fetchTopics an empty map.
     */
    private fun makeAPICall() {
        arguments?.let {
            if (it.containsKey("intent_options")) {
                val options = it.getQueryOptions()
                if (options.containsKey("intent_id")) {
                    directoryListViewModel.fetchTopic(options)
                } else {
                    directoryListViewModel.fetchTopics(options)
                }
            } else {
                directoryListViewModel.fetchTopics(LinkedHashMap())
            }
        } ?: run {
            directoryListViewModel.fetchTopics(LinkedHashMap())
        }
    }

    /**
     * Builds the matches first and then copies them into filteredTopics, so that list keeps its
     * identity. An empty query restores every topic. Otherwise a topic matches when its lowercased
     * topic text contains the lowercased query; for example, "Mar" matches "Summary", because
     * "summary" contains "mar".
     */
    private fun filterList(query: String) {

        val filteredList = ArrayList<Topic>()

        if (query.isEmpty()) {
            filteredList.addAll(topics)
        } else {
            topics.forEach {
                if (it.topic.lowercase().contains(query.lowercase())) {
                    filteredList.add(it)
                }
            }
        }

        filteredTopics.clear()
        filteredTopics.addAll(filteredList)
    }

    companion object {
        /**
         * The bundle becomes the arguments. onViewCreated calls requireArguments, so the fragment
         * must get a bundle here or some other way.
         */
        fun newInstance(bundle: Bundle): DirectoryTopicListFragment {
            val directoryListFragment = DirectoryTopicListFragment()
            directoryListFragment.arguments = bundle
            return directoryListFragment
        }
    }
}
