/*
 * Models one course category with Gson field names, sortable by its sort_order and passable as a
 * Parcelable. The image getter returns a formatted URL, or empty when the URL is blank or invalid.
 * The parcel writes four strings and then the int order, and the Creator reads them back in that
 * same sequence.
 */
package com.lorsatro.collaborate.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

//Course Category object, extracted from course data array "categories"
data class CourseCategory(
    var id: String = "",
    var name: String = "",

    @SerializedName("sub_line")
    var subLine: String = "",

    @SerializedName("image_url")
    var imageUrl: String = "",

    @SerializedName("sort_order")
    var order: Int = 1

): Comparable<CourseCategory>, Parcelable {

    /**
     * Sorts ascending by order alone; for example, 2 versus 5 gives a negative result, so 2 comes
     * first, and equal orders give 0.
     */
    override fun compareTo(other: CourseCategory): Int { return this.order.compareTo(other.order) }

    //Formatted image url, or empty when the url is missing or invalid
    val formatImageUrl: String get() {
        return if (!TextUtils.isEmpty(imageUrl) && isValidURL(formatUrl(imageUrl))) formatUrl(imageUrl) else ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(subLine)
        parcel.writeString(imageUrl)
        parcel.writeInt(order)
    }

    override fun describeContents(): Int { return 0 }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CourseCategory> = Creator()
    }

    class Creator : Parcelable.Creator<CourseCategory> {
        override fun createFromParcel(parcel: Parcel): CourseCategory {
            // The readInt comes last because writeToParcel writes order after the four strings.
            return CourseCategory(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
                parcel.readString()!!, parcel.readInt())
        }

        override fun newArray(size: Int): Array<CourseCategory?> {
            return arrayOfNulls(size)
        }
    }
}
