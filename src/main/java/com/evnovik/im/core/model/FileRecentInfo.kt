/*
 * Packs one file's Uri, path, MIME type, name, size text and an optional File list into a Parcel
 * and rebuilds it from one. writeToParcel and the nested Creator must keep the same field order,
 * since reads are positional.
 */
package com.evnovik.im.core.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.io.File

data class FileRecentInfo(var uri: Uri? = null,
                          var realPath: String? = null,
                          var mimeType: String? = null,
                          var fileName: String? = null,
                          var fileSize: String? = null,
                          var files: ArrayList<File>? = null): Parcelable {

    /**
     * Reads in createFromParcel are positional, so this write order must match them field for
     * field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(uri, flags)
        parcel.writeString(realPath)
        parcel.writeString(mimeType)
        parcel.writeString(fileName)
        parcel.writeString(fileSize)
        // presence flag, then size and each file
        if (files != null) {
            // Two files are written as 1, 2, then both Files, while a null list is written as just
            // 0.
            parcel.writeInt(1)
            val len = files!!.size
            parcel.writeInt(len)
            for (i in 0 until len) {
                parcel.writeSerializable(files!!.get(i))
            }
        } else {
            parcel.writeInt(0)
        }
    }

    class Creator : Parcelable.Creator<FileRecentInfo> {

        override fun createFromParcel(source: Parcel): FileRecentInfo {

            val uri = source.readParcelable<Uri>(FileRecentInfo::class.java.classLoader)
            val realPath = source.readString()
            val mimeType = source.readString()
            val fileName = source.readString()
            val fileSize = source.readString()
            var files: ArrayList<File>? = null
            // A flag of 1 with a count of 0 yields an empty list that is not null.
            if(0 != source.readInt()) {
                var len = source.readInt()
                files = ArrayList<File>(len)
                // Each pass casts the read object to File, so the parcel must hold Files at this
                // point.
                while (len != 0) {
                    files.add(source.readSerializable() as File)
                    len --
                }
            }
            return FileRecentInfo(uri, realPath, mimeType, fileName, fileSize, files)
        }

        override fun newArray(size: Int): Array<FileRecentInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
