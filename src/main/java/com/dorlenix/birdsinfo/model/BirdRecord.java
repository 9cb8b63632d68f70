/*
 * Read-only holder of one bird's text fields. Conservation status and population trend are
 * converted to filter enums on each call, and the image path is derived from the id.
 */
package com.dorlenix.birdsinfo.model;

import com.dorlenix.birdsinfo.filter.ConservationStatus;
import com.dorlenix.birdsinfo.filter.PopulationTrend;

public class BirdRecord {
    private String id;
    private String name;
    private String scientificName;
    private String habitat;
    private String status;
    private String trend;
    private String sexes;
    private String size;
    private String food;
    private String migration;
    private String regional;

    public BirdRecord(String id, String name, String categoryName, String scientificName, String habitat, String status,
                      String trend, String sexes, String size, String food, String migration, String regional) {
        this.id = id;
        this.name = name;
        this.scientificName = scientificName;
        this.habitat = habitat;
        this.status = status;
        this.trend = trend;
        this.sexes = sexes;
        this.size = size;
        // A null food becomes "", so getFood never returns null; the other fields are kept as
        // given, null included.
        this.food = food != null ? food : "";
        this.migration = migration;
        this.regional = regional;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getScientificName() {
        return this.scientificName;
    }

    public String getHabitat() {
        return this.habitat;
    }

    public String getSexes() {
        return this.sexes;
    }

    public String getSize() {
        return this.size;
    }

    public String getFood() {
        return this.food;
    }

    public String getMigration() {
        return this.migration;
    }

    public String getRegional() {
        return this.regional;
    }

    public ConservationStatus getConservation() {
        return ConservationStatus.fromCode(this.status);
    }

    public PopulationTrend getPopulationTrend() {
        return PopulationTrend.fromLabel(this.trend);
    }

    public String getImagePath() {
        // The id is inserted as is, e.g. id "42" gives "thumbnails/42.jpg", and a null id gives
        // "thumbnails/null.jpg".
        return String.format("thumbnails/%s.jpg", this.id);
    }
}
