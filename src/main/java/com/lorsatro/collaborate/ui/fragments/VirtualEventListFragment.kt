/*
 * Shows virtual events in a swipe-to-refresh RecyclerView, loading either a list or a single event
 * through VirtualEventViewModel. onViewCreated sets the action bar title from the
 * "intent_content_type" argument, starts the first fetch through makeAPICall and observes two
 * LiveData streams: one for list results and one for single-event results. Both observers stop the
 * refresh spinner, hide the loading indicator on ERROR or SUCCESS, and then either fill the
 * adapter or show an error or no-content dialog. Row taps reach the host through Callbacks, which
 * is set in onAttach and cleared in onDetach. onStart installs the pull-to-refresh listener, which
 * fetches again only when a connection is available.
 */
package com.lorsatro.collaborate.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.VirtualEvent
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.utilities.AlertDialogHelper
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayErrorMessage
import com.lorsatro.collaborate.utilities.getQueryOptions
import com.lorsatro.collaborate.utilities.loadImageFromUrl
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setLightBackgroundColor
import com.lorsatro.collaborate.utilities.setMediumTextColor
import com.lorsatro.collaborate.viewmodels.VirtualEventViewModel
import retrofit2.HttpException

/**
 * Build it through newInstance so arguments are present, because onViewCreated calls
 * requireArguments, which throws when the fragment has no arguments.
 */
class VirtualEventListFragment : Fragment() {
    /**
     * The host implements this; it receives the VirtualEvent bound to whichever row the user taps.
     */
    interface Callbacks {
        fun onEventSelected(event: VirtualEvent)
    }

    /**
     * Scoped to this fragment, so the ViewModel and its LiveData outlive view recreation, and the
     * last value is delivered again to the observers registered in onViewCreated.
     */
    private val virtualEventListViewModel by lazy {
        ViewModelProvider(this)[VirtualEventViewModel::class.java]
    }

    private lateinit var recyclerView: RecyclerView
    private var callbacks: Callbacks? = null
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Lets only the first onViewCreated of this fragment instance trigger a fetch, so a view
     * rebuilt from the back stack reuses the LiveData's last value instead of loading again.
     */
    private var firstQuery: Boolean = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement Callbacks. A context that does not implement it throws
        // ClassCastException here.
        callbacks = context as Callbacks
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_base_list, container, false)

        swipeRefreshLayout = view.findViewById(R.id.swipeContainer)

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BaseActivity).drawer.showBackButton(true)

        // Bundle.getInt returns 0 for a missing key, so an absent type falls into the else branch:
        // 1 is favorites, 2 is featured content, 3 is featured events.
        val contentType = requireArguments().getInt("intent_content_type")
        val menuTitle: String = when (contentType) {
            1 -> {
                getString(R.string.actionbar_virtual_event_favorite_list_text)
            }
            2 -> {
                getString(R.string.actionbar_featured_content_text)
            }
            3 -> {
                getString(R.string.actionbar_featured_virtual_event_list_text)
            }
            else -> {
                // A non-empty stored event name replaces the default list title; an empty one
                // keeps the string resource.
                val name = UserPreferences.getPreference("virtual_event_name_key")
                if(name.isEmpty()) {
                    getString(R.string.actionbar_virtual_event_list_text)
                } else {
                    name
                }
            }
        }

        (requireActivity() as BaseActivity).setCurrentScreenEventForAnalytics(menuTitle)
        (activity as BaseActivity).supportActionBar?.let {
            it.title = menuTitle
        }

        if(firstQuery) {
            firstQuery = false
            // The loading indicator stays up through LOADING payloads and is hidden only by the
            // ERROR and SUCCESS branches of the observers below.
            UtilMethods.showLoading(requireContext())
            makeAPICall()
        }

        // Receives results of fetchVirtualEvents, which makeAPICall uses whenever the options have
        // no "intent_id".
        virtualEventListViewModel.vEventListLiveData.observe(
            viewLifecycleOwner,
            { payload ->
                if(swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.isRefreshing = false
                }

                if (payload.status == ApiPayload.Status.LOADING) {
                    println("Data is loading...")
                } else if (payload.status == ApiPayload.Status.ERROR) {
                    UtilMethods.hideLoading()
                    // HTTP failures are logged with their status code and message before the
                    // generic error dialog is shown; any other exception gets the "unexpected"
                    // title.
                    if (payload.exception is HttpException) {
                        payload.exception.printStackTrace()
                        val errorCode = payload.exception.code()
                        val errorMessage = payload.exception.message()
                        UtilMethods.printLogInfo("VirtualEventListFragment", "Fetched Failed: $errorCode  ${errorMessage ?: ""} ")

                        displayErrorMessage(
                            requireActivity(),
                            getString(R.string.error_title),
                            getString(R.string.content_get_error)
                        )
                    } else {
                        // An ERROR payload that is not an HttpException is expected to carry its
                        // exception, since it is dereferenced with !!.
                        payload.exception!!.printStackTrace()
                        displayErrorMessage(
                            requireActivity(),
                            getString(R.string.unexpected_error_title),
                            getString(R.string.content_get_error)
                        )
                    }
                } else if (payload.status == ApiPayload.Status.SUCCESS) {
                    UtilMethods.hideLoading()
                    // A SUCCESS payload must carry data. An empty list shows the no-content dialog
                    // and leaves whatever adapter was set before.
                    if (payload.data!!.isNotEmpty()) {
                        // A new adapter replaces the old one on every successful load, including
                        // each refresh.
                        recyclerView.adapter = VirtualEventAdapter(payload.data)
                    } else {
                        displayErrorMessage(
                            requireActivity(),
                            getString(R.string.no_content_title),
                            getString(R.string.no_virtual_event_list_text)
                        )
                    }
                }
            }
        )

        // Receives results of fetchVirtualEvent, used when the options contain "intent_id".
        virtualEventListViewModel.vEventLiveData.observe(
            viewLifecycleOwner,
            { payload ->
                if(swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.isRefreshing = false
                }

                if (payload.status == ApiPayload.Status.LOADING) {
                    println("Data is loading...")
                } else if (payload.status == ApiPayload.Status.ERROR) {
                    UtilMethods.hideLoading()
                    if (payload.exception is HttpException) {
                        payload.exception.printStackTrace()
                        val errorCode = payload.exception.code()
                        val errorMessage = payload.exception.message()
                        UtilMethods.printLogInfo("VirtualEventListFragment", "Fetched Failed: $errorCode  ${errorMessage ?: ""} ")

                        val contentType = requireArguments().getInt("intent_content_type")
                        // A favorite that can no longer be fetched is dropped from the stored favorites
                        if (contentType == 1 && (errorCode == 401 || errorCode == 404)) {
                            // The favorite is removed only when the user presses Ok. For example,
                            // a 404 on a favorites screen (type 1) removes that id and goes back;
                            // the same 404 on any other type only shows the error dialog.
                            val builder = AlertDialogHelper(requireContext(), getString(R.string.no_content_title), getString(R.string.no_favorite_list_text))

                            builder.positiveButton("Ok") {
                                val bundle = requireArguments()
                                val options = bundle.getQueryOptions()
                                // With no "intent_id" in the options, an empty string is passed to
                                // removeFavorite.
                                UserPreferences.removeFavorite(options["intent_id"] ?: "")
                                (requireActivity() as BaseActivity).backPressed()
                            }
                            builder.create().show()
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
                    // No event gives an empty list, which the no-data dialog below answers.
                    val listData = listOfNotNull(payload.data)
                    if (listData.isNotEmpty()) {
                        // The single event is shown as a one-row list through the same adapter.
                        recyclerView.adapter = VirtualEventAdapter(listData)
                    } else {
                        // Unlike the list case, an empty single-event result leaves the screen
                        // once the user confirms.
                        val builder = AlertDialogHelper(requireContext(), getString(R.string.no_content_title), getString(R.string.no_virtual_event_data_text))

                        builder.positiveButton("Ok") {
                            (requireActivity() as BaseActivity).backPressed()
                        }
                        builder.create().show()
                    }
                }
            }
        )
    }

    override fun onStart() {
        super.onStart()

        // Runs on every onStart, and each call replaces the previous listener.
        swipeRefreshLayout.setOnRefreshListener {
            // When offline, it shows a toast and stops the spinner itself, because no payload will
            // arrive to clear it.
            if(!UtilMethods.isConnectedToInternet(requireContext())) {
                UtilMethods.showLongToast(requireContext(), getString(R.string.error_no_connection))
                swipeRefreshLayout.isRefreshing = false
                return@setOnRefreshListener
            }

            // The spinner is cleared by whichever observer receives the new payload.
            makeAPICall()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, row taps find callbacks null, and the safe call skips them.
        callbacks = null
    }

    /**
     * Inner class, so it can use the fragment's callbacks and getString.
     */
    private inner class VirtualEventHolder(view: View)
        : RecyclerView.ViewHolder(view), View.OnClickListener {

        /**
         * Set by bind before the row is shown; onClick reads it, so a row must be bound before it
         * can be tapped.
         */
        private lateinit var event: VirtualEvent
        private val itemImage: ImageView = itemView.findViewById(R.id.image)
        private val titleTextView: TextView = itemView.findViewById(R.id.title)
        private val noteTextView: TextView = itemView.findViewById(R.id.note)
        private val statusTextView: TextView = itemView.findViewById(R.id.status)

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(event: VirtualEvent) {
            this.event = event
            // With "switch_app" on, the card and texts get light-theme colors; otherwise the
            // layout's own colors stay.
            if (UserPreferences.getBooleanPreference("switch_app")) {
                itemView.findViewById<View>(R.id.card_view).setLightBackgroundColor()
                titleTextView.setDarkTextColor()
                noteTextView.setMediumTextColor()
                statusTextView.setMediumTextColor()
            }

            titleTextView.text = this.event.name
            noteTextView.text = this.event.note

            // The status line shows either the enrolled or the not-enrolled string, depending on
            // isEnrolled.
            if(this.event.isEnrolled) {
                statusTextView.text = getString(R.string.virtual_event_enrolled)
            } else {
                statusTextView.text = getString(R.string.virtual_event_no_enrolled)
            }

            itemImage.loadImageFromUrl(event.formatImageUrl, R.drawable.default_not_available)
        }

        /**
         * Hands the event last bound to this row to the host, if the fragment is still attached.
         */
        override fun onClick(v: View?) {
            callbacks?.onEventSelected(event)
        }
    }

    /**
     * Inner class, so it can inflate rows with the fragment's layoutInflater.
     */
    private inner class VirtualEventAdapter(var events: List<VirtualEvent>)
        : RecyclerView.Adapter<VirtualEventHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VirtualEventHolder {
            // attachToRoot is false because RecyclerView attaches item views itself.
            val view = layoutInflater.inflate(R.layout.list_item_virtual_event, parent, false)
            return VirtualEventHolder(view)
        }

        override fun getItemCount() = events.size

        override fun onBindViewHolder(holder: VirtualEventHolder, position: Int) {
            val event = events[position]
            holder.bind(event)
        }
    }

    private fun makeAPICall() {
        // Without an "intent_options" argument, all events are requested with an empty options
        // map.
        if(arguments != null && requireArguments().containsKey("intent_options")) {
            val bundle = requireArguments()
            val options = bundle.getQueryOptions()

            // The presence of "intent_id" picks the endpoint: options with an id go to
            // fetchVirtualEvent and answer on vEventLiveData, while options without one go to
            // fetchVirtualEvents and answer on vEventListLiveData.
            if(options.containsKey("intent_id")) {
                virtualEventListViewModel.fetchVirtualEvent(options)
            } else {
                virtualEventListViewModel.fetchVirtualEvents(options)
            }
        } else {
            val options: MutableMap<String, String> = mutableMapOf()
            virtualEventListViewModel.fetchVirtualEvents(options)
        }
    }

    companion object {
        /**
         * The bundle should hold "intent_content_type" for the title and may hold "intent_options"
         * for the query; it becomes the fragment's arguments, which the framework keeps across
         * recreation.
         */
        fun newInstance(bundle: Bundle): VirtualEventListFragment {
            return VirtualEventListFragment().apply {
                arguments = bundle
            }
        }
    }
}
