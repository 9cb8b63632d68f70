/*
 * Lists seven size bands in ascending order. Each band pairs a label resource with a query string
 * built from OR-joined terms and quoted phrases, so that the chosen band can be turned into a
 * search.
 */
package com.dorlenix.birdsinfo.filter;

import com.dorlenix.birdsinfo.R;

public enum BirdSize {
    SPARROW_SIZED_OR_SMALLER(R.string.wizard_size_sparrow,
            "sparrow -plus"),
    BETWEEN_SPARROW_MYNA(R.string.wizard_size_sparrow_myna,
            "\"sparrow plus\" OR \"sparrow range\" OR quail OR bulbul OR \"myna minus\""),
    MYNA_SIZED(R.string.wizard_size_myna,
            "myna -plus"),
    BETWEEN_MYNA_CROW(R.string.wizard_size_myna_crow,
            "\"myna plus\" OR \"myna range\" OR pigeon OR partridge OR \"housecrow minus\""),
    CROW_SIZED(R.string.wizard_size_crow,
            "housecrow -plus"),
    BETWEEN_CROW_STORK(R.string.wizard_size_crow_stork,
            "\"housecrow plus\" OR \"housecrow range\" OR kite OR duck OR hen OR teal OR junglecrow OR egret OR greyheron OR ibis OR \"vulture minus\""),
    STORK_SIZED_OR_LARGER(R.string.wizard_size_stork,
            "vulture -minus");

    private int labelRes;
    private String searchQuery;

    private BirdSize(int labelRes, String searchQuery) {
        this.labelRes = labelRes;
        this.searchQuery = searchQuery;
    }

    /**
     * Maps a constant name such as "MYNA_SIZED" to its constant. valueOf is case-sensitive, so
     * "myna_sized" returns fallback. A null size makes valueOf throw NullPointerException, and the
     * catch turns that into fallback as well.
     */
    public static BirdSize fromNameOrDefault(String size, BirdSize fallback) {
        try {
            return valueOf(size);
        } catch (Exception e) {
            return fallback;
        }
    }

    public String getSearchQuery() {
        return this.searchQuery;
    }

    public int getLabelRes() {
        return this.labelRes;
    }
}
