/*
 * Carries a titled list of chat messages so it can be passed in an Android Parcel. The write and
 * read sides must handle fields in the same order: the title first, then the message count, then
 * each message. Messages travel through Java serialization, not as nested Parcelables.
 */
package com.evnovik.im.core.model

import android.os.Parcel
import android.os.Parcelable
import com.evnovik.im.core.database.ChatMessage

data class ChatMergeModel(val mergeTitle: String, val mergeList: List<ChatMessage>) : Parcelable {


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mergeTitle)
        // The count goes ahead of the messages so the reader knows how many entries to read back;
        // an empty list writes 0 and reads back empty.
        parcel.writeInt(mergeList.size)
        for (message in mergeList) {
            // Each message is stored with writeSerializable, so ChatMessage has to be Serializable
            // at runtime.
            parcel.writeSerializable(message)
        }
    }

    class Creator : Parcelable.Creator<ChatMergeModel> {
        override fun createFromParcel(parcel: Parcel): ChatMergeModel {
            // The writer stores a non-null title, so the not-null assertion only fails if the
            // parcel was written some other way.
            val title = parcel.readString()!!
            val size = parcel.readInt()
            val users = ArrayList<ChatMessage>(size)
            for (i in 0 until size) {
                // The casts assume every serialized entry is a ChatMessage, in the same order the
                // writer used.
                users.add(parcel.readSerializable() as ChatMessage)
            }
            return ChatMergeModel(title, users)
        }

        override fun newArray(size: Int): Array<ChatMergeModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChatMergeModel> = Creator()
    }
}
