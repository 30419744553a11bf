package com.lorsatro.collaborate.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * The member's saved answers to a lesson section's questions (the section's "journal_entry").
 * An empty id means nothing is saved yet.
 */
@Parcelize
data class JournalAnswers(
    var id: String = "",

    @SerializedName("answer_1")
    var answer1: String = "",

    @SerializedName("answer_2")
    var answer2: String = "",

    @SerializedName("answer_3")
    var answer3: String = "",

    @SerializedName("answer_4")
    var answer4: String = "",

    @SerializedName("answer_5")
    var answer5: String = ""
) : Parcelable
