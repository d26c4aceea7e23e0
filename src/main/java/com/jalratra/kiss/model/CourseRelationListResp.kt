/*
 * Holds a course's id, name, number and list of GetPron items, and makes it Parcelable.
 * writeToParcel and the Parcel constructor must use the same field order, and GetPron.CREATOR
 * rebuilds the nested list. A null name read back becomes the text "null" through toString.
 */
package com.jalratra.kiss.model

import android.os.Parcel
import android.os.Parcelable

data class CourseRelationListResp(
    val get_pron: List<GetPron>,
    val id: Int,
    val name: String,
    val number: Int
):Parcelable{
    constructor(source: Parcel) : this(

        source.createTypedArrayList(GetPron.CREATOR)!!,

        source.readInt(),

        source.readString().toString(),

        source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeTypedList(get_pron)
        writeInt(id)
        writeString(name)
        writeInt(number)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CourseRelationListResp> = object : Parcelable.Creator<CourseRelationListResp> {
            override fun createFromParcel(source: Parcel): CourseRelationListResp = CourseRelationListResp(source)
            override fun newArray(size: Int): Array<CourseRelationListResp?> = arrayOfNulls(size)
        }
    }
}
