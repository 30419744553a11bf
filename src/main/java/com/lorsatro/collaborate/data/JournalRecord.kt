/*
 * Realm-persisted journal entry keyed by a string id, holding a title, description, image link,
 * five question/answer text pairs and action bar text with its link.
 */
package com.lorsatro.collaborate.data

import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PrimaryKey

class JournalRecord : RealmObject {
    /**
     * Realm requires each stored record to have a distinct id.
     */
    @PrimaryKey
    var id: String = ""
    var title: String = ""
    var descr: String = ""
    var imageUrl: String = ""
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
    var actionBarText: String = ""
    var actionBarUrl: String = ""

    /**
     * Returns the stored value unchanged, with no formatting applied.
     */
    fun getFormatImageUrl() = imageUrl

    fun getFormatActionBarUrl() = actionBarUrl
}
