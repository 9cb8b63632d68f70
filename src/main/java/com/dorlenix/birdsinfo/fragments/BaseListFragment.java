/*
 * Runs a list screen over a RecyclerView: onCreateView inflates the layout, fills items through
 * reloadItems, then wires in the subclass's adapter, optional dividers and swipe-to-dismiss.
 * Content comes from loadItems, or from searchItems while a search text is set. fillItems copies
 * either result into the one shared items list and then refreshes the adapter. The nested adapter
 * base binds rows and routes clicks to onItemClick. On a swipe it removes the row from that same
 * list and calls onItemDismissed. After every refill or removal, the list and empty view
 * visibility are recomputed.
 */
package com.dorlenix.birdsinfo.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lib.common.ads.helper.InterstitialAd;

/**
 * List screen: the layout from getLayoutResId holds the RecyclerView item_list and the empty view
 * android:id/empty. items is one list instance, refilled in place, that the adapter shares.
 */
public abstract class BaseListFragment<T> extends Fragment {

    /**
     * Created on the first fillItems and never replaced afterwards, so an adapter built from it
     * keeps seeing every later refill.
     */
    protected List<T> items;
    protected RecyclerView recyclerView;
    protected View rootView;
    protected View emptyView;
    protected LayoutInflater layoutInflater;
    /**
     * False while onCreateView fills items and true afterwards; fillItems only refreshes the
     * adapter when it is true.
     */
    protected boolean viewsInitialized;
    /**
     * Reset to false on every resume and by onItemHandled.
     */
    protected boolean clickLocked;
    protected boolean awaitingResult;
    protected InterstitialAd interstitialHelper;
    /**
     * Cached in onCreate so getHostActivity still has an activity while the fragment is detached.
     */
    private FragmentActivity activity;
    private RecyclerView.Adapter listAdapter;
    /**
     * Last text given to search; null or empty means the full list.
     */
    private String query;

    /**
     * Its T is its own type parameter, not the fragment's. list is expected to be the fragment's
     * items, since dismiss removes from list while showEmptyState checks items.
     */
    public abstract class BaseAdapter2<T, VH extends BaseViewHolder<T>> extends RecyclerView.Adapter<VH> {
        private List<T> list;
        private boolean enabled = true;

        public BaseAdapter2(List<T> list) {
            this.list = list;
        }

        protected abstract void bindViewHolder(VH holder);

        protected int getItemLayoutId() {
            return R.layout.list_item_record;
        }

        protected boolean isItemEnabled(VH holder) {
            return true;
        }

        protected int getItemViewType(T item) {
            return 0;
        }

        /**
         * Rows whose key is null can't be swiped away.
         */
        protected String getItemKey(T item) {
            return null;
        }

        protected void onItemDismissed(T item) {
        }

        /**
         * A disabled adapter's rows can't be swiped away.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public int getItemViewType(int position) {
            return getItemViewType(list.get(position));
        }

        @Override
        public void onBindViewHolder(final VH holder, int position) {
            holder.item = list.get(position);
            bindViewHolder(holder);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the row is clicked rather than captured at bind
                    // time, because a dismissal shifts later rows without rebinding them;
                    // NO_POSITION means the row is being removed.
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION && isItemEnabled(holder)) {
                        onItemClick(v, pos);
                    }
                }
            });
        }

        boolean canDismiss(VH holder) {
            return enabled && getItemKey(holder.item) != null;
        }

        /**
         * The entry is removed and notifyItemRemoved sent before onItemDismissed, so the subclass
         * sees the item already gone from the list; e.g. dismissing the row at 2 of 5 leaves 4
         * rows, with former rows 3 and 4 moved up.
         */
        void dismiss(VH holder) {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            T item = list.remove(pos);
            notifyItemRemoved(pos);
            onItemDismissed(item);
            showEmptyState();
        }
    }

    public final FragmentActivity getHostActivity() {
        // Before attach or after detach getActivity is null, so the activity cached in onCreate is
        // returned instead; before onCreate both are null.
        if (getActivity() == null) {
            return activity;
        } else {
            return getActivity();
        }
    }

    protected Context getHostContext() {
        return getHostActivity();
    }

    protected RecordDatabase getDatabase() {
        return RecordDatabase.getInstance(getHostActivity().getApplicationContext());
    }

    public List<T> loadItems() {
        return Collections.emptyList();
    }

    public List<T> searchItems(String query) {
        return loadItems();
    }

    public abstract RecyclerView.Adapter createAdapter();

    protected int getLayoutResId() {
        return R.layout.fragment_list_views;
    }

    /**
     * Icon glyph shown in the empty view; 0 shows none.
     */
    protected int getEmptyIconRes() {
        return 0;
    }

    public void onItemClick(View view, int position) {
    }

    protected void initViews(View view) {
    }

    protected void updateEmptyState() {
        recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The empty view follows the items whatever the screen's own updateEmptyState shows.
     */
    private void showEmptyState() {
        updateEmptyState();
        if (emptyView != null) {
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public boolean showsBackButton() {
        return true;
    }

    protected boolean showsSearchBar() {
        return true;
    }

    public boolean showsFilter() {
        return true;
    }

    public boolean hasFab() {
        return false;
    }

    public boolean hasHeader() {
        return false;
    }

    public boolean isSwipeToDismissEnabled() {
        return true;
    }

    protected boolean isDividerEnabled() {
        return true;
    }

    /**
     * Called on every resume.
     */
    public void refresh() {
    }

    protected void openActivity(Intent intent) {
        AppUtils.startActivity(getHostActivity(), intent);
    }

    /**
     * Started from the activity, so the host's onActivityResult gets the request code as given.
     */
    protected void startForResult(Intent intent, int requestCode) {
        getHostActivity().startActivityForResult(intent, requestCode);
    }

    protected void onItemHandled() {
        clickLocked = false;
    }

    public void refreshList() {
        if (listAdapter != null) {
            // notifyDataSetChanged rebinds every row because a refill can change any of them.
            listAdapter.notifyDataSetChanged();
        }
        showEmptyState();
    }

    /**
     * A reload while a search is in force shows that search's results again.
     */
    public void reloadItems() {
        search(query);
    }

    public void search(String query) {
        // Stored before loading so reloadItems repeats it: after search("owl") a reload calls
        // searchItems("owl") again, while search(null) or search("") goes back to loadItems.
        this.query = query;
        fillItems(TextUtils.isEmpty(query) ? loadItems() : searchItems(query));
    }

    private void fillItems(List<T> result) {
        if (items == null) {
            items = new ArrayList<>();
        }
        // Cleared and refilled in place rather than replaced, because the adapter holds this list
        // instance.
        items.clear();
        items.addAll(result);
        // During onCreateView the adapter for the new view does not exist yet, so only the data is
        // filled.
        if (viewsInitialized) {
            refreshList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences.init(getActivity().getApplicationContext());
        activity = getActivity();
        setHasOptionsMenu(true);
        interstitialHelper = new InterstitialAd(getString(R.string.inters_admob_key), activity, 10L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        rootView = inflater.inflate(getLayoutResId(), container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.item_list);
        emptyView = rootView.findViewById(android.R.id.empty);
        if (emptyView != null && getEmptyIconRes() != 0) {
            TextView icon = (TextView) emptyView.findViewById(android.R.id.icon);
            if (icon != null) {
                icon.setText(getEmptyIconRes());
            }
        }
        // A layout manager set in the layout is kept.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        }
        if (isDividerEnabled()) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getHostActivity(), DividerItemDecoration.VERTICAL));
        }
        // Cleared first so reloadItems only fills data; on a view recreated after onDestroyView
        // the flag would still be true from the old view.
        viewsInitialized = false;
        // Items are loaded before initViews and createAdapter so both find the list non-null and
        // filled.
        reloadItems();
        initViews(rootView);
        listAdapter = createAdapter();
        recyclerView.setAdapter(listAdapter);
        if (isSwipeToDismissEnabled()) {
            // Swipes only, in either horizontal direction; dragging is off since onMove refuses
            // every move.
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public int getSwipeDirs(RecyclerView rv, RecyclerView.ViewHolder holder) {
                    // Returning 0 blocks swiping for this row. The casts take the adapter to be a
                    // BaseAdapter2 and its holders to be BaseViewHolders.
                    return ((BaseAdapter2) rv.getAdapter()).canDismiss((BaseViewHolder) holder)
                            ? super.getSwipeDirs(rv, holder) : 0;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                    ((BaseAdapter2) recyclerView.getAdapter()).dismiss((BaseViewHolder) holder);
                }
            }).attachToRecyclerView(recyclerView);
        }
        // Sets list and empty view visibility once for the initial data, since fillItems skipped
        // refreshList.
        showEmptyState();
        viewsInitialized = true;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A click lock left set when another screen was opened is released on return.
        clickLocked = false;
        refresh();
    }

    /**
     * Results of activities the fragment itself started (CheckListFragment) reload the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever the request or result code, repeating the current search.
        reloadItems();
    }
}
