package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

/**
 * A course journal entry: the member's answers to a lesson section's questions, with the questions.
 */
data class JournalEntry(
    var id: String = "",

    @SerializedName("course_id")
    var courseId: String = "",

    @SerializedName("lesson_id")
    var lessonId: String = "",

    var title: String = "",
    var date: String = "",

    @SerializedName("question_1")
    var question1: String = "",

    @SerializedName("question_2")
    var question2: String = "",

    @SerializedName("question_3")
    var question3: String = "",

    @SerializedName("question_4")
    var question4: String = "",

    @SerializedName("question_5")
    var question5: String = "",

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
)
