/*
 * Each conversation kind maps to a string tag in value, and the tag text can differ from the
 * constant name, e.g. FILE_ASSISTANT is "fileHelper".
 */
package com.rendara.aillo.core.model

//定义一个枚举类 ConversationType，用于表示会话类型的枚举值，具有不同的取值和对应的值
enum class ConversationType(val value: String) {
        SINGLE_CHAT("single"),
        GROUP_CHAT("group"),
        FILE_ASSISTANT("fileHelper"),
        SYSTEM_NOTIFICATION("systemInform"), // 系统通知
        TMP_CHAT_BOX("tmpChatBox"),
}
