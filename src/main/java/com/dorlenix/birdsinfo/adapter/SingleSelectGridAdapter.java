/*
 * Shows a grid of bird color cells, each with a label and image from a BirdColor, and outlines the
 * one cell whose enum name equals the selected name. setSelectedName swaps that name and asks the
 * grid to redraw. getView reuses rows through a holder kept in the row tag and checks the name on
 * every bind.
 */
package com.dorlenix.birdsinfo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.filter.BirdColor;

import java.util.List;

public class SingleSelectGridAdapter extends BaseAdapter {
    private Context context;
    private List<BirdColor> items;
    /**
     * Compared with equals in getView, so it must not be null, or every bind throws.
     */
    private String selectedName;

    public SingleSelectGridAdapter(Context context, List<BirdColor> items, String selectedName) {
        this.items = items;
        this.context = context;
        this.selectedName = selectedName;
    }

    /**
     * Notifying right after the assignment makes every visible cell bind again, so the old border
     * goes and the new one shows.
     */
    public void setSelectedName(String selectedName) {
        this.selectedName = selectedName;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        SingleColorItemHolder holder;
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.grid_coloritem_new, null);
            TextView textView = (TextView) row.findViewById(R.id.textView1);
            ImageView imageView = (ImageView) row.findViewById(R.id.imageView1);
            holder = new SingleColorItemHolder(textView, imageView);
            row.setTag(holder);
        } else {
            holder = (SingleColorItemHolder) row.getTag();
        }

        BirdColor color = items.get(position);
        holder.label.setText(color.getLabelRes());
        // The tag carries the enum name, the same form as selectedName.
        holder.label.setTag(color.name());
        holder.image.setImageResource(color.getDrawableRes());

        // Example: if selectedName equals the name of the color at position 2, only that cell gets
        // the border; resource 0 clears the background of every other cell, including reused rows
        // that had the border.
        row.setBackgroundResource(selectedName.equals(color.name()) ? R.drawable.textview_border : 0);
        return row;
    }

    public static class SingleColorItemHolder {
        public TextView label;
        public ImageView image;

        public SingleColorItemHolder(TextView textView, ImageView imageView) {
            this.image = imageView;
            this.label = textView;
        }
    }

}
