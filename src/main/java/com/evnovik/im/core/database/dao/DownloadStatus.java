/*
 * Download network options, each pairing a numeric code with a display label.
 */
package com.evnovik.im.core.database.dao;

public enum DownloadStatus {
    wifi(2, "WIFI"),
    wifiAndCellular(1, "WI-FI和蜂窝移动网络"),
    closed(3, "关闭");

    public int type;
    public String name;

    private DownloadStatus(int type, String name) {
        this.type = type;
        this.name = name;
    }
}
