/*
 * Parcelable song or video entry whose fields are written and read back in one fixed order: id,
 * course_id, url, pic, mode.
 */
package com.jalratra.kiss.model

import android.os.Parcel
import android.os.Parcelable

/**
 * mode 1 is a song with a picture and audio; any other mode plays url as a video.
 */
data class LessonSongResp(
    val id: Int,
    val course_id: Int,
    val url: String,
    val pic: String,
    val mode: Int
) : Parcelable {
    /**
     * A null string in the parcel comes back as the text "null" rather than failing.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readInt(),
        source.readString().toString(),
        source.readString().toString(),
        source.readInt()
    )

    override fun describeContents() = 0

    /**
     * Keep in step with the Parcel constructor above, or fields read back into the wrong slots.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeInt(course_id)
        writeString(url)
        writeString(pic)
        writeInt(mode)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LessonSongResp> = object : Parcelable.Creator<LessonSongResp> {
            override fun createFromParcel(source: Parcel): LessonSongResp = LessonSongResp(source)
            override fun newArray(size: Int): Array<LessonSongResp?> = arrayOfNulls(size)
        }
    }
}
