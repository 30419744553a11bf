/*
 * Base class for the app's screens: it inflates the shared layout (toolbar, app bar, tabs,
 * navigation view and a fragment container) and builds the navigation drawer. System back presses
 * and backPressed() share one handler, which closes the drawer, pops a fragment or finishes the
 * activity. On each resume it can recolour the status bar and the shared views from stored
 * colours, and it logs screen views to analytics. Subclasses must call super.onCreate first, since
 * binding, the action bar and the drawer are all set up there.
 */
package com.lorsatro.collaborate.ui.activities

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.databinding.ActivityBaseBinding
import com.lorsatro.collaborate.ui.drawer.Drawer
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.hideKeyboard
import com.lorsatro.collaborate.utilities.setDarkBackground
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setGradientBackground
import com.lorsatro.collaborate.utilities.setItemBackground
import com.lorsatro.collaborate.utilities.setItemIconTintList
import com.lorsatro.collaborate.utilities.setItemTextColor
import com.lorsatro.collaborate.utilities.setMediumSelectedTabIndicatorColor
import com.lorsatro.collaborate.utilities.setTabIconLightTint
import com.lorsatro.collaborate.utilities.setTabLightTextColors
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

abstract class BaseActivity : AppCompatActivity() {

    protected lateinit var binding: ActivityBaseBinding
    private lateinit var navDrawer: Drawer
    lateinit var firebaseAnalytics : FirebaseAnalytics

    /**
     * Back order: an open drawer is closed first; with an empty fragment back stack the activity
     * finishes; otherwise the newest back stack entry is popped. The callback is enabled from the
     * start.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            when {
                navDrawer.isOpen() -> navDrawer.close()
                supportFragmentManager.backStackEntryCount == 0 -> finish()
                else -> supportFragmentManager.popBackStack()
            }
        }
    }

    /**
     * Open so that a subclass can expose a different drawer; by default it returns the one built
     * in onCreate.
     */
    open val drawer: Drawer
        get() = navDrawer

    /**
     * Runs the same back logic as the system back button by calling the callback directly, not
     * through the dispatcher.
     */
    open fun backPressed()
    {
        onBackPressedCallback.handleOnBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be set before setContentView and before setColorState, which reads the app bar, tab
        // layout and navigation view through it.
        binding = ActivityBaseBinding.inflate(layoutInflater)

        setContentView(binding.root)
        // Tied to this activity's lifecycle. navDrawer is set only at the end of onCreate, so a
        // back press or a read of drawer before then throws.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        UtilMethods.setStrictMode(false)
        // The screen orientation ignores the device's rotation sensor.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR

        firebaseAnalytics = Firebase.analytics

        // The toolbar becomes the action bar, and its home button shows the drawer icon instead of
        // the up arrow.
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_menu_drawer)

        navDrawer = Drawer(this)
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard(this)
    }

    override fun onResume() {
        super.onResume()
        // Colours are reapplied on every resume, but only while the "switch_app" preference is
        // true; otherwise the layout's own colours stay.
        if (UserPreferences.getBooleanPreference("switch_app")) setColorState()
    }

    fun setFragmentVisibility()
    {
        // Subclasses call this after super.onCreate, because the container only exists once the
        // content view is set.
        findViewById<FrameLayout>(R.id.fragment_container).visibility = View.VISIBLE
    }

    fun getToolBar(): Toolbar = findViewById<Toolbar>(R.id.toolbar)

    /**
     * The screen class is always logged as "BaseActivity", whatever the subclass; only the screen
     * name comes from the caller.
     */
    fun setCurrentScreenEventForAnalytics(screenName : String) {
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "BaseActivity")
        }
    }

    fun setColorState() {

        // The third colour is a hex string such as "#RRGGBB". An empty string falls back to
        // R.color.dark, and Color.parseColor throws IllegalArgumentException on any other
        // unparsable text.
        val hex = UserPreferences.appColors.third

        // From API 35, the decor view itself is painted with the colour and padded down by the
        // status bar's height, so the colour shows behind the status bar and the content starts
        // below it. Older versions set the status bar colour directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.decorView.setOnApplyWindowInsetsListener { view, windowInsets ->
                val statusBarInsets = windowInsets.getInsets(WindowInsets.Type.statusBars())
                view.setBackgroundColor(if (hex.isEmpty()) ContextCompat.getColor(this, R.color.dark) else Color.parseColor(hex))
                // Each inset pass replaces the whole padding, leaving left, right and bottom at
                // zero.
                view.setPadding(0, statusBarInsets.top, 0, 0)
                // The insets are returned unconsumed, so child views still receive them.
                windowInsets
            }
            // A laid-out window gets no new insets by itself, so the new colour is applied now.
            window.decorView.requestApplyInsets()
        } else {
            @Suppress("DEPRECATION")
            window.statusBarColor = if (hex.isEmpty()) ContextCompat.getColor(
                this,
                R.color.dark
            ) else Color.parseColor(hex)
        }
        // The rest runs on every API level and recolours the app bar, the tabs and the navigation
        // view items.
        setDarkBackground(binding.appbar)
        setMediumSelectedTabIndicatorColor(binding.tabLayout)
        setTabLightTextColors(binding.tabLayout)
        setTabIconLightTint(binding.tabLayout)
        setDarkBackground(binding.navView)
        setItemBackground(binding.navView)
        setItemTextColor(binding.navView)
        setItemIconTintList(binding.navView)
        // Header view 0 holds the profile name and email, which are given the dark text colour
        // over the gradient.
        binding.navView.getHeaderView(0).let {
            it.setGradientBackground()
            setDarkTextColor(it.findViewById<TextView>(R.id.profile_name))
           setDarkTextColor(it.findViewById<TextView>(R.id.profile_email))
        }
    }
}
