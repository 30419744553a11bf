/*
 * Models one lesson section that Gson fills from JSON through the SerializedName keys and that
 * Android passes between components as a Parcelable. Each text field starts as an empty string,
 * sort order starts at 1 and the journal entry starts as null. Sections sort by their sort_order
 * value. Each format getter returns a URL only after it has been formatted and validated, and
 * returns an empty string otherwise, so callers can test for empty instead of null.
 */
package com.lorsatro.collaborate.data

import android.os.Parcelable
import android.text.TextUtils
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidAudioURL
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * The JSON key names for the document and link fields are shared with their SerializedName
 * annotations, so renaming one changes the wire format.
 */
private const val KEY_SECTION_DOCUMENT_DESCR = "document_description"

private const val KEY_SECTION_DOCUMENT_URL = "document_url"

private const val KEY_SECTION_LINK_DESCR = "link_description"

private const val KEY_SECTION_LINK_URL = "link_url"

/**
 * Lessons section keys
 */
const val KEY_SECTION_JOURNAL_ENTRY = "journal_entry"

@Parcelize
data class Section(
    var id: String = "",

    @SerializedName("headline")
    var headline: String = "",

    var title: String = "",

    var text: String = "",

    @SerializedName("video_url")
    var videoUrl: String = "",

    @SerializedName("image_url")
    var imageUrl: String = "",

    @SerializedName("audio_url")
    var audioUrl: String = "",

    @SerializedName("question_1")
    var question1: String = "",

    @SerializedName("question_2")
    var question2: String = "",

    @SerializedName("question_3")
    var question3: String = "",

    @SerializedName("question_4")
    var question4: String = "",

    @SerializedName("question_5")
    var question5: String = "",

    var question: String = "",

    var answer: String = "",

    @SerializedName(KEY_SECTION_DOCUMENT_DESCR)
    var documentDescr: String = "",

    @SerializedName(KEY_SECTION_DOCUMENT_URL)
    var documentUrl: String = "",

    @SerializedName(KEY_SECTION_LINK_DESCR)
    var linkDescr: String = "",

    @SerializedName(KEY_SECTION_LINK_URL)
    var linkUrl: String = "",

    @SerializedName("sort_order")
    var order: Int = 1,

    @SerializedName(KEY_SECTION_JOURNAL_ENTRY)
    var lessonSectionAnswers: JournalAnswers? = null
) : Parcelable,
    Comparable<Section> {

    /**
     * Sorts ascending by order. For example, a section with order 1 sorts before one with order 3,
     * and two sections with the same order compare as 0.
     */
    override fun compareTo(other: Section): Int = order.compareTo(other.order)

    /**
     * Video alone passes true to formatUrl. The empty check skips formatting blank values, and
     * formatUrl runs a second time to build the returned value.
     */
    val formatVideoUrl: String
        get() {
            if (!TextUtils.isEmpty(videoUrl) && isValidURL(formatUrl(videoUrl, true)))
                return formatUrl(videoUrl, true)
            else
                return ""
        }

    val formatImageUrl: String
        get() {
            if (!TextUtils.isEmpty(imageUrl) && isValidURL(formatUrl(imageUrl)))
                return formatUrl(imageUrl)
            else
                return ""
        }

    /**
     * Audio is checked with isValidAudioURL instead of isValidURL, so a URL can pass the image
     * check and still yield an empty string here.
     */
    val formatAudioUrl: String
        get() {
            if (!TextUtils.isEmpty(audioUrl) && isValidAudioURL(formatUrl(audioUrl)))
                return formatUrl(audioUrl)
            else
                return ""
        }

    // Falls back to an empty answer set when no saved entry with an id exists
    val journalAnswers: JournalAnswers
        get() {
            // A blank id counts as no saved entry. The fallback is a new object on each read and
            // is never stored back into lessonSectionAnswers, so edits to it are lost.
            if (lessonSectionAnswers == null || lessonSectionAnswers?.id == "")
                return JournalAnswers()

            return lessonSectionAnswers!!
        }

    val formatDocumentUrl: String
        get() {
            if (!TextUtils.isEmpty(documentUrl) && isValidURL(formatUrl(documentUrl)))
                return formatUrl(documentUrl)
            else
                return ""
        }

    /**
     * Follows the same empty, format and validate steps as the document URL getter.
     */
    val formatLinkUrl: String
        get() {
            if (!TextUtils.isEmpty(linkUrl) && isValidURL(formatUrl(linkUrl)))
                return formatUrl(linkUrl)
            else
                return ""
        }
}
