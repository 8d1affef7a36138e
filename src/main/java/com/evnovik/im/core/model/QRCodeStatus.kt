/*
 * Carries a QR code result and type string through a Parcel: writeToParcel writes them and CREATOR
 * rebuilds the object.
 */
package com.evnovik.im.core.model

import android.os.Parcel
import android.os.Parcelable

class QRCodeStatus(val result: String, val type: String) : Parcelable {
    /**
     * Reads the two strings in the same order writeToParcel writes them, and a null string throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(result)
        parcel.writeString(type)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<QRCodeStatus> {
        override fun createFromParcel(parcel: Parcel): QRCodeStatus {
            return QRCodeStatus(parcel)
        }

        override fun newArray(size: Int): Array<QRCodeStatus?> {
            return arrayOfNulls(size)
        }
    }
}
