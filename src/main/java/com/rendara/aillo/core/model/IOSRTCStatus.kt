/*
 * Call outcome statuses, each pairing a string code from "0" to "5" with a label; both properties
 * are var, so any edit applies globally.
 */
package com.rendara.aillo.core.model

enum class IOSRTCStatus(var type: String, var nameType: String) {
    RTCMessageStatus_Default("0", "正常通话"),//正常通话
    RTCMessageStatus_YourCancel("1", "自己取消"),//自己取消
    RTCMessageStatus_OthersCancel("2", "对方取消"),//对方取消
    RTCMessageStatus_YourRefuse("3", "自己拒绝"),//自己拒绝
    RTCMessageStatus_OthersRefuse("4", "对方拒绝"),//对方拒绝
    RTCMessageStatus_BusyReceiver("5", "对方忙线"),//对方忙线
}
