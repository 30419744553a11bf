package com.lorsatro.collaborate.ui.fragments

import com.lorsatro.collaborate.data.CustomlistRecord
import com.lorsatro.collaborate.realm
import io.realm.kotlin.ext.query

internal suspend fun CustomlistFragment.onStart9() {
    realm.write {
        // Saves checkbox 9's state; skips silently when no record matches customlistID.
        query<CustomlistRecord>("ID == $0", customlistID).first().find()?.also { cr ->
            cr.listItem9CK = item9CheckBox.isChecked
        }
    }
}
