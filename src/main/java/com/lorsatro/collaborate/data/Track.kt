/*
 * Models a tracked item that Gson fills from JSON through the SerializedName keys and that Android
 * passes between components as a Parcelable. It also acts as an expandable list group whose one
 * child carries its message. Getters turn raw URL strings into formatted, validated URLs or an
 * empty string, and turn dateAdded into display text and a sort key. compareTo orders tracks by
 * started state and then by date. writeToParcel and the Parcel constructor must handle the fields
 * in the same order, with the nested EnterpriseApp last.
 */
package com.lorsatro.collaborate.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.lorsatro.collaborate.ui.adapters.ExpandableRecyclerViewAdapter
import com.lorsatro.collaborate.utilities.convertToServerDate
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * These key strings are the JSON names of Track's fields; receive_messages also names a
 * property in UpdateTrackData.
 */
const val KEY_ITEM_TRACK_ITEM_ID: String = "item_id"
const val KEY_ITEM_TRACK_ITEM_NUMBER: String = "item_number"
const val KEY_ITEM_TRACK_TYPE: String = "item_type"
const val KEY_ITEM_TRACK_LOCATION: String = "location"
const val KEY_ITEM_TRACK_NAME: String = "name"
const val KEY_ITEM_TRACK_STARTED: String = "started"
const val KEY_ITEM_TRACK_DATE_ADDED: String = "date_added"
const val KEY_ITEM_TRACK_MEMBER_EMAIL: String = "member_email"
const val KEY_ITEM_TRACK_RECEIVE_MSGS: String = "receive_messages"
const val KEY_ITEM_TRACK_MESSAGE: String = "message"
const val KEY_ITEM_TRACK_MESSAGE_PROMPT: String = "message_prompt"

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. receiveMsgs
 * defaults to true and every other flag defaults to false. The id property has no SerializedName,
 * so Gson matches it by its own name.
 */
data class Track(var id: String = "",
                 @SerializedName("item_number")
                 var itemNumber: Int = 0, @SerializedName("item_type") var type: String = "",
                 @SerializedName("member_email")
                 val memberEmail: String = "", @SerializedName("receive_messages")
                 var receiveMsgs: Boolean = true, @SerializedName("started")
                 var isStarted: Boolean = false,
                 @SerializedName("name")
                 var name: String = "",
                 @SerializedName("location")
                 var location: String = "",
                 @SerializedName("message")
                 var message: String = "",
                 @SerializedName("date_added")
                 var dateAdded: String = "",
                 @SerializedName("image_url")
                 var imageUrl: String = "",
                 @SerializedName("video_url")
                 var videoUrl: String = "",
                 @SerializedName("message_prompt")
                 var msgPrompt: String = "",
                 @SerializedName("download_url")
                 var downloadUrl: String = "",
                 @SerializedName("action_bar_text")
                 var actionBarText: String = "",
                 @SerializedName("action_bar_url")
                 var actionBarUrl: String = "",
                 @SerializedName("item_id") var itemId: String = "",
                 @SerializedName("enterprise")
                 var isEnterprise: Boolean = false,
                 @SerializedName("enterprise_app")
                 var enterpriseApp: EnterpriseApp = EnterpriseApp()) : ExpandableRecyclerViewAdapter.ExpandableGroup<TrackMessage>(), Comparable<Track>, Parcelable {

    // Reads the fields in the order writeToParcel wrote them
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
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
            EnterpriseApp.CREATOR.createFromParcel(parcel)) {
    }

    /**
     * Merge values of the formatted title together
     *
     * @return Formatted track title
     */
    val title: String
        get() = "$name - $location"

    // The number is given as plain decimal text with no padding, so 42 becomes "42".
    val formatItemNumber: String
        get() = itemNumber.toString()

    /**
     * Formats the image url and returns it as a string.
     *
     * @return Fully formatted image url string
     */
    val formatImageUrl: String
        get() {
            // formatUrl runs twice: once for the validity check and once for the returned value.
            // Any empty or invalid input gives "", so callers check for emptiness, not null.
            return if (!imageUrl.isEmpty() && isValidURL(formatUrl(imageUrl))) formatUrl(imageUrl) else ""
        }

    /**
     * Formats the video url and returns it as a string.
     *
     * @return Fully formatted video url string
     */
    val formatVideoUrl: String
        get() {
            // Only the video URL passes true as the second formatUrl argument. Both the check and
            // the returned value use that same flag, so they always agree.
            return if (!videoUrl.isEmpty() && isValidURL(formatUrl(videoUrl, true))) formatUrl(videoUrl, true) else ""
        }

    /**
     * Formats the download url and returns it as a string.
     *
     * @return Fully formatted download url
     */
    val formatDownloadUrl: String
        get() {
            // This uses the same rule as the image URL: a missing or invalid link gives "" rather
            // than a partial URL.
            return if (!downloadUrl.isEmpty() && isValidURL(formatUrl(downloadUrl))) formatUrl(downloadUrl) else ""
        }

    /**
     * Formats the action bar url and returns it as a string.
     *
     * @return Fully formatted action bar url
     */
    val formatActionBarUrl: String
        get() {
            // The action bar URL is checked apart from actionBarText, so the text can be set while
            // this getter returns "".
            return if (!actionBarUrl.isEmpty() && isValidURL(formatUrl(actionBarUrl))) formatUrl(actionBarUrl) else ""
        }

    // The pattern gives the full month name, the day without padding and a four-digit year, with
    // month names in the default locale.
    val displayDate: String
        get() = dateAdded.convertToServerDate().run { format(DateTimeFormatter.ofPattern("MMMM d yyyy")) }

    // compareTo is the only user of this sort key. It is parsed again on every call and never
    // cached, so each comparison parses both tracks' dates.
    private val addedDate: LocalDate
        get() = (if (TextUtils.isEmpty(dateAdded)) "" else dateAdded).convertToServerDate()

    // Each call builds a new list holding exactly one TrackMessage. The group therefore always has
    // one child, even when message is empty.
    override fun getExpandingItems(): MutableList<TrackMessage> {
        return mutableListOf<TrackMessage>().apply {
            add(TrackMessage(message))
        }
    }

    // Started tracks sort ahead of the others. Within each group
    // tracks are ordered by their added date, oldest first.
    override fun compareTo(other: Track): Int {
        // compareValuesBy checks the selectors in order. Negating isStarted gives false for
        // started tracks, and false sorts before true. So a started track ranks ahead of any
        // unstarted one whatever their dates, and addedDate only settles ties.
        return compareValuesBy(this, other, { !it.isStarted }, { it.addedDate })
    }

    // The write order must match the Parcel constructor exactly. Each boolean is written as 1 or 0
    // and read back with != 0.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeInt(itemNumber)
        parcel.writeString(type)
        parcel.writeString(memberEmail)
        parcel.writeInt(if (receiveMsgs) 1 else 0)
        parcel.writeInt(if (isStarted) 1 else 0)
        parcel.writeString(name)
        parcel.writeString(location)
        parcel.writeString(message)
        parcel.writeString(dateAdded)
        parcel.writeString(imageUrl)
        parcel.writeString(videoUrl)
        parcel.writeString(msgPrompt)
        parcel.writeString(downloadUrl)
        parcel.writeString(actionBarText)
        parcel.writeString(actionBarUrl)
        parcel.writeString(itemId)
        parcel.writeInt(if (isEnterprise) 1 else 0)
        // The nested object is written last and read back through EnterpriseApp.CREATOR, so its
        // own write and read must agree for Track to unparcel.
        enterpriseApp.writeToParcel(parcel, flags)
    }

    // A return of 0 declares that the parcel holds no special objects such as file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Naming the companion CREATOR exposes the static CREATOR field that Android looks up to
    // rebuild a Track from a Parcel. newArray returns null slots for the caller to fill.
    companion object CREATOR : Parcelable.Creator<Track> {
        override fun createFromParcel(parcel: Parcel): Track {
            return Track(parcel)
        }

        override fun newArray(size: Int): Array<Track?> {
            return arrayOfNulls(size)
        }
    }

}
