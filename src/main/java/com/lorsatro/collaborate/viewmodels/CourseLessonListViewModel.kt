/*
 * Lists course lessons, marks lessons complete and saves journal entries. Three separate trigger
 * LiveData each feed a switchMap into one APIRepository call. Each result is delivered on its own
 * stream, and a new map replaces only that stream's repository LiveData.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap

import com.lorsatro.collaborate.api.APIRepository
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.CourseLesson
import com.lorsatro.collaborate.data.JournalEntry
import com.lorsatro.collaborate.data.PostResponse

class CourseLessonListViewModel: ViewModel() {

    private val apiRepository = APIRepository()

    private val mutableOptions = MutableLiveData<Map<String, String>>()
    private val mutableCompleteOptions = MutableLiveData<Map<String, String>>()
    private val mutableJournalOptions = MutableLiveData<Map<String, String>>()

    /**
     * Call on the main thread; a null map throws at !!.
     */
    fun fetchCourseLessons(options: Map<String, String>? = null) {
        mutableOptions.value = options!!
    }

    /**
     * Sends the map to updateCourseLesson. Its PostResponse arrives on completeLessonLiveData, and
     * lessonLiveData is not refreshed by this call.
     */
    fun completeCourseLessons(options: Map<String, String>? = null) {
        mutableCompleteOptions.value = options!!
    }

    /**
     * The map goes to addOrUpdateJournalEntry, so one call both creates and updates an entry. The
     * returned JournalEntry arrives on saveLessonLiveData.
     */
    fun saveJournalLessons(options: Map<String, String>? = null) {
        mutableJournalOptions.value = options!!
    }

    val lessonLiveData: LiveData<ApiPayload<List<CourseLesson>>> = mutableOptions.switchMap { map ->
        apiRepository.fetchCourseLessons(map)
    }

    val completeLessonLiveData: LiveData<ApiPayload<PostResponse>> = mutableCompleteOptions.switchMap { map ->
        apiRepository.updateCourseLesson(map)
    }

    val saveLessonLiveData: LiveData<ApiPayload<JournalEntry>> = mutableJournalOptions.switchMap { map ->
        apiRepository.addOrUpdateJournalEntry(map)
    }

    override fun onCleared() {
        super.onCleared()

        // Cancels the repository's job when the ViewModel is cleared.
        apiRepository.completableJob.cancel()
    }

}
