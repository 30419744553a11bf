/*
 * Shows a pull-to-refresh list of events fetched through EventViewModel, and switches between the
 * list and an empty-state message. onCreateView binds the views, and onViewCreated starts a fetch
 * and observes the view model's LiveData. Each payload from that LiveData drives the loading,
 * error or success handling. Query options come from the fragment arguments only when they hold an
 * "intent_options" key. Each row binds one Event, and tapping it opens EventActivity with that
 * event.
 */
package com.lorsatro.collaborate.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Event
import com.lorsatro.collaborate.ui.activities.EventActivity
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayErrorMessage
import com.lorsatro.collaborate.utilities.getQueryOptions
import com.lorsatro.collaborate.utilities.setDarkBackgroundColor
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setGradientBackground
import com.lorsatro.collaborate.utilities.setLightTextColor
import com.lorsatro.collaborate.utilities.setMediumTextColor
import com.lorsatro.collaborate.viewmodels.EventViewModel
import retrofit2.HttpException

/**
 * Used only as the log tag when an HTTP failure is logged.
 */
private const val TAG: String = "EventListFragment"

class EventListFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var emptyTextView: TextView

    /**
     * ViewModelProvider(this) scopes the view model to this fragment; it is created on first
     * access and reused while the fragment's ViewModelStore lives.
     */
    private val eventViewModel: EventViewModel by lazy {
        ViewModelProvider(this).get(EventViewModel::class.java)
    }

    companion object {
        /**
         * The bundle becomes the fragment's arguments, which makeAPICall reads later; include
         * "intent_options" to pass query options to the fetch.
         */
        fun newInstance(bundle: Bundle): EventListFragment {
            val fragment = EventListFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_base_list, container, false)
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer)
        recyclerView = view.findViewById(R.id.recycler_view)
        emptyTextView = view.findViewById(R.id.empty)
        recyclerView.layoutManager = LinearLayoutManager(context)
        emptyTextView.text = getString(R.string.no_events_text)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fetch starts before the observer is attached; LiveData still delivers the latest
        // payload once observation begins, and a new fetch runs every time the view is recreated.
        makeAPICall()
        // Binding to viewLifecycleOwner drops the observer when the view is destroyed, so it never
        // touches the lateinit views of an old layout.
        eventViewModel.eventListLiveData.observe(viewLifecycleOwner, { payload ->
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }
            if (payload.status == ApiPayload.Status.LOADING) {
                System.out.println("Data is loading...")
                // The loading indicator shown here is dismissed by hideLoading in both the ERROR
                // and the SUCCESS branch.
                UtilMethods.showLoading(requireContext())
            } else if (payload.status == ApiPayload.Status.ERROR) {
                UtilMethods.hideLoading()
                val exception = payload.exception

                // HTTP failures log their status code and message and show the generic error
                // title; every other exception gets the unexpected-error title.
                if (exception is HttpException) {
                    exception.printStackTrace()
                    val code = exception.code()
                    val msg = exception.message() ?: ""
                    UtilMethods.printLogInfo(TAG, "Fetched Failed: $code  $msg ")
                    displayErrorMessage(
                        requireActivity(),
                        getString(R.string.error_title),
                        getString(R.string.content_get_error)
                    )
                } else {
                    // An ERROR payload must carry a non-null exception, or the !! throws here.
                    exception!!.printStackTrace()
                    displayErrorMessage(
                        requireActivity(),
                        getString(R.string.unexpected_error_title),
                        getString(R.string.content_get_error)
                    )
                }
            } else if (payload.status == ApiPayload.Status.SUCCESS) {

                UtilMethods.hideLoading()
                // A SUCCESS payload must carry non-null data, or the !! throws here.
                val events = payload.data!!
                if (events.isNotEmpty()) {
                    recyclerView.visibility = View.VISIBLE
                    emptyTextView.visibility = View.GONE
                    // Each success builds a new adapter, so the whole previous list is replaced
                    // rather than updated in place.
                    val adapter = EventAdapter(events)
                    recyclerView.adapter = adapter
                } else {
                    recyclerView.visibility = View.GONE
                    emptyTextView.text = getString(R.string.no_events_text)
                    emptyTextView.visibility = View.VISIBLE
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // The listener is set in onStart and is set again on each restart. When the device is
        // offline no payload will arrive to clear the spinner, so that branch stops it directly.
        swipeRefreshLayout.setOnRefreshListener {
            if (!UtilMethods.isConnectedToInternet(requireContext())) {
                UtilMethods.showLongToast(requireContext(), getString(R.string.error_no_connection))
                swipeRefreshLayout.isRefreshing = false
            } else {
                makeAPICall()
            }
        }
    }

    /**
     * Helper function to call the viewModel to get data for the Recycler View adapter.
     */
    private fun makeAPICall() {
        // Checking for null first avoids requireArguments throwing when no bundle was given.
        // Without the key, the fetch gets an empty map and so runs with no query options.
        if (arguments != null && requireArguments().containsKey("intent_options")) {
            val args = requireArguments()
            val queryOptions = getQueryOptions(args)
            eventViewModel.fetchEvents(queryOptions)
        } else {
            eventViewModel.fetchEvents(LinkedHashMap())
        }
    }

    /**
     *  Fetches the data provided to the adapter - [events], creates the ViewHolder - [EventHolder],
     *  and binds each item of data to a EventHolder.
     */
    private inner class EventAdapter(var events: List<Event>) :
        RecyclerView.Adapter<EventHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventHolder {
            val view = layoutInflater.inflate(R.layout.list_item_event, parent, false)
            return EventHolder(view)
        }

        override fun getItemCount(): Int {
            return events.size
        }

        override fun onBindViewHolder(holder: EventHolder, position: Int) {
            val event = events[position]
            holder.bind(event)
        }
    }

    /**
     * Holds the view for an individual list item - Event, in the recycler view.
     */
    private inner class EventHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {

        /**
         * The views are looked up once per holder and reused each time RecyclerView rebinds the
         * recycled row.
         */
        private val nameTextView: TextView = itemView.findViewById(R.id.name)
        private val descrTextView: TextView = itemView.findViewById(R.id.descr)
        private val timeLocationTextView: TextView = itemView.findViewById(R.id.time_location)
        private val monthTextView: TextView = itemView.findViewById(R.id.month)
        private val dayTextView: TextView = itemView.findViewById(R.id.day)
        private val dayView: View = itemView.findViewById(R.id.day_LL)
        /**
         * Assigned in bind before the row is shown; onClick reads it to send the tapped event.
         */
        private lateinit var event: Event

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * Binds this view to the event provided to it.
         */
        fun bind(event: Event) {
            this.event = event

            /**
             * When the switch_app preference is set, apply the alternate colours
             */
            if (UserPreferences.getBooleanPreference("switch_app")) {
                // The preference is read on every bind. The alternate colours are applied only
                // when it is true, and nothing here sets colours when it is false.
                val mainLayout: View = itemView.findViewById(R.id.gradient_LL)
                setGradientBackground(mainLayout)
                setMediumTextColor(monthTextView)
                setDarkBackgroundColor(dayView)
                setLightTextColor(dayTextView)
                setDarkTextColor(nameTextView)
                setMediumTextColor(timeLocationTextView)
            }

            dayTextView.text = event.day.toString()
            monthTextView.text = event.month
            nameTextView.text = event.name
            descrTextView.text = event.descr
            // The event_list_line format string gets the event's time first and its location
            // second.
            val timeAndLocationStr = String.format(
                getString(R.string.event_list_line), event.time, event.location
            )
            timeLocationTextView.text = timeAndLocationStr
        }

        override fun onClick(v: View?) {
            // The Event goes in as an extra, so EventActivity reads it back under "intent_event",
            // with 4 passed under "intent_content_type".
            val intent = EventActivity.newIntent(requireActivity())
            intent.putExtra("intent_event", event)
            intent.putExtra("intent_content_type", 4)
            startActivity(intent)
        }
    }

}
