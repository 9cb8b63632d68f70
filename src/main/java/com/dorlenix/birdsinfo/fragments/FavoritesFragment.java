package com.dorlenix.birdsinfo.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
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
import com.dorlenix.birdsinfo.model.SearchCriteria;
import com.dorlenix.birdsinfo.helpers.AppPreferences;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * A fragment containing the list of favorite records.
 */
public class FavoritesFragment extends BaseListFragment<SearchCriteria> {

    private class FavoriteAdapter extends BaseAdapter2<SearchCriteria, FavoriteViewHolder> {

        public FavoriteAdapter(List<SearchCriteria> src) {
            super(src);
        }

        @Override
        public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(getItemLayoutId(), parent, false);
            return new FavoriteViewHolder(view);
        }

        @Override
        protected void bindViewHolder(FavoriteViewHolder holder) {
            String imageUrl = String.format("file:///android_asset/thumbnails/%s.jpg", holder.item.getThumbnailName());
            DrawableRequestBuilder<Uri> request = Glide.with(getHostActivity()).load(Uri.parse(imageUrl));
            request.diskCacheStrategy(DiskCacheStrategy.ALL);
            request.error(R.drawable.default_icon);
            request.into(holder.thumbnail);
            holder.nameText.setText(holder.item.getName());
            // The tag carries the record id that onItemClick reads back to open the details
            // screen, so it must stay the record id; a null tag would be passed on as the string
            // "null".
            holder.nameText.setTag(holder.item.getRecordId());
            // getScientificName() must not be null here, since contains() is called on it.
            String scientificName = holder.item.getScientificName();
            if (scientificName.contains(",")) {
                //keep only the first name of the list
                scientificName = scientificName.replaceAll(", ", ",").split(",")[0];
            }
            holder.subtitleText.setText(scientificName);

            // The Roboto face is set first because the style calls below take getTypeface() as
            // their base; reversing the order would drop the italic.
            holder.nameText.setRobotoTypeface(9);
            holder.subtitleText.setRobotoTypeface(9);
            // Compared against the shortened scientific name, so "Name" against "Name, Other"
            // counts as equal: the name turns italic and the subtitle is hidden, and the same text
            // never shows twice.
            holder.nameText.setTypeface(holder.nameText.getTypeface(),
                    holder.item.getName().equalsIgnoreCase(scientificName) ? Typeface.ITALIC : Typeface.NORMAL);
            holder.subtitleText.setTypeface(holder.subtitleText.getTypeface(), Typeface.ITALIC);
            holder.subtitleText.setVisibility(
                    holder.item.getName().equalsIgnoreCase(scientificName) ? View.GONE : View.VISIBLE);

            // The conservation icon is hidden for LEAST_CONCERN and NONE and shown for every other
            // status.
            holder.iucnIcon.setVisibility(holder.item.getConservationStatus() == ConservationStatus.LEAST_CONCERN ||
                    holder.item.getConservationStatus() == ConservationStatus.NONE ? View.GONE : View.VISIBLE);
            // getConservationStatus() must not be null, because getListIconRes() is called on it
            // even when the icon is hidden.
            holder.iucnIcon.setImageResource(holder.item.getConservationStatus().getListIconRes());

            holder.iconText.setVisibility(View.GONE);
        }

        @Override
        protected String getItemKey(SearchCriteria item) {
            return item.getRecordId();
        }

        @Override
        protected void onItemDismissed(SearchCriteria item) {
            // Only the database entry is removed here; the base adapter removes the shown row.
            getDatabase().removeFavorite(item.getRecordId());
        }
    }

    private class FavoriteViewHolder extends BaseViewHolder<SearchCriteria> {
        public FavoriteViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View view) {
            thumbnail = (CircleImageView) view.findViewById(R.id.image);
            nameText = (RobotoTextView) view.findViewById(R.id.text1);
            subtitleText = (RobotoTextView) view.findViewById(R.id.text2);
            iconText = (TextView) view.findViewById(R.id.icon);
            iucnIcon = (ImageView) view.findViewById(R.id.iucn);
        }

        public CircleImageView thumbnail;
        public RobotoTextView nameText;
        public RobotoTextView subtitleText;
        public TextView iconText;
        public ImageView iucnIcon;
    }

    public FavoritesFragment() {
    }

    @Override
    public boolean showsSearchBar() {
        return true;
    }

    @Override
    public List<SearchCriteria> loadItems() {
        return getDatabase().getFavoriteRecords();
    }

    @Override
    public List<SearchCriteria> searchItems(String searchText) {
        List<String> favoriteIds = getDatabase().getFavoriteIds();
        favoriteIds.add("0"); // An empty id list would give every record.
        AppPreferences prefs = AppPreferences.getInstance();
        SearchCriteria.SearchField searchField = prefs.getSearchFieldType();
        SearchCriteria.MatchMode matchMode = prefs.getSearchConditionType();
        return getDatabase().getRecordsByIdsAndSearch(favoriteIds, searchField, matchMode, searchText);
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new FavoriteAdapter(items);
    }

    @Override
    public void onItemClick(View view, int position) {
        TextView nameText = (TextView) view.findViewById(R.id.text1);
        String recordId = String.valueOf(nameText.getTag());
        Intent openDetails = new Intent(getHostActivity(), RecordDetailActivity.class);
        openDetails.putExtra("key", recordId);
        openDetails.putExtra("caller", "favorite");
        startForResult(openDetails, 100);
    }

    /**
     * Stops at the first item whose record id equals itemKey; the break is needed because
     * continuing the for-each after items.remove would throw ConcurrentModificationException. An
     * unknown key leaves the list and view unchanged.
     */
    public void removeItem(String itemKey) {
        for (SearchCriteria criteria : items) {
            if (criteria.getRecordId().equals(itemKey)) {
                items.remove(criteria);
                refreshList();
                break;
            }
        }
    }
}
