/*
 * Shows summits in a scrolling list that can be pulled to refresh, loading either a whole list or
 * one summit through a fragment-scoped view model. onViewCreated sets the action-bar title from
 * the content type argument, starts the first fetch once per fragment instance, and observes two
 * LiveData streams: one carrying a list and one carrying a single summit. Each payload is in a
 * loading, error or success state. Errors open dialogs, success installs a new adapter, and an
 * empty result opens a dialog whose OK goes back. The host must be a BaseActivity that implements
 * Callbacks, and tapping a row passes the summit to it.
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
import com.lorsatro.collaborate.data.Summit
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.utilities.AlertDialogHelper
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayErrorMessage
import com.lorsatro.collaborate.utilities.getQueryOptions
import com.lorsatro.collaborate.utilities.loadImageFromUrl
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setLightBackgroundColor
import com.lorsatro.collaborate.utilities.setMediumTextColor
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.viewmodels.SummitViewModel
import java.util.LinkedHashMap
import retrofit2.HttpException

class SummitListFragment: Fragment(){

    /**
     * Set in onAttach and cleared in onDetach, so row clicks reach the host only while the
     * fragment is attached.
     */
    private var callbacks: Callbacks? = null

    interface Callbacks {
        fun onSummitSelected(summit: Summit)
    }
    /**
     * Created lazily with the fragment as owner, so the same view model and its LiveData outlive
     * view re-creation and configuration changes.
     */
    private val summitListViewModel: SummitViewModel by lazy {
        ViewModelProvider(this).get(SummitViewModel::class.java)
    }
    private lateinit var recyclerView: RecyclerView
    /**
     * Lives on the fragment instance, not its view. When the view is rebuilt from the back stack,
     * no new fetch starts, and the observers get the view model's last payload again.
     */
    private var firstQuery: Boolean = true
    private lateinit var  swipeRefreshLayout: SwipeRefreshLayout

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host activity does not implement Callbacks.
        callbacks = context as Callbacks
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_base_list, container, false)
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer)

        recyclerView = view.findViewById(R.id.recycler_view)
        // A RecyclerView lays out no rows until it has a layout manager; this one gives a vertical
        // list.
        recyclerView.layoutManager = LinearLayoutManager(context)
        return view
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Configure the action bar text
        val drawer = (activity as BaseActivity).drawer
        // The activity must be a BaseActivity.
        drawer.showBackButton(true)

        var actionBarText = ""
        val args = requireArguments()
        // A missing key reads as 0 and takes the else branch. For example, 2 gives the
        // featured-content title, and 0 gives the stored summit name, or the default list title
        // when that preference is empty.
        when (args.getInt("intent_content_type")) {
            1 -> actionBarText = getString(R.string.actionbar_summit_favorite_list_text)
            2 -> actionBarText = getString(R.string.actionbar_featured_content_text)
            3 -> actionBarText = getString(R.string.actionbar_featured_summit_list_text)
            else -> actionBarText = UserPreferences.getPreference("summit_name_key").ifEmpty {
                getString(R.string.actionbar_summit_list_text)
            }
        }
        val activity = requireActivity() as BaseActivity
        // The same string serves as the analytics screen name and the visible title.
        activity.setCurrentScreenEventForAnalytics(actionBarText)
        activity.supportActionBar?.title = actionBarText

        // Only the first load shows the full-screen spinner; later refreshes rely on the swipe
        // indicator.
        if (firstQuery) {
            // Display a loading spinner
            firstQuery = false
            UtilMethods.showLoading(requireContext())
            makeAPICall()
        }
        val summitsLiveData = summitListViewModel.summitsLiveData
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // rebuilt view does not gain duplicate observers.
        summitsLiveData.observe(viewLifecycleOwner) { apiPayload ->
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }

            if (apiPayload.status === ApiPayload.Status.LOADING) {
                println("Data is loading...")
            } else if (apiPayload.status === ApiPayload.Status.ERROR) {
                // Both the error and success branches hide the spinner shown before the first
                // fetch.
                UtilMethods.hideLoading()
                val error = apiPayload.exception

                // Retrofit raises HttpException when the server answers with a non-2xx status. The
                // status code and message are logged before the generic dialog is shown.
                if (error is HttpException) {
                    error.printStackTrace()
                    val errorCode = error.code()
                    val errorMessage = error.message() ?: ""
                    UtilMethods.printLogInfo(
                        "SummitListFragment",
                        "Fetched Failed: $errorCode  $errorMessage "
                    )
                    displayErrorMessage(
                        requireActivity(),
                        getString(R.string.error_title),
                        getString(R.string.content_get_error)
                    )
                } else {
                    // Any other failure, such as one that never got a server response, gets the
                    // unexpected-error title instead.
                    error!!.printStackTrace()
                    displayErrorMessage(
                        requireActivity(),
                        getString(R.string.unexpected_error_title),
                        getString(R.string.content_get_error)
                    )
                }
            } else if (apiPayload.status === ApiPayload.Status.SUCCESS) {
                // Data is successfully retrieved
                UtilMethods.hideLoading()
                // A success payload is taken to always carry data.
                val summits = apiPayload.data!!
                if (summits.isNotEmpty()) {
                    // Each success installs a new adapter, so the old rows are replaced rather
                    // than merged.
                    recyclerView.adapter = SummitAdapter(summits)
                } else {
                    // No summits received: tell the user and go back
                    AlertDialogHelper(
                        requireContext(),
                        getString(R.string.no_content_title),
                        getString(R.string.no_summit_list_text)
                    ).apply {
                        // Pressing OK leaves the screen through the activity's back handling,
                        // because an empty list leaves nothing to show.
                        positiveButton("Ok") {
                            (requireActivity() as BaseActivity).backPressed()
                        }
                    }.create().show()
                }
            }

        }

        val summitLiveData = summitListViewModel.summitLiveData
        // This stream serves single-summit fetches. It matches the list observer except for the
        // favorite 401/404 case and the step that wraps the result in a list.
        summitLiveData.observe(viewLifecycleOwner) { apiPayload ->
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }
            if (apiPayload.status === ApiPayload.Status.LOADING) {
                println("Data is loading...")
            } else if (apiPayload.status === ApiPayload.Status.ERROR) {
                UtilMethods.hideLoading()
                val error = apiPayload.exception

                if (error is HttpException) {
                    error.printStackTrace()
                    val errorCode = error.code()
                    val errorMessage = error.message() ?: ""
                    UtilMethods.printLogInfo(
                        "SummitListFragment",
                        "Fetched Failed: $errorCode  $errorMessage "
                    )

                    // A favorite summit answering 401 or 404 is no longer available.
                    if (args.getInt("intent_content_type") == 1
                        && (errorCode == 401 || errorCode == 404)
                    ) {
                        // For example, content type 1 with 404 opens this dialog. Content type 1
                        // with 500, or content type 3 with 404, falls through to the generic
                        // error.
                        AlertDialogHelper(
                            requireContext(),
                            getString(R.string.no_content_title),
                            getString(R.string.no_favorite_list_text)
                        ).apply {
                            positiveButton("Ok") {
                                // Removing the favorite summit from storage
                                val queryOptions = getQueryOptions(requireArguments())
                                UserPreferences.removeFavorite(queryOptions["intent_id"] ?: "")
                                (requireActivity() as BaseActivity).backPressed()
                            }
                        }.create().show()
                    } else {
                        displayErrorMessage(
                            requireActivity(),
                            getString(R.string.error_title),
                            getString(R.string.content_get_error)
                        )
                    }

                } else {
                    error!!.printStackTrace()
                    displayErrorMessage(
                        requireActivity(),
                        getString(R.string.unexpected_error_title),
                        getString(R.string.content_get_error)
                    )
                }

            } else if (apiPayload.status === ApiPayload.Status.SUCCESS) {
                // Data is successfully retrieved
                UtilMethods.hideLoading()
                val summit: Summit? = apiPayload.data
                // No summit gives an empty list, which the no-data dialog below answers.
                val summits = listOfNotNull(summit)
                if (summits.isNotEmpty()) {
                    // Wrapping one summit in a list lets the same adapter and row layout serve
                    // both streams.
                    recyclerView.adapter = SummitAdapter(summits)
                } else {
                    // No summit received: tell the user and go back
                    AlertDialogHelper(
                        requireContext(),
                        getString(R.string.no_content_title),
                        getString(R.string.no_summit_data_text)
                    ).apply {
                        positiveButton("Ok") {
                            (requireActivity() as BaseActivity).backPressed()
                        }
                    }.create().show()
                }
            }
        }
    }
    override fun onStart() {
        super.onStart()
        // Registering here replaces any earlier listener each time the fragment starts, so there
        // is only ever one.
        swipeRefreshLayout.setOnRefreshListener {
            if (!UtilMethods.isConnectedToInternet(requireContext())) {
                UtilMethods.showLongToast(
                    requireContext(),
                    getString(R.string.error_no_connection)
                )
                // With no connection no fetch is made, so no payload arrives to stop the indicator
                // and it has to be stopped here.
                swipeRefreshLayout.isRefreshing = false
            } else {
                // A refresh repeats the same fetch as the first load; the observers stop the
                // indicator when the result arrives.
                makeAPICall()
            }
        }

    }

    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    /**
     * Picks the fetch from the arguments. If intent_options includes intent_id, one summit is
     * fetched. If the options lack that id, the list is fetched with them. If there are no
     * intent_options, the list is fetched with an empty ordered map.
     */
    private fun makeAPICall() {
        // Fetch a single summit when an id is given, otherwise the summit list
        if (arguments != null && requireArguments().containsKey("intent_options")) {
            val queryOptions = getQueryOptions(requireArguments())
            if (queryOptions.containsKey("intent_id")) {
                summitListViewModel.fetchSummit(queryOptions)
            } else {
                summitListViewModel.fetchSummits(queryOptions)
            }

        } else {
            summitListViewModel.fetchSummits(LinkedHashMap())
        }
    }

    /**
     * It is an inner class so it can use the fragment's layoutInflater. It holds the list it was
     * given, and a new result means a new adapter, not a change to this one.
     */
    private inner class SummitAdapter(var summits: List<Summit>) : RecyclerView.Adapter<SummitHolder>() {

        override fun  onCreateViewHolder(parent: ViewGroup, viewType: Int): SummitHolder {
            val view = layoutInflater.inflate(R.layout.list_item_summit, parent, false)
            return SummitHolder(view)
        }

        override fun getItemCount() = summits.size

        override fun onBindViewHolder(holder: SummitHolder, position: Int) {
            val summit = summits[position]
            holder.bind(summit)
        }
    }

    /**
     * The holder registers itself as the click listener in init, so a tap anywhere on the row
     * opens the summit.
     */
    private inner class SummitHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        /**
         * Set by bind, which RecyclerView calls before a row appears, so onClick always has a
         * summit to pass on.
         */
        private lateinit var summit: Summit
        private val itemImage: ImageView = itemView.findViewById(R.id.image)
        private val titleTextView: TextView = itemView.findViewById(R.id.title)
        private val noteTextView: TextView = itemView.findViewById(R.id.note)
        private val statusTextView: TextView = itemView.findViewById(R.id.status)


        init {
            itemView.setOnClickListener(this)
        }

        fun bind(summit: Summit) {
            this.summit = summit
            // Alternate colour scheme when the switch_app preference is set
            if (UserPreferences.getBooleanPreference("switch_app")) {
                val cardView = itemView.findViewById<View>(R.id.card_view)
                cardView.setLightBackgroundColor()
                titleTextView.setDarkTextColor()
                noteTextView.setMediumTextColor()
                statusTextView.setMediumTextColor()
            }

            titleTextView.text = summit.title
            noteTextView.text = summit.notes
            // The enrolled flag decides which of the two status strings appears.
            if (summit.isEnrolled) {
                statusTextView.text = getString(R.string.summit_status_enrolled)
            } else {
                statusTextView.text = getString(R.string.summit_status_no_enrolled)
            }
            itemImage.loadImageFromUrl(summit.formatImageUrl, R.drawable.default_not_available)

        }
        override fun onClick(v: View?) {
            // The safe call does nothing if the fragment has been detached since the row was
            // bound.
            callbacks?.onSummitSelected(summit)
        }
    }

    companion object {
        /**
         * The bundle becomes the fragment's arguments, which survive re-creation. onViewCreated
         * calls requireArguments, which throws if no arguments were set, so creating the fragment
         * this way avoids that.
         */
        fun newInstance(bundle: Bundle): SummitListFragment {
            return SummitListFragment().apply {
                arguments = bundle
            }
        }
    }

}
