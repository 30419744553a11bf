/*
 * Unsubscribes from an action list. unsubscribeToList stores the options, and actionlistLiveData
 * passes each new map to APIRepository.unsubscribeActionlist and emits that call's ApiPayload to
 * observers.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap

import com.lorsatro.collaborate.api.APIRepository
import com.lorsatro.collaborate.data.ApiPayload

import okhttp3.ResponseBody

class ActionListDetailViewModel: ViewModel() {

    private val apiRepository = APIRepository()

    private val mutableOptions = MutableLiveData<Map<String, String>>()

    /**
     * Call on the main thread; a null map throws at !!.
     */
    fun unsubscribeToList(options: Map<String, String>? = null) {
        mutableOptions.value = options!!
    }

    val actionlistLiveData: LiveData<ApiPayload<ResponseBody>> = mutableOptions.switchMap { map ->
        apiRepository.unsubscribeActionlist(map)
    }

    override fun onCleared() {
        super.onCleared()

        // Cancels the repository's job when the ViewModel is cleared.
        apiRepository.completableJob.cancel()
    }

}
