package com.dorlenix.birdsinfo.model;

/**
 * Ties a background and a description to the navigation item opened when the filter is chosen.
 */
public class FilterItem {
    private int descriptionRes;
    private int backgroundRes;
    private NavItem target;

    public FilterItem(int backgroundRes, int descriptionRes, NavItem target) {
        this.backgroundRes = backgroundRes;
        this.descriptionRes = descriptionRes;
        this.target = target;
    }

    public int getBackgroundRes() {
        return this.backgroundRes;
    }

    public int getDescriptionRes() {
        return this.descriptionRes;
    }

    public NavItem getTarget() {
        return this.target;
    }
}
