/*
 * Exposes course lists and single courses as LiveData: fetchCourses and fetchCourse each set their
 * own options trigger, whose switchMap passes the map to APIRepository and forwards the LiveData
 * it returns.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lorsatro.collaborate.api.APIRepository

class CourseViewModel : ViewModel() {
    private val apiRepository =
        APIRepository()
    private val mutableOptions = MutableLiveData<Map<String, String>>()
    private val mutableCourseOptions = MutableLiveData<Map<String, String>>()
    val courseListLiveData = mutableOptions.switchMap { options ->
        apiRepository.fetchCourses(options)
    }
    val courseLiveData = mutableCourseOptions.switchMap { options ->
        apiRepository.fetchCourse(options)
    }

    /**
     * Setting the value must happen on the main thread, and each call reruns the request, even
     * when the map equals the previous one.
     */
    fun fetchCourses(options: Map<String, String>? = null) {
        mutableOptions.value = options!!
    }
    fun fetchCourse(options: Map<String, String>? = null) {
        mutableCourseOptions.value = options!!
    }

    override fun onCleared() {
        super.onCleared()
        apiRepository.completableJob.cancel()
    }
}
