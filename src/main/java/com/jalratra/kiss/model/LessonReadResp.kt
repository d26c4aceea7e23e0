/*
 * Holds the response for a reading lesson as a list of pages. Each page is Parcelable, so it can
 * travel in Intents or Bundles. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them.
 */
package com.jalratra.kiss.model

import android.os.Parcel
import android.os.Parcelable

data class LessonReadResp(
    val info: List<ReadingModel>
) {
    /**
     * One reading page: ch and en are its texts ("^" splits lines), pic its picture, url its audio.
     */
    data class ReadingModel(
        val id: Int,
        val course_id: Int,
        val ch: String,
        val en: String,
        val length: Int,
        val pic: String,
        val url: String
    ) : Parcelable {
        /**
         * readString() may return null; toString() turns that into the text "null" instead of
         * throwing, keeping every field non-null.
         */
        constructor(source: Parcel) : this(
            source.readInt(),
            source.readInt(),
            source.readString().toString(),
            source.readString().toString(),
            source.readInt(),
            source.readString().toString(),
            source.readString().toString()
        )

        override fun describeContents() = 0

        /**
         * This order must match the Parcel constructor; changing one without the other shifts
         * every later field.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeInt(id)
            writeInt(course_id)
            writeString(ch)
            writeString(en)
            writeInt(length)
            writeString(pic)
            writeString(url)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ReadingModel> = object : Parcelable.Creator<ReadingModel> {
                override fun createFromParcel(source: Parcel): ReadingModel = ReadingModel(source)
                override fun newArray(size: Int): Array<ReadingModel?> = arrayOfNulls(size)
            }
        }
    }
}
