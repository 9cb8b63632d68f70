package com.dorlenix.birdsinfo.model;

import android.text.TextUtils;

import com.dorlenix.birdsinfo.filter.ConservationStatus;
import com.dorlenix.birdsinfo.filter.PopulationTrend;

/**
 * The default constructor leaves strings null, offset and pageSize 0, and includeHybrids false.
 */
public class SearchCriteria {
    private ConservationStatus matchMode;
    private int offset;
    private PopulationTrend location;
    private int pageSize;
    private String searchTerm;
    private String scope;
    private String sortOrder;
    private String title;
    private boolean includeHybrids;
    private String searchText;
    private String commonName;
    private String region;
    private String tag;
    private String family;
    private String habitat;
    private String author;
    private String genus;
    private String sortKey;
    private String language;
    private String county;
    private String locality;
    private String district;
    private String status;
    private String category;
    private String order;
    private String phylum;
    private String sourceId;
    private String path;

    public enum MatchMode {
        STARTS_WITH,
        CONTAINS,
        ENDS_WITH,
        EXACT_MATCH;

        /**
         * Matches names ignoring case. Null or an unknown name returns CONTAINS. For example,
         * "starts_with" gives STARTS_WITH.
         */
        public static MatchMode fromName(String value) {
            MatchMode foundMode = CONTAINS;
            MatchMode[] modes = values();
            int count = modes.length;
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
     * Always sets includeHybrids to true. The delegated constructor runs first, and then the match
     * mode, location and offset are filled in.
     */
    public SearchCriteria(String searchTerm, String scope, String sortOrder, String title, String matchMode, String location, int offset) {
        this(searchTerm, scope, sortOrder, title, true);
        this.matchMode = ConservationStatus.fromCode(matchMode);
        this.location = PopulationTrend.fromLabel(location);
        this.offset = offset;
    }

    public SearchCriteria(String searchTerm, String scope, String sortOrder, String title, boolean includeHybrids) {
        this.searchTerm = searchTerm;
        this.scope = scope;
        this.sortOrder = sortOrder;
        this.title = title;
        this.includeHybrids = includeHybrids;
    }

    public SearchCriteria() {
    }

    public String getFullUrl() {
        if (TextUtils.isEmpty(this.path)) {
            return this.path;
        }
        return String.format("http://%s%s", new Object[]{"www.field-notes.example", this.path});
    }

    public String getSourceId() {
        return this.sourceId;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public void setHabitat(String habitat) {
        this.habitat = habitat;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setGenus(String genus) {
        this.genus = genus;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    /**
     * Discards its argument; no field changes.
     */
    public void noOp(String value) {
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setPhylum(String phylum) {
        this.phylum = phylum;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public boolean isIncludeHybrids() {
        return this.includeHybrids;
    }

    public String getSearchText() {
        return this.searchText;
    }

    public String getCommonName() {
        return this.commonName;
    }

    public String getScope() {
        return this.scope;
    }

    public ConservationStatus getMatchMode() {
        return this.matchMode;
    }

    public int getOffset() {
        return this.offset;
    }

    public String getRegion() {
        return this.region;
    }

    public String getTag() {
        return this.tag;
    }

    public String getFamily() {
        return this.family;
    }

    public String getHabitat() {
        return this.habitat;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getGenus() {
        return this.genus;
    }

    public String getSortKey() {
        return this.sortKey;
    }

    public String getLanguage() {
        return this.language;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public PopulationTrend getLocation() {
        return this.location;
    }

    public String getSearchTerm() {
        return this.searchTerm;
    }

    /**
     * Returns the same value as getSearchTerm().
     */
    public String getQuery() {
        return this.searchTerm;
    }

    public String getCounty() {
        return this.county;
    }

    public String getSortOrder() {
        return this.sortOrder;
    }

    public String getTitle() {
        return this.title;
    }

    public String getLocality() {
        return this.locality;
    }

    public String getDistrict() {
        return this.district;
    }

    public String getStatus() {
        return this.status;
    }

    public String getCategory() {
        return this.category;
    }

    public String getOrder() {
        return this.order;
    }

    public String getPhylum() {
        return this.phylum;
    }
}
