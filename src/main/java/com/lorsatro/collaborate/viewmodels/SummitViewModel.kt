/*
 * Holds summit results for a screen. Each fetch method stores an option map in its own trigger.
 * switchMap then calls the repository for a fresh LiveData and drops the one it followed before,
 * so only the latest request's result is delivered.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lorsatro.collaborate.api.APIRepository
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Summit

class SummitViewModel : ViewModel() {
    private val apiRepository =
        APIRepository()
    private val mutableOptions = MutableLiveData<Map<String, String>>()
    private val mutableSummitOptions = MutableLiveData<Map<String, String>>()
    /**
     * The list and single-summit fetches have separate triggers; a summit asked for by
     * "intent_id" arrives on summitLiveData.
     */
    val summitsLiveData: LiveData<ApiPayload<List<Summit>>> = mutableOptions.switchMap { options ->
        apiRepository.fetchSummits(options)
    }
    val summitLiveData: LiveData<ApiPayload<Summit>> = mutableSummitOptions.switchMap { options ->
        apiRepository.fetchSummit(options)
    }

    fun fetchSummits(options: Map<String, String>? = null) {
        // options!! throws NullPointerException for a null map despite the default. Setting value
        // must happen on the main thread.
        mutableOptions.value = options!!
    }
    fun fetchSummit(options: Map<String, String>? = null) {
        mutableSummitOptions.value = options!!
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the job of this view model's own repository once the view model is cleared.
        apiRepository.completableJob.cancel()
    }
}
