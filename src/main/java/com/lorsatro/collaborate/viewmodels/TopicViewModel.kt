/*
 * Turns option maps into topic results. fetchTopics and fetchTopic each set one trigger. switchMap
 * swaps to the LiveData the repository returns for that map. Nothing is fetched until the matching
 * LiveData is observed, and then the latest stored map is used.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lorsatro.collaborate.api.APIRepository
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Topic

class TopicViewModel : ViewModel() {
    private val apiRepository =
        APIRepository()
    private val mutableOptions = MutableLiveData<Map<String, String>>()
    private val mutableTopicOptions = MutableLiveData<Map<String, String>>()
    /**
     * The list and single-topic fetches have separate triggers, so asking for one topic does not
     * restart the list request.
     */
    val topicListLiveData: LiveData<ApiPayload<List<Topic>>> = mutableOptions.switchMap { options ->
        apiRepository.fetchTopics(options)
    }
    val topicLiveData: LiveData<ApiPayload<Topic>> = mutableTopicOptions.switchMap { options ->
        apiRepository.fetchTopic(options)
    }

    fun fetchTopics(options: Map<String, String>? = null) {
        // A null map, the default, throws NullPointerException here, so callers pass at least an
        // empty map. Runs on the main thread only.
        mutableOptions.value = options!!
    }
    fun fetchTopic(options: Map<String, String>? = null) {
        mutableTopicOptions.value = options!!
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the job of the repository this view model created for itself.
        apiRepository.completableJob.cancel()
    }
}
