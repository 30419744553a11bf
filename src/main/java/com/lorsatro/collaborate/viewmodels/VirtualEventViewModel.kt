/*
 * Turns option maps into virtual event results, with one trigger for the list and one for a single
 * event. Setting a trigger makes switchMap call the repository and follow only the newest
 * LiveData. Requests run only while the matching LiveData has an observer.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lorsatro.collaborate.api.APIRepository
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.VirtualEvent

class VirtualEventViewModel : ViewModel() {
    private val apiRepository =
        APIRepository()
    private val mutableOptions = MutableLiveData<Map<String, String>>()
    private val mutableEventOptions = MutableLiveData<Map<String, String>>()
    /**
     * The list and single-event fetches have separate triggers, so asking for one event does not
     * restart the list request.
     */
    val vEventListLiveData: LiveData<ApiPayload<List<VirtualEvent>>> = mutableOptions.switchMap { options ->
        apiRepository.fetchVirtualEvents(options)
    }
    val vEventLiveData: LiveData<ApiPayload<VirtualEvent>> = mutableEventOptions.switchMap { options ->
        apiRepository.fetchVirtualEvent(options)
    }

    fun fetchVirtualEvents(options: Map<String, String>? = null) {
        // A null map throws NullPointerException, even though null is the default. Setting value
        // is allowed on the main thread only.
        mutableOptions.value = options!!
    }
    fun fetchVirtualEvent(options: Map<String, String>? = null) {
        mutableEventOptions.value = options!!
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the job of this instance's own repository when the view model is cleared.
        apiRepository.completableJob.cancel()
    }
}
