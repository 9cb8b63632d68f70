package com.dorlenix.birdsinfo.model;

/**
 * Ties a label and icon to the navigation item opened when the filter is chosen.
 */
public class FilterItem {
    private int iconRes;
    private int labelRes;
    private NavItem target;

    public FilterItem(int labelRes, int iconRes, NavItem target) {
        this.labelRes = labelRes;
        this.iconRes = iconRes;
        this.target = target;
    }

    public int getLabelRes() {
        return this.labelRes;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public NavItem getTarget() {
        return this.target;
    }
}
