/*
 * Shows topics fetched through TopicViewModel in a RecyclerView, or an empty-state message when
 * there are none. onCreateView binds the views, and onViewCreated sets the action bar title from
 * the "intent_content_type" argument, starts a request and then observes two LiveData streams.
 * makeAPICall feeds exactly one of those streams: a single topic when the query options hold
 * "intent_id", a list otherwise. onStart attaches a pull-to-refresh listener that repeats the same
 * request when the device is online.
 */
package com.lorsatro.collaborate.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import com.lorsatro.collaborate.viewmodels.TopicViewModel
import retrofit2.HttpException

/**
 * Tag passed to UtilMethods.printLogInfo when a request fails with an HTTP error.
 */
private const val TAG = "TopicListFragment"

class TopicListFragment : Fragment() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyTextView: TextView

    /**
     * Created on first access, which is the makeAPICall in onViewCreated, and scoped to this
     * fragment so it survives view recreation.
     */
    private val topicListViewModel: TopicViewModel by lazy {
        ViewModelProvider(this).get(TopicViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_base_list, container, false)

        swipeRefreshLayout = view.findViewById(R.id.swipeContainer)
        // Starts with the pull gesture switched off, but both observers still clear isRefreshing
        // on every emission.
        swipeRefreshLayout.isEnabled = false

        recyclerView = view.findViewById(R.id.recycler_view)
        emptyTextView = view.findViewById(R.id.empty)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be a BaseActivity; any other host throws here.
        val baseActivity = activity as BaseActivity
        baseActivity.drawer.showBackButton(true)

        // getInt returns 0 when the key is absent, so a bundle without it falls to the else
        // branch. Example: a value of 0 with an empty "topic_name_key" preference gives the
        // generic topic-list title.
        val contentType = requireArguments().getInt("intent_content_type")
        val title = when (contentType) {
            1 -> getString(R.string.actionbar_topic_favorite_list_text)
            2 -> getString(R.string.actionbar_featured_content_text)
            3 -> getString(R.string.actionbar_featured_topic_list_text)
            else -> {
                var contentName =
                    UserPreferences.getPreference("topic_name_key")
                if (contentName.isEmpty())
                    contentName = getString(R.string.actionbar_topic_list_text)

                contentName
            }
        }

        (requireActivity() as BaseActivity).setCurrentScreenEventForAnalytics(title)

        baseActivity.supportActionBar?.title = title

        // The spinner stays up through LOADING emissions; only the ERROR and SUCCESS branches of
        // either observer hide it.
        UtilMethods.showLoading(requireContext())

        // Requested before the observers attach; LiveData still delivers the latest value once the
        // observer becomes active.
        makeAPICall()

        // Receives results from fetchTopics, the path taken when the query options have no
        // "intent_id".
        topicListViewModel.topicListLiveData.observe(viewLifecycleOwner, { payload ->
            if (swipeRefreshLayout.isRefreshing)
                swipeRefreshLayout.isRefreshing = false

            when {
                payload.status == ApiPayload.Status.LOADING -> {
                    println("Data is loading...")
                }

                payload.status == ApiPayload.Status.ERROR -> {
                    UtilMethods.hideLoading()

                    val exception = payload.exception
                    // HTTP failures carry a status code that is logged; the user sees the same
                    // generic error for every code.
                    if (exception is HttpException) {
                        exception.printStackTrace()

                        val statusCode = exception.code()
                        val errorMessage = exception.message() ?: ""
                        UtilMethods.printLogInfo(
                            TAG,
                            "Fetched Failed: $statusCode  $errorMessage "
                        )

                        displayErrorMessage(
                            requireActivity(),
                            getString(R.string.error_title),
                            getString(R.string.content_get_error)
                        )
                    } else {
                        // Relies on every ERROR payload carrying an exception; a null here throws
                        // a NullPointerException.
                        exception!!.printStackTrace()
                        displayErrorMessage(
                            requireActivity(),
                            getString(R.string.unexpected_error_title),
                            getString(R.string.content_get_error)
                        )
                    }
                }

                payload.status == ApiPayload.Status.SUCCESS -> {
                    UtilMethods.hideLoading()

                    // Relies on every SUCCESS payload carrying data; a null list would throw here.
                    val topicList = payload.data!!

                    if (topicList.isNotEmpty()) {
                        recyclerView.visibility = View.VISIBLE
                        emptyTextView.visibility = View.GONE

                        // Each emission builds a fresh adapter over a copy of the list, replacing
                        // whatever was shown before.
                        recyclerView.adapter = TopicAdapter(ArrayList(topicList))
                    } else {
                        recyclerView.visibility = View.GONE
                        emptyTextView.visibility = View.VISIBLE
                        emptyTextView.text = getString(R.string.no_topics_list_text)
                    }
                }
            }
        })

        // Receives results from fetchTopic, the path taken when the query options contain
        // "intent_id".
        topicListViewModel.topicLiveData.observe(viewLifecycleOwner, { payload ->
            if (swipeRefreshLayout.isRefreshing)
                swipeRefreshLayout.isRefreshing = false

            when {
                payload.status == ApiPayload.Status.LOADING -> {
                    println("Data is loading...")
                }

                payload.status == ApiPayload.Status.ERROR -> {
                    UtilMethods.hideLoading()

                    val exception = payload.exception
                    if (exception is HttpException) {
                        exception.printStackTrace()

                        val statusCode = exception.code()
                        val errorMessage = exception.message() ?: ""
                        UtilMethods.printLogInfo(
                            TAG,
                            "Fetched Failed: $statusCode  $errorMessage "
                        )

                        // Only the favorites screen treats 401 and 404 as a missing favorite.
                        // Example: contentType 1 with 404 shows the dialog, while contentType 2
                        // with 404 shows the generic error.
                        if ((contentType == 1)
                            && (statusCode == 401 || statusCode == 404)
                        ) {
                            val context = requireContext()
                            val helper = AlertDialogHelper(
                                context,
                                context.getString(R.string.no_content_title),
                                context.getString(R.string.no_favorite_list_text)
                            )
                            // Pressing OK removes the stored favorite for this id and leaves the
                            // screen, so the stale entry is not opened again.
                            helper.positiveButton("Ok") {
                                val optionsMap = getQueryOptions(requireArguments())
                                // A missing "intent_id" option passes an empty string to
                                // removeFavorite.
                                UserPreferences.removeFavorite(optionsMap["intent_id"] ?: "")
                                (requireActivity() as BaseActivity).backPressed()
                            }
                            helper.create().show()
                        } else
                            displayErrorMessage(
                                requireActivity(),
                                getString(R.string.error_title),
                                getString(R.string.content_get_error)
                            )
                    } else {
                        exception!!.printStackTrace()
                        displayErrorMessage(
                            requireActivity(),
                            getString(R.string.unexpected_error_title),
                            getString(R.string.content_get_error)
                        )
                    }
                }

                payload.status == ApiPayload.Status.SUCCESS -> {
                    UtilMethods.hideLoading()

                    // Null data is replaced with a default Topic, so the list built below holds
                    // one item.
                    val topic = payload.data ?: Topic()
                    val topicList = listOf(topic)

                    if (topicList.isNotEmpty()) {
                        recyclerView.visibility = View.VISIBLE
                        emptyTextView.visibility = View.GONE

                        // Unlike the list observer, this adapter is built with its second argument
                        // set to true.
                        recyclerView.adapter = TopicAdapter(ArrayList(topicList), true)
                    } else {
                        recyclerView.visibility = View.GONE
                        emptyTextView.visibility = View.VISIBLE
                        emptyTextView.text = getString(R.string.no_favorite_list_text)
                    }
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()

        // Registered in onStart, so each start replaces the previous listener.
        swipeRefreshLayout.setOnRefreshListener {

            // When offline the listener shows a toast and stops the spinner without sending a
            // request.
            if (!UtilMethods.isConnectedToInternet(requireContext())) {
                UtilMethods.showLongToast(requireContext(), getString(R.string.error_no_connection))
                swipeRefreshLayout.isRefreshing = false

                return@setOnRefreshListener
            }

            makeAPICall()
        }
    }

    private fun makeAPICall() {
        // Routing depends on the options map. Example: {"intent_id": "42"} calls fetchTopic and
        // updates topicLiveData, while a map without that key calls fetchTopics and updates
        // topicListLiveData.
        if ((arguments != null) && requireArguments().containsKey("intent_options")) {
            val queryOptions = getQueryOptions(requireArguments())

            if (queryOptions.containsKey("intent_id"))
                topicListViewModel.fetchTopic(queryOptions)
            else
                topicListViewModel.fetchTopics(queryOptions)
        } else {
            // With no "intent_options" argument, the full list is requested with an empty options
            // map.
            val queryOptions = mutableMapOf<String, String>()
            topicListViewModel.fetchTopics(queryOptions)
        }
    }

    companion object {

        /**
         * The bundle becomes the fragment's arguments. It should carry "intent_content_type" for
         * the title and may carry "intent_options" for the query.
         */
        fun newInstance(bundle: Bundle) = TopicListFragment().apply {
            arguments = bundle
        }
    }
}
