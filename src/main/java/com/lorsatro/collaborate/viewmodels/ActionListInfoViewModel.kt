/*
 * Subscribes to an action list. subscribeToList stores the options, and actionlistLiveData passes
 * each new map to APIRepository.subscribeActionlist and emits that call's ApiPayload.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap

import com.lorsatro.collaborate.api.APIRepository
import com.lorsatro.collaborate.data.ApiPayload

import okhttp3.ResponseBody

class ActionListInfoViewModel: ViewModel() {

    private val apiRepository = APIRepository()

    private val mutableOptions = MutableLiveData<Map<String, String>>()

    /**
     * Call on the main thread; a null map throws at !!.
     */
    fun subscribeToList(options: Map<String, String>? = null) {
        mutableOptions.value = options!!
    }

    val actionlistLiveData: LiveData<ApiPayload<ResponseBody>> = mutableOptions.switchMap { map ->
        apiRepository.subscribeActionlist(map)
    }

    override fun onCleared() {
        super.onCleared()

        // Cancels the repository's job when the ViewModel is cleared.
        apiRepository.completableJob.cancel()
    }

}
