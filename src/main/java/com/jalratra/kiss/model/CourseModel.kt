/*
 * Makes a course record Parcelable, writing and reading its five fields in one fixed order.
 */
package com.jalratra.kiss.model

import android.os.Parcel
import android.os.Parcelable

data class CourseModel(
    val id: Int,
    val level_id: Int,
    val name: String,
    val number: Int,
    val type: Int
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; a null name comes back as the
     * text "null".
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readInt(),
        source.readString().toString(),
        source.readInt(),
        source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeInt(level_id)
        writeString(name)
        writeInt(number)
        writeInt(type)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CourseModel> = object : Parcelable.Creator<CourseModel> {
            override fun createFromParcel(source: Parcel): CourseModel = CourseModel(source)
            override fun newArray(size: Int): Array<CourseModel?> = arrayOfNulls(size)
        }
    }
}
