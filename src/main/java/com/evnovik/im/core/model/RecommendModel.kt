/*
 * Holds a Gson-mapped contact record that can also be passed in an Android Parcel. writeToParcel
 * writes the fields in declaration order, and Creator.createFromParcel reads them back in that
 * same order. Adding, removing or moving a field therefore means changing both methods together.
 * The static CREATOR field exposes the Creator to the framework.
 */
package com.evnovik.im.core.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class RecommendModel(
    @SerializedName("avatar")
    var avatar: String? = null,
    @SerializedName("mobile")
    var mobile: String? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("mobileName")
    var mobileName: String? = null,
    @SerializedName("region")
    var region: String? = null,
    @SerializedName("sex")
    var sex: String? = null,
    @SerializedName("id")
    var id: Long? = null,
    @SerializedName("uid")
    var uid: String? = null,
    @SerializedName("country")
    var country: String? = null,
    @SerializedName("type")
    var type: Int? = null,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Strings are written directly because writeString accepts null, but writeLong and writeInt do
     * not.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.avatar)
        parcel.writeString(this.mobile)
        parcel.writeString(this.name)
        parcel.writeString(this.mobileName)
        parcel.writeString(this.region)
        parcel.writeString(this.sex)
        // nullable numbers are written with a presence flag first
        if (id == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            // The !! cannot throw here, since this branch runs only when id is non-null. For
            // example, id = 42 writes 1 and then 42.
            parcel.writeLong(this.id!!)
        }
        parcel.writeString(this.uid)
        parcel.writeString(this.country)
        if (type == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(this.type!!)
        }

    }
    class Creator : Parcelable.Creator<RecommendModel> {
        override fun createFromParcel(parcel: Parcel): RecommendModel {
            // Reads in exactly the write order. A flag of 0 yields null for id or type; any other
            // flag is followed by reading the long or int.
            return RecommendModel(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),

                if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readLong()
                },
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readInt()
                }
            )
        }

        override fun newArray(size: Int): Array<RecommendModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
