/*
 * Holds a gift's link, registration link, image link and description as Gson maps them from JSON,
 * and makes the gift Parcelable by writing the four strings in declaration order and reading them
 * back in that order. Each getFormat accessor returns formatUrl's result only when the raw value
 * is non-empty and that result passes isValidURL. Otherwise it returns an empty string, so a
 * caller only needs to check for emptiness.
 */
package com.lorsatro.collaborate.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

class VIPGift(
		var url: String = "",
		@SerializedName("registration_url") var registrationUrl: String = "",
		@SerializedName("image_url") var imageUrl: String = "",
		@SerializedName("description") var descr: String = ""
) : Parcelable {

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(url)
		parcel.writeString(registrationUrl)
		parcel.writeString(imageUrl)
		parcel.writeString(descr)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<VIPGift> {
		/**
		 * Each !! throws on a null string, so the parcel has to be one that writeToParcel wrote in
		 * this same order.
		 */
		override fun createFromParcel(parcel: Parcel): VIPGift {
			return VIPGift(
					parcel.readString()!!,
					parcel.readString()!!,
					parcel.readString()!!,
					parcel.readString()!!
			)
		}

		override fun newArray(size: Int): Array<VIPGift?> {
			return arrayOfNulls(size)
		}
	}

	fun getFormatVIPGiftUrl(): String {
		return if (!TextUtils.isEmpty(url) && isValidURL(formatUrl(url))) {
			formatUrl(url)
		} else {
			""
		}
	}

	fun getFormatVipGiftRegisterUrl(): String {
		return if (!TextUtils.isEmpty(registrationUrl) && isValidURL(formatUrl(registrationUrl))) {
			formatUrl(registrationUrl)
		} else {
			""
		}
	}

	fun getFormatVipGiftImageUrl(): String {
		return if (!TextUtils.isEmpty(imageUrl) && isValidURL(formatUrl(imageUrl))) {
			formatUrl(imageUrl)
		} else {
			""
		}
	}
}
