/*
 * Turns member fetch, update and delete requests into observable API results. Each public method
 * stores its map of fields in its own MutableLiveData, and a matching switchMap passes that map to
 * APIRepository and exposes the repository's LiveData. No request is made until the matching
 * LiveData has an observer.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap

import com.lorsatro.collaborate.api.APIRepository
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Member
import com.lorsatro.collaborate.data.PostResponse

import okhttp3.ResponseBody

class AccountViewModel: ViewModel() {

    private val apiRepository = APIRepository()

    private val mutableUpdateMemberFields = MutableLiveData<Map<String, String>>()
    private val mutableOptions = MutableLiveData<Map<String, String>>()
    private val mutableDeleteOptions = MutableLiveData<Map<String, String>>()

    /**
     * Must be called on the main thread, because it sets value directly; a null map throws at !!
     * before anything is stored.
     */
    fun fetchMember(fields: Map<String, String>? = null) {
        mutableOptions.value = fields!!
    }

    fun updateMember(fields: Map<String, String>? = null) {
        mutableUpdateMemberFields.value = fields!!
    }

    fun deleteMember(fields: Map<String, String>? = null) {
        mutableDeleteOptions.value = fields!!
    }


    /**
     * Each new map makes switchMap drop the previous repository LiveData, so observers see only
     * the result of the latest update.
     */
    var accountLiveData: LiveData<ApiPayload<PostResponse>> = mutableUpdateMemberFields.switchMap { map ->
        apiRepository.updateMember(map)
    }

    var memberLiveData: LiveData<ApiPayload<Member>> = mutableOptions.switchMap { map ->
        apiRepository.fetchMember(map)
    }

    var deleteLiveData: LiveData<ApiPayload<ResponseBody>> = mutableDeleteOptions.switchMap { map ->
        apiRepository.deleteMember(map)
    }


    override fun onCleared() {
        super.onCleared()

        // Cancels the job of this ViewModel's own repository instance when the ViewModel is
        // cleared.
        apiRepository.completableJob.cancel()
    }

}
