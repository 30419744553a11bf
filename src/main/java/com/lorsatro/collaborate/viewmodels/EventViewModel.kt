/*
 * Exposes event lists and single events as LiveData through two independent options triggers, and
 * each switchMap reruns the matching APIRepository call on every new map; if maps are set while
 * nothing observes, only the latest is fetched once observed.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lorsatro.collaborate.api.APIRepository

class EventViewModel : ViewModel() {
    private val apiRepository =
        APIRepository()
    private val mutableOptions = MutableLiveData<Map<String, String>>()
    private val mutableEventOptions = MutableLiveData<Map<String, String>>()
    val eventListLiveData = mutableOptions.switchMap { options ->
        apiRepository.fetchEvents(options)
    }
    val eventLiveData = mutableEventOptions.switchMap { options ->
        apiRepository.fetchEvent(options)
    }

    fun fetchEvents(options: Map<String, String>? = null) {
        mutableOptions.value = options!!
    }
    /**
     * Independent of fetchEvents: setting this trigger leaves the event list stream untouched.
     */
    fun fetchEvent(options: Map<String, String>? = null) {
        mutableEventOptions.value = options!!
    }

    override fun onCleared() {
        super.onCleared()
        apiRepository.completableJob.cancel()
    }
}
