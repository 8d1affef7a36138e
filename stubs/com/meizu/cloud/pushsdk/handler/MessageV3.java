/*
 * Stand-in for Meizu push's MessageV3 (com.meizu.cloud.pushsdk.handler; a vendor push service): a pushed message
 * as carried in a broadcast.
 */
package com.meizu.cloud.pushsdk.handler;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageV3 implements Parcelable {
    private final String title;
    private final String content;

    public MessageV3(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the title and content are parcelled here, whereas the push SDK's MessageV3 holds
        // and parcels more fields.
        dest.writeString(title);
        dest.writeString(content);
    }

    public static final Creator<MessageV3> CREATOR = new Creator<MessageV3>() {
        @Override
        public MessageV3 createFromParcel(Parcel source) {
            return new MessageV3(source.readString(), source.readString());
        }

        @Override
        public MessageV3[] newArray(int size) {
            return new MessageV3[size];
        }
    };
}
