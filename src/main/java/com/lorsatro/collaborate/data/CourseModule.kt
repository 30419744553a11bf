package com.lorsatro.collaborate.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A module of a course; its lessons name it by module_id.
 */
data class CourseModule(
    var id: String = "",
    var title: String = "",

    @SerializedName("sort_order")
    var order: Int = 1
) : Comparable<CourseModule>, Parcelable {

    // Ascending by sort_order
    override fun compareTo(other: CourseModule): Int = this.order.compareTo(other.order)

    override fun describeContents(): Int = 0

    // Two strings, then the order; CREATOR reads them back in the same order.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(title)
        out.writeInt(order)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CourseModule> {
            override fun createFromParcel(parcel: Parcel): CourseModule {
                return CourseModule(parcel.readString()!!, parcel.readString()!!, parcel.readInt())
            }

            override fun newArray(size: Int): Array<CourseModule?> {
                return arrayOfNulls(size)
            }
        }
    }
}
