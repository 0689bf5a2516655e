/*
 * Holds one room background entry and makes it Parcelable so it can travel between Android
 * components.
 */
package com.galdanor.lib_business.room.vo

import android.os.Parcel
import android.os.Parcelable

data class RoomBgVo(var id: Int) : Parcelable {
    var name: String? = null
    var pict: String? = null
    var resUrl: String? = null
    var resType: Int = 0
    var status: Int = 0
    var isChecked: Boolean = false

    /**
     * Fields are read back in exactly the order writeToParcel writes them, starting with id. Any
     * change to one side must match the other, or later fields get shifted values.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        name = parcel.readString()
        pict = parcel.readString()
        resUrl = parcel.readString()
        resType = parcel.readInt()
        status = parcel.readInt()
        // isChecked travels as a byte: 1 for true, 0 for false, and any nonzero byte reads back as
        // true.
        isChecked = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(pict)
        parcel.writeString(resUrl)
        parcel.writeInt(resType)
        parcel.writeInt(status)
        parcel.writeByte(if (isChecked) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so Android's Parcelable machinery finds it as the class's
     * static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<RoomBgVo> {
        override fun createFromParcel(parcel: Parcel): RoomBgVo {
            return RoomBgVo(parcel)
        }

        override fun newArray(size: Int): Array<RoomBgVo?> {
            return arrayOfNulls(size)
        }
    }
}
