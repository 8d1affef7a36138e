/*
 * Serializable location value holding a name, address, latitude and longitude plus an image, a
 * file key and a crypto type. The no-argument constructor sets cryptoType to 2, and the
 * four-argument one chains to it, so every instance starts at 2. The other fields stay null until
 * set, and the coordinates are boxed Doubles, so they can be null as well.
 */
package com.evnovik.im.core.model;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class ChatPlace implements Serializable {
    private String address;
    private int cryptoType;
    private String fileKey;
    /**
     * Boxed so null can mean unset; the four-argument constructor wraps its primitive arguments
     * with Double.valueOf.
     */
    private Double latitude;
    private String locationImg;
    private Double longitude;
    private String name;

    public final String getAddress() {
        return this.address;
    }

    public final int getCryptoType() {
        return this.cryptoType;
    }

    public final String getFileKey() {
        return this.fileKey;
    }

    public final Double getLatitude() {
        return this.latitude;
    }

    public final String getLocationImg() {
        return this.locationImg;
    }

    public final Double getLongitude() {
        return this.longitude;
    }

    public final String getName() {
        return this.name;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final void setCryptoType(int cryptoType) {
        this.cryptoType = cryptoType;
    }

    public final void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public final void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public final void setLocationImg(String locationImg) {
        this.locationImg = locationImg;
    }

    public final void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Every construction passes through here, since the other constructor calls this(), so
     * cryptoType is 2 unless changed later.
     */
    public ChatPlace() {
        this.cryptoType = 2;
    }

    public ChatPlace(String name, String address, double latitude, double longitude) {
        this();
        // Null name or address throws here, after this() has already set cryptoType.
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(address, "address");
        this.name = name;
        this.address = address;
        this.latitude = Double.valueOf(latitude);
        this.longitude = Double.valueOf(longitude);
    }
}
