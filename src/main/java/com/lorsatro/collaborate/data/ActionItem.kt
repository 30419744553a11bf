/*
 * Holds one list item that Gson fills from JSON and that can be passed between Android components
 * as a Parcelable. The format getters return a formatted URL only when it validates, otherwise an
 * empty string; audio is checked with isValidAudioURL instead of isValidURL. Items sort by
 * sort_order and then by text, and writeToParcel and CREATOR must keep the same field order.
 */
package com.lorsatro.collaborate.data

import android.os.Parcel
import android.os.Parcelable
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidAudioURL
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

class ActionItem(var id: String = "",
                 var text: String = "",
                 @SerializedName("has_details")
				 var hasDetails: Boolean = false,
                 @SerializedName("sort_order")
				 var order: Int = 1,
                 @SerializedName("description")
				 var descr: String = "",
                 @SerializedName("video_url")
				 var videoUrl: String = "",
                 @SerializedName("image_url")
				 var imageUrl: String = "",
                 @SerializedName("audio_url")
				 var audioUrl: String = "",
                 @SerializedName("action_bar_text")
				 var actionBarText: String = "",
                 @SerializedName("action_bar_url")
				 var actionBarUrl: String = ""): Comparable<ActionItem>, Parcelable
{
	val formatVideoUrl: String
		get()
		{
			if (!videoUrl.isNullOrEmpty() && isValidURL(formatUrl(videoUrl, true)))
			{
				return formatUrl(videoUrl, true)
			}
			return ""
		}

	val formatImageUrl: String
		get()
		{
			if (!imageUrl.isNullOrEmpty() && isValidURL(formatUrl(imageUrl)))
			{
				return formatUrl(imageUrl)
			}
			return ""
		}

	val formatAudioUrl: String
		get()
		{
			if (!audioUrl.isNullOrEmpty() && isValidAudioURL(formatUrl(audioUrl)))
			{
				return formatUrl(audioUrl)
			}
			return ""
		}

	val formatActionBarUrl: String
		get()
		{
			if (!actionBarUrl.isNullOrEmpty() && isValidURL(formatUrl(actionBarUrl)))
			{
				return formatUrl(actionBarUrl)
			}
			return ""
		}

	override fun compareTo(other: ActionItem): Int
	{
		// Sorts ascending by order, then by text in String.compareTo order when orders tie. For
		// example, orders 2 and 5 give 2 - 5 = -3, so the first item sorts earlier; two items with
		// order 1 fall back to comparing their text.
		if(order != other.order) return order - other.order
		else return text.compareTo(other.text)
	}

	override fun describeContents(): Int
	{
		return 0
	}

	override fun writeToParcel(parcel: Parcel, flags: Int)
	{
		parcel.writeString(id)
		parcel.writeString(text)
		// The Boolean is written as an Int, 1 for true and 0 for false, and createFromParcel turns
		// it back with != 0.
		parcel.writeInt(if (hasDetails) 1 else 0)
		parcel.writeInt(order)
		parcel.writeString(descr)
		parcel.writeString(videoUrl)
		parcel.writeString(imageUrl)
		parcel.writeString(audioUrl)
		parcel.writeString(actionBarText)
		parcel.writeString(actionBarUrl)
	}

	companion object CREATOR : Parcelable.Creator<ActionItem>
	{
		override fun createFromParcel(parcel: Parcel): ActionItem
		{
			// Reads the values in exactly the order writeToParcel wrote them; reordering either
			// side shifts every later field. A null string read from the parcel would throw at the
			// !! operator.
			return ActionItem(parcel.readString()!!, parcel.readString()!!, parcel.readInt() != 0, parcel.readInt(),
					parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
					parcel.readString()!!, parcel.readString()!!)
		}

		override fun newArray(size: Int): Array<ActionItem?>
		{
			return arrayOfNulls(size)
		}
	}
}
