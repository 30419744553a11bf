/*
 * Course holds one course's details, with its fields mapped to JSON keys through Gson's
 * SerializedName annotations. It can travel between Android components as a Parcelable. The format
 * getters clean raw URL fields through formatUrl and isValidURL, returning an empty string when a
 * URL is missing or invalid. writeToParcel and CREATOR must agree on field order: strings are
 * written as they are, booleans as 1 or 0, the module count before the modules, and a 0/1 marker
 * before the optional confirmation. compareTo lists enrolled courses first and then orders by sort
 * order, while getSortedModules relies on CourseModule's own ordering.
 */
package com.lorsatro.collaborate.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

/**
 * Data class representing a course.
 */
data class Course(
    var id: String = "",
    var title: String = "",
    var creator: String = "",
    @SerializedName("creator_image_url")
    var creatorImageUrl: String = "",
    @SerializedName("description")
    var descr: String = "",
    var cost: String = "",
    @SerializedName("short_description")
    var note: String = "",
    @SerializedName("video_url")
    var videoUrl: String = "",
    @SerializedName("image_url")
    var imageUrl: String = "",
    @SerializedName("course_thumbnail")
    var listImageUrl: String = "",
    @SerializedName("welcome_video_url")
    var welcomeVideoUrl: String = "",
    @SerializedName("instructions_text")
    var instructions: String = "",
    @SerializedName("instructions_video_url")
    var instructionsVideoUrl: String = "",

    @SerializedName("instructions_image_url")
    var instructionsImageUrl: String = "",

    @SerializedName("drip_system")
    var isDrip: Boolean = false,

    @SerializedName("enroll_text")
    var actionBarText: String = "",
    @SerializedName("enroll_url")
    var actionBarUrl: String = "",

    @SerializedName("sort_order")
    var order: Int = 1,

    @SerializedName("is_enrolled")
    var isEnrolled: Boolean = false,

    @SerializedName("last_completed_lesson_id")
    var lastLessonId: String = "",

    @SerializedName("next_lesson_id")
    var nextLessonId: String = "",

    @SerializedName("modules")
    var modules: List<CourseModule> = emptyList(),

    @SerializedName("customized_confirmation_screen")
    var isCustom: Boolean = false,

    var confirmation: ConfirmationScreenData? = null
) : Parcelable, Comparable<Course> {

    companion object {
        const val KEY_COURSE_ID = "course_id"

        @JvmField
        val CREATOR = object : Parcelable.Creator<Course> {
            override fun createFromParcel(parcel: Parcel): Course {
                // Arguments are positional and follow the exact order of writeToParcel. The
                // readString()!! calls hold because writeToParcel writes only non-null String
                // properties. Integers read back as booleans are true when nonzero. The module
                // list reads a count first and then calls createFromParcel that many times in
                // sequence.
                return Course(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    List(parcel.readInt()) { CourseModule.CREATOR.createFromParcel(parcel) },
                    parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else ConfirmationScreenData.CREATOR.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<Course?> {
                return arrayOfNulls(size)
            }
        }
    }

    // A blank URL, or one that fails isValidURL after formatting, yields "" so callers only need
    // an emptiness check. On the valid path formatUrl runs twice, once to validate and once to
    // return.
    fun getFormatCreatorImageUrl(): String {
        return if (TextUtils.isEmpty(creatorImageUrl) ||
            !creatorImageUrl.formatUrl().isValidURL()) {
            ""
        } else {
            creatorImageUrl.formatUrl()
        }
    }

    // The video URL getters call formatUrl(true), while the image and action-bar getters use
    // formatUrl's default argument; the choice must be kept per field when adding new getters.
    fun getFormatInstructionsVideoUrl(): String {
        return if (TextUtils.isEmpty(instructionsVideoUrl) ||
            !instructionsVideoUrl.formatUrl(true).isValidURL()) {
            ""
        } else {
            instructionsVideoUrl.formatUrl(true)
        }
    }

    fun getFormatInstructionsImageUrl(): String {
        return if (TextUtils.isEmpty(instructionsImageUrl) ||
            !instructionsImageUrl.formatUrl().isValidURL()) {
            ""
        } else {
            instructionsImageUrl.formatUrl()
        }
    }

    fun getFormatWelcomeVideoUrl(): String {
        return if (TextUtils.isEmpty(welcomeVideoUrl) ||
            !welcomeVideoUrl.formatUrl(true).isValidURL()) {
            ""
        } else {
            welcomeVideoUrl.formatUrl(true)
        }
    }

    fun getFormatVideoUrl(): String {
        return if (TextUtils.isEmpty(videoUrl) ||
            !videoUrl.formatUrl(true).isValidURL()) {
            ""
        } else {
            videoUrl.formatUrl(true)
        }
    }

    fun getFormatImageUrl(): String {
        return if (TextUtils.isEmpty(imageUrl) ||
            !imageUrl.formatUrl().isValidURL()) {
            ""
        } else {
            imageUrl.formatUrl()
        }
    }

    // This is exposed as a property rather than a get function, but its logic matches the other
    // format getters.
    val formatListImageUrl: String get() {
        return if (TextUtils.isEmpty(listImageUrl) ||
            !listImageUrl.formatUrl().isValidURL()) {
            ""
        } else {
            listImageUrl.formatUrl()
        }
    }

    fun getFormatActionBarUrl(): String {
        return if (TextUtils.isEmpty(actionBarUrl) ||
            !actionBarUrl.formatUrl().isValidURL()) {
            ""
        } else {
            actionBarUrl.formatUrl()
        }
    }

    // sorted() uses CourseModule's Comparable and returns a new list, so the stored modules keep
    // their original order.
    fun getSortedModules(): List<CourseModule> {
        return if (modules.isEmpty()) {
            emptyList()
        } else {
            modules.sorted()
        }
    }

    // Enrolled courses come first, then by sort order
    override fun compareTo(other: Course): Int {
        // Enrollment decides first: an enrolled course with order 5 against an unenrolled one with
        // order 1 returns -1. When both are enrolled with orders 2 and 3, the result is negative
        // from Int.compareTo. Equal enrollment and equal order give 0.
        return when {
            this.isEnrolled != other.isEnrolled -> if (this.isEnrolled) -1 else 1
            else -> this.order.compareTo(other.order)
        }
    }

    override fun describeContents(): Int = 0

    // Any field added here must be read at the same position in CREATOR.createFromParcel, or every
    // later value will be misread.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(title)
        out.writeString(creator)
        out.writeString(creatorImageUrl)
        out.writeString(descr)
        out.writeString(cost)
        out.writeString(note)
        out.writeString(videoUrl)
        out.writeString(imageUrl)
        out.writeString(listImageUrl)
        out.writeString(welcomeVideoUrl)
        out.writeString(instructions)
        out.writeString(instructionsVideoUrl)
        out.writeString(instructionsImageUrl)
        // Booleans are stored as ints 1/0 and read back as nonzero checks.
        out.writeInt(if (isDrip) 1 else 0)
        out.writeString(actionBarText)
        out.writeString(actionBarUrl)
        out.writeInt(order)
        out.writeInt(if (isEnrolled) 1 else 0)
        out.writeString(lastLessonId)
        out.writeString(nextLessonId)
        // The size is written first so the reader knows how many modules follow; an empty list
        // writes only 0.
        out.writeInt(modules.size)
        modules.forEach { it.writeToParcel(out, flags) }
        out.writeInt(if (isCustom) 1 else 0)
        // The 0/1 marker lets the reader tell a missing confirmation apart from parcelled data.
        if (confirmation == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The !! is needed because confirmation is a mutable var property, so Kotlin cannot
            // smart-cast it after the null check.
            confirmation!!.writeToParcel(out, flags)
        }
    }
}
