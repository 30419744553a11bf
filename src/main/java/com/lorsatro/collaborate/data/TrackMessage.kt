/*
 * Wraps a message string and sorts messages in plain lexicographic string order.
 */
package com.lorsatro.collaborate.data

data class TrackMessage(var message: String): Comparable<TrackMessage> {
	override fun compareTo(other: TrackMessage): Int {
		return this.message.compareTo(other.message)
	}
}
