/*
 * Parcelable profile record that can be passed through a Parcel: writeToParcel writes eight fields
 * in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order.
 */
package com.jalratra.kiss.model

import android.os.Parcel
import android.os.Parcelable

data class ThirdPartInfo(
    val uid: String,
    val type: String,
    val avatar: String?,
    val name: String?,
    val birthday: String?,
    var sex: Int = 0,
    val prov: String?,
    val city: String?
) : Parcelable {
    /**
     * The string templates turn a null uid or type into the text "null", so both stay non-null.
     */
    constructor(source: Parcel) : this(
        "${source.readString()}",
        "${source.readString()}",
        source.readString(), source.readString(),
        source.readString(), source.readInt(),
        source.readString(), source.readString()
    )

    override fun describeContents() = 0

    /**
     * This write order must match the constructor's read order, and sex is the only int field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(uid)
        writeString(type)
        writeString(avatar)
        writeString(name)
        writeString(birthday)
        writeInt(sex)
        writeString(prov)
        writeString(city)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ThirdPartInfo> = object : Parcelable.Creator<ThirdPartInfo> {
            override fun createFromParcel(source: Parcel): ThirdPartInfo = ThirdPartInfo(source)
            override fun newArray(size: Int): Array<ThirdPartInfo?> = arrayOfNulls(size)
        }
    }
}
