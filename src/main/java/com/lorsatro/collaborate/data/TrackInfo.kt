/*
 * Holds one track's details as Gson reads them. JSON keys come from the SerializedName
 * annotations, and id and title are matched by field name. Instances sort by id in descending
 * order, and each format getter turns a raw URL field into a checked link or an empty string.
 */
package com.lorsatro.collaborate.data

import android.text.TextUtils
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor, and keys absent from
 * the JSON keep these values.
 */
data class TrackInfo(var id:String="",
                     var title:String="",
                     @SerializedName("description")
                     var descr:String="",
                     @SerializedName("video_url")
                     var videoUrl:String="",
                     @SerializedName("image_url")
                     var imageUrl:String="",
                     @SerializedName("action_bar_text")
                     var actionBarText:String="",
                     @SerializedName("action_bar_url")
                     var actionBarUrl:String="",
                     @SerializedName("instructions_video_url")
                     var instructionVideoUrl:String="",
                     @SerializedName("instructions_text")
                     var instructionText:String="") : Comparable<TrackInfo> {

    override fun compareTo(other: TrackInfo): Int {
        // The arguments are swapped so higher ids sort first; ids compare as text, so "9" sorts
        // ahead of "10".
        return other.id.compareTo(this.id)
    }

    val formatVideoUrl: String get() {
        // Recomputed on every read; blank input, or a formatted result that fails isValidURL,
        // yields an empty string, never null.
        if (!TextUtils.isEmpty(videoUrl) && isValidURL(formatUrl(videoUrl, true))) {
            return formatUrl(videoUrl, true)
        } else {
            return ""
        }
    }

    val formatImageUrl: String get() {
        if (!TextUtils.isEmpty(imageUrl) && isValidURL(formatUrl(imageUrl))) {
            return formatUrl(imageUrl)
        } else {
            return ""
        }
    }

    fun getFormatInstructionVideoUrl() : String {
        if (!TextUtils.isEmpty(instructionVideoUrl) && isValidURL(formatUrl(instructionVideoUrl, true))) {
            return formatUrl(instructionVideoUrl, true)
        } else {
            return ""
        }
    }

    val formatActionBarUrl: String get() {
        if (!TextUtils.isEmpty(actionBarUrl) && isValidURL(formatUrl(actionBarUrl))) {
            return formatUrl(actionBarUrl)
        } else {
            return ""
        }
    }
}
