/*
 * Lists an item's tracks as expandable rows or, when there are none, shows a form to start one.
 * Tracks come sorted from the arguments in onCreate and are kept in the tracks field, and updateUI
 * switches between the list and the form based on that field. Starting a track takes two requests
 * in order: addItemTrack on trackUpdateViewModel, then, on its success, trackBookCard on
 * trackNowViewModel, whose result replaces tracks and redraws the screen. Tapping a message row
 * passes its track to the host through Callbacks, and the host must also be a BaseActivity.
 */
package com.lorsatro.collaborate.ui.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_ITEM_NUMBER
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_LOCATION
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_MESSAGE
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_NAME
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_RECEIVE_MSGS
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_STARTED
import com.lorsatro.collaborate.data.Track
import com.lorsatro.collaborate.data.TrackMessage
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.adapters.ExpandableRecyclerViewAdapter
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.hideKeyboard
import com.lorsatro.collaborate.utilities.validate
import com.lorsatro.collaborate.utilities.displayRequestError
import com.lorsatro.collaborate.viewmodels.TrackNowViewModel
import com.lorsatro.collaborate.viewmodels.TrackUpdateViewModel

private const val TAG = "TrackListFragment"

/**
 * The tracks of an item ("intent_tracks"), started ones first, then by date added. Each row opens
 * to its message; tapping the message hands the track to the host. With no tracks the screen lets
 * the member start one for "item_number", then shows the item's tracks as the server has them.
 */
class TrackListFragment : Fragment() {

    /**
     * Holds the host between onAttach and onDetach and is null at all other times.
     */
    private var callbacks: Callbacks? = null

    /**
     * Implemented by the host activity to react when a track's message row is tapped.
     */
    interface Callbacks {
        fun onTrackSelected(track: Track)
    }

    /**
     * Both view models are scoped to this fragment and built on first use in onViewCreated, so
     * their live data outlive a rebuilt view.
     */
    private val trackUpdateViewModel: TrackUpdateViewModel by lazy {
        ViewModelProvider(this)[TrackUpdateViewModel::class.java]
    }
    private val trackNowViewModel: TrackNowViewModel by lazy {
        ViewModelProvider(this)[TrackNowViewModel::class.java]
    }

    /**
     * A fragment field, so the tracks fetched after starting one outlive the view.
     */
    private lateinit var tracks: List<Track>

    private lateinit var recyclerView: RecyclerView
    private lateinit var startView: View
    private lateinit var itemNumberEditText: EditText
    private lateinit var nameEditText: EditText
    private lateinit var locationEditText: EditText
    private lateinit var messageEditText: EditText
    private lateinit var receiveMessageCheckBox: CheckBox
    private lateinit var startButton: Button
    private lateinit var progressLoading: View

    /**
     * If the host does not implement Callbacks, the cast below throws ClassCastException when the
     * fragment attaches.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement Callbacks.
        callbacks = context as Callbacks
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 33 the typed getParcelableArrayList is used; older versions only have the
        // untyped call.
        val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requireArguments().getParcelableArrayList("intent_tracks", Track::class.java)
        else
            requireArguments().getParcelableArrayList<Track>("intent_tracks")
        // A missing list becomes empty, which makes updateUI show the start form; sorted() returns
        // a new list in Track's own order.
        tracks = (list ?: arrayListOf()).sorted()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_track_list, container, false)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        startView = view.findViewById(R.id.start_view)
        itemNumberEditText = view.findViewById(R.id.itemNumberET)
        nameEditText = view.findViewById(R.id.nameET)
        locationEditText = view.findViewById(R.id.locationET)
        messageEditText = view.findViewById(R.id.messageET)
        receiveMessageCheckBox = view.findViewById(R.id.receiveMsgCB)
        startButton = view.findViewById(R.id.startBtn)
        progressLoading = view.findViewById(R.id.progress_send)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BaseActivity).drawer.showBackButton(true)
        (activity as BaseActivity).setCurrentScreenEventForAnalytics(getString(R.string.actionbar_item_track_list_text))
        (activity as BaseActivity).supportActionBar?.title = getString(R.string.actionbar_item_track_list_text)

        // Prefilled from the arguments but still editable; both requests read the item number from
        // this field at the moment each is sent.
        itemNumberEditText.setText(requireArguments().getString("item_number", ""))
        // Only a signed-in member can be sent messages.
        receiveMessageCheckBox.visibility = if (UserPreferences.loginStatus()) View.VISIBLE else View.GONE
        // Drawn from the tracks field, so a rebuilt view shows tracks fetched earlier rather than
        // the original arguments.
        updateUI()

        trackUpdateViewModel.addTrackLiveData.observe(viewLifecycleOwner) { payload ->
            when (payload.status) {
                ApiPayload.Status.LOADING -> println("Data is loading...")

                ApiPayload.Status.ERROR -> {
                    // A failed start gives the button back so the member can retry.
                    disableProgressLoading()
                    requireActivity().displayRequestError(TAG, payload.exception, R.string.content_get_error)
                }

                // The server has the new track; its tracks are fetched again to show it as
                // stored. A payload redelivered after the tracks arrived asks for nothing.
                ApiPayload.Status.SUCCESS -> {
                    // The spinner stays up through this step and is cleared only when the
                    // follow-up fetch answers.
                    UtilMethods.printLogInfo(TAG, "Track started: ${payload.data?.data?.id}")
                    if (tracks.isEmpty())
                        trackNowViewModel.trackBookCard(mapOf(KEY_ITEM_TRACK_ITEM_NUMBER to itemNumberEditText.text.toString()))
                }
            }
        }

        trackNowViewModel.trackItemLiveData.observe(viewLifecycleOwner) { payload ->
            when (payload.status) {
                ApiPayload.Status.LOADING -> println("Data is loading...")

                ApiPayload.Status.ERROR -> {
                    disableProgressLoading()
                    requireActivity().displayRequestError(TAG, payload.exception, R.string.content_get_error)
                }

                ApiPayload.Status.SUCCESS -> {
                    // The fetched list replaces tracks whole; if it is non-empty, updateUI hides
                    // the form and shows the list, and later redelivered start successes skip the
                    // fetch.
                    disableProgressLoading()
                    tracks = payload.data!!.tracks.sorted()
                    updateUI()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // All four fields are checked before any error is tested, so every empty field shows its
        // own error at once.
        startButton.setOnClickListener {
            itemNumberEditText.validate(getString(R.string.item_track_id_error_text)) { it.isNotEmpty() }
            nameEditText.validate(getString(R.string.item_track_start_name_error_text)) { it.isNotEmpty() }
            locationEditText.validate(getString(R.string.item_track_start_location_error_text)) { it.isNotEmpty() }
            messageEditText.validate(getString(R.string.item_track_add_no_message)) { it.isNotEmpty() }
            if (itemNumberEditText.error == null && nameEditText.error == null
                && locationEditText.error == null && messageEditText.error == null) {
                requireActivity().hideKeyboard()
                progressLoading.visibility = View.VISIBLE
                startButton.visibility = View.GONE
                // Every value is sent as a string: the check box becomes "true" or "false", and
                // the track is always marked started.
                trackUpdateViewModel.addItemTrack(mapOf(
                    KEY_ITEM_TRACK_ITEM_NUMBER to itemNumberEditText.text.toString(),
                    KEY_ITEM_TRACK_NAME to nameEditText.text.toString(),
                    KEY_ITEM_TRACK_LOCATION to locationEditText.text.toString(),
                    KEY_ITEM_TRACK_MESSAGE to messageEditText.text.toString(),
                    KEY_ITEM_TRACK_RECEIVE_MSGS to receiveMessageCheckBox.isChecked.toString(),
                    KEY_ITEM_TRACK_STARTED to "true"))
            }
        }
    }

    /**
     * Dropping the host here keeps the fragment from holding the activity after it detaches.
     */
    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    /**
     * The list when there are tracks, the form to start one when there are none.
     */
    private fun updateUI() {
        // For example, with no tracks the form shows; after a fetch returns two tracks, the form
        // hides and the list shows both.
        if (tracks.isEmpty()) {
            recyclerView.visibility = View.GONE
            startView.visibility = View.VISIBLE
        } else {
            startView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            // A new adapter is built from the current tracks on each call rather than updating the
            // old one.
            recyclerView.adapter = TrackAdapter(tracks)
        }
    }

    /**
     * Reverses the spinner-for-button swap made when Start is pressed.
     */
    private fun disableProgressLoading() {
        progressLoading.visibility = View.GONE
        startButton.visibility = View.VISIBLE
    }

    /**
     * Tracks are the group rows and TrackMessage the child rows; the base class tracks expansion,
     * and these overrides only create and bind holders.
     */
    private inner class TrackAdapter(tracks: List<Track>) :
        ExpandableRecyclerViewAdapter<TrackMessage, Track>(tracks) {

        override fun onCreateGroupViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            TrackHolder(layoutInflater.inflate(R.layout.list_item_track, parent, false))

        override fun onCreateChildViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            TrackMessageHolder(layoutInflater.inflate(R.layout.list_item_track_message, parent, false))

        override fun onBindGroupViewHolder(holder: RecyclerView.ViewHolder, group: Track, isExpanded: Boolean) {
            (holder as TrackHolder).bind(group)
        }

        /**
         * The parent track is passed along so that a tap on the message can report that track.
         */
        override fun onBindChildViewHolder(holder: RecyclerView.ViewHolder, group: Track, child: TrackMessage, childIndex: Int) {
            (holder as TrackMessageHolder).bind(group, child)
        }
    }

    /**
     * Binds a track's title and display date to a group row.
     */
    private inner class TrackHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titleTextView: TextView = itemView.findViewById(R.id.title)
        private val dateTextView: TextView = itemView.findViewById(R.id.date)

        fun bind(track: Track) {
            titleTextView.text = track.title
            dateTextView.text = track.displayDate
        }
    }

    private inner class TrackMessageHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val messageTextView: TextView = itemView.findViewById(R.id.message)

        fun bind(track: Track, trackMessage: TrackMessage) {
            // An empty message shows a placeholder string instead of a blank row.
            messageTextView.text = trackMessage.message.ifEmpty { getString(R.string.item_track_no_message_text) }
            // Clicks after onDetach are ignored because callbacks is then null.
            itemView.setOnClickListener { callbacks?.onTrackSelected(track) }
        }
    }

    companion object {
        /**
         * The bundle holds "intent_tracks" (ArrayList<Track>) and, for starting a track,
         * "item_number".
         */
        fun newInstance(bundle: Bundle): TrackListFragment {
            // The arguments must exist before onCreate, where requireArguments reads
            // "intent_tracks".
            return TrackListFragment().apply {
                arguments = bundle
            }
        }
    }
}
