/*
 * Holds avatar, mobile, name, region, sex, id, uid, country and type values that Gson fills from
 * JSON keys of the same names. It also implements Parcelable so Android can pass it between
 * components. writeToParcel and CREATOR.createFromParcel must agree on one order: six strings, an
 * id flag with its long, two strings, then a type flag with its int. Adding or moving a field
 * means changing both methods together.
 */
package com.rendara.aillo.core.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class RecommendModel(
    @get:JvmName("getAvatar")
    @SerializedName("avatar")
    var avatar: String? = null,

    @get:JvmName("getMobile")
    @SerializedName("mobile")
    var mobile: String? = null,

    @SerializedName("name")
    var name: String? = null,

    @get:JvmName("getMobileName")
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
    var type: Int? = null
): Parcelable {

    /**
     * Strings use writeString, which already records null, so only the nullable Long and Int need
     * their own presence flags.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(avatar)
        parcel.writeString(mobile)
        parcel.writeString(name)
        parcel.writeString(mobileName)
        parcel.writeString(region)
        parcel.writeString(sex)
        // Nullable values are written as a presence flag followed by the value
        val id = this.id
        if (id != null) {
            parcel.writeInt(1)
            parcel.writeLong(id)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(uid)
        parcel.writeString(country)
        val type = this.type
        if (type != null) {
            parcel.writeInt(1)
            parcel.writeInt(type)
        } else {
            parcel.writeInt(0)
        }
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RecommendModel> {
        override fun createFromParcel(parcel: Parcel): RecommendModel {
            // Reads in exactly the write order; for example a null id reads flag 0 and skips the
            // long, so the next readString correctly returns uid.
            return RecommendModel(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readLong() else null,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null
            )
        }

        /**
         * Returns an all-null array of the requested size, as Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<RecommendModel?> {
            return arrayOfNulls(size)
        }
    }
}
