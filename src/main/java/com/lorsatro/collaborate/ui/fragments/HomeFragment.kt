package com.lorsatro.collaborate.ui.fragments

import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.MainActivity

private const val TAG = "HomeFragment"

/**
 * Refreshes drawer, colors and data after an app switch. The activity must be MainActivity.
 */
fun HomeFragment.applySwitchToParent() {
    val helper = (requireActivity() as MainActivity).drawer!!
    helper.updateDrawer()
    (requireActivity() as BaseActivity).setColorState()
    setCurrentColors()
    makeAPICall()
}
