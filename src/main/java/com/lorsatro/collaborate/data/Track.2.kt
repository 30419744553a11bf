package com.lorsatro.collaborate.data

/**
 * These key strings mirror Track's fields in declaration order; receive_messages also names a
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
 * Only itemID, itemType, location and started lack defaults, so every caller must supply them.
 */
data class Track(
	val itemID: String,
	val itemNumber: String = "",
	val itemType: String,
	val location: Int,
	val name: String = "",
	val started: Int,
	val dateAdded: String = "",
	val email: String = "",
	val receiveMessages: Boolean = false,
	val message: String = "",
	val messagePrompt: String = ""
)
