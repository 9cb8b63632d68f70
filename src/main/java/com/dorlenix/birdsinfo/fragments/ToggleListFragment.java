/*
 * Lists the records of one category, optionally narrowed by an extra filter, and lets the user
 * switch between a list and a grid and mark records as favorites. Two RecyclerViews are built from
 * the same items field, the list one through createAdapter and the grid one in initViews;
 * updateEmptyState and the menu toggle keep at most one of them visible. Favorite ids are reloaded
 * from the database before every load or search so the hearts drawn by ListAdapter match stored
 * state, and tapping a heart writes the change, reloads the items and shows a Snackbar.
 */
package com.dorlenix.birdsinfo.fragments;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androizen.materialdesign.widget.font.RobotoTextView;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.dorlenix.birdsinfo.NavigationActivity;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.RecordDetailActivity;
import com.dorlenix.birdsinfo.filter.ConservationStatus;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.AppUtils;
import com.dorlenix.birdsinfo.model.SearchCriteria;
import com.dorlenix.birdsinfo.model.SearchCriteria.MatchMode;
import com.dorlenix.birdsinfo.model.SearchCriteria.SearchField;

import java.util.ArrayList;
import java.util.List;

public class ToggleListFragment extends BaseListFragment<SearchCriteria> {
    /**
     * Category key from the "selectedCategory" argument; while empty, getEmptyIconRes falls back
     * to the base icon.
     */
    protected String selectedCategory = "";
    /**
     * From the "extra" argument; when non-empty it narrows every query and hides the conservation
     * icon in rows.
     */
    protected String extraFilter = "";
    /**
     * Ids of favorite records, refilled by reloadFavorites and edited in place by the heart click
     * handler; ListAdapter reads it to pick the heart glyph.
     */
    protected List<String> favorites;
    /**
     * Holds the grid adapter built in initViews, kept so updateEmptyState can notify it.
     */
    protected RecyclerView.Adapter adapter;
    protected RecyclerView gridRecycler;

    private MenuItem toggleItem;
    /**
     * Read from preferences in onCreate; afterwards only the menu toggle changes it.
     */
    private boolean gridMode = false;

    @Override
    public void refresh() {
        // Favorites are reloaded before refreshList so rows bound during the refresh show the
        // current heart state.
        reloadFavorites();
        refreshList();
    }

    @Override
    public List<SearchCriteria> loadItems() {
        // Reloading here as well covers loads that don't go through refresh.
        reloadFavorites();
        return getDatabase().getRecordsByCategoryAndStatus(selectedCategory, extraFilter);
    }

    @Override
    protected int getEmptyIconRes() {
        // An empty category uses its own glyph when its key has an entry in categoryIcons, instead
        // of the generic empty icon.
        if (!TextUtils.isEmpty(this.selectedCategory)
                && AppUtils.categoryIcons.containsKey(selectedCategory)) {
            return AppUtils.categoryIcons.get(selectedCategory);
        }
        return super.getEmptyIconRes();
    }

    @Override
    public List<SearchCriteria> searchItems(final String query) {
        // Favorites are reloaded, then search field and match mode are read from preferences on
        // every call, so preference changes apply at the next search.
        reloadFavorites();
        AppPreferences prefs = AppPreferences.getInstance();
        SearchField searchField = prefs.getSearchFieldType();
        MatchMode matchMode = prefs.getSearchConditionType();
        return getDatabase().getRecordsByCategory(selectedCategory, extraFilter, searchField, matchMode, query);
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new ListAdapter(items);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_toggle_list_views;
    }

    @Override
    protected void updateEmptyState() {
        // The toggle is hidden and disabled while items is empty, so the mode can't be switched
        // with nothing to show.
        if (toggleItem != null) {
            toggleItem.setVisible(!items.isEmpty()).setEnabled(!items.isEmpty());
        }

        // Only the recycler for the current mode may become visible, and only when items is
        // non-empty; the other one is always hidden.
        if (gridMode) {
            if (gridRecycler != null) {
                gridRecycler
                        .setVisibility(items.isEmpty() ? View.GONE
                                : View.VISIBLE);
            }
            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            if (recyclerView != null) {
                recyclerView.setVisibility(items.isEmpty() ? View.GONE
                        : View.VISIBLE);
            }
            if (gridRecycler != null) {
                gridRecycler.setVisibility(View.GONE);
            }
        }

        // The grid adapter is not the one returned by createAdapter, so it is notified here to
        // rebind after items change.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        final String recordId = String.valueOf(((TextView) view.findViewById(R.id.text1)).getTag());
        Intent intent = new Intent(getHostActivity(), RecordDetailActivity.class);
        intent.putExtra("key", recordId);
        openActivity(intent);
    }

    @Override
    protected void initViews(View v) {
        // Built from the same items field as the list adapter, so both views show the same rows.
        adapter = new ToggleListFragment.GridAdapter(items);
        ((BaseAdapter2) adapter).setEnabled(false);
        gridRecycler = (RecyclerView) v.findViewById(R.id.item_grid);
        gridRecycler.setAdapter(adapter);
        gridRecycler.setHasFixedSize(true);
        // The orientation comes from the list recycler's layout manager, which must be a
        // GridLayoutManager at this point or the cast fails; onDraw is emptied so no divider line
        // is painted while the decoration's item offsets still space the cells.
        gridRecycler.addItemDecoration(new DividerItemDecoration(gridRecycler.getContext(), ((GridLayoutManager) recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
                // nothing
            }
        });
    }

    protected void reloadFavorites() {
        // The list is created only when absent and is otherwise cleared before refilling, so ids
        // from earlier loads never pile up as duplicates.
        if (favorites == null) {
            favorites = new ArrayList<>();
        } else {
            favorites.clear();
        }
        favorites.addAll(getDatabase().getFavoriteIds());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both strings are reset before the arguments are read, so a missing argument means no
        // category or no extra filter.
        favorites = new ArrayList<>();
        selectedCategory = "";
        if (getArguments() != null
                && getArguments().containsKey("selectedCategory")) {
            selectedCategory = getArguments().getString(
                    "selectedCategory");
        }
        extraFilter = "";
        if (getArguments() != null && getArguments().containsKey("extra")) {
            extraFilter = getArguments().getString("extra");
        }
        // Grid mode starts only when the stored view type is exactly "grid"; nothing in this class
        // writes the toggle back to preferences.
        gridMode = AppPreferences.getInstance().getViewType().equals("grid");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_list_toggle, menu);

        toggleItem = menu.findItem(R.id.action_list_toggle);
        // The icon and title name the mode a tap switches to, not the current one.
        toggleItem.setIcon(gridMode ? R.drawable.ic_action_view_list
                : R.drawable.ic_action_view_module);
        toggleItem.setTitle(gridMode ? R.string.menu_show_list
                : R.string.menu_show_grid);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_list_toggle) {
            // Swaps which recycler is visible and flips icon, title and gridMode together; the new
            // mode is not saved.
            if (gridMode) {
                toggleItem.setIcon(R.drawable.ic_action_view_module);
                toggleItem.setTitle(R.string.menu_show_grid);
                gridRecycler.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                gridMode = false;
            } else {
                gridRecycler.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                toggleItem.setIcon(R.drawable.ic_action_view_list);
                toggleItem.setTitle(R.string.menu_show_list);
                gridMode = true;
            }

        }
        return true;
    }

    private class ListAdapter extends BaseAdapter2<SearchCriteria, ToggleViewHolder> {

        public ListAdapter(List<SearchCriteria> items) {
            super(items);
        }

        /**
         * GridAdapter overrides this, so the same binding code fills either row layout.
         */
        @Override
        protected int getItemLayoutId() {
            return R.layout.list_item_record;
        }

        @Override
        protected void bindViewHolder(ToggleViewHolder holder) {
            // slika
            String uri = String.format(
                    "file:///android_asset/thumbnails/%s.jpg",
                    holder.item.getThumbnailName());
            DrawableRequestBuilder<Uri> builder =
                    Glide.with(getHostActivity())
                            .load(Uri.parse(uri));
            builder.diskCacheStrategy(DiskCacheStrategy.ALL);
            builder.error(R.drawable.default_icon);
            builder.into(holder.image);

            holder.nameText.setText(holder.item.getName());

            // tag
            holder.nameText.setTag(holder.item.getRecordId());

            // formatName lets the grid abbreviate the genus while the list shows the full
            // scientific name.
            String scientificName = formatName(holder);
            holder.subtitleText.setText(scientificName);
            // The glyph reflects membership in favorites, which is why favorites must be reloaded
            // before rows are bound.
            holder.iconText
                    .setText(favorites.contains(holder.item
                            .getRecordId()) ? R.string.fontello_heart_full
                            : R.string.fontello_heart_empty);

            // The check uses the unformatted scientific name; on a match the name line shows the
            // formatted one in italics and the subtitle is hidden, e.g. in the grid a record named
            // "Pica pica" shows "P. pica".
            boolean nameIsScientific = holder.item.getName()
                    .equalsIgnoreCase(holder.item.getScientificName());
            if (nameIsScientific) {
                holder.nameText.setText(scientificName);
            }
            holder.nameText.setRobotoTypeface(9);
            holder.subtitleText.setRobotoTypeface(9);
            holder.nameText.setTypeface(holder.nameText.getTypeface(),
                    nameIsScientific ? Typeface.ITALIC : Typeface.NORMAL);
            holder.subtitleText.setTypeface(
                    holder.subtitleText.getTypeface(), Typeface.ITALIC);

            holder.subtitleText.setVisibility(nameIsScientific ? View.GONE
                    : View.VISIBLE);

            // With an extra filter the icon is always hidden; otherwise only LEAST_CONCERN and
            // NONE hide it.
            if (!TextUtils.isEmpty(extraFilter)) {
                holder.iucnImage.setVisibility(View.GONE);
            } else {
                holder.iucnImage.setVisibility(holder.item.getConservationStatus() == ConservationStatus.LEAST_CONCERN
                        || holder.item.getConservationStatus() == ConservationStatus.NONE ? View.GONE : View.VISIBLE);
                holder.iucnImage.setImageResource(holder.item.getConservationStatus()
                        .getListIconRes());
            }

            // The listener is set on every bind and reads the id and name from the views at click
            // time, so a recycled row acts on the record it currently shows.
            holder.iconText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String recordId = String.valueOf(holder.nameText.getTag());
                    String name = holder.nameText.getText().toString();
                    int resId = R.string.success_remove;

                    // The current state comes from the displayed glyph rather than from favorites:
                    // a full heart removes the favorite, an empty one adds it and switches the
                    // message to success_add.
                    boolean heartEmpty = holder.iconText
                            .getText()
                            .toString()
                            .equals(getString(R.string.fontello_heart_empty));
                    if (!heartEmpty) {
                        getDatabase().removeFavorite(recordId);
                        favorites.remove(recordId);
                    } else {
                        getDatabase().addFavorite(recordId);
                        favorites.add(recordId);
                        resId = R.string.success_add;
                    }

                    // The database write above always happens; the list reload, drawer count
                    // refresh and Snackbar run only while rootView is non-null.
                    if (rootView != null) {
                        reloadItems();
                        if (getHostActivity() instanceof NavigationActivity) {
                            ((NavigationActivity) getHostActivity()).refreshDrawerCounts();
                        }
                        // The message uses the text on the name line, which in the grid may be the
                        // abbreviated scientific name; the Snackbar is anchored to the list
                        // recycler even in grid mode.
                        String message = getString(resId, name);
                        Snackbar snackbar = Snackbar.make(recyclerView, message, Snackbar.LENGTH_LONG);
                        snackbar.setAction("Action", null);
                        snackbar.show();
                    }
                }
            });
        }

        /**
         * The list keeps the scientific name unchanged; GridAdapter overrides this to shorten it.
         */
        protected String formatName(ToggleViewHolder holder) {
            return holder.item.getScientificName();
        }

        @Override
        public ToggleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(), parent, false);
            return new ToggleViewHolder(v);
        }
    }

    private class GridAdapter extends ToggleListFragment.ListAdapter {

        public GridAdapter(List<SearchCriteria> items) {
            super(items);
        }

        @Override
        protected int getItemLayoutId() {
            return R.layout.grid_item_record2;
        }

        @Override
        protected String formatName(ToggleViewHolder holder) {
            // The genus becomes its upper-cased initial and only the second word is kept, e.g.
            // "corvus corax" gives "C. corax" and "Parus major minor" gives "P. major"; a single
            // word is returned as is.
            String scientificName = holder.item.getScientificName();
            String[] nameParts = scientificName.split(" ");
            return nameParts.length > 1 ? nameParts[0].substring(0, 1).toUpperCase() + ". " + nameParts[1] : scientificName;
        }
    }

    private class ToggleViewHolder extends BaseViewHolder<SearchCriteria> {
        public ImageView image;

        public RobotoTextView nameText;
        public RobotoTextView subtitleText;
        public TextView iconText;
        public ImageView iucnImage;

        public ToggleViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViews(View itemView) {
            // Typed as ImageView so the same holder fits both list_item_record and
            // grid_item_record2; text1 carries the record id tag read by onItemClick and the heart
            // handler.
            image = (ImageView) itemView.findViewById(R.id.image);
            nameText = (RobotoTextView) itemView.findViewById(R.id.text1);
            subtitleText = (RobotoTextView) itemView.findViewById(R.id.text2);

            iconText = (TextView) itemView.findViewById(R.id.icon);

            iucnImage = (ImageView) itemView.findViewById(R.id.iucn);
        }
    }
}
