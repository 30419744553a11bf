/*
 * Holds one topic as Gson deserializes it from the JSON keys named in the annotations, and turns
 * it into the rows an expandable list shows beneath it. getExpandingItems builds those rows in a
 * fixed order: an enterprise app row, then video, article, lesson, resource and action list rows,
 * then plain sub topic names, then URL rows. compareTo sorts topics by order first and by name
 * second. getFormatImageUrl hands out the image address only once it passes URL validation.
 */
package com.lorsatro.collaborate.data

import android.text.TextUtils
import com.lorsatro.collaborate.ui.adapters.ExpandableRecyclerViewAdapter
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

/**
 * Every property is a var with a default, so a topic can be built with no arguments and each field
 * set afterwards; the list and app fields default to empty values rather than null.
 */
data class Topic(
    var id: String = "",
    @SerializedName("name")
    var topic: String = "",

    @SerializedName("image_url")
    var imageUrl: String = "",

    @SerializedName("sort_order")
    var order: Int = 1,

    @SerializedName("listing")
    var isDirectoryListing: Boolean = false,

    @SerializedName("enterprise")
    var isEnterpriseDirectory : Boolean = false,

    @SerializedName("custom_video_text")
    var customVideoTxt: String = "",
    var video: Content? = null,

    @SerializedName("custom_article_text")
    var customArticleTxt: String = "",
    var article: Content? = null,

    @SerializedName("custom_lesson_text")
    var customLessonTxt: String = "",
    var lesson: Content? = null,

    @SerializedName("custom_resource_text")
    var customResourceTxt: String = "",
    var resource: Content? = null,

    @SerializedName("custom_action_list_text")
    var customActionlistTxt: String = "",

    @SerializedName("action_list")
    var actionList: Content? = null,

    @SerializedName("sub_topics")
    var subTopics: List<String> = emptyList(),

    @SerializedName("url_subtopics")
    var urlList: List<SubtopicUrl> = emptyList(),

    @SerializedName("enterprise_app")
    var enterpriseApp: EnterpriseApp = EnterpriseApp()
) : ExpandableRecyclerViewAdapter.ExpandableGroup<SubTopic>(), Comparable<Topic> {
    /**
     * Rebuilds the list from the current fields on every call, so changes to the properties show
     * up the next time it is called; nothing is cached.
     */
    override fun getExpandingItems(): List<SubTopic> {
        // Collects the sub topics shown under this topic
        val subTopicList: MutableList<SubTopic> = mutableListOf()

        // A non-empty app ID takes precedence, so a topic marked as an enterprise directory that
        // also has an ID gets the launch row and never the coming soon row.
        if (enterpriseApp.id.isNotEmpty())  {
            // App ID is there so want to launch the App
             subTopicList.add(
                SubTopic(
                    "Launch Our App", null, null, null, null, null, false, "",
                    enterpriseApp.name, enterpriseApp.id)
            )
        } else if (isEnterpriseDirectory) {
            // Show App Coming Soon only when we do not have an ID and this topic is declared as
            // an App
            subTopicList.add(
                SubTopic(
                    "App Coming Soon", null, null, null, null, null, false, "", "", ""
                )
            )
        }

        // Each content block adds at most one row, when custom text is set or a Content object
        // exists; e.g. customVideoTxt "" with video set gives a row titled Watch Video carrying
        // that video, while customVideoTxt "Intro" with video null gives a title-only row "Intro".
        if (!TextUtils.isEmpty(customVideoTxt) || video != null) {
            // This topic contains video
            val videoTxt: String = when (customVideoTxt.isEmpty()) {
                true -> "Watch Video"
                false -> customVideoTxt
            }

            if (video != null) {
                subTopicList.add(
                    SubTopic(
                        videoTxt,
                        video!!
                    )
                )
            } else {
                subTopicList.add(SubTopic(videoTxt))
            }
        }

        if (!TextUtils.isEmpty(customArticleTxt) || article != null) {
            // This topic contains article
            val articleTxt: String = when (customArticleTxt.isEmpty()) {
                true -> "Read Article"
                false -> customArticleTxt
            }

            if (article != null) {
                // Each kind of Content goes in a different constructor slot, with null in the
                // earlier slots, so the slot position is what tells video, article, lesson,
                // resource and action list apart.
                subTopicList.add(
                    SubTopic(
                        articleTxt,
                        null,
                        article!!
                    )
                )
            } else {
                subTopicList.add(SubTopic(articleTxt))
            }
        }

        if (!TextUtils.isEmpty(customLessonTxt) || lesson != null) {
            // This topic contains lesson
            val lessonTxt: String = when (customLessonTxt.isEmpty()) {
                true -> "Do Lesson"
                false -> customLessonTxt
            }

            if (lesson != null) {
                subTopicList.add(
                    SubTopic(
                        lessonTxt,
                        null,
                        null,
                        lesson!!
                    )
                )
            } else {
                subTopicList.add(SubTopic(lessonTxt))
            }
        }

        if (!TextUtils.isEmpty(customResourceTxt) || resource != null) {
            // This topic contains resource
            val resourceTxt: String = when (customResourceTxt.isEmpty()) {
                true -> "See Resource"
                false -> customResourceTxt
            }

            if (resource != null) {
                subTopicList.add(
                    SubTopic(
                        resourceTxt,
                        null,
                        null,
                        null,
                        resource!!
                    )
                )
            } else {
                subTopicList.add(SubTopic(resourceTxt))
            }
        }

        if (!TextUtils.isEmpty(customActionlistTxt) || actionList != null) {
            // This topic contains action list
            val actionListTxt: String = when (customActionlistTxt.isEmpty()) {
                true -> "See Action List"
                false -> customActionlistTxt
            }

            if (actionList != null) {
                subTopicList.add(
                    SubTopic(
                        actionListTxt,
                        null,
                        null,
                        null,
                        null,
                        actionList!!
                    )
                )
            } else {
                subTopicList.add(SubTopic(actionListTxt))
            }
        }

        // Names are trimmed before both the check and the use, so " Profile " counts as Profile;
        // duplicate names each produce their own row.
        subTopics.forEach {
            if (it.trim() != "Profile" || isDirectoryListing) {
                // Avoid having Profile index for non listings
                subTopicList.add(SubTopic(it.trim()))
            }
        }

        // Used in case we dont have a name value for the href to be used
        var urlCounter = 1

        // The counter advances only for untitled entries, so names "", "Docs", " " give the titles
        // Click Here 1, Docs, Click Here 2.
        urlList.forEach {
            // Add the URL subtopic to the list of subtopic
            var urlSubTitle = it.name

            if (urlSubTitle.trim().isEmpty()) {
                urlSubTitle = "Click Here $urlCounter"
                urlCounter += 1
            }

            // An empty or invalid URL still yields a row, with an empty address instead of being
            // dropped; formatUrl runs again to produce the stored value.
            val validSubTopicUrl = when {
                !TextUtils.isEmpty(it.url) && isValidURL(it.url.formatUrl()) ->
                    it.url.formatUrl()
                else -> ""
            }

            // Only URL rows pass true in the seventh argument, together with the checked address.
            subTopicList.add(
                SubTopic(
                    urlSubTitle,
                    null,
                    null,
                    null,
                    null,
                    null,
                    true,
                    validSubTopicUrl
                )
            )
        }

        return subTopicList
    }

    /**
     * A smaller order sorts first, e.g. order 1 comes before order 3 whatever the names; equal
     * orders fall back to a case-sensitive String comparison of the topic name.
     */
    override fun compareTo(other: Topic): Int {
        // Sort the topic so that if order is not equal give priority
        // Else sort the topic
        return if (order != other.order) (order - other.order)
        else this.topic.compareTo(other.topic)
    }

    /**
     * Returns the formatted address only when imageUrl is non-empty and its formatted form
     * validates, and an empty string otherwise, so callers test for empty rather than null.
     */
    fun getFormatImageUrl(): String {
        return when {
            !TextUtils.isEmpty(imageUrl) && isValidURL(imageUrl.formatUrl()) ->
            imageUrl.formatUrl()
            else -> ""
        }
    }
}
