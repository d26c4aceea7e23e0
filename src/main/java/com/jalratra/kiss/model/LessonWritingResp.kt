/*
 * Parcelable writing-lesson entry: id, course_id and picture address, written and read in that
 * order.
 */
package com.jalratra.kiss.model

import android.os.Parcel
import android.os.Parcelable

data class LessonWritingResp(
    val id: Int,
    val course_id: Int,
    val pic: String
) : Parcelable {
    /**
     * A null picture string becomes the text "null" rather than failing.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readInt(),
        source.readString().toString()
    )

    override fun describeContents() = 0

    /**
     * Must mirror the constructor's read order exactly.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeInt(course_id)
        writeString(pic)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LessonWritingResp> = object : Parcelable.Creator<LessonWritingResp> {
            override fun createFromParcel(source: Parcel): LessonWritingResp = LessonWritingResp(source)
            override fun newArray(size: Int): Array<LessonWritingResp?> = arrayOfNulls(size)
        }
    }
}
