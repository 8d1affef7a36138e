package com.evnovik.im.core.model;

/**
 * The text selected in a message: start and end offsets and the selected text.
 */
public class SelectionInfo {
    public int mStart;
    public int mEnd;
    public String mSelectionContent;
}
