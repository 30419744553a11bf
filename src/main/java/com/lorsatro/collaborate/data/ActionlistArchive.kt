package com.lorsatro.collaborate.data

import io.realm.kotlin.ext.realmListOf
import io.realm.kotlin.types.RealmList
import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PrimaryKey
import java.util.UUID

/**
 * One day's answers and checked items of an action list, kept in ActionlistRecord.archive.
 */
class ActionlistArchive : RealmObject {
    /**
     * Defaults to a fresh random UUID, so each new instance gets a distinct primary key.
     */
    @PrimaryKey var ID = UUID.randomUUID().toString()
    var date = ""
    var answer1 = ""
    var answer2 = ""
    var answer3 = ""
    var answer4 = ""
    var answer5 = ""
    var items: RealmList<String> = realmListOf()
}
