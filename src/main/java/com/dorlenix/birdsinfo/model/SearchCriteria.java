/*
 * Carries the fields of one record for search and display: identifiers, names, conservation
 * status, population trend, contributor count, a thumbnail flag, and many optional text attributes
 * that are filled one by one through setters. The seven-argument constructor first delegates to
 * the five-argument one, then converts the status and trend strings through
 * ConservationStatus.fromCode and PopulationTrend.fromLabel. The nested MatchMode converts a name
 * into a mode, falling back to CONTAINS. getFullUrl turns the stored web path into an absolute
 * address.
 */
package com.dorlenix.birdsinfo.model;

import android.text.TextUtils;

import com.dorlenix.birdsinfo.filter.ConservationStatus;
import com.dorlenix.birdsinfo.filter.PopulationTrend;

/**
 * The default constructor leaves strings null, contributorCount and parentId 0, and showThumbnail
 * false.
 */
public class SearchCriteria {
    /**
     * Stays null unless the seven-argument constructor ran, in which case it holds whatever
     * fromCode returned.
     */
    private ConservationStatus conservationStatus;
    private int contributorCount;
    private PopulationTrend populationTrend;
    private int parentId;
    private String recordId;
    private String categoryId;
    private String name;
    private String scientificName;
    private boolean showThumbnail;
    private String acronym;
    private String alternateName;
    private String facts;
    private String family;
    private String food;
    private String habitat;
    private String length;
    private String migratoryStatus;
    private String nestingPeriod;
    private String sciOrder;
    private String info;
    private String sexes;
    private String sexualDiff;
    /**
     * Free text set through setSize and stored as a plain String.
     */
    private String size;
    private String threats;
    private String videoId;
    private String visibilityStatus;
    private String wildlifeSchedule;
    private String webUrl;

    public enum MatchMode {
        STARTS_WITH,
        CONTAINS,
        ENDS_WITH,
        EXACT_MATCH;

        /**
         * Compares each constant's name ignoring case, so "exact_match" gives EXACT_MATCH. Any
         * value that matches nothing, including null, gives CONTAINS, because equalsIgnoreCase
         * returns false for a null argument.
         */
        public static MatchMode fromName(String value) {
            MatchMode foundMode = CONTAINS;
            MatchMode[] modes = values();
            int count = modes.length;
            // Walks the constants in declaration order and returns on the first match. Because the
            // names are distinct, at most one constant can match.
            for (int index = 0; index < count; index++) {
                MatchMode mode = modes[index];
                if (mode.name().equalsIgnoreCase(value)) {
                    return mode;
                }
            }
            return foundMode;
        }
    }

    public enum SearchField {
        RECORD_ID,
        RECORD_NAME,
        RECORD_ALL_NAMES,
        CATEGORY_ID,
        SCIENTIFIC_NAME
    }

    /**
     * Always sets showThumbnail to true. The delegated constructor runs first, and then the
     * conservation status, population trend and contributor count are filled in.
     */
    public SearchCriteria(String recordId, String categoryId, String name, String scientificName, String conservationStatus, String populationTrend, int contributorCount) {
        this(recordId, categoryId, name, scientificName, true);
        // The conversions come after this(...) because a delegating constructor call has to be the
        // first statement.
        this.conservationStatus = ConservationStatus.fromCode(conservationStatus);
        this.populationTrend = PopulationTrend.fromLabel(populationTrend);
        this.contributorCount = contributorCount;
    }

    /**
     * Leaves conservation status and population trend null and contributor count 0. Every optional
     * text field stays null until its setter runs.
     */
    public SearchCriteria(String recordId, String categoryId, String name, String scientificName, boolean showThumbnail) {
        this.recordId = recordId;
        this.categoryId = categoryId;
        this.name = name;
        this.scientificName = scientificName;
        this.showThumbnail = showThumbnail;
    }

    public SearchCriteria() {
    }

    public String getFullUrl() {
        if (TextUtils.isEmpty(this.webUrl)) {
            return this.webUrl;
        }
        return String.format("http://%s%s", "www.field-notes.example", this.webUrl);
    }

    public String getWildlifeSchedule() {
        return this.wildlifeSchedule;
    }

    public void setAcronym(String acronym) {
        this.acronym = acronym;
    }

    public void setAlternateName(String alternateName) {
        this.alternateName = alternateName;
    }

    public void setFacts(String facts) {
        this.facts = facts;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public void setFood(String food) {
        this.food = food;
    }

    public void setHabitat(String habitat) {
        this.habitat = habitat;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public void setMigratoryStatus(String migratoryStatus) {
        this.migratoryStatus = migratoryStatus;
    }

    public void setNestingPeriod(String nestingPeriod) {
        this.nestingPeriod = nestingPeriod;
    }

    public void setSciOrder(String sciOrder) {
        this.sciOrder = sciOrder;
    }

    /**
     * The only way to set parentId, since every constructor leaves it 0.
     */
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void noOp(String value) {
    }

    public void setSexes(String sexes) {
        this.sexes = sexes;
    }

    public void setSexualDiff(String sexualDiff) {
        this.sexualDiff = sexualDiff;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setThreats(String threats) {
        this.threats = threats;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVisibilityStatus(String visibilityStatus) {
        this.visibilityStatus = visibilityStatus;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public void setWildlifeSchedule(String wildlifeSchedule) {
        this.wildlifeSchedule = wildlifeSchedule;
    }

    public boolean isShowThumbnail() {
        return this.showThumbnail;
    }

    public String getAcronym() {
        return this.acronym;
    }

    public String getAlternateName() {
        return this.alternateName;
    }

    public String getCategoryId() {
        return this.categoryId;
    }

    public ConservationStatus getConservationStatus() {
        return this.conservationStatus;
    }

    /**
     * Is 0 unless the seven-argument constructor set it, and no setter exists.
     */
    public int getContributorCount() {
        return this.contributorCount;
    }

    public String getFacts() {
        return this.facts;
    }

    public String getFamily() {
        return this.family;
    }

    public String getFood() {
        return this.food;
    }

    public String getHabitat() {
        return this.habitat;
    }

    public String getLength() {
        return this.length;
    }

    public String getMigratoryStatus() {
        return this.migratoryStatus;
    }

    public String getNestingPeriod() {
        return this.nestingPeriod;
    }

    public String getSciOrder() {
        return this.sciOrder;
    }

    public int getParentId() {
        return this.parentId;
    }

    public PopulationTrend getPopulationTrend() {
        return this.populationTrend;
    }

    public String getRecordId() {
        return this.recordId;
    }

    /**
     * Returns the same value as getRecordId().
     */
    public String getThumbnailName() {
        return this.recordId;
    }

    public String getInfo() {
        return this.info;
    }

    public String getName() {
        return this.name;
    }

    public String getScientificName() {
        return this.scientificName;
    }

    public String getSexes() {
        return this.sexes;
    }

    public String getSexualDiff() {
        return this.sexualDiff;
    }

    public String getSize() {
        return this.size;
    }

    public String getThreats() {
        return this.threats;
    }

    public String getVideoId() {
        return this.videoId;
    }

    public String getVisibilityStatus() {
        return this.visibilityStatus;
    }
}
