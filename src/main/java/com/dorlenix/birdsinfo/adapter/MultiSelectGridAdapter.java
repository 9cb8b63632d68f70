/*
 * Shows a grid of bird color cells, each with a label and image taken from a BirdColor, and
 * outlines the cells whose enum names are in a shared list of selected names. The selection list
 * is kept by reference and refilled in place by updateSelection, which then asks the grid to
 * redraw. Each getView call reads that list to set the border and, once exactly three names are
 * selected, to dim every other color. Rows are reused through a holder stored in each row's tag.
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

public class MultiSelectGridAdapter extends BaseAdapter {
    private Context context;
    private List<BirdColor> items;
    /**
     * Kept as the caller's own list and changed in place, so the caller sees every change; it must
     * not be null, because getView and updateSelection call it directly.
     */
    private List<String> selectedNames;

    public MultiSelectGridAdapter(Context context, List<BirdColor> items, List<String> selectedNames) {
        this.items = items;
        this.context = context;
        this.selectedNames = selectedNames;
    }

    /**
     * Empties the held list and adds every name in selection, duplicates included, then notifies
     * the grid so each visible cell is bound again with the new selection.
     */
    public void updateSelection(List<String> selection) {
        if (!selectedNames.isEmpty()) {
            selectedNames.clear();
        }

        selectedNames.addAll(selection);
        notifyDataSetChanged();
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
        ColorItemHolder holder;
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.grid_coloritem_new, null);
            TextView textView = (TextView) row.findViewById(R.id.textView1);
            ImageView imageView = (ImageView) row.findViewById(R.id.imageView1);
            holder = new ColorItemHolder(textView, imageView);
            row.setTag(holder);
        } else {
            holder = (ColorItemHolder) row.getTag();
        }

        BirdColor color = items.get(position);
        holder.label.setText(color.getLabelRes());
        // The tag holds the enum name, the same form of string that selectedNames stores.
        holder.label.setTag(color.name());
        holder.image.setImageResource(color.getDrawableRes());

        // Once three colors are selected, the unselected ones are dimmed
        int imageAlpha = 255;
        // Example: with three names selected, a color not among them is drawn at alpha 125 of 255;
        // with two selected, every image stays at 255. The alpha is set on every bind, so a reused
        // row never keeps an earlier dimming.
        if (selectedNames.size() == 3 && !selectedNames.contains(color.name())) {
            imageAlpha = 125;
        }
        holder.image.setImageAlpha(imageAlpha);

        // Selected cells get the border drawable; the resource 0 clears the background, so a
        // reused row loses any border from its previous color.
        row.setBackgroundResource(selectedNames.size() > 0 && selectedNames.contains(color.name()) ? R.drawable.textview_border : 0);
        return row;
    }

    public static class ColorItemHolder {
        public TextView label;
        public ImageView image;

        public ColorItemHolder(TextView textView, ImageView imageView) {
            this.image = imageView;
            this.label = textView;
        }
    }

}
