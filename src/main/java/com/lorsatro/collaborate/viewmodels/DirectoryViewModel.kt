/*
 * Exposes directory results as LiveData: fetchDirectories stores the options map, and the
 * switchMap passes it to APIRepository.fetchDirectories, dropping the previous result source each
 * time a new map arrives.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lorsatro.collaborate.api.APIRepository

class DirectoryViewModel : ViewModel() {
    private val apiRepository =
        APIRepository()
    private val mutableOptions = MutableLiveData<Map<String, String>>()

    val directoryLiveData = mutableOptions.switchMap { options ->
        apiRepository.fetchDirectories(options)
    }


    fun fetchDirectories(options: Map<String, String>? = null) {
        mutableOptions.value = options!!
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the job of this ViewModel's own repository instance.
        apiRepository.completableJob.cancel()
    }
}
