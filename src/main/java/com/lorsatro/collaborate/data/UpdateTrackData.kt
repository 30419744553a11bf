/*
 * Pairs a nullable message with a nullable receive_messages flag, and either may be null.
 */
package com.lorsatro.collaborate.data

data class UpdateTrackData (
	val message: String?,
	val receive_messages: Boolean?
)
