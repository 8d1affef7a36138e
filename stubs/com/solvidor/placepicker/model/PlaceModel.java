/*
 * Stand-in for the place picker library's PlaceModel (com.solvidor.placepicker.model; not served): the place a
 * user picked.
 */
package com.solvidor.placepicker.model;

import java.io.Serializable;

public class PlaceModel implements Serializable {
    private final String name;
    private final String address;
    private final double latitude;
    private final double longitude;

    public PlaceModel(String name, String address, double latitude, double longitude) {
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
