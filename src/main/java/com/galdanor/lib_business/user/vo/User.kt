/*
 * Holds a user's profile data and carries it across Android component boundaries as a Parcelable.
 * writeToParcel writes the nineteen constructor fields in declaration order, then carport and
 * userInRoom. The Parcel constructor reads them back in exactly that order, so a new field must go
 * into the same position in both. memberId picks the number to show, preferring prettyNo over
 * miyinNo.
 */
package com.galdanor.lib_business.user.vo

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.lib_business.room.vo.RoomVo

/*VO 是数据传递载体*/
data class User(var uid: Long = 0, var nick: String? = "", var avatar: String? = "", var miyinNo: String? = "", var gender: Int? = 0,
                var birth: Long? = 0, var birthStr: String? = null, var signture: String? = null, var userVoice: String? = null,
                var voiceDura: String? = null, var followNum: Long = 0, var fansNum: Long = 0, var fortune: Long = 0,
                var defUser: Int = 0, var region: String? = null, var userDesc: String? = "", var hobby: String? = "",
                var prettyNo: String? = "", var remainDay: Int = -1) : Parcelable {
    /**
     * 按 writeToParcel 的写入顺序从 Parcel 还原
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(Long::class.java.classLoader) as Long,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt()) {
        // These are read after all nineteen constructor values because writeToParcel writes
        // carport and userInRoom last; photos is neither written nor read, so a restored User has
        // photos null.
        carport = parcel.readParcelable(CarVo::class.java.classLoader)
        userInRoom = parcel.readParcelable(RoomVo::class.java.classLoader)
    }

    /*照片集*/
    var photos: List<UserPhotoVo>? = null
    /*用户的座驾*/
    var carport: CarVo? = null
    /*用户所在的房间*/
    var userInRoom: RoomVo? = null

    /*prettyNo 非空且不为"0"时返回 prettyNo,否则返回 miyinNo*/
    val memberId: String?
        get() {
            // For example, prettyNo "8888" returns "8888", while prettyNo "0", "" or null falls
            // through to miyinNo.
            if (!TextUtils.isEmpty(this.prettyNo) && "0" != this.prettyNo) return this.prettyNo
            return this.miyinNo
        }

    /** The UI reads memberId in the getter form; the JVM name keeps it apart from the property's getter. */
    @JvmName("memberIdForUi")
    fun getMemberId(): String? = memberId

    /**
     * uid, gender and birth go through writeValue, which writes a type tag and accepts null for
     * gender and birth; the Parcel constructor recovers them with readValue casts in the same
     * slots.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(uid)
        parcel.writeString(nick)
        parcel.writeString(avatar)
        parcel.writeString(miyinNo)
        parcel.writeValue(gender)
        parcel.writeValue(birth)
        parcel.writeString(birthStr)
        parcel.writeString(signture)
        parcel.writeString(userVoice)
        parcel.writeString(voiceDura)
        parcel.writeLong(followNum)
        parcel.writeLong(fansNum)
        parcel.writeLong(fortune)
        parcel.writeInt(defUser)
        parcel.writeString(region)
        parcel.writeString(userDesc)
        parcel.writeString(hobby)
        parcel.writeString(prettyNo)
        parcel.writeInt(remainDay)
        parcel.writeParcelable(carport, flags)
        parcel.writeParcelable(userInRoom, flags)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * It is named CREATOR so the Android framework finds the static CREATOR field it needs to
     * rebuild a User from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(parcel)
        }

        /**
         * Returns an array of size null slots for unparceling typed arrays.
         */
        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }
}
