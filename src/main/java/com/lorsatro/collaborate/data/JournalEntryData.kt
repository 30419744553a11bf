package com.lorsatro.collaborate.data

/**
 * The answers to one lesson section's questions; answer_N pairs with question_N of the section.
 */
data class JournalEntryData(
    val course_id: String?,
    val lesson_id: String?,
    val section_id: String?,
    val answer_1: String?,
    val answer_2: String?,
    val answer_3: String?,
    val answer_4: String?,
    val answer_5: String?
)
