/*
 * Holds one summit as Gson parses it from server JSON and as it is passed between Android
 * components as a Parcelable. Getters derive display values from the raw string fields on each
 * access, with no caching: validated URLs, LocalDate values and a formatted start date. compareTo
 * puts enrolled summits ahead of the others and then sorts by sort order. writeToParcel and
 * createFromParcel are a pair that must write and read fields in the same sequence, including the
 * nested speaker list.
 */
package com.lorsatro.collaborate.data

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import androidx.annotation.Keep
import com.lorsatro.collaborate.utilities.convertToServerDate
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName
import java.time.LocalDate
import java.time.format.DateTimeFormatter

private const val KEY_SUMMIT_ACCESS_URL = "access_url"
private const val KEY_SUMMIT_CONTENT_VIDEO_URL = "content_screen_video_url"
private const val KEY_SUMMIT_END_DATE = "end_date"
private const val KEY_SUMMIT_FREEGIFT = "free_gift"
private const val KEY_SUMMIT_HOST_IMAGE_URL = "host_image_url"
private const val KEY_SUMMIT_HOST_NAME = "host_name"
private const val KEY_SUMMIT_IS_VIP_TAG = "is_vip"
private const val KEY_SUMMIT_JOURNAL_DESCR = "journal_description"
private const val KEY_SUMMIT_MESSAGE = "message"
private const val KEY_SUMMIT_PROFILE = "profile"
private const val KEY_SUMMIT_SPEAKER = "speakers"
private const val KEY_SUMMIT_START_DATE = "start_date"
private const val KEY_SUMMIT_VIDEO_DESCR = "video_description"
private const val KEY_SUMMIT_VIPGIFT = "vip_gift"

/**
 * Keep stops shrinkers from renaming or removing members that Gson fills by reflection. The
 * unannotated fields id, title and notes rely on their property names matching the JSON keys.
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and keys
 * missing from the JSON keep these defaults.
 */
@Keep
@SuppressLint("ParcelCreator")
data class Summit(
    var id: String = "",
    var title: String = "",

    @SerializedName("description")
    var descr: String = "",

    @SerializedName("host_name")
    var hostName: String = "",

    @SerializedName("host_image_url")
    var hostImageUrl: String = "",

    @SerializedName("image_url")
    var imageUrl: String = "",
    @SerializedName("video_url")
    var videoUrl: String = "",
    @SerializedName("content_screen_video_url")
    var contentVideoUrl: String = "",
    var notes: String = "",

    @SerializedName("message")
    var summitMsg: String = "",

    @SerializedName("start_date")
    var startDate: String = "",

    @SerializedName("end_date")
    var endDate: String = "",

    @SerializedName("access_url")
    var accessUrl: String = "",

    @SerializedName("sort_order")
    var order: Int = 1,

    @SerializedName("is_vip")
    val isVIP: Boolean = false,


    @SerializedName("is_enrolled")
    var isEnrolled: Boolean = false,

    @SerializedName("speakers")
    var speakerContents: List<SummitSpeakerContent> = emptyList()

) : Comparable<Summit>, Parcelable {

    val formatImageHostUrl: String
        get() {
            // Returns the formatted URL only when the raw value is non-empty and the formatted
            // form passes isValidURL. Otherwise it returns the empty string, so callers test for
            // emptiness. formatUrl runs twice, once for the check and once for the result.
            return if (!TextUtils.isEmpty(hostImageUrl) && isValidURL(formatUrl(hostImageUrl))) {
                formatUrl(hostImageUrl)
            } else ""
        }

    val formatVideoUrl: String
        get() {
            // Same pattern, but both the check and the result pass true as the second formatUrl
            // argument, as the content video getter does. The image and access getters use the
            // one-argument form.
            return if (!TextUtils.isEmpty(videoUrl) && isValidURL(formatUrl(videoUrl, true))) {
                formatUrl(videoUrl, true)
            } else ""
        }

    val formatContentVideoUrl: String
        get() {
            return if (!TextUtils.isEmpty(contentVideoUrl) && isValidURL(formatUrl(contentVideoUrl, true))) {
                formatUrl(contentVideoUrl, true)
            } else ""
        }

    val formatImageUrl: String
        get() {
            return if (!TextUtils.isEmpty(imageUrl) && isValidURL(formatUrl(imageUrl))) {
                formatUrl(imageUrl)
            } else ""
        }
    val formatAccessUrl: String
        get() {
            return if (!TextUtils.isEmpty(accessUrl) && isValidURL(formatUrl(accessUrl))) {
                formatUrl(accessUrl)
            } else ""
        }

    val startLocalDate: LocalDate
        get() {
            // TextUtils.isEmpty also treats null as empty, so a null that Gson might set here
            // despite the non-null type becomes an empty string before conversion.
            val dateStr = if (TextUtils.isEmpty(startDate)) "" else startDate
            return convertToServerDate(dateStr)
        }

    val endLocalDate: LocalDate
        get() {
            val dateStr = if (TextUtils.isEmpty(endDate)) "" else endDate
            // The end date passes true to convertToServerDate while the start date uses the
            // one-argument call, so the two dates may be converted differently.
            return convertToServerDate(dateStr, true)
        }

    val displayStartDate: String
        get() {
            // The pattern gives the full month name, the day without zero padding and a four-digit
            // year, separated by spaces. Month names follow the default locale, and a new
            // formatter is built on every access.
            val dtFormatter = DateTimeFormatter.ofPattern("MMMM d yyyy")
            return startLocalDate.format(dtFormatter)
        }

    override fun compareTo(other: Summit): Int {
        // If exactly one summit is enrolled, it sorts first whatever its order. For example, an
        // enrolled summit with order 5 comes before an unenrolled one with order 1 (returns -1).
        if (this.isEnrolled != other.isEnrolled) {
            return if (this.isEnrolled) -1 else 1
        }

        // When enrollment is equal, summits sort by ascending sort_order, so orders 2 and 3 give
        // -1. Equal orders return 0 even when other fields differ.
        return this.order.compareTo(other.order)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            // This write order is the contract with createFromParcel. Any added, removed or
            // reordered field needs the same change there, or later reads land on the wrong
            // values.
            writeString(id)
            writeString(title)
            writeString(descr)
            writeString(hostName)
            writeString(hostImageUrl)
            writeString(imageUrl)
            writeString(videoUrl)
            writeString(contentVideoUrl)
            writeString(notes)
            writeString(summitMsg)
            writeString(startDate)
            writeString(endDate)
            writeString(accessUrl)
            writeInt(order)
            // Booleans are written as ints, 1 or 0. The reader treats any non-zero value as true.
            writeInt(if (isVIP) 1 else 0)
            writeInt(if (isEnrolled) 1 else 0)
            // The size goes first so the reader knows how many nested speakers to read. Each
            // speaker writes its own fields inline into the same parcel.
            writeInt(speakerContents.size)
            speakerContents.forEach {
                it.writeToParcel(dest, flags)
            }

        }
    }

    /**
     * The Parcel framework looks up a static CREATOR field, and naming the companion object
     * CREATOR supplies one.
     */
    companion object CREATOR : Parcelable.Creator<Summit> {
        override fun createFromParcel(parcel: Parcel): Summit {
            with(parcel) {
                // Each !! throws NullPointerException on a null string. writeToParcel writes only
                // non-null String properties, so parcels it produces pass.
                val id = readString()!!
                val title = readString()!!
                val descr = readString()!!
                val host = readString()!!
                val hostImageUrl = readString()!!
                val imageUrl = readString()!!
                val videoUrl = readString()!!
                val contentVideoUrl = readString()!!
                val notes = readString()!!
                val summitMsg = readString()!!
                val startDate = readString()!!
                val endDate = readString()!!
                val accessUrl = readString()!!
                val order = readInt()
                val isVIP = readInt() != 0
                val isEnrolled = readInt() != 0
                // Reads exactly speakerCount nested speakers from the current parcel position. A
                // count of zero gives an empty list.
                val speakerCount = readInt()
                val speakerList: MutableList<SummitSpeakerContent> = mutableListOf()
                for (i in 0 until speakerCount) {
                    speakerList.add(SummitSpeakerContent.createFromParcel(this))
                }




                // Arguments are positional and must follow the constructor's parameter order,
                // which matches the read order above.
                return Summit(
                    id,
                    title,
                    descr, host,
                    hostImageUrl,
                    imageUrl,
                    videoUrl,
                    contentVideoUrl,
                    notes,
                    summitMsg,
                    startDate,
                    endDate,
                    accessUrl,
                    order,
                    isVIP,
                    isEnrolled,
                    speakerList
                )
            }
        }

        override fun newArray(size: Int): Array<Summit?> {
            // Returns a null-filled array of the requested size, as Parcelable.Creator requires
            // for typed array reads.
            return arrayOfNulls(size)
        }

    }


}
