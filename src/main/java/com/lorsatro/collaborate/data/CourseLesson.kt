package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

/**
 * A lesson of a course, in the module named by module_id, with its sections.
 */
data class CourseLesson(
    var id: String = "",
    var title: String = "",

    @SerializedName("module_id")
    var moduleId: String = "",

    @SerializedName("sort_order")
    var order: Int = 1,

    @SerializedName("is_completed")
    var isCompleted: Boolean = false,

    var sections: List<Section> = emptyList()
) : Comparable<CourseLesson> {

    // Ascending by sort_order
    override fun compareTo(other: CourseLesson): Int = this.order.compareTo(other.order)
}
