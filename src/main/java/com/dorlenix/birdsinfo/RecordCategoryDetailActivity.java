/*
 * Shows one category's records, or all records when no category key is given, in a list fragment
 * under a toolbar with a search view. onCreate resolves the key, sets the toolbar title from the
 * category looked up in RecordDatabase, connects the search view to the fragment and then installs
 * the fragment with the key as its "selectedCategory" argument. onCreateOptionsMenu attaches the
 * search view to the menu's search item. Back and up both close an open search before leaving the
 * screen.
 */
package com.dorlenix.birdsinfo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.fragments.ToggleListFragment;
import com.dorlenix.birdsinfo.model.Category;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

/**
 * The records of the category whose id is the "key" extra ("" for all records). Submitted searches
 * filter the list.
 */
public class RecordCategoryDetailActivity extends AppCompatActivity {
    private ToggleListFragment fragment;
    private MaterialSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_category_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra becomes "", so the fragment always gets a non-null category argument and
        // takes the all-records case.
        String key = getIntent().getStringExtra("key");
        if (key == null) {
            key = "";
        }
        // The database is queried only for a non-empty key. An unknown key also yields null and so
        // falls back to the same generic section title as "".
        Category category = TextUtils.isEmpty(key) ? null : RecordDatabase.getInstance(this).getCategory(key);
        if (category != null) {
            getSupportActionBar().setTitle(category.getName());
        } else {
            getSupportActionBar().setTitle(R.string.title_section1);
        }

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        // Only submitted queries reach the fragment; text changes are not forwarded, so the list
        // is not filtered while typing.
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                fragment.search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
            }

            // Closing the search passes "" to the fragment so the full list comes back.
            @Override
            public void onSearchViewClosed() {
                fragment.search("");
            }
        });

        // The listeners above read this field, but they only run on user input, after this
        // assignment has happened.
        fragment = new ToggleListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("selectedCategory", key);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.category_content, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // The menu is built after onCreate, so the search view can only be given its menu item
        // here, once the menu has been inflated.
        searchView.setMenuItem(menu.findItem(R.id.action_search));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is routed through onBackPressed so that it also closes an open search first.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open search view is closed first
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }
}
