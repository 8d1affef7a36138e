/*
 * Holds content text with a selected flag that starts false and changes only through setSelect.
 */
package com.evnovik.im.core.model;

public class ComplaintModel {
    private String content;
    private boolean select;

    public ComplaintModel(String content) {
        this.content = content;
    }

    public String getContent() {
        return this.content;
    }

    public boolean isSelect() {
        return this.select;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
