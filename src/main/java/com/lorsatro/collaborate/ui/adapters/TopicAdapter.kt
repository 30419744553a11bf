/*
 * Binds topics and their subtopics on top of ExpandableRecyclerViewAdapter, which keeps track of
 * open groups and maps row positions. This class only inflates and fills the two row types. A
 * topic row shows its name, a +/− indicator and an image, and colours itself when an app is
 * switched. A subtopic row opens the first target it has, in a fixed order of precedence, or shows
 * a toast when it has none.
 */
package com.lorsatro.collaborate.ui.adapters

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.Content
import com.lorsatro.collaborate.data.SubTopic
import com.lorsatro.collaborate.data.Topic
import com.lorsatro.collaborate.ui.activities.ActionlistActivity
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.BrowserActivity
import com.lorsatro.collaborate.ui.activities.VideoPlayerActivity
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.loadImageFromUrl
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setGradientBackground
import com.lorsatro.collaborate.utilities.setMediumTextColor

/**
 * Topic rows that expand into the rows Topic.getExpandingItems() builds; each child opens what it
 * names. isExpanded opens every topic at once (the single-topic views); isSorted shows the topics
 * in their own order (sort_order, then name).
 */
class TopicAdapter(
    topics: ArrayList<Topic>,
    isExpanded: Boolean = false,
    isSorted: Boolean = true
) : ExpandableRecyclerViewAdapter<SubTopic, Topic>(if (isSorted) topics.sorted() else topics) {

    /**
     * The superclass constructor has already set groups, sorted or not. Each topic's children are
     * taken once here and stay fixed while the group is open.
     */
    init {
        if (isExpanded) groups.indices.forEach { expandGroup(it) }
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        TopicHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_topic, parent, false))

    override fun onCreateChildViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        SubTopicHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_subtopic, parent, false))

    override fun onBindGroupViewHolder(holder: RecyclerView.ViewHolder, group: Topic, isExpanded: Boolean) {
        (holder as TopicHolder).bind(group, isExpanded)
    }

    override fun onBindChildViewHolder(holder: RecyclerView.ViewHolder, group: Topic, child: SubTopic, childIndex: Int) {
        (holder as SubTopicHolder).bind(group, child)
    }

    private class TopicHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val nameTextView: TextView = itemView.findViewById(R.id.name)
        private val indicatorTextView: TextView = itemView.findViewById(R.id.indicator)
        private val itemImage: ImageView = itemView.findViewById(R.id.image)

        fun bind(topic: Topic, isExpanded: Boolean) {
            // Recycled rows are coloured only when "switch_app" is set.
            if (UserPreferences.getBooleanPreference("switch_app")) {
                itemView.setGradientBackground()
                nameTextView.setDarkTextColor()
                indicatorTextView.setMediumTextColor()
            }
            nameTextView.text = topic.topic
            // U+2212 is the minus sign, shown for an open group; "+" shows for a closed one.
            indicatorTextView.text = if (isExpanded) "\u2212" else "+"
            // The placeholder drawable depends on whether an app is switched.
            itemImage.loadImageFromUrl(
                topic.getFormatImageUrl(),
                if (UserPreferences.isAppSwitched()) R.drawable.default_switched_image else R.drawable.default_image
            )
        }
    }

    private class SubTopicHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val nameTextView: TextView = itemView.findViewById(R.id.name)

        fun bind(topic: Topic, subTopic: SubTopic) {
            if (UserPreferences.getBooleanPreference("switch_app")) nameTextView.setMediumTextColor()
            nameTextView.text = subTopic.name
            // The listener holds the topic and subtopic of this bind, and the next bind replaces
            // it.
            itemView.setOnClickListener { open(itemView.context, topic, subTopic) }
        }

        /**
         * Opens what the row names; a row with nothing behind it says so.
         */
        private fun open(context: Context, topic: Topic, subTopic: SubTopic) {
            // page is the first non-null of article, lesson and resource. If an article exists but
            // has no URL, any lesson or resource is never tried.
            val video = subTopic.video
            val page = subTopic.article ?: subTopic.lesson ?: subTopic.resource
            val actionlist = subTopic.actionlist
            // First match wins. A subtopic with a uuid launches the topic's enterprise app, even
            // if it also has a video. One with a playable video and an article plays the video.
            when {
                subTopic.uuid.isNotEmpty() -> UtilMethods.launchApp(baseActivity(context), topic.enterpriseApp)
                video != null && video.formatVideoUrl.isNotEmpty() ->
                    context.startActivity(VideoPlayerActivity.newIntent(context, Uri.parse(video.formatVideoUrl)))
                page != null && pageUrl(page).isNotEmpty() ->
                    context.startActivity(BrowserActivity.newIntent(context, Uri.parse(pageUrl(page))))
                actionlist != null -> context.startActivity(
                    ActionlistActivity.newIntent(context)
                        .putExtra("intent_actionlist", actionlist)
                        .putExtra("intent_actionlist_type", if (actionlist.isSubscribed) 1 else 0)
                )
                subTopic.isUrl && subTopic.url.isNotEmpty() ->
                    context.startActivity(BrowserActivity.newIntent(context, Uri.parse(subTopic.url)))
                else -> UtilMethods.showToast(context, context.getString(R.string.topic_no_link_text))
            }
        }

        /**
         * The web URL is preferred, and the document URL is used only when the web URL is empty.
         */
        private fun pageUrl(content: Content) = content.formatWebUrl.ifEmpty { content.formatDocumentUrl }

        /**
         * Unwraps ContextWrapper base contexts until it reaches a BaseActivity. If the chain ends
         * without one, the cast throws.
         */
        private fun baseActivity(context: Context): BaseActivity =
            context as? BaseActivity ?: baseActivity((context as ContextWrapper).baseContext)
    }
}
