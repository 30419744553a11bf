package com.lorsatro.collaborate.ui.drawer

import android.content.Intent
import android.view.Menu
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.ui.activities.ActionlistTabActivity
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.DirectoryActivity
import com.lorsatro.collaborate.ui.activities.MainActivity
import com.lorsatro.collaborate.ui.activities.RegisterActivity
import com.lorsatro.collaborate.ui.activities.TrackNowActivity
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods

/**
 * The navigation drawer of every BaseActivity: the toolbar's menu icon opens it, and its items
 * are the features switched on by the app setup. Reaches the views through the activity's public
 * API only.
 */
class Drawer(private val activity: BaseActivity) {

    private val drawerLayout: DrawerLayout = activity.findViewById(R.id.drawer_layout)
    private val navView: NavigationView = activity.findViewById(R.id.nav_view)
    private var isBackButton = false

    // What each item opens, by menu item id
    private val actions = mutableListOf<() -> Unit>()

    init {
        activity.getToolBar().setNavigationOnClickListener {
            if (isBackButton) activity.backPressed() else open()
        }
        navView.setNavigationItemSelectedListener { item ->
            close()
            actions[item.itemId]()
            true
        }
        // A swipe opens the drawer without the toolbar icon, so the items are rebuilt then too
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) {
                if (newState == DrawerLayout.STATE_DRAGGING && !isOpen()) updateDrawer()
            }
        })
        updateDrawer()
    }

    fun isOpen(): Boolean = drawerLayout.isDrawerOpen(GravityCompat.START)

    // Without the slide, so that isOpen() tells the state at once (BaseActivity's back order)
    fun close() {
        drawerLayout.closeDrawer(GravityCompat.START, false)
    }

    private fun open() {
        updateDrawer()
        drawerLayout.openDrawer(GravityCompat.START, false)
    }

    /**
     * Inner screens show up/back in place of the menu icon and lock the drawer closed.
     */
    fun showBackButton(show: Boolean) {
        isBackButton = show
        activity.supportActionBar?.setHomeAsUpIndicator(if (show) 0 else R.drawable.ic_menu_drawer)
        drawerLayout.setDrawerLockMode(
            if (show) DrawerLayout.LOCK_MODE_LOCKED_CLOSED else DrawerLayout.LOCK_MODE_UNLOCKED
        )
    }

    /**
     * Rebuilds the header and the items from the preferences the app setup stores.
     */
    fun updateDrawer() {
        navView.getHeaderView(0).let {
            it.findViewById<TextView>(R.id.profile_name).text =
                if (UserPreferences.loginStatus()) UserPreferences.memberName else activity.getString(R.string.drawer_signed_out_name)
            it.findViewById<TextView>(R.id.profile_email).text =
                if (UserPreferences.loginStatus()) UserPreferences.memberEmail else activity.getString(R.string.drawer_signed_out_email)
        }

        navView.menu.clear()
        actions.clear()

        addItem(activity.getString(R.string.drawer_home_text), R.drawable.ic_drawer_home) {
            showScreen(MainActivity.SCREEN_HOME)
        }
        addFeature("topic", R.string.actionbar_topic_list_text, R.drawable.ic_drawer_topics) {
            showScreen(MainActivity.SCREEN_TOPICS)
        }
        addFeature("directory", R.string.actionbar_directory_list_text, R.drawable.ic_drawer_directories) {
            activity.startActivity(DirectoryActivity.newIntent(activity))
        }
        addFeature("course", R.string.home_courses_btn_text, R.drawable.ic_drawer_courses) {
            showScreen(MainActivity.SCREEN_COURSES)
        }
        addFeature("summit", R.string.actionbar_summit_list_text, R.drawable.ic_drawer_summits) {
            showScreen(MainActivity.SCREEN_SUMMITS)
        }
        addFeature("virtual_event", R.string.actionbar_virtual_event_list_text, R.drawable.ic_drawer_virtual_event) {
            showScreen(MainActivity.SCREEN_VIRTUAL_EVENTS)
        }
        addFeature("event", R.string.home_events_btn_text, R.drawable.ic_drawer_events) {
            showScreen(MainActivity.SCREEN_EVENTS)
        }
        addFeature("actionlist", R.string.actionbar_actionlist_text, R.drawable.ic_drawer_actionlists) {
            activity.startActivity(ActionlistTabActivity.newIntent(activity))
        }
        addFeature("clip", R.string.actionbar_clips_list_text, R.drawable.ic_drawer_actionclips) {
            showScreen(MainActivity.SCREEN_CLIPS)
        }
        addItem(UserPreferences.getPreference("track_name_key").ifEmpty {
            activity.getString(R.string.actionbar_item_track_text)
        }, R.drawable.ic_drawer_tracking) {
            activity.startActivity(TrackNowActivity.newIntent(activity))
        }
        addItem(activity.getString(R.string.drawer_profile_text), R.drawable.ic_drawer_profile) {
            showScreen(MainActivity.SCREEN_PROFILE)
        }

        // Same mode test as the home screen's enterprise button
        if ((UserPreferences.isEnterpriseMode() && !UserPreferences.isAppSwitched()) ||
            (UserPreferences.isEnterpriseSwitchedMode && UserPreferences.isAppSwitched())) {
            val label = UserPreferences.getPreference(
                if (UserPreferences.isAppSwitched()) "enterprise_switched_name_key" else "enterprise_name_key"
            )
            addItem(label.ifEmpty { activity.getString(R.string.actionbar_enterprise_directory_list_text) },
                R.drawable.ic_drawer_businesses) {
                activity.startActivity(DirectoryActivity.newIntent(activity).putExtra("intent_content_type", 6))
            }
        }
        if (UserPreferences.isEnterpriseMode()) {
            addItem(activity.getString(R.string.drawer_launched_apps_text), R.drawable.ic_menu_new_window) {
                showScreen(MainActivity.SCREEN_LAUNCHED_APPS)
            }
        }
        if (UserPreferences.isAppSwitched()) {
            addItem(activity.getString(R.string.drawer_return_parent_text), R.drawable.ic_drawer_home) {
                showScreen(MainActivity.SCREEN_PARENT)
            }
        }

        if (UserPreferences.loginStatus()) {
            addItem(activity.getString(R.string.drawer_sign_out_text), R.drawable.ic_drawer_account) {
                // As on an app launch: the push token leaves the member before the sign-out
                UtilMethods.associateFCM(false)
                UserPreferences.logout()
                updateDrawer()
            }
        } else {
            addItem(activity.getString(R.string.drawer_sign_in_text), R.drawable.ic_drawer_account) {
                activity.startActivity(RegisterActivity.newIntent(activity))
            }
        }
    }

    /**
     * Adds a feature's item when its activation key is on, titled by its stored label.
     */
    private fun addFeature(feature: String, defaultTitle: Int, icon: Int, action: () -> Unit) {
        if (!UserPreferences.getBooleanPreference("${feature}_activation_key")) return
        addItem(UserPreferences.getPreference("${feature}_name_key").ifEmpty {
            activity.getString(defaultTitle)
        }, icon, action)
    }

    private fun addItem(title: String, icon: Int, action: () -> Unit) {
        navView.menu.add(Menu.NONE, actions.size, actions.size, title).setIcon(icon)
        actions.add(action)
    }

    /**
     * List screens live in MainActivity; from another activity it is brought back to the front.
     */
    private fun showScreen(screen: String) {
        if (activity is MainActivity) {
            activity.showScreen(screen)
        } else {
            activity.startActivity(
                MainActivity.newIntent(activity)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("intent_screen", screen)
            )
        }
    }
}
