/*
 * Parcelable word card with a fixed parcel layout of one Int followed by two strings.
 */
package com.jalratra.kiss.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One word card: zhu_tu is its picture, zhu_mp3 its audio.
 */
data class LessonWordResp(
    val course_id: Int,
    val zhu_tu: String,
    val zhu_mp3: String
) : Parcelable {
    /**
     * Null strings read back as the text "null", so the non-null fields stay filled.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString().toString(),
        source.readString().toString()
    )

    override fun describeContents() = 0

    /**
     * Writes course_id, zhu_tu, zhu_mp3, the same order the constructor reads.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(course_id)
        writeString(zhu_tu)
        writeString(zhu_mp3)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LessonWordResp> = object : Parcelable.Creator<LessonWordResp> {
            override fun createFromParcel(source: Parcel): LessonWordResp = LessonWordResp(source)
            override fun newArray(size: Int): Array<LessonWordResp?> = arrayOfNulls(size)
        }
    }
}
