/*
 * Shows a list of Location objects in rows of two text lines: the location name in the first line
 * and its region and state, joined by a comma, in the second. A row view is inflated only when
 * none is offered for reuse.
 */
package com.dorlenix.birdsinfo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorlenix.birdsinfo.model.Location;

import java.util.List;

public class TwoLineArrayAdapter extends ArrayAdapter<Location> {
    private LayoutInflater inflater;
    private int layoutResId;
    private List<Location> items;

    public TwoLineArrayAdapter(Context context, int textViewResourceId, List<Location> locations) {
        super(context, textViewResourceId, locations);
        inflater = LayoutInflater.from(context);
        // The constructor's resource id also serves as the whole row layout, so that layout must
        // contain android.R.id.text1 and android.R.id.text2.
        layoutResId = textViewResourceId;
        items = locations;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
        }

        Location item = getItem(position);
        TextView nameText = (TextView) convertView.findViewById(android.R.id.text1);
        nameText.setText(item.getName());

        TextView regionText = (TextView) convertView.findViewById(android.R.id.text2);
        // Example: region "Coast" and state "East" give "Coast, East"; a null part is printed as
        // "null".
        regionText.setText(String.format("%s, %s", item.getRegion(), item.getState()));

        return convertView;
    }
}
