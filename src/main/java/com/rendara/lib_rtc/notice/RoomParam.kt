/*
 * Packs a call's room id, sending user, call time, media type and invited users into an Android
 * Parcel and rebuilds them from one. The parcel constructor must read the fields in exactly the
 * order writeToParcel writes them, and User values go through Java serialization.
 */
package com.rendara.lib_rtc.notice

import android.os.Parcel
import android.os.Parcelable

import com.rendara.lib_rtc.rtcws.model.User

data class RoomParam(
        var roomId: Long,
        var sender: User,
        var callTime: Long,
        var mediaType: String,
        var callList: List<User>
) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readSerializable() as User,
            parcel.readLong(),
            parcel.readString()!!,
            ArrayList<User>().apply {
                // readInt runs once, giving the count written before the users, so an empty list
                // reads 0 and adds nothing.
                for (i in 0 until parcel.readInt()) {
                    this.add(parcel.readSerializable() as User)
                }
            })

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(roomId)
        parcel.writeSerializable(sender)
        parcel.writeLong(callTime)
        parcel.writeString(mediaType)
        // The size goes first so the reader knows how many serialized users follow.
        parcel.writeInt(callList.size)
        callList.forEach {
            parcel.writeSerializable(it)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RoomParam> {
            override fun createFromParcel(parcel: Parcel): RoomParam = RoomParam(parcel)
            override fun newArray(size: Int): Array<RoomParam?> = arrayOfNulls(size)
        }
    }
}
