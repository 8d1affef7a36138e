/*
 * Turns each raw text frame into an RTCResponse with fastjson and routes it. Any cmd other than
 * "error" goes on as a normal message, with the parsed object as data. An "error" reply or
 * unparsable text becomes an ErrorResponse that wraps the raw text and carries one of the two
 * custom codes. Both error paths go through onSendDataError, which adds a fixed description for
 * known codes before delivery.
 */
package com.rendara.lib_rtc.rtcws.global

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.TypeReference
import com.rendara.lib_rtc.notice.RTCResponse
import com.zhangke.websocket.SimpleDispatcher
import com.zhangke.websocket.dispatcher.ResponseDelivery
import com.zhangke.websocket.response.ErrorResponse
import com.zhangke.websocket.response.ResponseFactory

class RTCResponseDispatcher : SimpleDispatcher() {

    override fun onMessage(message: String, delivery: ResponseDelivery) {
        try {
            val response: RTCResponse = JSON.parseObject(message, object : TypeReference<RTCResponse>() {

            })
            // A null cmd also counts as not "error" and is delivered normally.
            if ("error" != response.cmd) {
                delivery.onMessage(message, response)
                return
            }
            val errorResponse = ResponseFactory.createErrorResponse()
            errorResponse.errorCode = RESPONSE_ERROR
            val textResponse = ResponseFactory.createTextResponse<String>()
            textResponse.setResponseData(message)
            errorResponse.setResponseData(textResponse)
            // RTCSocketHelper's listener reads this reserved object to call rtcErrHandler; the
            // JSON failure path sets none.
            errorResponse.setReserved(response)
            onSendDataError(errorResponse, delivery)
        } catch (e: JSONException) {
            val errorResponse = ResponseFactory.createErrorResponse()
            val textResponse = ResponseFactory.createTextResponse<String>()
            textResponse.setResponseData(message)
            errorResponse.responseData = textResponse
            errorResponse.errorCode = JSON_ERROR
            errorResponse.cause = e
            onSendDataError(errorResponse, delivery)
        }

    }

    override fun onSendDataError(error: ErrorResponse, delivery: ResponseDelivery) {
        val errorCode = error.errorCode
        // Codes other than 0, 1, 2 and the two below keep whatever description they already had.
        if (errorCode == 0) {
            error.description = "网络错误"
        } else if (errorCode == 2) {
            error.description = "连接未初始化"
        } else if (errorCode == 1) {
            error.description = "未知错误"
        } else if (errorCode == RTCResponseDispatcher.JSON_ERROR) {
            error.description = "数据格式异常"
        } else if (errorCode == RTCResponseDispatcher.RESPONSE_ERROR) {
            error.description = "响应错误"
        }
        delivery.onSendDataError(error)
    }

    /**
     * 11 and 12 must stay apart from 0, 1 and 2, or the earlier branches in onSendDataError would
     * match first.
     */
    companion object {

        /**
         * JSON解析异常
         */
        val JSON_ERROR = 11

        /**
         * 响应为异常消息
         */
        val RESPONSE_ERROR = 12
    }
}
