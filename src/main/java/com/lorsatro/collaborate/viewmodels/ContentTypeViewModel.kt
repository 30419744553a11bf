/*
 * Loads either a content list or a single content item. Two separate trigger LiveData feed two
 * switchMaps, one into fetchContentList and one into fetchContent. The two results can be
 * requested and observed independently.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap

import com.lorsatro.collaborate.api.APIRepository
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Content

class ContentTypeViewModel : ViewModel() {

    private val apiRepository = APIRepository()

    private val mutableOptions = MutableLiveData<MutableMap<String, String>>()
    private val mutableContentOptions = MutableLiveData<MutableMap<String, String>>()

    fun fetchContentList(options: Map<String, String>? = null) {
        // On the JVM the cast changes only the static type, since both map types share one Java
        // interface. The !! then rejects null.
        mutableOptions.value = (options as MutableMap<String, String>?)!!
    }

    fun fetchContent(options: Map<String, String>? = null) {
        mutableContentOptions.value = (options as MutableMap<String, String>?)!!
    }

    val contentListLiveData: LiveData<ApiPayload<List<Content>>> = mutableOptions.switchMap { map ->
        apiRepository.fetchContentList(map)
    }

    /**
     * Emits only for maps given to fetchContent, never for fetchContentList.
     */
    val contentLiveData: LiveData<ApiPayload<Content>> = mutableContentOptions.switchMap { map ->
        apiRepository.fetchContent(map)
    }

    override fun onCleared() {
        super.onCleared()

        // Cancels the repository's job when the ViewModel is cleared.
        apiRepository.completableJob.cancel()
    }

}
