package com.lorsatro.collaborate.utilities

import java.time.LocalDate
import java.time.format.DateTimeParseException

// Stands for a missing start or end: the earliest and the latest day that sorting can meet.
private val NO_START_DATE: LocalDate = LocalDate.EPOCH
private val NO_END_DATE: LocalDate = LocalDate.of(9999, 12, 31)

/**
 * Reads a server date, "yyyy-MM-dd" or an ISO date-time that starts with it
 * ("2024-05-01T10:00:00Z" gives 2024-05-01). An empty or unreadable date gives 1970-01-01, or
 * 9999-12-31 with isEndDate, so an open end sorts after every real date.
 */
fun String.convertToServerDate(isEndDate: Boolean = false): LocalDate {
    val text = trim()
    if (text.length >= 10) {
        try {
            return LocalDate.parse(text.substring(0, 10))
        } catch (e: DateTimeParseException) {
            // falls through to the missing-date value
        }
    }
    return if (isEndDate) NO_END_DATE else NO_START_DATE
}

@JvmName("convertToServerDateOf")
fun convertToServerDate(date: String, isEndDate: Boolean = false): LocalDate =
    date.convertToServerDate(isEndDate)
