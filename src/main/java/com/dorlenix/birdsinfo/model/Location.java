/*
 * Holds a place's hotspot code, names, coordinates, checklist count, extra text and a distance
 * that callers set after construction. Coordinates can be read and written as separate floats, or
 * as one "lat,lng" string through getCoordinates and setCoordinates. toString joins name, region
 * and state.
 */
package com.dorlenix.birdsinfo.model;

public class Location {
    private double distance;
    private String extra;
    private String hotspotCode;
    private long checklistCount;
    private float latitude;
    private float longitude;
    private String name;
    private String region;
    private String state;
    /**
     * Filled from the constructor's province argument. Checklist passes its country value into
     * this slot.
     */
    private String province;

    /**
     * Defaults checklistCount to 0 and extra to "". Distance is set by no constructor and starts
     * at 0.0.
     */
    public Location(String hotspotCode, String name, String region, String state, String province, float latitude, float longitude) {
        this(hotspotCode, name, region, state, province, latitude, longitude, 0, "");
    }

    public Location(String hotspotCode, String name, String region, String state, String province, float latitude, float longitude, long checklistCount, String extra) {
        this.hotspotCode = hotspotCode;
        this.name = name;
        this.region = region;
        this.state = state;
        this.province = province;
        this.latitude = latitude;
        this.longitude = longitude;
        this.checklistCount = checklistCount;
        this.extra = extra;
    }

    public long getChecklistCount() {
        return this.checklistCount;
    }

    public String getRegion() {
        return this.region;
    }

    public double getDistance() {
        return this.distance;
    }

    public String getHotspotCode() {
        return this.hotspotCode;
    }

    /**
     * Prints each value with six decimals using the default locale, so 12.5 and 77.25 give
     * "12.500000,77.250000" where the decimal mark is a point.
     */
    public String getCoordinates() {
        return String.format("%f,%f", this.latitude, this.longitude);
    }

    public float getLatitude() {
        return this.latitude;
    }

    public float getLongitude() {
        return this.longitude;
    }

    public String getName() {
        return this.name;
    }

    public String getProvince() {
        return this.province;
    }

    public String getState() {
        return this.state;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setHotspotCode(String hotspotCode) {
        this.hotspotCode = hotspotCode;
    }

    /**
     * Expects "lat,lng": "12.5,77.25" sets latitude 12.5 and longitude 77.25. Float.parseFloat
     * trims surrounding whitespace, so "12.5, 77.25" also works. If the string has no comma,
     * latitude is set first and then latLng[1] throws ArrayIndexOutOfBoundsException, so latitude
     * is already updated when the exception leaves. A non-numeric part throws
     * NumberFormatException.
     */
    public void setCoordinates(String coordinates) {
        String[] latLng = coordinates.split(",");
        setLatitude(Float.parseFloat(latLng[0]));
        setLongitude(Float.parseFloat(latLng[1]));
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // A null name, region or state prints as "null".
        return String.format("%s, %s, %s", getName(), getRegion(), getState());
    }
}
