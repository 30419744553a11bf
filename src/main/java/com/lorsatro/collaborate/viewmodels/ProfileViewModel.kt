/*
 * Turns option maps into profile results. fetchProfiles stores a map in mutableOptions, and
 * switchMap then asks the repository for a new LiveData and follows it in place of the previous
 * one. The repository is called only while profileLiveData has an active observer.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lorsatro.collaborate.api.APIRepository
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Profile

class ProfileViewModel : ViewModel() {
    private val apiRepository =
        APIRepository()
    private val mutableOptions = MutableLiveData<Map<String, String>>()

    val profileLiveData: LiveData<ApiPayload<List<Profile>>> = mutableOptions.switchMap { options ->
        apiRepository.fetchProfiles(options)
    }

    /**
     * Called with no options too (ProfileFragment without "intent_options"): then the profiles
     * are fetched with an empty map.
     */
    fun fetchProfiles(options: Map<String, String>? = null) {
        // A new map is set on every call, so calling again with no options still asks the
        // repository again.
        mutableOptions.value = options ?: mutableMapOf()
    }

    override fun onCleared() {
        super.onCleared()
        // Each view model builds its own APIRepository, so this cancels only that instance's job.
        apiRepository.completableJob.cancel()
    }
}
