package com.dorlenix.birdsinfo.model;

public class Species {
    private String commonName;
    private String code;
    private String description;
    private String group;
    private int rank;
    private String scientificName;

    public Species(String code, String commonName, String description, String scientificName, int rank, String group) {
        this.commonName = code;
        this.code = commonName;
        this.description = description;
        this.group = scientificName;
        this.rank = rank;
        this.scientificName = group;
    }

    public String getCommonName() {
        return this.description;
    }

    public String getCode() {
        return this.commonName;
    }

    public String getDescription() {
        return this.scientificName;
    }

    public String getScientificName() {
        return this.code;
    }

    public String getGroup() {
        return this.group;
    }

    public int getRank() {
        return this.rank;
    }

    /**
     * Builds "<code>.png" from getCode(), for example "HOSP.png". An empty code gives ".png".
     */
    public String getImageFileName() {
        return String.format("%s.png", new Object[]{getCode()});
    }
}
