/*
 * Holds one car item parsed from JSON by Gson, which accepts either "id" or "carId" as the key. It
 * is also passed between Android components as a Parcelable. Identity depends on carId alone,
 * through equals and hashCode. The same type also serves as a list row, where itemType separates
 * normal rows from empty-state rows that use emptyText and btnText.
 */
package com.galdanor.lib_business.car.vo

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.galdanor.lib_common.annotation.Keep

@Keep
data class CarVo(
        @SerializedName(value = "id", alternate = ["carId"])
        var carId: Int = 0,
        // 坐骑名称
        var name: String = "",
        // 坐骑图片
        var pic: String = "",
        // 坐骑展示动画
        var effect: String = "",
        // 坐骑续约价格
        var renewPrice: Long = 0,
        // 坐骑价格
        var price: Long = 0,
        var using: Byte = 0,
        // 坐骑到期日期
        var expireDate: Int = 0,
        // 到期剩余天数
        var days: Int = -1,
        // 坐骑状态 1:已下架;2:不可购买(已过期);3:已购买
        var status: Int = STATUS_INVALID,
        // 消息展示的类型
        var itemType: Int = NORMAL_ITEM,
        // 空提示语
        var emptyText: String = "",
        // 按钮提示语
        var btnText: String = ""
) : Parcelable {

    /**
     * This is consistent with equals, which also compares only carId.
     */
    override fun hashCode(): Int = carId

    /**
     * Two instances with the same carId are equal even when their name, status or days differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return when {
            javaClass != other?.javaClass -> false
            else -> {
                other as CarVo
                carId == other.carId
            }
        }
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, all 13 in turn, or
     * values land in the wrong properties.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readByte(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString()
    )


    /**
     * itemType, emptyText and btnText are left out of this text.
     */
    override fun toString(): String {
        return "CarVo(carId=$carId, name='$name', pic='$pic', effect='$effect', renewPrice=$renewPrice, price=$price, using=$using, expireDate=$expireDate, days=$days, status=$status)"
    }

    /**
     * Any change to this order must be matched in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(carId)
        parcel.writeString(name)
        parcel.writeString(pic)
        parcel.writeString(effect)
        parcel.writeLong(renewPrice)
        parcel.writeLong(price)
        parcel.writeByte(using)
        parcel.writeInt(expireDate)
        parcel.writeInt(days)
        parcel.writeInt(status)
        parcel.writeInt(itemType)
        parcel.writeString(emptyText)
        parcel.writeString(btnText)
    }

    override fun describeContents(): Int = 0

    /**
     * The companion is named CREATOR so Android finds it as the static CREATOR field that
     * Parcelable requires. It also holds the status and item-type constants.
     */
    companion object CREATOR : Parcelable.Creator<CarVo> {
        const val NORMAL_ITEM = 11
        const val EMPTY_ITEM = 10

        /** 下架状态 */
        const val STATUS_OFF_SHELF = 1

        /** 过期不能购买 */
        const val STATUS_OUT_OF_DATE = 2

        /** 用户骑型可用 */
        const val STATUS_USER_CAN_USE = 3

        const val STATUS_INVALID = 0

        const val CAR_NAME = "carName"

        override fun createFromParcel(parcel: Parcel): CarVo {
            return CarVo(parcel)
        }

        override fun newArray(size: Int): Array<CarVo?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads the name from carInfo, not from this instance. It creates a HashMap when map is null,
     * writes the name under CAR_NAME, and returns that same map, so a caller's map is changed in
     * place.
     */
    fun toMap(map: MutableMap<String, Any>?, carInfo: CarVo): MutableMap<String, Any> {
        var carParam = map
        if (carParam == null) carParam = HashMap()
        carParam[CAR_NAME] = carInfo.name
        return carParam
    }
}
