/*
 * Describes one item that Gson fills in: its type string, a number range, media and action links,
 * a message prompt, a download link and a list of tracks. The constants repeat JSON key names and
 * type values as plain strings. Items sort by id in descending order, and the URL getters work as
 * in TrackInfo, returning a checked link or an empty string.
 */
package com.lorsatro.collaborate.data

import android.text.TextUtils
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

const val KEY_ITEM_TYPE = "type"
const val TYPE_BOOK = "Book"
const val TYPE_CARD = "Card"
const val KEY_ITEM_TRACKS = "tracks"
const val KEY_ITEM_STARTNUMBER = "start_number"
const val KEY_ITEM_ENDNUMBER = "end_number"
const val KEY_ITEM_MESSAGE_PROMPT = "message_prompt"

/**
 * Defaults on every parameter give Gson a no-argument constructor, so a missing tracks key leaves
 * an empty list.
 */
data class TrackItem(var id:String="",
                     var type:String="",
                     var title:String="",
                     @SerializedName("start_number")
                     var startNumber:Int=0,
                     @SerializedName("end_number")
                     var endNumber: Int=0,
                     @SerializedName("image_url")
                     var imageUrl:String="",
                     @SerializedName("video_url")
                     var videoUrl:String="",
                     @SerializedName("action_bar_text")
                     var actionBarText:String="",
                     @SerializedName("action_bar_url")
                     var actionBarUrl:String="",
                     @SerializedName("message_prompt")
                     var msgPrompt:String="",
                     @SerializedName("download_url")
                     var downloadUrl:String="",
                     @SerializedName("tracks")
                     var tracks:List<Track> = listOf()) : Comparable<TrackItem>{

    override fun compareTo(other: TrackItem): Int {
        // The comparison is reversed: given ids "a" and "b", "b" sorts first.
        return other.id.compareTo(this.id)
    }

    fun getFormatVideoUrl(): String {
        // Only the video URL passes true to formatUrl; formatUrl runs twice, once to validate and
        // once to return.
        if (!TextUtils.isEmpty(videoUrl) && isValidURL(formatUrl(videoUrl, true))) {
            return formatUrl(videoUrl, true)
        } else {
            return ""
        }
    }

    fun getFormatImageUrl(): String {
        if (!TextUtils.isEmpty(imageUrl) && isValidURL(formatUrl(imageUrl))) {
            return formatUrl(imageUrl)
        } else {
            return ""
        }
    }

    fun getFormatDownloadUrl() : String {
        if (!TextUtils.isEmpty(downloadUrl) && isValidURL(formatUrl(downloadUrl))) {
            return formatUrl(downloadUrl)
        } else {
            return ""
        }
    }

    fun getFormatActionBarUrl() : String {
        if (!TextUtils.isEmpty(actionBarUrl) && isValidURL(formatUrl(actionBarUrl))) {
            return formatUrl(actionBarUrl)
        } else {
            return ""
        }
    }
}
