/*
 * Loads content items of the "action_lists" type through ContentTypeViewModel and shows them as
 * cards in a RecyclerView with pull-to-refresh and an options menu. Both onResume and a swipe
 * gesture call makeAPICall, which asks the view model for a single item when the merged query
 * holds "intent_id" and for a list otherwise. Two LiveData observers then turn LOADING, ERROR and
 * SUCCESS payloads into a loading indicator, error dialogs, sorted adapters or an empty message.
 * The views found in onCreateView are shared by the observers, the refresh listener and the
 * dialogs, so they must exist before any payload arrives. Tapping a card opens ActionlistActivity
 * with the chosen Content.
 */
package com.lorsatro.collaborate.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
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
import com.lorsatro.collaborate.data.Content
import com.lorsatro.collaborate.ui.activities.ActionlistActivity
import com.lorsatro.collaborate.ui.activities.ActionlistInstructionsActivity
import com.lorsatro.collaborate.ui.activities.ActionlistJournalEntriesActivity
import com.lorsatro.collaborate.ui.activities.ActionlistListActivity
import com.lorsatro.collaborate.ui.activities.ActionlistTabActivity
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.utilities.AlertDialogHelper
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayErrorMessage
import com.lorsatro.collaborate.utilities.getQueryOptions
import com.lorsatro.collaborate.utilities.hideKeyboard
import com.lorsatro.collaborate.utilities.loadImageFromUrl
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setLightBackgroundColor
import com.lorsatro.collaborate.utilities.setMediumTextColor
import com.lorsatro.collaborate.viewmodels.ContentTypeViewModel
import retrofit2.HttpException

/**
 * Reads its settings from the argument Bundle set by newInstance; the keys read are
 * "intent_content_type", "intent_title" and "intent_options".
 */
class ActionlistListFragment : Fragment() {

    /**
     * Scoped to this fragment through ViewModelProvider(this) and created lazily on first access,
     * which happens when the observers are attached in onViewCreated.
     */
    private val contentViewModel: ContentTypeViewModel by lazy {
        ViewModelProvider(this)[ContentTypeViewModel::class.java]
    }
    /**
     * These lateinit views are assigned in onCreateView; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var recyclerView: RecyclerView
    lateinit var emptyTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected would
        // never be called.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater
            .inflate(R.layout.fragment_base_list, container, false)
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer)
        swipeRefreshLayout.isEnabled = true
        // The spinner starts on at creation; the first payload from either observer switches it
        // off.
        swipeRefreshLayout.isRefreshing = true
        recyclerView = view.findViewById(R.id.recycler_view)
        emptyTextView = view.findViewById(R.id.empty)
        // A RecyclerView without a layout manager lays out no rows, so this must be set before any
        // adapter is assigned.
        recyclerView.layoutManager = LinearLayoutManager(context)
        emptyTextView.text = getString(R.string.no_actionlists_text)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only this host gets a custom title and back button; other hosts, such as the tab
        // activity, keep their own action bar.
        if (requireActivity() is ActionlistListActivity) {
            val baseActivity: BaseActivity = activity as BaseActivity
            baseActivity.drawer.showBackButton(true)
            val contentType: Int = requireArguments().getInt("intent_content_type")

            // 1 = favorites, 2 = featured, 4 = action lists; anything else uses the passed title
            val title: String
            // A missing key makes getInt return 0, which falls to the else branch; for example,
            // contentType 3 uses "intent_title", or an empty title if that is absent.
            title = when (contentType) {
                1 -> getString(R.string.actionbar_actionlist_favorite_list_text)
                2 -> getString(R.string.actionbar_featured_content_text)
                4 -> getString(R.string.actionbar_actionlist_text)
                else -> requireArguments().getString("intent_title") ?: ""
            }
            // The same string serves as the analytics screen name and the action bar title.
            baseActivity.setCurrentScreenEventForAnalytics(title)
            baseActivity.supportActionBar?.title = title
        }

        // Handles list results; binding to viewLifecycleOwner stops delivery when the view is
        // destroyed and lets a recreated view observe again.
        contentViewModel.contentListLiveData.observe(
            viewLifecycleOwner
        ) { apiPayload: ApiPayload<List<Content>> ->
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }
            // Identity comparison works here because each enum constant is a single instance.
            if (apiPayload.status === ApiPayload.Status.LOADING) {
                System.out.println("Data is loading...")
                UtilMethods.showLoading(requireContext())
                return@observe
            } else if (apiPayload.status === ApiPayload.Status.ERROR) {
                UtilMethods.hideLoading()
                val exception = apiPayload.exception
                // Retrofit raises HttpException for non-2xx responses; code() gives the status and
                // message() the reason phrase.
                if (exception is HttpException) {
                    exception.printStackTrace()
                    val statusCode = exception.code()
                    val message = exception.message() ?: ""
                    UtilMethods.printLogInfo(
                        "ActionlistListFragment", "Fetched Failed: $statusCode  $message "
                    )
                    // The list is hidden only when Ok is tapped, so the previous adapter stays
                    // visible while the dialog is open.
                    AlertDialogHelper(
                        requireContext(),
                        getString(R.string.error_title),
                        getString(R.string.content_get_error)
                    ).apply {
                        positiveButton("Ok") {
                            recyclerView.visibility = View.GONE
                            emptyTextView.text = getString(R.string.no_actionlists_text)
                            emptyTextView.visibility = View.VISIBLE
                        }
                    }.create().show()
                } else {
                    // Assumes an ERROR payload always carries an exception; a null one throws
                    // NullPointerException here.
                    exception!!.printStackTrace()
                    AlertDialogHelper(
                        requireContext(),
                        getString(R.string.unexpected_error_title),
                        getString(R.string.content_get_error)
                    ).apply {
                        positiveButton("Ok") {
                            recyclerView.visibility = View.GONE
                            emptyTextView.text = getString(R.string.no_actionlists_text)
                            emptyTextView.visibility = View.VISIBLE
                        }
                    }.create().show()
                }
                return@observe
            } else if (apiPayload.status === ApiPayload.Status.SUCCESS) {
                UtilMethods.hideLoading()
                val data = apiPayload.data
                // Assumes a SUCCESS payload always carries a non-null list.
                if (data!!.isNotEmpty()) {
                    recyclerView.visibility = View.VISIBLE
                    emptyTextView.visibility = View.GONE
                    // The featured flag is consumed once: it is cleared here, so later payloads
                    // from a refresh or a resume fall back to the subscribed-first sort.
                    if (requireActivity() is ActionlistTabActivity &&
                        (requireActivity() as ActionlistTabActivity).isFeatured
                    ) {
                        (requireActivity() as ActionlistTabActivity).isFeatured = false
                        // Featured items come first, then ascending order; for example, (featured,
                        // 5), (plain, 1), (featured, 2) sorts to (featured, 2), (featured, 5),
                        // (plain, 1). sortedWith returns a new list and leaves data unchanged.
                        val featuredList = data.sortedWith { o1: Content, o2: Content ->
                            if (o1.isFeatured != o2.isFeatured) {
                                return@sortedWith if (o1.isFeatured) -1 else 1
                            }
                            o1.order.compareTo(o2.order)
                        }
                        recyclerView.adapter = ActionListAdapter(featuredList)
                        return@observe
                    }
                    // Subscribed items come first, then ascending order, using the same tie-break
                    // as the featured sort.
                    val sortedList = data.sortedWith { o1: Content, o2: Content ->
                        if (o1.isSubscribed != o2.isSubscribed) {
                            return@sortedWith if (o1.isSubscribed) -1 else 1
                        }
                        o1.order.compareTo(o2.order)
                    }
                    recyclerView.adapter = ActionListAdapter(sortedList)
                } else {
                    // In ActionlistListActivity an empty result shows a message through
                    // displayErrorMessage and returns without touching the views; other hosts show
                    // the inline empty text instead.
                    if (requireActivity() is ActionlistListActivity) {
                        displayErrorMessage(
                            requireActivity(),
                            getString(R.string.no_content_title),
                            getString(R.string.no_actionlist_list_text)
                        )
                        return@observe
                    }
                    recyclerView.visibility = View.GONE
                    emptyTextView.text = getString(R.string.no_actionlists_text)
                    emptyTextView.visibility = View.VISIBLE
                }
            }
        }

        // Handles single-item results, which makeAPICall requests when the query contains
        // "intent_id".
        contentViewModel.contentLiveData.observe(
            viewLifecycleOwner
        ) { apiPayload: ApiPayload<Content> ->
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }
            // Unlike the list observer, this branch does not show the modal loader, although the
            // ERROR and SUCCESS branches still call hideLoading.
            if (apiPayload.status === ApiPayload.Status.LOADING) {
                System.out.println("Data is loading...")
                return@observe
            } else if (apiPayload.status === ApiPayload.Status.ERROR) {
                UtilMethods.hideLoading()
                val exception = apiPayload.exception
                if (exception is HttpException) {
                    exception.printStackTrace()
                    val statusCode = exception.code()
                    val message = exception.message() ?: ""
                    UtilMethods.printLogInfo("ActionlistListFragment", "Fetched Failed: $statusCode  $message ")
                    // For content type 1 (favorites), a 401 or 404 means the saved favorite cannot
                    // be loaded, so tapping Ok removes its "intent_id" from UserPreferences and
                    // leaves the screen through backPressed.
                    if (requireArguments().getInt("intent_content_type") == 1 &&
                        (statusCode == 401 || statusCode == 404)
                    ) {
                        AlertDialogHelper(
                            requireContext(),
                            requireContext().getString(R.string.no_content_title),
                            requireContext().getString(R.string.no_favorite_list_text)
                        ).apply {
                            positiveButton("Ok") {
                                UserPreferences.removeFavorite(getQueryOptions(requireArguments())["intent_id"] ?: "")
                                (requireActivity() as BaseActivity).backPressed()
                            }
                        }.create().show()
                    } else {
                        AlertDialogHelper(
                            requireContext(),
                            getString(R.string.error_title),
                            getString(R.string.content_get_error)
                        ).apply {
                            positiveButton("Ok") {
                                recyclerView.visibility = View.GONE
                                emptyTextView.text = getString(R.string.no_actionlists_text)
                                emptyTextView.visibility = View.VISIBLE
                            }
                        }.create().show()
                    }
                } else {
                    exception!!.printStackTrace()
                    AlertDialogHelper(
                        requireContext(),
                        getString(R.string.unexpected_error_title),
                        getString(R.string.content_get_error)
                    ).apply {
                        positiveButton("Ok") {
                            recyclerView.visibility = View.GONE
                            emptyTextView.text = getString(R.string.no_actionlists_text)
                            emptyTextView.visibility = View.VISIBLE
                        }
                    }.create().show()
                }
                return@observe
            } else if (apiPayload.status === ApiPayload.Status.SUCCESS) {
                UtilMethods.hideLoading()
                val data = apiPayload.data
                // A null payload is replaced by a default Content(), so the adapter receives a
                // one-element list in either case.
                val actionListList = listOf(data ?: Content())
                if (actionListList.isNotEmpty()) {
                    recyclerView.visibility = View.VISIBLE
                    emptyTextView.visibility = View.GONE
                    recyclerView.adapter = ActionListAdapter(actionListList)
                } else {
                    recyclerView.visibility = View.GONE
                    emptyTextView.text = getString(R.string.no_favorite_list_text)
                    emptyTextView.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and registered again on each start. When offline, no request is
        // made and the spinner is stopped here, because no payload will arrive to stop it.
        swipeRefreshLayout.setOnRefreshListener {
            if (!UtilMethods.isConnectedToInternet(requireContext())) {
                UtilMethods.showLongToast(requireContext(), getString(R.string.error_no_connection))
                swipeRefreshLayout.isRefreshing = false
                return@setOnRefreshListener
            }
            makeAPICall()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the fragment returns to the foreground, for example after coming back
        // from ActionlistActivity, so card state reflects the latest data.
        makeAPICall()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes items added by the host activity or other fragments, so only the opt_actionlists
        // items appear.
        menu.clear()
        inflater.inflate(R.menu.opt_actionlists, menu)
    }

    /**
     * Returns true for the two handled items; any other item is passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.menu_journal_entries) {
            val intent = ActionlistJournalEntriesActivity.newIntent(requireActivity())
            startActivity(intent)
            return true
        } else if (id == R.id.menu_instructions) {
            // Hides the soft keyboard before the instructions screen opens.
            hideKeyboard(requireActivity())
            val intent = ActionlistInstructionsActivity.newIntent(
                requireActivity()
            )
            startActivity(intent)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * An inner class so it can call requireActivity() when a card is tapped; the whole card is the
     * click target.
     */
    private inner class ActionListHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {
        private val titleTextView: TextView
        private val noteTextView: TextView
        private val statusTextView: TextView
        private val itemImage: ImageView
        /**
         * Set in bind before the holder is displayed; onClick reads it to build the intent.
         */
        private lateinit var actionlist: Content

        fun bind(actionList: Content) {
            this.actionlist = actionList
            // When the "switch_app" preference is true, the card gets a light background with dark
            // and medium text colors.
            if (UserPreferences.getBooleanPreference("switch_app")) {
                val view =
                    itemView.findViewById<View>(R.id.card_view)
                setLightBackgroundColor(view)
                titleTextView.setDarkTextColor()
                noteTextView.setMediumTextColor()
                statusTextView.setMediumTextColor()
            }
            titleTextView.text = actionList.title
            noteTextView.text = actionList.shortDescr
            if (actionList.isSubscribed) {
                // Subscribed items show this fixed label; all others show their cost string.
                statusTextView.text = "SUBSCRIBED"
            } else {
                statusTextView.text = actionList.cost
            }
            loadImageFromUrl(itemImage, actionList.formatImageUrl, R.drawable.default_not_available)
        }

        override fun onClick(v: View?) {
            val intent = ActionlistActivity.newIntent(requireActivity())
            // putExtra accepts a Content, so Content must be Parcelable or Serializable.
            intent.putExtra("intent_actionlist", actionlist)
            // 1 = subscribed, 0 = preview
            if (actionlist.isSubscribed) {
                intent.putExtra("intent_actionlist_type", 1)
            } else {
                intent.putExtra("intent_actionlist_type", 0)
            }
            startActivity(intent)
        }

        /**
         * Assigns the four view fields declared above without initializers; each is assigned only
         * here.
         */
        init {
            titleTextView = itemView.findViewById(R.id.title)
            noteTextView = itemView.findViewById(R.id.note)
            statusTextView = itemView.findViewById(R.id.status)
            itemImage = itemView.findViewById(R.id.image)
            itemView.setOnClickListener(this)
        }
    }

    /**
     * Holds a fixed list; each payload installs a new adapter instead of updating this one.
     */
    private inner class ActionListAdapter constructor(var actionlists: List<Content>) :
        RecyclerView.Adapter<ActionListHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionListHolder {
            // Uses the fragment's inflater with attachToRoot false, because the RecyclerView
            // attaches the row itself.
            val layoutView =
                layoutInflater.inflate(R.layout.list_item_actionlist, parent, false)
            return ActionListHolder(layoutView)
        }

        override fun getItemCount(): Int {
            return actionlists.size
        }

        override fun onBindViewHolder(holder: ActionListHolder, position: Int) {
            holder.bind(actionlists[position])
        }
    }

    /**
     * Always sends content_type "action_lists", then merges the options from the arguments. putAll
     * overwrites matching keys, so options can replace content_type. For example, options
     * {intent_id: "7"} give {content_type: action_lists, intent_id: "7"} and call fetchContent.
     */
    private fun makeAPICall() {
        val queryMap: MutableMap<String, String> = mutableMapOf(
            "content_type" to "action_lists"
        )
        // The null check stops requireArguments from throwing when the fragment was created
        // without a Bundle.
        if (arguments != null && requireArguments().containsKey("intent_options")) {
            queryMap.putAll(getQueryOptions(requireArguments()))
        }
        if (queryMap.containsKey("intent_id")) {
            contentViewModel.fetchContent(queryMap)
        } else {
            contentViewModel.fetchContentList(queryMap)
        }
    }

    companion object {
        /**
         * Attaches the given Bundle as the fragment's arguments; this is the only shown way to
         * supply them.
         */
        fun newInstance(bundle: Bundle): ActionlistListFragment {
            val fragment = ActionlistListFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
