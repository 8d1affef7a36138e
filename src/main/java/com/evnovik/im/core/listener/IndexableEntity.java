/*
 * Exposes the field an item is indexed by, plus setters for it and its pinyin form.
 */
package com.evnovik.im.core.listener;

public interface IndexableEntity {
    String getFieldIndexBy();

    void setFieldIndexBy(String fieldIndexBy);

    void setFieldPinyinIndexBy(String fieldPinyinIndexBy);
}
