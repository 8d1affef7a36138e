/*
 * Single-method callback handed one ChatMessage per call to onMessage.
 */
package com.evnovik.im.common.listener

import com.evnovik.im.core.database.ChatMessage

interface OnMessageCallback {
    fun onMessage(message: ChatMessage)
}
