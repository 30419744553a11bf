package com.lorsatro.collaborate.ui.fragments

import com.lorsatro.collaborate.data.CustomlistRecord
import com.lorsatro.collaborate.realm
import io.realm.kotlin.ext.query

suspend fun CustomlistFragment.onStart5() {
    realm.write {
        // Only the first match is used if several records share this ID.
        val customlistRecord = query<CustomlistRecord>("ID == $0", customlistID).first().find() ?: return@write
        customlistRecord.listItem5CK = item5CheckBox.isChecked
    }
}
