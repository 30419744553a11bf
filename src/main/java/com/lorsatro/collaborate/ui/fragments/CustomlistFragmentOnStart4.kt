package com.lorsatro.collaborate.ui.fragments

import com.lorsatro.collaborate.data.CustomlistRecord
import com.lorsatro.collaborate.realm
import io.realm.kotlin.ext.query

suspend fun CustomlistFragment.onStart4() {
    realm.write {
        val customlistRecord = query<CustomlistRecord>("ID == $0", customlistID).first().find() ?: return@write
        customlistRecord.listItem4CK = item4CheckBox.isChecked
    }
}
