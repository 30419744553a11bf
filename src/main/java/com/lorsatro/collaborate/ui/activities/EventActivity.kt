/*
 * Reads the Event sent in the "intent_event" extra, or an empty Event when the extra is missing,
 * and puts it in the activity-scoped ContentViewModel. On first creation it then adds
 * EventFragment, which gets only a content type and no event in its arguments.
 */
package com.lorsatro.collaborate.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.Event
import com.lorsatro.collaborate.ui.fragments.EventFragment
import com.lorsatro.collaborate.viewmodels.ContentViewModel

class EventActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragmentVisibility()
        // EventFragment takes the event from the activity-scoped ContentViewModel (type 4)
        val event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra("intent_event", Event::class.java) ?: Event()
        else
            intent.getParcelableExtra<Event>("intent_event") ?: Event()
        ViewModelProvider(this)[ContentViewModel::class.java].setContent(event)
        // After recreation the fragment manager restores EventFragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = EventFragment.newInstance(Bundle().apply { putInt("intent_content_type", 4) })
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }
    }

    companion object {

        /**
         * Callers add the "intent_event" extra (an Event).
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, EventActivity::class.java)
        }
    }
}
