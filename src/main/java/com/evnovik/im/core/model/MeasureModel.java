/*
 * A Serializable holder of media dimensions and video details with plain getters and setters and
 * no checks; any field never set stays 0, false or null.
 */
package com.evnovik.im.core.model;

import java.io.Serializable;

/**
 * Size of an image or video (and a video's frame image and length), kept as JSON in a message's
 * measureInfo.
 */
public class MeasureModel implements Serializable {
    private int width;
    private int height;
    private long duration;
    private String fileKey;
    private String frameUrl;
    /**
     * The getter is isScale() and the setter setScale, so bean-style mappers see the property as
     * scale while field-based ones see isScale; keep both in mind before renaming.
     */
    private boolean isScale;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getFrameUrl() {
        return frameUrl;
    }

    public void setFrameUrl(String frameUrl) {
        this.frameUrl = frameUrl;
    }

    public boolean isScale() {
        return isScale;
    }

    public void setScale(boolean isScale) {
        this.isScale = isScale;
    }
}
