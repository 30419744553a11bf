/*
 * Holds one event that Gson maps from snake_case JSON keys through SerializedName, and can be
 * passed between Android components as a Parcelable. Each URL getter returns the formatted URL
 * only when the raw field is non-empty and its formatted form passes isValidURL. Otherwise it
 * returns an empty string. compareTo sorts events by their converted expiration dates.
 */
package com.lorsatro.collaborate.data

import android.os.Parcelable
import android.text.TextUtils
import com.lorsatro.collaborate.utilities.convertToServerDate
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * These are the two named category values, but category is a plain String, so this class accepts
 * other values as well.
 */
const val CATEGORY_EVENT_CATEGORY_ONLINE = "Online"
const val CATEGORY_EVENT_CATEGORY_LIVE = "Live"
/**
 * These private keys are used only in the SerializedName annotations below.
 */
private const val KEY_EVENT_MONTH = "month"
private const val KEY_EVENT_DAY = "day_of_month"
private const val KEY_EVENT_EXPIRE_DATE = "expiration"
const val KEY_EVENT_CATEGORY = "category"
@Parcelize
data class Event(
	var id: String = "",
	var category: String = "",
	var name: String = "",
	@SerializedName("description")
	var descr: String = "",
	@SerializedName("video_url")
	var videoUrl: String = "",
	@SerializedName("image_url")
	var imageUrl: String = "",
	@SerializedName(KEY_EVENT_MONTH)
	var month: String = "",
	@SerializedName(KEY_EVENT_DAY)
	var day: Int = 1,
	var time: String = "",
	var location: String = "",
	@SerializedName(KEY_EVENT_EXPIRE_DATE)
	var expireDate: String = "",
	@SerializedName("action_bar_text")
	var actionBarText: String = "",
	@SerializedName("action_bar_url")
	var actionBarUrl: String = ""
) : Comparable<Event>, Parcelable {

	fun getFormatVideoUrl(): String {
		// formatUrl runs twice with the same true flag, once for the check and once for the
		// result, so the two calls must be changed together.
		return if (!TextUtils.isEmpty(this.videoUrl) && isValidURL(
				formatUrl(
					this.videoUrl,
					true
				)
			)
		) {
			formatUrl(this.videoUrl, true)
		} else {
			""
		}
	}

	fun getFormatImageUrl(): String {
		return if (!TextUtils.isEmpty(this.imageUrl) && isValidURL(formatUrl(this.imageUrl))) {
			formatUrl(this.imageUrl)
		} else {
			""
		}
	}

	fun getFormatActionBarUrl(): String {
		return if (!TextUtils.isEmpty(this.actionBarUrl) && isValidURL(formatUrl(this.actionBarUrl))) {
			formatUrl(this.actionBarUrl)
		} else {
			""
		}
	}

	// Events are ordered by their expiration date
	override fun compareTo(other: Event): Int {
		// Both dates go through the same conversion, so events are compared by the converted
		// values and not by the raw strings.
		val expiryDate = convertToServerDate(this.expireDate)
		return expiryDate.compareTo(convertToServerDate(other.expireDate))
	}
}
