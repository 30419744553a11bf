package com.lorsatro.collaborate.ui.fragments

import com.lorsatro.collaborate.data.CustomlistRecord
import io.realm.kotlin.MutableRealm
import io.realm.kotlin.ext.query

/**
 * The caller must already be inside realm.write; returns early when no record matches.
 */
fun CustomlistFragment.onStart8Write(realmSessionData: MutableRealm) {
    val customlistRecord = realmSessionData.query<CustomlistRecord>("ID == $0", customlistID).first().find() ?: return
    customlistRecord.listItem8CK = item8CheckBox.isChecked
}
