/*
 * Drives the welcome screen and registration of a launched app: two setters fill separate
 * triggers, and each switchMap passes its map to the matching APIRepository call and forwards the
 * resulting LiveData.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lorsatro.collaborate.api.APIRepository

class HomeViewModel : ViewModel() {
    private val apiRepository = APIRepository()
    private val mutableOptions = MutableLiveData<Map<String, String>>()
    private val mutableRegisterLaunchedAppFields = MutableLiveData<Map<String, String>>()

    val welcomeLiveData = mutableOptions.switchMap { options ->
        apiRepository.fetchWelcomeScreen(options)
    }

    var registerLaunchedAppLiveData = mutableRegisterLaunchedAppFields.switchMap { registerFields ->
        apiRepository.registerLaunchedApp(registerFields)
    }

    fun fetchWelcomeScreen(options: Map<String, String>? = null) {
        mutableOptions.value = options!!
    }
    /**
     * Every call sends a fresh registration request, because switchMap transforms each value it
     * receives, repeats included.
     */
    fun registerLaunchedApp(fields: Map<String, String>? = null) {
        mutableRegisterLaunchedAppFields.value = fields!!
    }

    override fun onCleared() {
        super.onCleared()
        apiRepository.completableJob.cancel()
    }
}
