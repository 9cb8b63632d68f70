/*
 * Lists saved checklists and opens CheckListDetailActivity for a clicked row, or with no id for a
 * new checklist from the floating button. Each row shows the location, the formatted date and the
 * species count, and keeps the checklist id and the date string as view tags. The click and share
 * handlers read these tags back. The share button builds a numbered text of the checklist's
 * sightings once per bound item and sends it through a chooser. When the adapter reports a
 * dismissed item, that checklist is deleted from the database.
 */
package com.dorlenix.birdsinfo.fragments;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androizen.materialdesign.widget.RoundedLetterView;
import com.github.clans.fab.FloatingActionButton;
import com.dorlenix.birdsinfo.CheckListDetailActivity;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.helpers.DateUtils;
import com.dorlenix.birdsinfo.model.Checklist;
import com.dorlenix.birdsinfo.model.SightingRecord;

import java.util.List;

import common.base.app.util.AdRequestFactory;

public class CheckListFragment extends BaseListFragment<Checklist> {
    private FloatingActionButton addButton;

    @Override
    public boolean hasFab() {
        return true;
    }

    @Override
    public List<Checklist> loadItems() {
        return getDatabase().getChecklists();
    }

    @Override
    protected int getEmptyIconRes() {
        return R.string.material_icon_check_list;
    }

    @Override
    public List<Checklist> searchItems(String keyword) {
        return getDatabase().searchChecklists(keyword);
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new CheckListAdapter(items);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_checklist_views;
    }

    @Override
    public void onItemClick(View view, int position) {
        // The id comes from the tag that bindViewHolder set on the title view, not from the items
        // list.
        String checklistId = String.valueOf(((TextView) view.findViewById(R.id.text1)).getTag());
        Intent intent = new Intent(requireContext(), CheckListDetailActivity.class);
        // Only this path passes an id under "key"; the add button at 518 opens the detail screen
        // without one.
        intent.putExtra("key", checklistId);
        // Request code 103 tells this result apart from the add button's 102.
        startActivityForResult(intent, 103);
    }

    @Override
    protected void initViews(View layout) {
        addButton = (FloatingActionButton) layout.findViewById(R.id.float_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CheckListDetailActivity.class);
                startActivityForResult(intent, 102);
            }
        });
    }

    private class CheckListAdapter extends BaseAdapter2<Checklist, CheckListViewHolder> {
        public CheckListAdapter(List<Checklist> items) {
            super(items);
        }

        @Override
        protected String getItemKey(Checklist item) {
            return String.valueOf(item.getId());
        }

        @Override
        public CheckListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CheckListViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_checklist, parent, false));
        }

        @Override
        protected void bindViewHolder(CheckListViewHolder holder) {
            AdRequestFactory.setLetterTile(requireContext(), holder.imageView, holder.item.getLocation().getName());
            holder.titleView.setText(holder.item.getLocation().getName());
            // This string tag is read back by onItemClick and by the share handler.
            holder.titleView.setTag(String.valueOf(holder.item.getId()));
            // For example, a count of 12 gives "<formatted date> (12 <species label>)".
            holder.subtitleView.setText(String.format("%s (%d %s)",
                    DateUtils.formatDate(holder.item.getDate()), holder.item.getCount(),
                    getString(R.string.label_species)));
            // The bare formatted date is kept on its own, so the share text can use it without the
            // count suffix.
            holder.subtitleView.setTag(DateUtils.formatDate(holder.item.getDate()));
            // Holders are recycled, so a cached text from a previously bound checklist must not be
            // shared for this one.
            holder.shareText = null;

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Build the share text once per bound item and cache it on the holder
                    if(holder.shareText == null) {
                        String checklistId = (String) holder.titleView.getTag();
                        List<SightingRecord> sightingRecords = getDatabase().getSightings(checklistId);
                        StringBuilder text = new StringBuilder();
                        text.append(getString(R.string.checklist_template,
                                holder.titleView.getText().toString(), holder.subtitleView.getTag().toString()));
                        int i = 0;
                        // Each sighting becomes a numbered line such as "1. <record>", and i ends
                        // as the number of sightings.
                        for(SightingRecord record : sightingRecords)
                            text.append(++i).append(". ").append(record.toString()).append("\n");
                        // The total in the shared text is the number of sighting lines just
                        // written.
                        text.append(getString(R.string.checklist_total_species, String.valueOf(i)));
                        holder.shareText = text.toString();
                    }

                    String text = getString(R.string.share_text,
                            getString(R.string.app_name), holder.shareText);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with)));
                }
            });
        }

        @Override
        protected void onItemDismissed(Checklist item) {
            // Deletes by id only; the row has already been dismissed by then.
            getDatabase().deleteChecklist(item.getId());
        }
    }

    private class CheckListViewHolder extends BaseViewHolder<Checklist> {
        public RoundedLetterView imageView;
        public TextView titleView;
        public TextView subtitleView;
        public TextView shareButton;
        /**
         * Null until the first share after binding, then reused for later shares of the same item.
         */
        public String shareText;

        public CheckListViewHolder(View v) {
            super(v);
        }

        @Override
        public void bindViews(View view) {
            imageView = (RoundedLetterView) view.findViewById(R.id.image);
            titleView = (TextView) view.findViewById(R.id.text1);
            subtitleView = (TextView) view.findViewById(R.id.text2);
            shareButton = (TextView) view.findViewById(R.id.share);
        }
    }
}
