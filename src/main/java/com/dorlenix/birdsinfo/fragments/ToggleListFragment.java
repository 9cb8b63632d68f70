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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androizen.materialdesign.widget.font.RobotoTextView;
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
    protected String selectedCategory = "";
    protected String extraFilter = "";
    protected List<String> favorites;
    protected RecyclerView.g adapter;
    protected RecyclerView gridRecycler;

    private MenuItem toggleItem;
    private boolean gridMode = false;

    @Override
    public void refresh() {
        reloadFavorites();
    }

    @Override
    public List<SearchCriteria> loadItems() {
        reloadFavorites();
        return getDb().getCategoryRecords(selectedCategory, extraFilter);
    }

    @Override
    protected int getTitleRes() {
        if (!TextUtils.isEmpty(this.selectedCategory)
                && AppUtils.titleResIds.containsKey(selectedCategory)) {
            return AppUtils.titleResIds.get(selectedCategory);
        }
        return super.getTitleRes();
    }

    @Override
    public List<SearchCriteria> searchItems(final String EditTextTxt) {
        reloadFavorites();
        AppPreferences prefs = com.dorlenix.birdsinfo.helpers.AppPreferences
                .getInstance();
        SearchField searchField = prefs.getSearchFieldType();
        MatchMode matchMode = prefs.getSearchConditionType();
        return getDb().searchCategoryRecords(selectedCategory, extraFilter, searchField, matchMode, EditTextTxt);
    }

    @Override
    public RecyclerView.g createAdapter() {
        return new ListAdapter(items);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_toggle_list_views;
    }

    @Override
    protected void updateVisibility() {
        if (toggleItem != null) {
            toggleItem.setVisible(!items.isEmpty()).setEnabled(!items.isEmpty());
        }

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

        if (adapter != null) {
            adapter.h();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        final String itemText = String.valueOf(((TextView) view.findViewById(R.id.text1)).getTag());
        Intent intent = new Intent(getHostActivity(), RecordDetailActivity.class);
        intent.putExtra("key", itemText);
        openActivity(intent);
    }

    @Override
    protected void setupRecycler(View v) {
        adapter = new ToggleListFragment.GridAdapter(items);
        ((BaseAdapter2) adapter).setEnabled(false);
        gridRecycler = (RecyclerView) v.findViewById(R.id.item_grid);
        gridRecycler.setAdapter(adapter);
        gridRecycler.setHasFixedSize(true);
        gridRecycler.addItemDecoration(new androidx.recyclerview.widget.d_2(gridRecycler.getContext(), ((GridLayoutManager) recyclerView.getLayoutManager()).q2()) {
            @Override
            public void i(Canvas canvas, RecyclerView parent, RecyclerView.a0 state) {
                // nothing
            }
        });
    }

    protected void reloadFavorites() {
        if (favorites == null) {
            favorites = new ArrayList<>();
        } else {
            favorites.clear();
        }
        favorites.addAll(getDb().getFavorites());
    }

    @Override
    public void l0(Bundle savedInstanceState) {
        super.l0(savedInstanceState);
        favorites = new ArrayList<>();
        selectedCategory = "";
        if (u() != null
                && u().containsKey("selectedCategory")) {
            selectedCategory = u().getString(
                    "selectedCategory");
        }
        extraFilter = "";
        if (u() != null && u().containsKey("extra")) {
            extraFilter = u().getString("extra");
        }
        gridMode = AppPreferences.getInstance().getViewType().equals("grid");
    }

    @Override
    public void o0(Menu menu, MenuInflater inflater) {
        super.o0(menu, inflater);

        inflater.inflate(R.menu.menu_list_toggle, menu);

        toggleItem = menu.findItem(R.id.action_list_toggle);
        toggleItem.setIcon(gridMode ? R.drawable.ic_action_view_list
                : R.drawable.ic_action_view_module);
        toggleItem.setTitle(gridMode ? R.string.menu_show_list
                : R.string.menu_show_grid);
    }

    @Override
    public boolean z0(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_list_toggle) {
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

        @Override
        protected int getItemLayoutId() {
            return R.layout.list_item_record;
        }

        @Override
        protected void bindViewHolder(ToggleViewHolder holder) {
            // slika
            String uri = String.format(
                    "file:///android_asset/thumbnails/%s.jpg",
                    holder.item.getQuery());
            c.c.a.c_2 builder =
                    c.c.a.g.v(getHostActivity())
                            .u(Uri.parse(uri));
            builder.K(c.c.a.n.i.b_2.ALL);
            builder.L(R.drawable.default_icon);
            builder.r(holder.image);

            holder.nameText.setText(holder.item.getSortOrder());

            // tag
            holder.nameText.setTag(holder.item.getSearchTerm());

            String imeLatinsko = formatName(holder);
            holder.subtitleText.setText(imeLatinsko);
            holder.iconText
                    .setText(favorites.contains(holder.item
                            .getSearchTerm()) ? R.string.fontello_heart_full
                            : R.string.fontello_heart_empty);

            boolean isRecordEmpty = holder.item.getSortOrder()
                    .equalsIgnoreCase(holder.item.getTitle());
            if (isRecordEmpty) {
                holder.nameText.setText(imeLatinsko);
            }
            holder.nameText.setRobotoTypeface(9);
            holder.subtitleText.setRobotoTypeface(9);
            holder.nameText.setTypeface(holder.nameText.getTypeface(),
                    isRecordEmpty ? Typeface.ITALIC : Typeface.NORMAL);
            holder.subtitleText.setTypeface(
                    holder.subtitleText.getTypeface(), Typeface.ITALIC);

            holder.subtitleText.setVisibility(isRecordEmpty ? View.GONE
                    : View.VISIBLE);

            if (!TextUtils.isEmpty(extraFilter)) {
                holder.iucnImage.setVisibility(View.GONE);
            } else {
                holder.iucnImage.setVisibility(holder.item.getMatchMode() == ConservationStatus.LEAST_CONCERN
                        || holder.item.getMatchMode() == ConservationStatus.NONE ? View.GONE : View.VISIBLE);
                holder.iucnImage.setImageResource(holder.item.getMatchMode()
                        .getListIconRes());
            }

            holder.iconText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String record = String.valueOf(holder.nameText.getTag());
                    String name = holder.nameText.getText().toString();
                    int resId = R.string.success_remove;

                    boolean isFavorite = holder.iconText
                            .getText()
                            .toString()
                            .equals(ToggleListFragment.this.P(R.string.fontello_heart_empty));
                    if (!isFavorite) {
                        getDb().removeFavorite(record);
                        favorites.remove(record);
                    } else {
                        getDb().addFavorite(record);
                        favorites.add(record);
                        resId = R.string.success_add;
                    }

                    if (rootView != null) {
                        reloadItems();
                        if (getHostActivity() instanceof NavigationActivity) {
                            ((NavigationActivity) getHostActivity()).l0();
                        }
                        String message = ToggleListFragment.this.Q(resId, name);
                        Snackbar snackbar = Snackbar.Z(recyclerView, message, Snackbar.LENGTH_LONG);
                        snackbar.b0("Action", null);
                        snackbar.O();
                    }
                }
            });
        }

        protected String formatName(ToggleViewHolder holder) {
            return holder.item.getTitle();
        }

        @Override
        public ToggleViewHolder o(ViewGroup parent, int viewType) {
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
            String imeLatinsko = holder.item.getTitle();
            String[] temp = imeLatinsko.split(" ");
            String res = temp[0].substring(0, 1).toUpperCase() + ". " + temp[1];
            return res;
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
        public void findViews(View itemView) {
            image = (ImageView) itemView.findViewById(R.id.image);
            nameText = (RobotoTextView) itemView.findViewById(R.id.text1);
            subtitleText = (RobotoTextView) itemView.findViewById(R.id.text2);

            iconText = (TextView) itemView.findViewById(R.id.icon);

            iucnImage = (ImageView) itemView.findViewById(R.id.iucn);
        }
    }
}
