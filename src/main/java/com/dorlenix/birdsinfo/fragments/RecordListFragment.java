/*
 * Shows records that are not favorites as rows with a thumbnail, name and scientific name,
 * optionally narrowed by a filter string passed in the "extra" argument. loadItems and searchItems
 * both hand that same filter to the database, and searchItems adds the search field and match mode
 * stored in AppPreferences. RecordAdapter binds each row and stores the record id as the name
 * view's tag, which onItemClick reads to open RecordDetailActivity.
 */
package com.dorlenix.birdsinfo.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androizen.materialdesign.widget.font.RobotoTextView;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.RecordDetailActivity;
import com.dorlenix.birdsinfo.filter.ConservationStatus;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.model.SearchCriteria;
import com.dorlenix.birdsinfo.model.SearchCriteria.MatchMode;
import com.dorlenix.birdsinfo.model.SearchCriteria.SearchField;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class RecordListFragment extends BaseListFragment<SearchCriteria> {
    /**
     * Empty means no filter; a non-empty value goes into every query and also hides the
     * conservation icon in every row.
     */
    protected String filter = "";

    @Override
    public List<SearchCriteria> loadItems() {
        return getDatabase().getNonFavoriteRecords(filter);
    }

    @Override
    public List<SearchCriteria> searchItems(final String query) {
        // Search settings are read on every call, so a change in preferences applies at the next
        // search without recreating the fragment.
        AppPreferences prefs = AppPreferences.getInstance();
        SearchField searchField = prefs.getSearchFieldType();
        MatchMode matchMode = prefs.getSearchConditionType();
        return getDatabase().getRecordsByFilter(filter, searchField,
                matchMode, query);
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new RecordAdapter(items);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The id comes from the tag bindViewHolder sets on text1, not from the position.
        String recordId = String.valueOf(((TextView) view.findViewById(R.id.text1))
                .getTag());
        Intent intent = new Intent(getHostActivity(), RecordDetailActivity.class);
        intent.putExtra("key", recordId);
        openActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset first so a fragment created without an "extra" argument queries unfiltered.
        filter = "";
        if (getArguments() != null && getArguments().containsKey("extra")) {
            filter = getArguments().getString("extra");
        }
    }

    private class RecordAdapter extends BaseAdapter2<SearchCriteria, RecordViewHolder> {

        public RecordAdapter(List<SearchCriteria> items) {
            super(items);
        }

        @Override
        protected void bindViewHolder(final RecordViewHolder holder) {
            // slika
            String uri = String.format(
                    "file:///android_asset/thumbnails/%s.jpg",
                    holder.item.getThumbnailName());
            // Thumbnails are bundled assets named by getThumbnailName(); when the file can't be
            // loaded, Glide shows default_icon instead.
            DrawableRequestBuilder<Uri> builder = Glide.with(getHostActivity())
                    .load(Uri.parse(uri));
            builder.diskCacheStrategy(DiskCacheStrategy.ALL);
            builder.error(R.drawable.default_icon);
            builder.into(holder.image);

            holder.nameText.setText(holder.item.getName());

            // tag
            holder.nameText.setTag(holder.item.getRecordId());

            String scientificName = holder.item.getScientificName();
            // Only the first of several comma-separated scientific names is shown, e.g. "Larus
            // canus, Larus brachyrhynchus" becomes "Larus canus"; a name without a comma is used
            // as is.
            if (scientificName.contains(",")) {
                scientificName = scientificName.replaceAll(", ", ",").split(",")[0];
            }
            holder.subtitleText.setText(scientificName);
            holder.iconText.setVisibility(View.GONE);

            // The Roboto face is applied first, and setTypeface then keeps that face and only adds
            // the italic or normal style.
            holder.nameText.setRobotoTypeface(9);
            holder.subtitleText.setRobotoTypeface(9);
            // When the common name equals the shown scientific name, ignoring case, the name is
            // drawn in italics and the subtitle is hidden, so the same text never appears twice.
            holder.nameText
                    .setTypeface(
                            holder.nameText.getTypeface(),
                            holder.item.getName().equalsIgnoreCase(
                                    scientificName) ? Typeface.ITALIC
                                    : Typeface.NORMAL);
            holder.subtitleText.setTypeface(
                    holder.subtitleText.getTypeface(), Typeface.ITALIC);

            holder.subtitleText.setVisibility(holder.item.getName()
                    .equalsIgnoreCase(scientificName) ? View.GONE : View.VISIBLE);

            // With a filter set the conservation icon is always hidden; otherwise it shows for
            // every status except LEAST_CONCERN and NONE, and its image is set in either case.
            if (!TextUtils.isEmpty(filter)) {
                holder.iucnImage.setVisibility(View.GONE);
            } else {
                holder.iucnImage.setVisibility(holder.item.getConservationStatus() == ConservationStatus.LEAST_CONCERN
                        || holder.item.getConservationStatus() == ConservationStatus.NONE ? View.GONE : View.VISIBLE);
                holder.iucnImage.setImageResource(holder.item.getConservationStatus()
                        .getListIconRes());
            }
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row layout comes from getItemLayoutId() of the base adapter rather than a layout
            // fixed here.
            View v = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(), parent, false);
            return new RecordViewHolder(v);
        }
    }

    private class RecordViewHolder extends BaseViewHolder<SearchCriteria> {
        public CircleImageView image;

        public RobotoTextView nameText;

        public RobotoTextView subtitleText;

        public TextView iconText;

        public ImageView iucnImage;

        public RecordViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViews(View itemView) {
            // text1 carries the record id tag; the icon view is looked up, but bindViewHolder only
            // ever hides it.
            image = (CircleImageView) itemView.findViewById(R.id.image);
            nameText = (RobotoTextView) itemView.findViewById(R.id.text1);
            subtitleText = (RobotoTextView) itemView.findViewById(R.id.text2);
            iconText = (TextView) itemView.findViewById(R.id.icon);
            iucnImage = (ImageView) itemView.findViewById(R.id.iucn);
        }
    }
}
