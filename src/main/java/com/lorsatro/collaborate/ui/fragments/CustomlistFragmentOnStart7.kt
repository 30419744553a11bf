package com.lorsatro.collaborate.ui.fragments

import com.lorsatro.collaborate.data.CustomlistRecord
import com.lorsatro.collaborate.realm
import io.realm.kotlin.ext.query

suspend fun CustomlistFragment.onStart7() {
    realm.write {
        val customlistRecord = query<CustomlistRecord>("ID == $0", customlistID).first().find() ?: return@write
        // Stores the current checkbox state, overwriting whatever value was saved before.
        customlistRecord.listItem7CK = item7CheckBox.isChecked
    }
}
