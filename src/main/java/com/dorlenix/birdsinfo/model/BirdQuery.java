/*
 * Holds the wizard's answers in memory and converts them to and from JSON, so a query survives
 * being stored as text; BirdQuery(q.toJson()) gives back the same fields.
 */
package com.dorlenix.birdsinfo.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ID wizard's query: size, body colours, bill shape and colour, leg colour, as enum names.
 */
public class BirdQuery {
    /**
     * Defaults are an empty size, no colours, and "NOT_SURE" for the bill and leg fields; the JSON
     * constructor keeps them for missing keys.
     */
    private String size = "";
    private final List<String> colors = new ArrayList<>();
    private String billShape = "NOT_SURE";
    private String billColor = "NOT_SURE";
    private String legColor = "NOT_SURE";

    public BirdQuery() {
    }

    public BirdQuery(String json) {
        try {
            JSONObject object = new JSONObject(json);
            size = object.optString("size", size);
            JSONArray array = object.optJSONArray("colors");
            for (int i = 0; array != null && i < array.length(); i++) {
                colors.add(array.getString(i));
            }
            billShape = object.optString("billShape", billShape);
            billColor = object.optString("billColor", billColor);
            legColor = object.optString("legColor", legColor);
        } catch (JSONException e) {
            // On a parse error only the colours are cleared; fields read before the failure keep
            // their values.
            colors.clear();
        }
    }

    public String toJson() {
        try {
            return new JSONObject().put("size", size).put("colors", new JSONArray(colors))
                    .put("billShape", billShape).put("billColor", billColor).put("legColor", legColor).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public List<String> getColors() {
        // The live list is returned, so a caller's changes alter this query.
        return colors;
    }

    /**
     * The body colours; the same list as getColors.
     */
    public List<String> getParts() {
        return colors;
    }

    public void setColors(List<String> colors) {
        // Copied before clearing so setColors(getColors()) keeps the colours instead of clearing
        // the list it is reading.
        List<String> copy = new ArrayList<>(colors);
        this.colors.clear();
        this.colors.addAll(copy);
    }

    public String getBillShape() {
        return billShape;
    }

    public String getBillColor() {
        return billColor;
    }

    public void setBillColor(String billColor) {
        this.billColor = billColor;
    }

    public String getLegColor() {
        return legColor;
    }

    public void setLegColor(String legColor) {
        this.legColor = legColor;
    }
}
