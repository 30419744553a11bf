/*
 * Gson envelope that reads the JSON "data" member into one TrackOffer.
 */
package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

class TrackOfferResponse {
	@SerializedName("data")
	lateinit var offer: TrackOffer
}
