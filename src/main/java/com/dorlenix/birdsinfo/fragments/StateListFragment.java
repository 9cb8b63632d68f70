/*
 * Lists birds by state in a staggered grid, with section headers between groups. loadItems and
 * searchItems fetch Lookup rows from the database and pass them through groupBySection, which
 * groups them by state type and adds a header row before the "State" and "UT" groups. StateAdapter
 * gives header rows view type 0, the section layout and the full width, and gives the other rows
 * an asset thumbnail or a letter tile. Only rows that are neither headers nor bird id "0" accept
 * taps, and a tap opens RecordDetailActivity with the row's bird name.
 */
package com.dorlenix.birdsinfo.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.androizen.materialdesign.widget.RoundedLetterView;
import com.androizen.materialdesign.widget.font.RobotoTextView;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.RecordDetailActivity;
import com.dorlenix.birdsinfo.model.Lookup;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import common.base.app.util.AdRequestFactory;

public class StateListFragment extends BaseListFragment<Lookup> {

    /**
     * Groups keep the order in which their state type first appears, and entries keep their input
     * order within a group. For example, types UT, State, UT give "Union Territories", the first
     * UT, the third UT, then "States" and the State entry. An empty input is returned as the same
     * list.
     */
    private List<Lookup> groupBySection(List<Lookup> items) {
        if (items.isEmpty()) {
            return items;
        }
        List<Lookup> result = new ArrayList<Lookup>();

        Map<String, List<Lookup>> grouped = new LinkedHashMap<String, List<Lookup>>();
        for (Lookup item : items) {
            List<Lookup> list = grouped.get(item.getStateType());
            if (list == null) {
                list = new ArrayList<Lookup>();
                grouped.put(item.getStateType(), list);
            }
            list.add(item);
        }

        // each group gets a section header item before its entries
        for (Map.Entry<String, List<Lookup>> entry : grouped.entrySet()) {
            // Groups with any other key get no header, so their entries follow straight after the
            // previous group.
            if ("State".equals(entry.getKey())) {
                // This one-argument Lookup carries only the header title that bindViewHolder
                // shows.
                result.add(new Lookup("States"));
            } else if ("UT".equals(entry.getKey())) {
                result.add(new Lookup("Union Territories"));
            }
            result.addAll(entry.getValue());
        }

        return result;
    }

    @Override
    public List<Lookup> loadItems() {
        return groupBySection(getDatabase().getStateRecords());
    }

    @Override
    protected int getEmptyIconRes() {
        return R.string.material_icon_state_records;
    }

    @Override
    public List<Lookup> searchItems(String query) {
        // Search results go through the same grouping, so matches still appear under their section
        // headers.
        return groupBySection(getDatabase().getStateRecordsByName(query));
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new StateAdapter(items);
    }

    @Override
    protected int getLayoutResId() {
        // Uses its own screen layout instead of the base class default.
        return R.layout.fragment_state_list_views;
    }

    @Override
    public void onItemClick(View clickedView, int position) {
        // As in the language list, the bird name comes from the row's text2, which bindViewHolder
        // fills with getRecordName.
        String birdName = String.valueOf(((TextView) clickedView.findViewById(R.id.text2)).getText());

        Intent intent = new Intent(getHostActivity(), RecordDetailActivity.class);
        intent.putExtra("name", birdName);
        openActivity(intent);
    }

    private class StateViewHolder extends BaseViewHolder<Lookup> {
        public CircleImageView thumbImage;
        public RoundedLetterView thumbText;
        public RobotoTextView titleText;
        public RobotoTextView birdNameText;

        public StateViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View view) {
            thumbImage = (CircleImageView) view.findViewById(R.id.thumbImage);
            thumbText = (RoundedLetterView) view.findViewById(R.id.thumbText);
            titleText = (RobotoTextView) view.findViewById(R.id.text1);
            birdNameText = (RobotoTextView) view.findViewById(R.id.text2);
        }
    }

    private class StateAdapter extends BaseAdapter2<Lookup, StateViewHolder> {

        public StateAdapter(List<Lookup> items) {
            super(items);
        }

        @Override
        protected int getItemLayoutId() {
            return R.layout.list_item_state_record;
        }

        @Override
        protected void bindViewHolder(StateViewHolder holder) {
            // Header rows only get a title, because the section layout has no thumbnail or bird
            // name view to fill.
            if (holder.item.isPlaceholder()) {
                holder.titleText.setText(holder.item.getTitle());
            } else {
                // Rows with bird id "0" get a letter thumbnail built from the title instead of an
                // asset image. They are also excluded from taps in isItemEnabled. Both views get
                // their visibility set because holders are recycled.
                if (!holder.item.getRecordId().equals("0")) {
                    holder.thumbImage.setVisibility(View.VISIBLE);
                    holder.thumbText.setVisibility(View.GONE);

                    String url = String.format("file:///android_asset/thumbnails/%s.jpg", holder.item.getRecordId());
                    DrawableRequestBuilder<Uri> requestBuilder = Glide.with(getHostActivity()).load(Uri.parse(url));
                    requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL);
                    requestBuilder.error(R.drawable.default_icon);
                    requestBuilder.into(holder.thumbImage);
                } else {
                    holder.thumbText.setVisibility(View.VISIBLE);
                    AdRequestFactory.setLetterTile(getHostActivity(), holder.thumbText, holder.item.getTitle());
                    holder.thumbImage.setVisibility(View.GONE);
                }

                holder.titleText.setText(holder.item.getTitle());

                holder.birdNameText.setText(holder.item.getRecordName());
            }
        }

        @Override
        protected boolean isItemEnabled(StateViewHolder holder) {
            // Header rows and bird id "0" rows stay untappable, matching the letter-tile rows in
            // bindViewHolder.
            return !holder.item.isPlaceholder() && !holder.item.getRecordId().equals("0");
        }

        @Override
        protected int getItemViewType(Lookup item) {
            // Type 1 means an ordinary row and type 0 a header, and onCreateViewHolder picks the
            // layout from this value.
            return !item.isPlaceholder() ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(StateViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // The cast relies on the list using a StaggeredGridLayoutManager. Full span is set on
            // every bind, true for headers and false otherwise, so header rows stretch across all
            // columns.
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(holder.item.isPlaceholder());
        }

        @Override
        public StateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 inflates list_item_section, so headers are built from a different layout than
            // ordinary rows.
            int layoutId = (viewType == 1) ? getItemLayoutId() : R.layout.list_item_section;
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            StateViewHolder viewHolder = new StateViewHolder(view);
            return viewHolder;
        }
    }
}
