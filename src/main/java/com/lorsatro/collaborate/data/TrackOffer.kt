/*
 * Holds one offer as Gson maps it from JSON, with the annotated fields taking snake_case keys, and
 * makes it Parcelable. writeToParcel and createFromParcel must handle the fields in the same
 * order, ending with the nested EnterpriseApp, which writes and reads its own part of the same
 * parcel. Each getFormat accessor returns either a formatted URL that passed validation or an
 * empty string.
 */
package com.lorsatro.collaborate.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

data class TrackOffer(
		var id: String = "",
		var code: String = "",
		var title: String = "",
		@SerializedName("message") var offerMsg: String = "",
		@SerializedName("video_url") var videoUrl: String = "",
		@SerializedName("image_url") var imageUrl: String = "",
		@SerializedName("action_bar_text") var actionBarText: String = "",
		@SerializedName("action_bar_url") var actionBarUrl: String = "",
		@SerializedName("enterprise") var isEnterprise: Boolean = false,
		@SerializedName("enterprise_app") var enterpriseApp: EnterpriseApp = EnterpriseApp()
) :
		Comparable<TrackOffer>,
		Parcelable {

	/**
	 * The operands are swapped, so sorting puts ids in descending string order; ids compare as
	 * text, so "9" comes before "10".
	 */
	override fun compareTo(other: TrackOffer): Int {
		return other.id.compareTo(this.id)
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(id)
		parcel.writeString(code)
		parcel.writeString(title)
		parcel.writeString(offerMsg)
		parcel.writeString(videoUrl)
		parcel.writeString(imageUrl)
		parcel.writeString(actionBarText)
		parcel.writeString(actionBarUrl)
		// A Boolean goes into the parcel as an Int, 1 or 0, and createFromParcel reads any nonzero
		// value back as true.
		parcel.writeInt(if (isEnterprise) 1 else 0)
		enterpriseApp.writeToParcel(parcel, flags)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<TrackOffer> {
		/**
		 * Reads the values in exactly the order writeToParcel wrote them; the !! throws if any
		 * string comes back null.
		 */
		override fun createFromParcel(parcel: Parcel): TrackOffer {
			return TrackOffer(
					parcel.readString()!!,
					parcel.readString()!!,
					parcel.readString()!!,
					parcel.readString()!!,
					parcel.readString()!!,
					parcel.readString()!!,
					parcel.readString()!!,
					parcel.readString()!!,
					parcel.readInt() != 0,
					EnterpriseApp.createFromParcel(parcel)
			)
		}

		override fun newArray(size: Int): Array<TrackOffer?> {
			return arrayOfNulls(size)
		}
	}

	/**
	 * formatUrl runs twice, once for the check and once for the result; only this video variant
	 * passes true as its second argument.
	 */
	fun getFormatVideoUrl(): String {
		return if (!TextUtils.isEmpty(videoUrl) && isValidURL(formatUrl(videoUrl, true))) {
			formatUrl(videoUrl, true)
		} else {
			""
		}
	}

	fun getFormatImageUrl(): String {
		return if (!TextUtils.isEmpty(imageUrl) && isValidURL(formatUrl(imageUrl))) {
			formatUrl(imageUrl)
		} else {
			""
		}
	}

	fun getFormatActionBarUrl(): String {
		return if (!TextUtils.isEmpty(actionBarUrl) && isValidURL(formatUrl(actionBarUrl))) {
			formatUrl(actionBarUrl)
		} else {
			""
		}
	}
}
