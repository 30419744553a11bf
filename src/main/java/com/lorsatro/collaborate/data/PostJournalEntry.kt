/*
 * Wraps one JournalEntryData value under a single nullable data property for posting.
 */
package com.lorsatro.collaborate.data

data class PostJournalEntry(
    val data: JournalEntryData?
)
