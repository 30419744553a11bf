/*
 * Lists a course's journal entries and deletes entries: fetchJournalEntries and deleteJournalEntry
 * each set their own trigger, and the matching switchMap calls
 * APIRepository.fetchCourseJournalEntries or deleteJournalEntry with that map.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lorsatro.collaborate.api.APIRepository

class JournalEntryViewModel : ViewModel() {
    private val apiRepository =
        APIRepository()
    private val mutableOptions = MutableLiveData<Map<String, String>>()
    private val mutableDeleteOptions = MutableLiveData<Map<String, String>>()

    val journalEntryListLiveData = mutableOptions.switchMap { options ->
        apiRepository.fetchCourseJournalEntries(options)
    }

    val deleteJournalEntryLiveData = mutableDeleteOptions.switchMap { options ->
        apiRepository.deleteJournalEntry(options)
    }

    fun fetchJournalEntries(options: Map<String, String>? = null) {
        mutableOptions.value = options!!
    }

    /**
     * Deleting does not refresh the list by itself; the list stream only reruns when
     * fetchJournalEntries sets a new map.
     */
    fun deleteJournalEntry(options: Map<String, String>? = null) {
        mutableDeleteOptions.value = options!!
    }

    override fun onCleared() {
        super.onCleared()
        apiRepository.completableJob.cancel()
    }
}
