package com.lorsatro.collaborate.ui.fragments

import com.lorsatro.collaborate.data.CustomlistRecord
import com.lorsatro.collaborate.realm
import io.realm.kotlin.ext.query

suspend fun CustomlistFragment.onStart6() {
    realm.write {
        // A missing record is skipped silently, and nothing is created for it.
        val customlistRecord = query<CustomlistRecord>("ID == $0", customlistID).first().find() ?: return@write
        customlistRecord.listItem6CK = item6CheckBox.isChecked
    }
}
