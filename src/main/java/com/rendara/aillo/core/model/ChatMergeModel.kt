/*
 * Moves a titled list of chat messages through a Parcel. writeToParcel and createFromParcel must
 * keep the same order: title, message count, then each message as a Serializable.
 */
package com.rendara.aillo.core.model

import android.os.Parcel
import android.os.Parcelable

import com.rendara.aillo.core.database.ChatMessage

data class ChatMergeModel(val mergeTitle: String, val mergeList: List<ChatMessage>) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mergeTitle)
        mergeList.apply {
            val list = this
            // The count written first tells the reader how many serialized messages follow.
            parcel.writeInt(list.size)
            for (item in list) {
                parcel.writeSerializable(item)
            }
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ChatMergeModel> {
            override fun createFromParcel(parcel: Parcel): ChatMergeModel {
                return ChatMergeModel(
                    parcel.readString()!!,
                    mutableListOf<ChatMessage>().apply {
                        val list = this
                        val size = parcel.readInt()
                        for (index in 0 until size) {
                            val model = parcel.readSerializable()
                            // Each entry is cast back to ChatMessage; an entry of any other
                            // serialized type throws ClassCastException.
                            list.add(model as ChatMessage)
                        }
                    }
                )
            }

            override fun newArray(size: Int): Array<ChatMergeModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
