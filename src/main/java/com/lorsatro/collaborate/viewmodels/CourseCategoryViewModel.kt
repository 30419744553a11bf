/*
 * Loads course categories. A trigger LiveData of query options feeds a switchMap into
 * APIRepository.fetchCategories.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap

import com.lorsatro.collaborate.api.APIRepository
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.CourseCategory

class CourseCategoryViewModel: ViewModel() {

    private val apiRepository = APIRepository()

    private val mutableOptions = MutableLiveData<Map<String, String>>()

    /**
     * Seeding an empty map makes categories load as soon as categoryLiveData is observed, with no
     * call to fetchCategories.
     */
    init {

        mutableOptions.value = mutableMapOf()
    }

    fun fetchCategories(options: Map<String, String>? = null) {
        // Call on the main thread; a null map throws at !!.
        mutableOptions.value = options!!
    }

    val categoryLiveData: LiveData<ApiPayload<List<CourseCategory>>> = mutableOptions.switchMap { map ->
        apiRepository.fetchCategories(map)
    }

    override fun onCleared() {
        super.onCleared()

        // Cancels the repository's job when the ViewModel is cleared.
        apiRepository.completableJob.cancel()
    }

}
