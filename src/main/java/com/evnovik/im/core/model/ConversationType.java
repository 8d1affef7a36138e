/*
 * Conversation kinds, each tied to a fixed string through getValue; the strings differ from the
 * constant names, e.g. "fileHelper" for FILE_ASSISTANT, so matching must use getValue, not name().
 */
package com.evnovik.im.core.model;

public enum ConversationType {
    SINGLE_CHAT("single"),
    GROUP_CHAT("group"),
    FILE_ASSISTANT("fileHelper"),
    SYSTEM_NOTIFICATION("systemInform"),
    TMP_CHAT_BOX("tmpChatBox"),
    OFFICIAL_ACCOUNT("serviceNumber");
    
    private final String value;

    private ConversationType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
