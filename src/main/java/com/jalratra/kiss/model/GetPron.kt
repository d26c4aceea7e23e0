/*
 * Holds one GetPron item (course_id, id, mode, name, type) and makes it Parcelable.
 * CourseRelationListResp reads whole lists of these through its CREATOR.
 */
package com.jalratra.kiss.model

import android.os.Parcel
import android.os.Parcelable

data class GetPron(
    val course_id: Int,
    val id: Int,
    val mode: Int,
    val name: String,
    val type: Int
):Parcelable{
    /**
     * Reads the fields in writeToParcel's order: int, int, int, string, int. Any change to the
     * order on either side shifts every later field.
     */
    constructor(source: Parcel) : this(

        source.readInt(),

        source.readInt(),

        source.readInt(),

        source.readString().toString(),

        source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(course_id)
        writeInt(id)
        writeInt(mode)
        writeString(name)
        writeInt(type)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GetPron> = object : Parcelable.Creator<GetPron> {
            override fun createFromParcel(source: Parcel): GetPron = GetPron(source)
            override fun newArray(size: Int): Array<GetPron?> = arrayOfNulls(size)
        }
    }
}
