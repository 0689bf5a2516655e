/*
 * Banner item parsed from JSON by Gson, where the id may arrive under "id" or "bannerId" and the
 * picture under "pict", and passed between components as a Parcelable.
 */
package com.galdanor.lib_business.home.vo

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Description: banner数据
 */
data class BannerVo(@SerializedName(value = "id", alternate = ["bannerId"]) val bannerId: String,
                    @SerializedName(value = "pict") val bannerPic: String,
                    val skipType: Int,
                    val skipUri: String) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them: id, picture, skip type, skip
     * uri; changing one order without the other corrupts the object.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bannerId)
        parcel.writeString(bannerPic)
        parcel.writeInt(skipType)
        parcel.writeString(skipUri)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BannerVo> {
        override fun createFromParcel(parcel: Parcel): BannerVo {
            return BannerVo(parcel)
        }

        override fun newArray(size: Int): Array<BannerVo?> {
            return arrayOfNulls(size)
        }
    }


}
