package com.lorsatro.collaborate.ui.fragments

import com.lorsatro.collaborate.data.CustomlistRecord
import com.lorsatro.collaborate.realm
import io.realm.kotlin.ext.query

suspend fun CustomlistFragment.onStart3() {
    realm.write {
        // If no record has this ID, the transaction ends with nothing changed.
        val customlistRecord = query<CustomlistRecord>("ID == $0", customlistID).first().find() ?: return@write
        // Setting the field is allowed here only because the record was fetched inside the write.
        customlistRecord.listItem3CK = item3CheckBox.isChecked
    }
}
