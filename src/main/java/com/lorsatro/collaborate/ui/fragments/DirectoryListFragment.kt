/*
 * Shows a list of directories fetched through DirectoryViewModel and hands a tapped row to the
 * host activity through Callbacks. On the first view creation, the fragment shows a loading
 * indicator and starts a fetch built from its arguments in makeAPICall. The LiveData observer then
 * hides the indicator and either installs a new DirectoryAdapter or shows an error dialog.
 * Pull-to-refresh repeats the fetch, but only when the device is online. The host must implement
 * Callbacks and extend BaseActivity, and the search menu item also needs it to be a
 * DirectoryActivity.
 */
package com.lorsatro.collaborate.ui.fragments

import android.content.Context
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
import com.lorsatro.collaborate.data.Directory
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.DirectoryActivity
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayErrorMessage
import com.lorsatro.collaborate.utilities.getQueryOptions
import com.lorsatro.collaborate.utilities.loadImageFromUrl
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setGradientBackground
import com.lorsatro.collaborate.utilities.setMediumTextColor
import com.lorsatro.collaborate.viewmodels.DirectoryViewModel
import retrofit2.HttpException

private const val TAG = "DirectoryListFragment"

class DirectoryListFragment : Fragment() {

    /**
     * Implemented by the host activity. onAttach casts the context to this type, so a host without
     * it fails with a ClassCastException at attach time.
     */
    interface Callbacks {
        fun onDirectorySelected(directory: Directory, isEnterprise: Boolean)
    }

    /**
     * Null between onDetach and the next onAttach; row clicks use a safe call, so a click after
     * detach does nothing.
     */
    private var callbacks: Callbacks? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Scoped to this fragment, so the model and its LiveData outlive view recreation for as long
     * as the fragment instance lives.
     */
    private val directoryListViewModel: DirectoryViewModel by lazy {
        ViewModelProvider(this)[DirectoryViewModel::class.java]
    }

    // Only the first view creation triggers the initial fetch
    private var firstQuery = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        callbacks = context as Callbacks
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to be called, which adds the directory search item.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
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
        // The content type picks the action bar title. Type 3 uses a fixed string; type 6 and
        // every other value use a stored name preference and fall back to a fixed string when it
        // is empty. A missing key reads as 0 and lands in the else branch.
        val mIntentContentType = requireArguments().getInt("intent_content_type")
        val title = when (mIntentContentType) {
            3 -> getString(R.string.actionbar_featured_directory_list_text)
            6 -> {
                UserPreferences.getPreference("enterprise_name_key").ifEmpty {
                    getString(R.string.actionbar_enterprise_directory_list_text)
                }
            }
            else -> {
                UserPreferences.getPreference("directory_name_key").ifEmpty {
                    getString(R.string.actionbar_directory_list_text)
                }
            }
        }

        (requireActivity() as BaseActivity).setCurrentScreenEventForAnalytics(title)
        (activity as BaseActivity).supportActionBar?.title = title

        // Guarded so that a view recreated for the same fragment instance does not fetch again;
        // the observer below still gets the view model's latest value, because LiveData redelivers
        // it to a new observer.
        if(firstQuery){
            firstQuery = false
            UtilMethods.showLoading(requireContext());
            makeAPICall()
        }

        // Observed with viewLifecycleOwner, so each view gets one observer and it stops when that
        // view is destroyed.
        directoryListViewModel.directoryLiveData.observe(
            viewLifecycleOwner
        ) { dataState ->
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }
            when (dataState.status) {
                ApiPayload.Status.LOADING -> {
                    println("Data is loading...")
                }
                ApiPayload.Status.SUCCESS -> {
                    UtilMethods.hideLoading()
                    dataState.data!!.let { theData ->
                        if (theData.isNotEmpty()) {
                            recyclerView.adapter = DirectoryAdapter(theData)
                        } else {
                            displayErrorMessage(
                                requireActivity(),
                                getString(R.string.no_content_title),
                                getString(R.string.no_directories_text)
                            )
                        }
                    }
                }
                ApiPayload.Status.ERROR -> {
                    UtilMethods.hideLoading()
                    val exception = dataState.exception
                    // HTTP failures log their status code and message before a generic error
                    // dialog; any other exception gets the unexpected-error title.
                    if (exception is HttpException) {
                        exception.let {
                            it.printStackTrace()
                            UtilMethods.printLogInfo(
                                TAG,
                                "Fetched Failed: ${it.code()}  ${
                                    it.message() ?: ""} "
                            )
                        }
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
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart, after onCreateView has assigned swipeRefreshLayout. When offline, the
        // listener stops the spinner at once and skips the fetch.
        swipeRefreshLayout.setOnRefreshListener {
            if (!UtilMethods.isConnectedToInternet(requireContext())) {
                UtilMethods.showLongToast(
                    requireContext(),
                    getString(R.string.error_no_connection)
                )
                swipeRefreshLayout.isRefreshing = false
                return@setOnRefreshListener
            }
            makeAPICall()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.opt_directory_search, menu)
        // The search item is made visible only in enterprise mode with content type 6; otherwise
        // it keeps the visibility given by the menu resource.
        if (UserPreferences.isEnterpriseMode() && requireArguments().getInt("intent_content_type", 0) == 6) {
            menu.findItem(R.id.menu_item_search).isVisible = true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_item_search -> {
                (requireActivity() as DirectoryActivity).onSearchSelected()
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    private fun makeAPICall() {
        // With an intent_options entry, the query map comes from getQueryOptions on the arguments;
        // without one, or without arguments, an empty map is sent.
        if (arguments != null && requireArguments().containsKey("intent_options")) {
            directoryListViewModel.fetchDirectories(
                getQueryOptions(
                    requireArguments()
                )
            )
       } else {
           directoryListViewModel.fetchDirectories(mutableMapOf())
       }
    }

    /**
     * One row. The bound Directory is kept so that a click can report it through Callbacks.
     */
    private inner class DirectoryHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {
        private val directoryTextView: TextView = itemView.findViewById(R.id.name)
        private val sublineTextView: TextView = itemView.findViewById(R.id.sub_line)
        private val itemImage: ImageView = itemView.findViewById(R.id.image)

        private lateinit var directory: Directory

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(directory: Directory) {
            this.directory = directory
            // When the switch_app preference is set, the row gets the gradient background and the
            // dark and medium text colours.
            if (UserPreferences.getBooleanPreference("switch_app")) {
                val gradientLL = itemView.findViewById<View>(R.id.gradient_LL)
                gradientLL.setGradientBackground()
                directoryTextView.setDarkTextColor()
                sublineTextView.setMediumTextColor()
            }
            directoryTextView.text = directory.name
            sublineTextView.text = directory.subLine
            // The fallback image follows isAppSwitched, which is a separate check from the
            // switch_app preference read above.
            val defaultImageId = if (UserPreferences.isAppSwitched()) {
                R.drawable.default_switched_image
            } else {
                R.drawable.default_image
            }
            itemImage.loadImageFromUrl(directory.formatImageUrl, defaultImageId)
        }

        override fun onClick(v: View) {
            // The second argument is true whenever the arguments contain intent_content_type,
            // whatever its value.
            callbacks?.onDirectorySelected(directory, requireArguments().containsKey("intent_content_type"))
        }
    }

    /**
     * Built anew on each successful fetch; rows read the list directly by position.
     */
    private inner class DirectoryAdapter(var directories: List<Directory>) :
        RecyclerView.Adapter<DirectoryHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DirectoryHolder {
            val view = layoutInflater.inflate(
                R.layout.list_item_directory, parent, false
            )
            return DirectoryHolder(view)
        }

        override fun getItemCount(): Int {
            return directories.size
        }

        override fun onBindViewHolder(holder: DirectoryHolder, position: Int) {
            val directory = directories[position]
            holder.bind(directory)
        }
    }

    companion object {
        /**
         * The bundle becomes the arguments that onViewCreated, makeAPICall and the menu read; if
         * it has no intent_content_type, they read 0.
         */
        fun newInstance(bundle: Bundle): DirectoryListFragment {
            val fragment = DirectoryListFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
