/*
 * Shows contributors as a grid of cards. loadItems fetches them from the database.
 * ContributorAdapter binds each one to a card with a photo, a medal or creator badge, the
 * shortened address and a record count. onItemClick opens ContributorDetailActivity for the tapped
 * card. The contributor id travels from bind to click through the primaryText view's tag, so both
 * sides depend on that view keeping the tag. Search is turned off both in the options menu and
 * through the search-bar flag.
 */
package com.dorlenix.birdsinfo.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorlenix.birdsinfo.ContributorDetailActivity;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.model.Species;

import java.util.List;

/**
 * Lists contributors using the Species model: the record count, the level that names the medal
 * image, and the id that identifies the contributor for the detail screen.
 */
public class ContributorListFragment extends BaseListFragment<Species> {

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The search action is both hidden and disabled, so it cannot be triggered from the menu
        // while this list is shown.
        menu.findItem(R.id.action_search).setVisible(false).setEnabled(false);
    }

    /**
     * Holds the card views. bindViews fills the fields from ids in the grid_card_item layout, so
     * each id looked up there must exist in that layout.
     */
    private class ContributorViewHolder extends BaseViewHolder<Species> {

        public TextView primaryText;
        public TextView secondaryText1;
        public TextView secondaryText2;
        public ImageView icon;
        public ImageView medal;
        public ImageView creator;

        public ContributorViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View v) {
            primaryText = (TextView)v.findViewById(R.id.primaryText);
            secondaryText1 = (TextView)v.findViewById(R.id.secondaryText1);
            secondaryText2 = (TextView)v.findViewById(R.id.secondaryText2);
            icon = (ImageView) v.findViewById(R.id.icon);
            medal = (ImageView) v.findViewById(R.id.medal);
            creator = (ImageView) v.findViewById(R.id.creator);
        }
    }

    private class ContributorAdapter extends BaseAdapter2<Species, ContributorViewHolder> {

        public ContributorAdapter(List<Species> items) {
            super(items);
        }

        @Override
        public ContributorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because the RecyclerView attaches the card itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_card_item, parent, false);
            ContributorViewHolder holder = new ContributorViewHolder(view);
            return holder;
        }

        @Override
        protected boolean isItemEnabled(ContributorViewHolder holder) {
            // A contributor counts as having records only when the record count is positive.
            return holder.item.getRecordCount() > 0;
        }

        @Override
        protected void bindViewHolder(ContributorViewHolder holder) {
            // The record count decides two things below: medal versus creator badge, and whether
            // the count line shows. isItemEnabled also tests the same count.
            int records = holder.item.getRecordCount();
            String assetFileName = String.format("file:///android_asset/contributors/%s", holder.item.getImageFileName());
            // The photo is loaded by file name from the contributors folder of the app's assets.
            // The default_user drawable shows until the load finishes, and ALL caches both the
            // source and the resized result on disk.
            DrawableRequestBuilder<Uri> request = Glide.with(getContext()).load(Uri.parse(assetFileName));
            request.diskCacheStrategy(DiskCacheStrategy.ALL);
            request.placeholder(R.drawable.default_user);
            request.into(holder.icon);
            // Zero records shows the creator badge instead of a medal. Both visibilities are set
            // in each branch because a recycled holder keeps the state of the row it showed
            // before.
            if (records == 0) {
                holder.medal.setVisibility(View.GONE);
                holder.creator.setVisibility(View.VISIBLE);
            }
            else {
                holder.medal.setVisibility(View.VISIBLE);
                holder.creator.setVisibility(View.GONE);
                // The medal file is named after the lowercased level, e.g. "Gold" loads
                // medals/gold.png.
                String medalFileName = String.format("file:///android_asset/medals/%s.png",
                        holder.item.getLevel().toLowerCase());
                DrawableRequestBuilder<Uri> medalRequest = Glide.with(getContext()).load(Uri.parse(medalFileName));
                medalRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
                medalRequest.into(holder.medal);

            }

            holder.primaryText.setText(holder.item.getName());
            // The id is stored in the view's tag so that onItemClick can read it back from the
            // clicked row.
            holder.primaryText.setTag(holder.item.getId());
            String address = holder.item.getAddress();
            // Only the text before the first comma is shown, e.g. "Springfield, ST" becomes
            // "Springfield".
            if (address.contains(",")) {
                // An address without a comma is shown unchanged.
                address = address.replaceAll(", ", ",").split(",")[0];
            }
            holder.secondaryText1.setText(address);
            // The count line is hidden for zero records. Otherwise the count is passed twice to
            // the records plural: once to pick the plural form and once to fill its placeholder,
            // so 1 gives the singular text and 5 the plural.
            if (records == 0) {
                holder.secondaryText2.setVisibility(View.GONE);
            }
            else {
                holder.secondaryText2.setVisibility(View.VISIBLE);
                holder.secondaryText2.setText(getResources().getQuantityString(R.plurals.records, records, records));
            }
        }
    }

    @Override
    public List<Species> loadItems() {
        // Contributors come straight from the database helper; createAdapter then hands the
        // resulting items to ContributorAdapter.
        return getDatabase().getContributors();
    }

    @Override
    protected int getEmptyIconRes() {
        // The empty-state icon is a glyph from the icon font, so a string resource is returned
        // rather than a drawable.
        return R.string.material_icon_account_multiple;
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new ContributorAdapter(items);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_contributor_list_views;
    }

    @Override
    public void onItemClick(View view, int position) {
        // The id is read from the clicked card's own primaryText, not looked up in items by
        // position.
        TextView primaryText = (TextView)view.findViewById(R.id.primaryText);
        // Reads the id that bind stored in the tag and passes it to the detail activity under
        // "key".
        String contributorId = String.valueOf(primaryText.getTag());
        Intent intent = new Intent(getContext(), ContributorDetailActivity.class);
        intent.putExtra("key", contributorId);
        openActivity(intent);
    }

    @Override
    protected boolean showsSearchBar() {
        return false;
    }

}
