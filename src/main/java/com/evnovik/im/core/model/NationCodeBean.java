/*
 * Implements IndexableEntity so an indexed list can sort and group countries: getFieldIndexBy
 * exposes name as the key, and the two setters write the indexer's values back into name and
 * pinyin.
 */
package com.evnovik.im.core.model;

import com.evnovik.im.core.listener.IndexableEntity;

/**
 * A country of the dialling-code list: English and Chinese name and the code (e.g. "86").
 */
public class NationCodeBean implements IndexableEntity {
    private String name;
    private String cn_name;
    private String dial_code;
    private String pinyin;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCn_name() {
        return cn_name;
    }

    public void setCn_name(String cn_name) {
        this.cn_name = cn_name;
    }

    public String getDial_code() {
        return dial_code;
    }

    public void setDial_code(String dial_code) {
        this.dial_code = dial_code;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    @Override
    public String getFieldIndexBy() {
        // The index key is the English name, not cn_name or pinyin.
        return name;
    }

    @Override
    public void setFieldIndexBy(String fieldIndexBy) {
        // This setter overwrites name itself, so any index text the caller passes replaces the
        // displayed name.
        this.name = fieldIndexBy;
    }

    @Override
    public void setFieldPinyinIndexBy(String fieldPinyinIndexBy) {
        // getPinyin returns whatever this setter or setPinyin stored last, and null before either
        // one runs.
        this.pinyin = fieldPinyinIndexBy;
    }
}
