/*
 * Lists launched apps and sends updates for them: the list trigger starts with an empty map and
 * has no public setter, while updateAppPush feeds a separate trigger whose switchMap passes fields
 * to APIRepository.updateLaunchedApp.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lorsatro.collaborate.api.APIRepository

class LaunchedAppListViewModel : ViewModel() {
    private val apiRepository = APIRepository()
    private val mutableOptions = MutableLiveData<Map<String, String>>()
    private val mutableUpdateAppPushFields = MutableLiveData<Map<String, String>>()

    // Start with empty options so the list is fetched as soon as it is observed
    init {
        // init runs before launchedAppListLiveData is built; switchMap still reads the trigger's
        // current value once observed, so fetchLaunchedApps receives an empty map.
        mutableOptions.value = mutableMapOf()
    }

    val launchedAppListLiveData = mutableOptions.switchMap { options ->
        apiRepository.fetchLaunchedApps(options)
    }

    var updateAppPushLiveData = mutableUpdateAppPushFields.switchMap {fields->
        apiRepository.updateLaunchedApp(fields)
    }

    fun updateAppPush(fields: Map<String, String>? = null){
        mutableUpdateAppPushFields.value = fields!!
    }

    override fun onCleared() {
        super.onCleared()
        apiRepository.completableJob.cancel()
    }
}
