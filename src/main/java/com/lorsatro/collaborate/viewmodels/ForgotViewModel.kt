/*
 * Runs a password reset: resetPassword stores the form fields, and the switchMap sends them to
 * APIRepository.resetPassword, exposing the response through forgotLiveData.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lorsatro.collaborate.api.APIRepository

class ForgotViewModel : ViewModel() {
    private val apiRepository =
        APIRepository()
    private val mutableOptions = MutableLiveData<Map<String, String>>()
    val forgotLiveData = mutableOptions.switchMap { reset ->
        apiRepository.resetPassword(reset)
    }

    fun resetPassword(fields: Map<String, String>? = null) {
        mutableOptions.value = fields!!
    }

    /**
     * Cancelling the repository job on clear also cancels coroutines started as its children.
     */
    override fun onCleared() {
        super.onCleared()
        apiRepository.completableJob.cancel()
    }
}
