/*
 * Shows one action list in one of two modes, held in actionlistType. Mode 0 inflates a description
 * view with a subscribe button into fragment_container. Mode 1 replaces that view with
 * CustomlistFragment, which shows the checklist. A subscribe request goes through
 * ActionListInfoViewModel; when it succeeds, the mode flips to 1, the views are swapped and the
 * menu is rebuilt so that unsubscribe appears. An unsubscribe request is confirmed in a dialog,
 * goes through ActionListDetailViewModel, and closes the screen when it succeeds.
 */
package com.lorsatro.collaborate.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Content
import com.lorsatro.collaborate.ui.fragments.CustomlistFragment
import com.lorsatro.collaborate.utilities.AlertDialogHelper
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.loadImageFromUrl
import com.lorsatro.collaborate.utilities.setBottomBorderBackground
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setGradientBackground
import com.lorsatro.collaborate.utilities.displayRequestError
import com.lorsatro.collaborate.viewmodels.ActionListDetailViewModel
import com.lorsatro.collaborate.viewmodels.ActionListInfoViewModel

/**
 * One action list ("intent_actionlist"). "intent_actionlist_type" 0 = not subscribed: its
 * description and a subscribe button; 1 = subscribed: its checklist, with unsubscribe in the menu.
 */
class ActionlistActivity : BaseActivity() {

    /**
     * Set in onCreate before any other use; when the extra is absent, it is an empty Content.
     */
    private lateinit var actionlist: Content
    private var actionlistType = 0
    /**
     * The description view while it is attached, kept so that showChecklist can remove it; null
     * otherwise.
     */
    private var infoView: View? = null

    /**
     * ViewModelProvider(this) returns the same instance after a configuration change, so a request
     * that is still in flight reports to the recreated screen.
     */
    private val actionListInfoViewModel: ActionListInfoViewModel by lazy {
        ViewModelProvider(this)[ActionListInfoViewModel::class.java]
    }
    private val actionListDetailViewModel: ActionListDetailViewModel by lazy {
        ViewModelProvider(this)[ActionListDetailViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragmentVisibility()
        // From API 33 the typed getParcelableExtra is used; older releases only have the untyped
        // one.
        actionlist = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra("intent_actionlist", Content::class.java) ?: Content()
        else
            intent.getParcelableExtra("intent_actionlist") ?: Content()
        // After subscribing here, a recreated screen stays on the checklist.
        actionlistType = savedInstanceState?.getInt("intent_actionlist_type")
            ?: intent.getIntExtra("intent_actionlist_type", 0)

        drawer.showBackButton(true)
        setCurrentScreenEventForAnalytics(actionlist.title)
        supportActionBar?.title = actionlist.title

        if (actionlistType == 1) {
            // The fragment manager restores the checklist after recreation.
            if (savedInstanceState == null) {
                showChecklist()
            }
        } else {
            showInfo()
        }

        actionListInfoViewModel.actionlistLiveData.observe(this) { payload ->
            // Only while the description shows; a result replayed after the switch is skipped.
            if (actionlistType != 0) {
                return@observe
            }
            // LOADING shows the loader, and both ERROR and SUCCESS hide it before acting.
            when (payload.status) {
                ApiPayload.Status.LOADING -> UtilMethods.showLoading(this)
                ApiPayload.Status.ERROR -> {
                    UtilMethods.hideLoading()
                    displayRequestError("ActionlistActivity", payload.exception, R.string.actionlist_subscribe_error)
                }
                ApiPayload.Status.SUCCESS -> {
                    UtilMethods.hideLoading()
                    UtilMethods.showToast(this, getString(R.string.actionlist_subscribed_msg))
                    // The mode changes before showChecklist and invalidateOptionsMenu, because
                    // onCreateOptionsMenu reads it to show unsubscribe, and the check above then
                    // ignores any later emissions.
                    actionlistType = 1
                    showChecklist()
                    invalidateOptionsMenu()
                }
            }
        }

        actionListDetailViewModel.actionlistLiveData.observe(this) { payload ->
            when (payload.status) {
                ApiPayload.Status.LOADING -> UtilMethods.showLoading(this)
                ApiPayload.Status.ERROR -> {
                    UtilMethods.hideLoading()
                    displayRequestError("ActionlistActivity", payload.exception, R.string.actionlist_unsubscribe_error)
                }
                ApiPayload.Status.SUCCESS -> {
                    UtilMethods.hideLoading()
                    UtilMethods.showToast(this, getString(R.string.actionlist_unsubscribed_msg))
                    // The lists refetch when they show again, so they show the change.
                    finish()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate reads this value before the intent extra, so an intent carrying 0 with a saved
        // 1 reopens on the checklist.
        outState.putInt("intent_actionlist_type", actionlistType)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.opt_actionlist, menu)
        // Hidden while the description shows, because there is no subscription to end.
        menu.findItem(R.id.menu_unsubscribe).isVisible = actionlistType == 1
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_unsubscribe) {
            AlertDialogHelper(
                this,
                getString(R.string.actionlist_unsubscribe_title),
                getString(R.string.actionlist_unsubscribe_message, actionlist.title)
            ).apply {
                positiveButton(R.string.actionlist_unsubscribe_btn) {
                    // Only the list's id is sent; the result arrives in the detail observer set up
                    // in onCreate.
                    actionListDetailViewModel.unsubscribeToList(mapOf("id" to actionlist.id))
                }
                // The empty action only closes the dialog.
                negativeButton(R.string.actionlist_cancel_btn) {}
            }.create().show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** The description of a list the member has not subscribed to, with the subscribe button. */
    private fun showInfo() {
        val container = findViewById<FrameLayout>(R.id.fragment_container)
        val view = layoutInflater.inflate(R.layout.layout_actionlist_info, container, false)
        val titleTextView = view.findViewById<TextView>(R.id.title)
        titleTextView.text = actionlist.title
        view.findViewById<TextView>(R.id.status).text = actionlist.cost
        // Falls back to the short description when the full description is empty.
        view.findViewById<TextView>(R.id.descr).text = actionlist.descr.ifEmpty { actionlist.shortDescr }
        loadImageFromUrl(view.findViewById<ImageView>(R.id.image_view), actionlist.formatImageUrl,
            R.drawable.default_not_available)
        view.findViewById<Button>(R.id.subscribe_button).setOnClickListener {
            actionListInfoViewModel.subscribeToList(mapOf("id" to actionlist.id))
        }
        // When the switch_app preference is on, the view gets a gradient background, a bordered
        // title bar and dark title text.
        if (UserPreferences.getBooleanPreference("switch_app")) {
            view.findViewById<View>(R.id.scroll_view).setGradientBackground()
            view.findViewById<View>(R.id.titlebar).setBottomBorderBackground()
            titleTextView.setDarkTextColor()
        }
        container.addView(view)
        infoView = view
    }

    /** The checklist of a subscribed list, in place of the description. */
    private fun showChecklist() {
        // Removed first, because replace below swaps only fragments and would leave this plain
        // view in the container under the checklist.
        infoView?.let {
            findViewById<FrameLayout>(R.id.fragment_container).removeView(it)
            infoView = null
        }
        val bundle = Bundle().apply {
            putParcelable("intent_actionlist", actionlist)
        }
        // replace puts the checklist in place of any fragment already in fragment_container and
        // passes it the same Content under "intent_actionlist".
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, CustomlistFragment.newInstance(bundle))
            .commit()
    }

    companion object {

        /**
         * Callers add "intent_actionlist" (Content) and "intent_actionlist_type" (Int).
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, ActionlistActivity::class.java)
        }
    }
}
