package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lorsatro.collaborate.api.APIRepository
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Course
import com.lorsatro.collaborate.data.Tag
import com.lorsatro.collaborate.data.TrackInfo
import com.lorsatro.collaborate.data.TrackItem
import com.lorsatro.collaborate.data.TrackOffer

/**
 * Each tracking code kind has its own trigger, so tracking one kind of number does not replace
 * the result of another.
 */
class TrackNowViewModel : ViewModel() {
    private val apiRepository =
        APIRepository()
    // Nothing asks for the tracking info, so it is fetched with no options as soon as
    // trackInfoLiveData is observed.
    private val mutableInfoOptions = MutableLiveData<Map<String, String>>(emptyMap())
    private val mutableItemOptions = MutableLiveData<Map<String, String>>()
    private val mutableOfferOptions = MutableLiveData<Map<String, String>>()
    private val mutableCourseOptions = MutableLiveData<Map<String, String>>()
    private val mutableTagOptions = MutableLiveData<Map<String, String>>()

    val trackInfoLiveData: LiveData<ApiPayload<List<TrackInfo>>> = mutableInfoOptions.switchMap { options ->
        apiRepository.fetchTrackInfo(options)
    }
    val trackItemLiveData: LiveData<ApiPayload<TrackItem>> = mutableItemOptions.switchMap { options ->
        apiRepository.trackBookCard(options)
    }
    val trackOfferLiveData: LiveData<ApiPayload<TrackOffer>> = mutableOfferOptions.switchMap { options ->
        apiRepository.trackOffer(options)
    }
    val unlockCourseLiveData: LiveData<ApiPayload<Course>> = mutableCourseOptions.switchMap { options ->
        apiRepository.unlockCourse(options)
    }
    val unlockTagLiveData: LiveData<ApiPayload<Tag>> = mutableTagOptions.switchMap { options ->
        apiRepository.unlockTag(options)
    }

    /**
     * Each takes "item_number", the number entered. Must run on the main thread; a null map
     * throws.
     */
    fun trackBookCard(options: Map<String, String>? = null) {
        mutableItemOptions.value = options!!
    }
    fun trackOffer(options: Map<String, String>? = null) {
        mutableOfferOptions.value = options!!
    }
    fun unlockCourse(options: Map<String, String>? = null) {
        mutableCourseOptions.value = options!!
    }
    fun unlockTag(options: Map<String, String>? = null) {
        mutableTagOptions.value = options!!
    }

    override fun onCleared() {
        super.onCleared()
        apiRepository.completableJob.cancel()
    }
}
