/*
 * Wraps one row of the indexed list with its filing letter, title text, pinyin, payload and view
 * type. Titles are told apart from content only by itemType.
 */
package com.evnovik.im.common.widget.index;

/**
 * One row of an indexable list: a letter title, an entity, or a header item; with the letter it is
 * filed under.
 */
public class EntityWrapper<T> {
    /**
     * Both values sit at the top of the int range. IndexableLayout routes rows by these values, so
     * a header adapter's view type must differ from both.
     */
    public static final int TYPE_TITLE = Integer.MAX_VALUE - 1;
    public static final int TYPE_CONTENT = Integer.MAX_VALUE;

    private String index;
    private String indexTitle;
    private String pinyin;
    private T data;
    /**
     * Stays -1 for title and header rows; only entity rows get their index in the adapter's list.
     */
    private int originalPosition = -1;
    private int itemType = TYPE_CONTENT;

    public EntityWrapper() {
    }

    public EntityWrapper(String index, int itemType) {
        this.index = index;
        // The title text starts equal to the letter; header rows override it with their header
        // title.
        this.indexTitle = index;
        this.itemType = itemType;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getIndexTitle() {
        return indexTitle;
    }

    public void setIndexTitle(String indexTitle) {
        this.indexTitle = indexTitle;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getOriginalPosition() {
        return originalPosition;
    }

    public void setOriginalPosition(int originalPosition) {
        this.originalPosition = originalPosition;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public boolean isTitle() {
        return itemType == TYPE_TITLE;
    }
}
