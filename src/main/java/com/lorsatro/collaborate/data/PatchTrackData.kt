/*
 * Holds the fields of one track item as seventeen nullable properties, so a record can be built
 * with any subset filled and the rest left null.
 */
package com.lorsatro.collaborate.data

/**
 * Only member_email is val; the other sixteen properties can be reassigned after construction, and
 * equality and copy cover all of them.
 */
data class PatchTrackData(
    var id: String?,
    var item_number: Int?,
    var item_type: String?,
    var item_id: String?,
    val member_email: String?,
    var receive_messages: Boolean?,
    var started: Boolean?,
    var name: String?,
    var location: String?,
    var message: String?,
    var date_added: String?,
    var image_url: String?,
    var video_url: String?,
    var message_prompt: String?,
    var download_url: String?,
    var action_bar_text: String?,
    var action_bar_url: String?
)
