/*
 * Splash screen data, passed between components as a Parcelable and stored in AppCacheStore as
 * Gson JSON that loadSplash() parses back.
 */
package com.galdanor.lib_business.init.vo

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.galdanor.lib_common.annotation.Keep

@Keep
data class SplashVo(var pict: String,
                    var link: String,
                    var type: Int,
                    var delay: Long) : Parcelable {

    /**
     * Fields are read in the same order writeToParcel writes them; changing either order corrupts
     * the fields that follow.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readLong()) {
    }

    fun getJson(): String{
        return Gson().toJson(this)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(pict)
        parcel.writeString(link)
        parcel.writeInt(type)
        parcel.writeLong(delay)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this companion by the name CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<SplashVo> {
        override fun createFromParcel(parcel: Parcel): SplashVo {
            return SplashVo(parcel)
        }

        override fun newArray(size: Int): Array<SplashVo?> {
            return arrayOfNulls(size)
        }
    }
}
