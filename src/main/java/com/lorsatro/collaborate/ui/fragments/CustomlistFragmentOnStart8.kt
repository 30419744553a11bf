package com.lorsatro.collaborate.ui.fragments

import com.lorsatro.collaborate.data.CustomlistRecord
import com.lorsatro.collaborate.realm
import io.realm.kotlin.ext.query

internal suspend fun CustomlistFragment.onStart8() {
    realm.write {
        // Saves checkbox 8's state; skips silently when no record matches customlistID.
        query<CustomlistRecord>("ID == $0", customlistID).first().find()?.also { cr ->
            cr.listItem8CK = item8CheckBox.isChecked
        }
    }
}
