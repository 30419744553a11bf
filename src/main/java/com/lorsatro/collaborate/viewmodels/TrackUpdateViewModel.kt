/*
 * Sends track changes to the repository. Each method stores a field map in its trigger, and
 * switchMap turns it into the repository's reply LiveData. Sending new fields drops the earlier
 * reply, so observers see only the reply to the latest fields.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lorsatro.collaborate.api.APIRepository
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.PostResponse

class TrackUpdateViewModel : ViewModel() {
    private val apiRepository =
        APIRepository()
    private val mutableUpdateFields = MutableLiveData<Map<String, String>>()
    private val mutableAddFields = MutableLiveData<Map<String, String>>()

    /**
     * Updating a track ("id", "message", "receive_messages") and starting one (the fields of
     * PatchTrackData) have separate triggers.
     */
    val updateTrackLiveData: LiveData<ApiPayload<PostResponse>> = mutableUpdateFields.switchMap { fields ->
        apiRepository.updateItemTrack(fields)
    }
    val addTrackLiveData: LiveData<ApiPayload<PostResponse>> = mutableAddFields.switchMap { fields ->
        apiRepository.addItemTrack(fields)
    }

    fun updateItemTrack(fields: Map<String, String>? = null) {
        // fields!! makes a null map, the default, throw NullPointerException. The value must be
        // set on the main thread.
        mutableUpdateFields.value = fields!!
    }
    fun addItemTrack(fields: Map<String, String>? = null) {
        mutableAddFields.value = fields!!
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels completableJob of the repository this view model owns once it is cleared.
        apiRepository.completableJob.cancel()
    }
}
