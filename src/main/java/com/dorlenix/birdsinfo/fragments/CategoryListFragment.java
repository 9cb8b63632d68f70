/*
 * Lists bird categories for selection, with a synthetic first row that stands for every record;
 * tapping a row opens RecordCategoryDetailActivity for that row's category key. loadItems builds
 * the rows, CategoryAdapter binds each one, and the key travels from the tag put on the name view
 * during binding to onItemClick. Search and filter controls stay off for this screen.
 */
package com.dorlenix.birdsinfo.fragments;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androizen.materialdesign.widget.IconRoundedLetterView;
import com.androizen.materialdesign.widget.RoundedLetterView;
import com.androizen.materialdesign.widget.font.RobotoTextView;
import com.dorlenix.birdsinfo.MainApplication;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.RecordCategoryDetailActivity;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.AppUtils;
import com.dorlenix.birdsinfo.model.Category;

import java.util.ArrayList;
import java.util.List;

import common.base.app.util.AdRequestFactory;

public class CategoryListFragment extends BaseListFragment<Category> {
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is expected to already hold action_search; it is hidden and disabled so the
        // category list offers no search.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(false).setEnabled(false);
    }

    @Override
    public boolean showsFilter() {
        return false;
    }

    @Override
    protected boolean showsSearchBar() {
        return false;
    }

    @Override
    public List<Category> loadItems() {
        List<Category> list = new ArrayList<>();
        // The empty key marks this row as the all-records entry, which bindViewHolder and
        // onItemClick both rely on; its count comes from the record count stored in preferences
        // rather than from a database query.
        list.add(new Category(
                "",
                MainApplication.getContext().getString(R.string.title_section1),
                AppPreferences.getInstance().getRecordCount()));
        // Real categories always follow the synthetic row, so position 0 is always the all-records
        // entry.
        list.addAll(getDatabase().getCategories());
        return list;
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new CategoryAdapter(items);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_category_list_views;
    }

    @Override
    public void onItemClick(View view, int position) {
        // The key is read back from the tag bindViewHolder puts on text1, so the all-records row
        // sends an empty string as its key.
        final String categoryKey = String.valueOf(((TextView) view
                .findViewById(R.id.text1)).getTag());
        Intent intent = new Intent(getHostActivity(),
                RecordCategoryDetailActivity.class);
        intent.putExtra("key", categoryKey);
        // Unlike the record lists, the detail screen here is started for a result, with request
        // code 101.
        startForResult(intent, 101);
    }

    private class CategoryAdapter extends BaseAdapter2<Category, CategoryViewHolder> {
        public CategoryAdapter(List<Category> items) {
            super(items);
        }

        @Override
        protected void bindViewHolder(CategoryViewHolder holder) {
            // An empty key selects the letter tile, coloured from its own title text; every other
            // row shows the icon tile, whose glyph is the string resource mapped to the key in
            // AppUtils.categoryIcons and whose colour comes from the category name.
            if (TextUtils.isEmpty(holder.item.getKey())) {
                holder.thumb.setVisibility(View.GONE);
                holder.thumbAll.setVisibility(View.VISIBLE);
                holder.thumbAll
                        .setBackgroundColor(AdRequestFactory.getTileColor(getHostActivity(),
                                holder.thumbAll.getTitleText()));
            } else {
                holder.thumb.setVisibility(View.VISIBLE);
                holder.thumbAll.setVisibility(View.GONE);

                holder.thumb.setTitleText(getString(AppUtils.categoryIcons
                        .get(holder.item.getKey())));
                holder.thumb.setBackgroundColor(AdRequestFactory.getTileColor(getHostActivity(),
                        holder.item.getName()));
            }

            holder.name.setText(holder.item.getName());
            holder.name.setTag(holder.item.getKey());

            // count is passed twice to getQuantityString: once to pick the plural form and once as
            // the number formatted into it.
            int count = holder.item.getCount();
            holder.thumbText.setText(getResources().getQuantityString(
                    R.plurals.records, count, count));
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_category, parent, false);
            return new CategoryViewHolder(v);
        }
    }

    private class CategoryViewHolder extends BaseViewHolder<Category> {
        public IconRoundedLetterView thumb;

        public RoundedLetterView thumbAll;

        public RobotoTextView name;

        public RobotoTextView thumbText;

        public CategoryViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViews(View itemView) {
            // These ids must exist in list_item_category; text1 is the view whose tag onItemClick
            // reads.
            thumb = (IconRoundedLetterView) itemView
                    .findViewById(R.id.thumb);
            thumbAll = (RoundedLetterView) itemView
                    .findViewById(R.id.thumbAll);
            name = (RobotoTextView) itemView.findViewById(R.id.text1);

            thumbText = (RobotoTextView) itemView.findViewById(R.id.thumbText);
        }
    }
}
