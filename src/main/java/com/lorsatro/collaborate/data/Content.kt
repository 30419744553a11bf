/*
 * Holds one piece of content as Gson reads it from JSON, with each constructor property bound to a
 * JSON key through SerializedName. The format* getters turn raw URL fields into checked URLs and
 * return an empty string when a field is blank or fails validation. compareTo sorts by sort order,
 * then by parsed release date. Instances also travel between Android components as a Parcelable:
 * writeToParcel and CREATOR.createFromParcel must handle the same fields in the same order, and
 * each nested list is written as a count followed by its elements.
 */
package com.lorsatro.collaborate.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.lorsatro.collaborate.utilities.convertToServerDate
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidAudioURL
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.parcelableCreator
import java.time.LocalDate

/**
 * JSON key names used by the SerializedName annotations on the constructor properties, so each key
 * string is written once and shared with the annotation that binds it.
 */
private const val KEY_WEB_DESCRIPTION = "web_description"

private const val KEY_ACTIONLIST_COST = "cost"
private const val KEY_ACTIONLIST_FREQUENCY = "frequency"
private const val KEY_ACTIONLIST_CUSTOM_FREQUENCY = "custom_frequency"
private const val KEY_ACTIONLIST_HAS_JOURNAL = "journal_list"
private const val KEY_ACTIONLIST_ITEMS = "items"
private const val KEY_ACTIONLIST_ITEM_HAS_DETAILS = "has_details"

private const val KEY_GALLERY_PHOTOS = "photos"

private const val KEY_PODCAST_WEB_URL = "web_url"
private const val KEY_PODCAST_RSS_URL = "rss_url"

private const val KEY_PRODUCT_REVIEWIMAGE = "review_image_url"
private const val KEY_PRODUCT_LISTINGIMAGE = "listing_image_url"
private const val KEY_PRODUCT_REVIEWVIDEO = "review_video_url"

private const val KEY_QUESTION_SENDTO = "send_to"

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor. A
 * JSON object missing a key therefore leaves that property at its default, such as "", 1, false or
 * an empty list.
 */
class Content(
    var id: String = "",
    var type: String = "",
    var title: String = "",
    @SerializedName("description") var descr: String = "",
    @SerializedName("short_description") var shortDescr: String = "",
    @SerializedName(KEY_WEB_DESCRIPTION) var webDescr: String = "",
    @SerializedName("actionclip_description") var actionClipDescr: String = "",
    var author: String = "",
    var price: String = "",
    @SerializedName(KEY_QUESTION_SENDTO) var toEmail: String = "",
    @SerializedName("video_url") var videoUrl: String = "",
    @SerializedName("image_url") var imageUrl: String = "",
    @SerializedName("audio_url") var audioUrl: String = "",
    @SerializedName("document_url") var documentUrl: String = "",
    @SerializedName(KEY_PODCAST_RSS_URL) var rssUrl: String = "",
    @SerializedName(KEY_PODCAST_WEB_URL) var webUrl: String = "",
    @SerializedName(KEY_PRODUCT_LISTINGIMAGE) var listingImageUrl: String = "",
    @SerializedName(KEY_PRODUCT_REVIEWVIDEO) var reviewVideoUrl: String = "",
    @SerializedName(KEY_PRODUCT_REVIEWIMAGE) var reviewImageUrl: String = "",
    @SerializedName("release_date") var releaseDate: String = "",
    @SerializedName("action_bar_text") var actionBarText: String = "",
    @SerializedName("action_bar_url") var actionBarUrl: String = "",
    @SerializedName("sort_order") var order: Int = 1,
    @SerializedName("actionclip") var isActionclip: Boolean = false,
    @SerializedName("featured") var isFeatured: Boolean = false,
    @SerializedName("active") var isActive: Boolean = false,
    @SerializedName("is_subscribed") var isSubscribed: Boolean = false,
    @SerializedName("can_subscribe") var canSubscribe: Boolean = false,
    @SerializedName(KEY_GALLERY_PHOTOS) var photos: List<GalleryPhoto> = emptyList(),
    @SerializedName("question_1") var question1: String = "",
    @SerializedName("question_2") var question2: String = "",
    @SerializedName("question_3") var question3: String = "",
    @SerializedName("question_4") var question4: String = "",
    @SerializedName("question_5") var question5: String = "",
    @SerializedName(KEY_ACTIONLIST_FREQUENCY) var frequency: String = "",
    @SerializedName(KEY_ACTIONLIST_COST) var cost: String = "",
    @SerializedName(KEY_ACTIONLIST_HAS_JOURNAL) var hasJournal: Boolean = false,
    @SerializedName(KEY_ACTIONLIST_CUSTOM_FREQUENCY) var dayOfWeek: List<String> = emptyList(),
    @SerializedName("sections") var sections: List<Section> = emptyList(),
    @SerializedName(KEY_ACTIONLIST_ITEMS) var items: List<ActionItem> = emptyList(),
    @SerializedName("enterprise") var isEnterprise: Boolean = false,
    @SerializedName("enterprise_app") var enterpriseApp: EnterpriseApp = EnterpriseApp()
) :
    Comparable<Content>, Parcelable {

    // Runs formatUrl with true as its second argument and checks the result with isValidURL. It
    // returns "" if videoUrl is empty or the check fails, so callers never get an unvalidated URL.
    // formatUrl is called twice, once for the check and once for the returned value.
    val formatVideoUrl: String
        get() = if (!TextUtils.isEmpty(videoUrl) && formatUrl(videoUrl, true).isValidURL()) {
            formatUrl(videoUrl, true)
        } else {
            ""
        }

    val formatImageUrl: String
        get() = if (!TextUtils.isEmpty(imageUrl) && formatUrl(imageUrl).isValidURL()) {
            formatUrl(imageUrl)
        } else {
            ""
        }

    // Same pattern as the other URL getters, but it validates with isValidAudioURL instead of
    // isValidURL, so a URL that passes the general check can still come back as "" here.
    val formatAudioUrl: String

        get() = if (!TextUtils.isEmpty(audioUrl) && formatUrl(audioUrl).isValidAudioURL()) {
            formatUrl(audioUrl)
        } else {
            ""
        }

    val formatDocumentUrl: String

        get() = if (!TextUtils.isEmpty(documentUrl) && formatUrl(documentUrl).isValidURL()) {
            formatUrl(documentUrl)
        } else {
            ""
        }

    val formatListingImageUrl: String
        get() = if (!TextUtils.isEmpty(listingImageUrl) && formatUrl(listingImageUrl).isValidURL()) {
            formatUrl(listingImageUrl)
        } else {
            ""
        }

    // Like formatVideoUrl, this passes true as formatUrl's second argument, while the image,
    // document, RSS, web and action bar getters use the one-argument form.
    val formatReviewVideoUrl: String
        get() = if (!TextUtils.isEmpty(reviewVideoUrl) && formatUrl(
                reviewVideoUrl,
                true
            ).isValidURL()
        ) {
            formatUrl(reviewVideoUrl, true)
        } else {
            ""
        }

    val formatReviewImageUrl: String
        get() = if (!TextUtils.isEmpty(reviewImageUrl) && formatUrl(reviewImageUrl).isValidURL()) {
            formatUrl(reviewImageUrl)
        } else {
            ""
        }

    val formatRSSUrl: String
        get() = if (!TextUtils.isEmpty(rssUrl) && formatUrl(rssUrl).isValidURL()) {
            formatUrl(rssUrl)
        } else {
            ""
        }

    val formatWebUrl: String
        get() = if (!TextUtils.isEmpty(webUrl) && formatUrl(webUrl).isValidURL()) {
            formatUrl(webUrl)
        } else {
            ""
        }

    val formatActionBarUrl: String
        get() = if (!TextUtils.isEmpty(actionBarUrl) && formatUrl(actionBarUrl).isValidURL()) {
            formatUrl(actionBarUrl)
        } else {
            ""
        }

    // Parsed again on every access rather than cached. Because compareTo reads it for both
    // operands, sorting a list reparses the dates at every comparison.
    val releaseLocalDate: LocalDate
        get() {
            val date = if (TextUtils.isEmpty(releaseDate)) "" else releaseDate
            return date.convertToServerDate()
        }

    // Each weekday getter is an exact, case-sensitive match on a two-letter code in the
    // custom_frequency list. For example, ["Mo", "We"] makes hasMondayFrequency and
    // hasWednesdayFrequency true and the other five false.
    val hasMondayFrequency: Boolean
        get() = this.dayOfWeek.contains("Mo")

    val hasTuesdayFrequency: Boolean
        get() = this.dayOfWeek.contains("Tu")

    val hasWednesdayFrequency: Boolean
        get() = this.dayOfWeek.contains("We")

    val hasThursdayFrequency: Boolean
        get() = this.dayOfWeek.contains("Th")

    val hasFridayFrequency: Boolean
        get() = this.dayOfWeek.contains("Fr")

    val hasSaturdayFrequency: Boolean
        get() = this.dayOfWeek.contains("Sa")

    val hasSundayFrequency: Boolean
        get() = this.dayOfWeek.contains("Su")

    // Ascending by sort order, then newest release date first
    override fun compareTo(other: Content): Int {
        // Release dates are only consulted when the sort orders are equal.
        if (this.order != other.order) {
            // A negative result puts this item first. For example, order 1 against order 3 gives
            // -2, so the item with 1 sorts ahead.
            return this.order - other.order
        }
        // The operands are swapped relative to the natural ordering, so a later date sorts first.
        // For example, with equal orders, a 2024 release compared against a 2023 release gives a
        // negative result.
        return other.releaseLocalDate.compareTo(releaseLocalDate)
    }

    // Returns 0 because nothing written to the parcel is a file descriptor.
    override fun describeContents(): Int {
        return 0
    }

    // The write order here is the read order in createFromParcel. Adding, removing or moving a
    // field on one side without the other shifts every later read. Booleans go out as 1 or 0 ints.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(type)
        parcel.writeString(title)
        parcel.writeString(descr)
        parcel.writeString(shortDescr)
        parcel.writeString(webDescr)
        parcel.writeString(actionClipDescr)
        parcel.writeString(author)
        parcel.writeString(price)
        parcel.writeString(toEmail)
        parcel.writeString(videoUrl)
        parcel.writeString(imageUrl)
        parcel.writeString(audioUrl)
        parcel.writeString(documentUrl)
        parcel.writeString(rssUrl)
        parcel.writeString(webUrl)
        parcel.writeString(listingImageUrl)
        parcel.writeString(reviewVideoUrl)
        parcel.writeString(reviewImageUrl)
        parcel.writeString(releaseDate)
        parcel.writeString(actionBarText)
        parcel.writeString(actionBarUrl)
        parcel.writeInt(order)
        parcel.writeInt(if (isActionclip) 1 else 0)
        parcel.writeInt(if (isFeatured) 1 else 0)
        parcel.writeInt(if (isActive) 1 else 0)
        parcel.writeInt(if (isSubscribed) 1 else 0)
        parcel.writeInt(if (canSubscribe) 1 else 0)
        // The count is written before the elements so the reader knows how many GalleryPhoto
        // records to consume. Sections and items below use the same count-then-elements layout.
        parcel.writeInt(photos.size)
        for (photo in photos) {
            photo.writeToParcel(parcel, flags)
        }
        parcel.writeString(question1)
        parcel.writeString(question2)
        parcel.writeString(question3)
        parcel.writeString(question4)
        parcel.writeString(question5)
        parcel.writeString(frequency)
        parcel.writeString(cost)
        parcel.writeInt(if (hasJournal) 1 else 0)
        // Pairs with createStringArrayList on the read side, which rebuilds the list from this
        // length-prefixed form.
        parcel.writeStringList(dayOfWeek)
        parcel.writeInt(sections.size)
        for (sec in sections) {
            sec.writeToParcel(parcel, flags)
        }
        parcel.writeInt(items.size)
        for (task in items) {
            task.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (isEnterprise) 1 else 0)
        // Always written, with no count or null marker, so the reader always reads exactly one
        // EnterpriseApp.
        enterpriseApp.writeToParcel(parcel, flags)
    }

    // The companion object is named CREATOR and implements Parcelable.Creator, so it serves as the
    // creator Android looks up for Content.
    companion object CREATOR : Parcelable.Creator<Content> {
        override fun createFromParcel(parcel: Parcel): Content {
            // Every String property is non-null, so this writer never stores a null string and
            // each !! holds for parcels it produced. A null at any of these positions would throw
            // a NullPointerException.
            val id = parcel.readString()!!
            val type = parcel.readString()!!
            val title = parcel.readString()!!
            val description = parcel.readString()!!
            val shortDescr = parcel.readString()!!
            val webDescr = parcel.readString()!!
            val actionClipDescr = parcel.readString()!!
            val author = parcel.readString()!!
            val price = parcel.readString()!!
            val sendTo = parcel.readString()!!
            val videoUrl = parcel.readString()!!
            val imageUrl = parcel.readString()!!
            val audioUrl = parcel.readString()!!
            val documentUrl = parcel.readString()!!
            val rssUrl = parcel.readString()!!
            val webUrl = parcel.readString()!!
            val listingImageUrl = parcel.readString()!!
            val reviewVideoUrl = parcel.readString()!!
            val reviewImageUrl = parcel.readString()!!
            val releaseDate = parcel.readString()!!
            val actionBarText = parcel.readString()!!
            val actionBarUrl = parcel.readString()!!
            val order = parcel.readInt()
            // Any nonzero int reads back as true, matching the 1/0 encoding in writeToParcel.
            val isActionClip = parcel.readInt() != 0
            val isFeatured = parcel.readInt() != 0
            val isActive = parcel.readInt() != 0
            val isSubscribed = parcel.readInt() != 0
            val canSubscribe = parcel.readInt() != 0
            val photos = arrayListOf<GalleryPhoto>()
            // The loop runs photoCount times. A count of 0 yields an empty list without reading
            // further.
            val photoCount = parcel.readInt()
            for (i in 0 until photoCount) {
                photos.add(GalleryPhoto.createFromParcel(parcel))
            }
            val question1 = parcel.readString()!!
            val question2 = parcel.readString()!!
            val question3 = parcel.readString()!!
            val question4 = parcel.readString()!!
            val question5 = parcel.readString()!!
            val frequency = parcel.readString()!!
            val cost = parcel.readString()!!
            val hasJournal = parcel.readInt() != 0
            // The !! applies to the list itself. A null list at this position would throw here.
            val dayOfWeek = parcel.createStringArrayList()!!
            val sectionCount = parcel.readInt()
            val sections = arrayListOf<Section>()
            for (i in 0 until sectionCount) {
                // Section is read through kotlinx.parcelize's parcelableCreator, while the write
                // side calls sec.writeToParcel directly, so the two must stay compatible for the
                // bytes to line up.
                sections.add(parcelableCreator<Section>().createFromParcel(parcel))
            }
            val itemCount = parcel.readInt()
            val items = arrayListOf<ActionItem>()
            for (i in 0 until itemCount) {
                items.add(ActionItem.createFromParcel(parcel))
            }
            val isEnterprise = parcel.readInt() != 0
            // Reads the single EnterpriseApp record that writeToParcel always writes last.
            val enterpriseApp = EnterpriseApp.createFromParcel(parcel)
            // Arguments are positional and must follow the constructor's parameter order. For
            // example, description fills descr and sendTo fills toEmail, because both are plain
            // Strings and a swap would not be caught at compile time.
            return Content(
                id,
                type,
                title,
                description,
                shortDescr,
                webDescr,
                actionClipDescr,
                author,
                price,
                sendTo,
                videoUrl,
                imageUrl,
                audioUrl,
                documentUrl,
                rssUrl,
                webUrl,
                listingImageUrl,
                reviewVideoUrl,
                reviewImageUrl,
                releaseDate,
                actionBarText,
                actionBarUrl,
                order,
                isActionClip,
                isFeatured,
                isActive,
                isSubscribed,
                canSubscribe,
                photos,
                question1,
                question2,
                question3,
                question4,
                question5,
                frequency,
                cost,
                hasJournal,
                dayOfWeek,
                sections,
                items,
                isEnterprise,
                enterpriseApp
            )
        }

        /**
         * Used by Android to build arrays of Content read from a parcel. Every slot starts null
         * until it is filled.
         */
        override fun newArray(size: Int): Array<Content?> {
            return arrayOfNulls(size)
        }
    }
}
