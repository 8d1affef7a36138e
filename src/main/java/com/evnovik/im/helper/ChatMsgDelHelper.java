/*
 * Decides which chat messages may be deleted and removes the local files a message points to.
 * supportDelete refuses messages in rooms that GenerateRecordUtils marks as other type, and
 * refuses RTC audio or video records. deleteMessage removes the image file and the local file,
 * then the frame file named in the message's JSON measure info, each through deleteFile.
 */
package com.evnovik.im.helper;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.evnovik.im.common.utils.GenerateRecordUtils;
import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.model.MeasureModel;
import com.evnovik.im.core.model.MessageType;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class ChatMsgDelHelper {
    public static final ChatMsgDelHelper INSTANCE = new ChatMsgDelHelper();

    private ChatMsgDelHelper() {
    }

    /**
     * Returns false for a missing file without trying a delete, otherwise whatever File.delete
     * reports; deleteMessage ignores the result.
     */
    public final boolean deleteFile(File file) {
        Intrinsics.checkParameterIsNotNull(file, "file");
        return file.exists() ? file.delete() : false;
    }

    public static boolean supportDelete(ChatMessage message) {
        boolean result;
        boolean other;
        Intrinsics.checkParameterIsNotNull(message, "message");
        // Flagged rooms are refused before the message type is checked.
        other = GenerateRecordUtils.INSTANCE.isOtherType(message.getRoomid());
        if(other){
            result = false;
        }else{
            String type = message.getType();

            boolean supportDel;
            // Every type except the two call records may be deleted, a null type included, because
            // areEqual of null and a type is false.
            if(!Intrinsics.areEqual(type,MessageType.RTC_AUDIO.type) && !Intrinsics.areEqual(type,MessageType.RTC_VIDEO.type)){
                supportDel = true;
            }else{
                supportDel = false;
            }

            result = supportDel;
        }


        return result;
    }

    public final void deleteMessage(ChatMessage message) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        String filePath = message.getImage_path();
        String localPath = message.getLocal_path();
        String measureModelInfo = message.getMeasureInfo();
        if (!TextUtils.isEmpty(filePath)) {
            if (filePath == null) {
                Intrinsics.throwNpe();
                return;
            }

            this.deleteFile(new File(filePath));
        }

        if (!TextUtils.isEmpty(localPath)) {
            if (localPath == null) {
                Intrinsics.throwNpe();
                return;
            }

            this.deleteFile(new File(localPath));
        }

        if (!TextUtils.isEmpty(measureModelInfo)) {
            try {
                // Malformed JSON, or a null parse result that fails the check below, is caught and
                // printed; the two deletions above have already run by then.
                MeasureModel measureModel = JSON.parseObject(measureModelInfo, MeasureModel.class);
                Intrinsics.checkExpressionValueIsNotNull(measureModel, "JSON.parseObject(measure…MeasureModel::class.java)");
                MeasureModel model = measureModel;
                if (!TextUtils.isEmpty(model.getFrameUrl())) {
                    this.deleteFile(new File(model.getFrameUrl()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
