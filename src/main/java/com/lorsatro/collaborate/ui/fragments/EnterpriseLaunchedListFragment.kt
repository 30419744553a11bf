/*
 * Lists launched apps from LaunchedAppListViewModel, with a push switch on each row. Toggling a
 * switch sets the app's isActive in place, records the app in savingApp and sends an update. If
 * updateAppPushLiveData then reports an error, the recorded app's flag is flipped back and every
 * row is rebound, so the switch matches the stored state again. Pull-to-refresh is disabled, so
 * the list loads only through the view model, and the host must be a BaseActivity.
 */
package com.lorsatro.collaborate.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.LaunchedApp
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayRequestError
import com.lorsatro.collaborate.viewmodels.LaunchedAppListViewModel

private const val TAG = "EnterpriseLaunchedListFragment"

/**
 * The enterprise apps launched from this device, each with a switch for its messages.
 */
class EnterpriseLaunchedListFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyTextView: TextView

    // The app whose push switch is being saved: a failed save turns its switch back
    private var savingApp: LaunchedApp? = null

    private val launchedAppListViewModel: LaunchedAppListViewModel by lazy {
        ViewModelProvider(this)[LaunchedAppListViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_base_list, container, false)
        // Disabled, so pulling does nothing; this screen sets no refresh listener.
        view.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isEnabled = false
        recyclerView = view.findViewById(R.id.recycler_view)
        emptyTextView = view.findViewById(R.id.empty)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val baseActivity = requireActivity() as BaseActivity
        baseActivity.drawer.showBackButton(true)
        val title = getString(R.string.drawer_launched_apps_text)
        baseActivity.setCurrentScreenEventForAnalytics(title)
        baseActivity.supportActionBar?.title = title

        // The view model fetches the list as soon as it is observed
        launchedAppListViewModel.launchedAppListLiveData.observe(viewLifecycleOwner) { payload ->
            if (payload.status == ApiPayload.Status.LOADING) {
                UtilMethods.showLoading(requireContext())
            } else if (payload.status == ApiPayload.Status.ERROR) {
                UtilMethods.hideLoading()
                requireActivity().displayRequestError(TAG, payload.exception, R.string.content_get_error)
            } else if (payload.status == ApiPayload.Status.SUCCESS) {
                UtilMethods.hideLoading()
                val apps = payload.data ?: emptyList()
                // An empty or null list hides the recycler and shows the empty text; the adapter
                // is replaced in both cases.
                recyclerView.visibility = if (apps.isEmpty()) View.GONE else View.VISIBLE
                emptyTextView.visibility = if (apps.isEmpty()) View.VISIBLE else View.GONE
                emptyTextView.text = getString(R.string.no_launched_apps_text)
                recyclerView.adapter = LaunchedAppAdapter(apps)
            }
        }

        launchedAppListViewModel.updateAppPushLiveData.observe(viewLifecycleOwner) { payload ->
            if (payload.status == ApiPayload.Status.ERROR) {
                requireActivity().displayRequestError(TAG, payload.exception, R.string.content_update_error)
                // Only the most recently toggled app is remembered, so after several quick toggles
                // an error reverts only the last one. notifyDataSetChanged rebinds each row from
                // isActive.
                savingApp?.let { it.isActive = !it.isActive }
                savingApp = null
                recyclerView.adapter?.notifyDataSetChanged()
            } else if (payload.status == ApiPayload.Status.SUCCESS) {
                UtilMethods.printLogInfo(TAG, "App push updated")
            }
        }
    }

    private inner class LaunchedAppHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val nameTextView: TextView = itemView.findViewById(R.id.name)
        private val pushSwitch: SwitchCompat = itemView.findViewById(R.id.push_switch)

        fun bind(app: LaunchedApp) {
            nameTextView.text = app.name
            // The listener is cleared before setting isChecked, so rebinding a recycled row, or
            // the redraw after a failed save, does not send a new update.
            pushSwitch.setOnCheckedChangeListener(null)
            pushSwitch.isChecked = app.isActive
            pushSwitch.setOnCheckedChangeListener { _, isChecked ->
                app.isActive = isChecked
                savingApp = app
                // Sends the id and the new state as the string "true" or "false".
                launchedAppListViewModel.updateAppPush(mapOf("id" to app.id, "active" to isChecked.toString()))
            }
        }
    }

    private inner class LaunchedAppAdapter(val apps: List<LaunchedApp>) :
        RecyclerView.Adapter<LaunchedAppHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            LaunchedAppHolder(layoutInflater.inflate(R.layout.list_item_launched_app, parent, false))

        override fun getItemCount() = apps.size

        override fun onBindViewHolder(holder: LaunchedAppHolder, position: Int) {
            holder.bind(apps[position])
        }
    }

    companion object {
        /**
         * Takes no arguments; nothing in the fragment reads any.
         */
        fun newInstance() = EnterpriseLaunchedListFragment()
    }
}
