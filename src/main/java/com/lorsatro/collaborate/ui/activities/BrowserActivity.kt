/*
 * Opens the Uri carried as the intent's data inside a BrowserFragment, placed in the base
 * activity's fragment container. newIntent is the way to build a launch intent with that Uri.
 */
package com.lorsatro.collaborate.ui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.ui.fragments.BrowserFragment

class BrowserActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragmentVisibility()

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it. The intent must carry data, since a null throws here.
        if (savedInstanceState == null) {
            val uri = intent.data!!
            val browserFragment = BrowserFragment.newInstance(uri)
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, browserFragment)
                .commit()
        }
    }

    companion object {

        fun newIntent(context: Context, uri: Uri) =
            Intent(context, BrowserActivity::class.java).apply {
                data = uri
            }

    }
}
