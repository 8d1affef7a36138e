/*
 * Two chat kinds, each with a public mutable type key matching its constant name and a display
 * label.
 */
package com.evnovik.im.core.model;

public enum ChatPushStatus {
    singleChat("singleChat", "单聊"),
    groupChat("groupChat", "群聊");
    
    /**
     * Public and non-final, so any code can reassign it; it is separate from the enum's built-in
     * name() method.
     */
    public String name;
    public String type;

    private ChatPushStatus(String type, String name) {
        this.type = type;
        this.name = name;
    }
}
