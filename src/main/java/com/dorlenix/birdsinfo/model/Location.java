package com.dorlenix.birdsinfo.model;

public class Location {
    private double elevation;
    private String extra;
    private String hotspotCode;
    private long id;
    private float latitude;
    private float longitude;
    private String name;
    private String region;
    private String state;
    private String country;

    /**
     * Defaults id to 0 and extra to "". Elevation is set by no constructor and starts at 0.0.
     */
    public Location(String hotspotCode, String name, String region, String state, String country, float latitude, float longitude) {
        this(hotspotCode, name, region, state, country, latitude, longitude, 0, "");
    }

    public Location(String hotspotCode, String name, String region, String state, String country, float latitude, float longitude, long id, String extra) {
        this.hotspotCode = hotspotCode;
        this.name = name;
        this.region = region;
        this.state = state;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
        this.id = id;
        this.extra = extra;
    }

    public long getId() {
        return this.id;
    }

    public String getRegion() {
        return this.region;
    }

    public double getElevation() {
        return this.elevation;
    }

    public String getHotspotCode() {
        return this.hotspotCode;
    }

    /**
     * %f prints six decimals in the default locale. For example, 12.5 and 77.25 give
     * "12.500000,77.250000".
     */
    public String getCoordinates() {
        return String.format("%f,%f", new Object[]{Float.valueOf(this.latitude), Float.valueOf(this.longitude)});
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

    public String getCountry() {
        return this.country;
    }

    public String getState() {
        return this.state;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public void setHotspotCode(String hotspotCode) {
        this.hotspotCode = hotspotCode;
    }

    /**
     * Expects "lat,lng". Parts after the second are ignored. Fewer than two parts throws
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     * Latitude is set first, so a bad longitude leaves the new latitude in place.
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
        // Null parts print as "null".
        return String.format("%s, %s, %s", new Object[]{getName(), getRegion(), getState()});
    }
}
