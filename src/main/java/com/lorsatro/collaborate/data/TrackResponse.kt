/*
 * Gson envelope that reads the JSON "data" member as a list of Track.
 */
package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

class TrackResponse {
	@SerializedName("data")
	lateinit var trackList: List<Track>
}
