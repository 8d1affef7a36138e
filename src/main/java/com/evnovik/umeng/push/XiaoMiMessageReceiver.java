/*
 * Receives Xiaomi push callbacks. Notification arrivals, notification clicks and pass-through
 * messages each overwrite the shared mMessage field with the latest text. A successful
 * registration result stores the first command argument as registrationId and logs it. Command
 * results and permission requests go straight to the superclass, and debug output goes through
 * logMessage under one fixed tag.
 */
package com.evnovik.umeng.push;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public final class XiaoMiMessageReceiver extends PushMessageReceiver {
    private String mMessage;
    private String registrationId;

    private final String logTag ="pushGroup_xiaomi";

    private final void logMessage(String msg){
        Log.d(logTag,msg);
    }

    //当客户端向服务端注册时，服务端可能会回复执行结果
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        super.onCommandResult(context, message);

    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {

        mMessage=miPushMessage.getDescription();
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        mMessage=miPushMessage.getDescription();
        logMessage("onNotificationMessageArrived:"+"mMessage:"+mMessage);

    }


    //应用接收透传消息
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        mMessage=miPushMessage.getContent();


    }

    //小米提供的客户端注册服务
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {

        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A missing or short argument list gives null rather than throwing, so a list of one item
        // sets cmdArg1 to that item and cmdArg2 to null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);

        // Only a register command with a success code updates registrationId; any other command or
        // a failure keeps the earlier value.
        if (MiPushClient.COMMAND_REGISTER.equals(command)) {

            if (message.getResultCode() == ErrorCode.SUCCESS) {
                registrationId = cmdArg1;
                logMessage(registrationId);

            }
        }
    }

    @Override
    public void onRequirePermissions(Context context, String[] permissions) {
        super.onRequirePermissions(context, permissions);
    }
}
