/*
 * Declares a Realm object that stores a title, a date, a description, five question strings and
 * five answer strings, a list of checked-item strings and a list of ActionlistArchive objects.
 */
package com.lorsatro.collaborate.data

import io.realm.kotlin.ext.realmListOf
import io.realm.kotlin.types.RealmList
import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PrimaryKey

class ActionlistRecord : RealmObject {
    /**
     * Realm requires primary key values to be unique among stored objects of this class, so each
     * saved record needs its own ID.
     */
    @PrimaryKey
    var ID: String = ""
    var title: String = ""
    var date: String = ""
    var descr: String = ""
    var question1: String = ""
    var question2: String = ""
    var question3: String = ""
    var question4: String = ""
    var question5: String = ""
    var answer1: String = ""
    var answer2: String = ""
    var answer3: String = ""
    var answer4: String = ""
    var answer5: String = ""
    var checkedItems: RealmList<String> = realmListOf<String>()
    var archive: RealmList<ActionlistArchive> = realmListOf<ActionlistArchive>()

}
