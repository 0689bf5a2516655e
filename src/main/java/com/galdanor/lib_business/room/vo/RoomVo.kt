/*
 * Carries a room's details between Android components as a Parcelable. writeToParcel writes every
 * field in a fixed order, and the Parcel constructor reads them back in that same order. CREATOR
 * builds instances through that constructor. roomPwd lives outside the primary constructor, so it
 * is written last and restored in the constructor body.
 */
package com.galdanor.lib_business.room.vo

import android.os.Parcel
import android.os.Parcelable

/**
 * Only these primary-constructor properties feed the generated equals, hashCode, toString and
 * copy.
 */
data class RoomVo(
  var roomId: Long,
  var uid: Long,
  var title: String? = "",
  var roomDesc: String? = "",
  var miyinNo: Long? = 0,
  var prettyNo: Long? = 0,
  var backPic: String? = "",
  var backId: Int = 0,
  val valid: Boolean? = false,
  var operatorStatus: Int? = 0,
  var tagName: String? = "",
  var tagId: String? = "",
  var onlineNum: Int? = 0,
  var avatar: String? = "",
  var nick: String? = "",
  var gender: Int = 0,
  var badge: String? = ""
) : Parcelable {

  /**
   * Declared in the body, so it is left out of equals and copy; a copied instance starts with "".
   */
  var roomPwd: String? = ""

  // A non-zero pretty number is shown in place of the regular number
  fun getMemberId(): String? =
    if (prettyNo != null && prettyNo != 0L) prettyNo?.toString() else miyinNo?.toString()

  /**
   * Nullable numbers go through readValue, so a written null comes back as null; the as? casts
   * turn any other type into null.
   */
  constructor(parcel: Parcel) : this(
    parcel.readLong(),
    parcel.readLong(),
    parcel.readString(),
    parcel.readString(),
    parcel.readValue(Long::class.java.classLoader) as? Long,
    parcel.readValue(Long::class.java.classLoader) as? Long,
    parcel.readString(),
    parcel.readInt(),
    parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
    parcel.readValue(Int::class.java.classLoader) as? Int,
    parcel.readString(),
    parcel.readString(),
    parcel.readValue(Int::class.java.classLoader) as? Int,
    parcel.readString(),
    parcel.readString(),
    parcel.readInt(),
    parcel.readString()
  ) {
    // Read here because it is the last value written.
    roomPwd = parcel.readString()
  }

  /**
   * Any change to the order or field set must be mirrored in the Parcel constructor, or later
   * fields read garbage.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeLong(roomId)
    parcel.writeLong(uid)
    parcel.writeString(title)
    parcel.writeString(roomDesc)
    parcel.writeValue(miyinNo)
    parcel.writeValue(prettyNo)
    parcel.writeString(backPic)
    parcel.writeInt(backId)
    parcel.writeValue(valid)
    parcel.writeValue(operatorStatus)
    parcel.writeString(tagName)
    parcel.writeString(tagId)
    parcel.writeValue(onlineNum)
    parcel.writeString(avatar)
    parcel.writeString(nick)
    parcel.writeInt(gender)
    parcel.writeString(badge)
    parcel.writeString(roomPwd)
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * Named CREATOR so the framework can find it when unparcelling.
   */
  companion object CREATOR : Parcelable.Creator<RoomVo> {
    override fun createFromParcel(parcel: Parcel): RoomVo {
      return RoomVo(parcel)
    }

    override fun newArray(size: Int): Array<RoomVo?> {
      return arrayOfNulls(size)
    }
  }
}
