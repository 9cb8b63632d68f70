/*
 * Shows a LanguageListFragment of bird names in the language named by the "key" extra, with a
 * MaterialSearchView that forwards submitted queries to that fragment. onCreate reads the extras,
 * turns a non-empty name into a Language, sets up the search view, then creates the fragment and
 * posts its transaction through a Handler. Back first closes an open search. Otherwise, when the
 * activity was launched with "called_from_widget", it opens NavigationActivity and finishes; if
 * not, it goes back normally.
 */
package com.dorlenix.birdsinfo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorlenix.birdsinfo.filter.Language;
import com.dorlenix.birdsinfo.fragments.LanguageListFragment;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.AppUtils;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

public class LanguageDetailActivity extends AppCompatActivity {

  /**
   * Posting to the handler defers the fragment replace until the current call has returned. The
   * handler is created in onCreate before setupFragment calls this.
   */
  public void showFragment(Fragment fragment) {
    ShowFragmentTask task = new ShowFragmentTask(fragment);

    handler.post(task);
  }

  /**
   * Queries that arrive before setupFragment has assigned the fragment are dropped.
   */
  private void searchFragment(String text) {
    if (fragment != null) {
      fragment.search(text);
    }
  }

  /**
   * Fragment.instantiate builds the fragment through its public no-argument constructor.
   */
  private LanguageListFragment createFragment() {
    return (LanguageListFragment) Fragment.instantiate(this, LanguageListFragment.class
        .getName());
  }

  private void setupSearchView() {
    searchView = (MaterialSearchView) findViewById(R.id.search_view);
    searchView.setCursorDrawable(R.drawable.searchview_cursor);
    searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        // Only a submitted query searches, and typing does not.
        searchFragment(query);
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

      @Override
      public void onSearchViewClosed() {
        // Closing sends an empty query to the fragment.
        searchFragment("");
      }
    });
    // search action on the keyboard, without the fullscreen extract UI
    EditText searchTextView = (EditText) searchView.findViewById(R.id.searchTextView);
    searchTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
  }

  private void setupFragment() {
    // create the language names list fragment
    fragment = createFragment();
    // Without a usable "key" extra, the default language is passed.
    if (language != null) {
      // pass the selected language
      Bundle bundle = new Bundle();
      // The fragment receives the language's name() under the "language" argument key.
      bundle.putString("language", language.name());
      fragment.setArguments(bundle);
    }
    showFragment(fragment);

    // activity actionbar options
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    // Example: a display name of "Spanish" gives the title "Spanish Names".
    getSupportActionBar().setTitle(String.format("%s Names", language.getDisplayName()));
  }

  @Override
  public void onBackPressed() {
    // While the search view is open, back only closes it and the activity stays.
    if (searchView.isSearchOpen()) {
      searchView.closeSearch();
    } else {
      // From a widget, the activity starts NavigationActivity and finishes, rather than returning
      // to whatever launched it.
      if (calledFromWidget) {
        // go back to app
        Intent intent = new Intent(this, NavigationActivity.class);
        startActivity(intent);
        finish();
      } else {
        super.onBackPressed();

      }
      // The finish transition runs in both branches, but not when back only closed the search.
      AppUtils.finishTransition(this);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_language_detail);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Created on the main thread, so the fragment transactions posted to it also run there.
    handler = new Handler();

    AppPreferences.init(this);

    Intent intent = getIntent();
    String name = intent.getStringExtra("key");
    calledFromWidget = intent.getBooleanExtra("called_from_widget", false);

    // A missing or empty "key" keeps the default language from the field initializer.
    if (!TextUtils.isEmpty(name)) {
      language = Language.fromName(name);
    }

    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
    }
    // searchView has to be assigned here because onCreateOptionsMenu later calls setMenuItem on
    // it.
    setupSearchView();
    setupFragment();

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu, menu);
    MenuItem item = menu.findItem(R.id.action_search);
    // Links the action_search menu item to the search view, so tapping it opens the search view.
    searchView.setMenuItem(item);

    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }


    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  private class ShowFragmentTask implements Runnable {
    private Fragment fragment;

    public ShowFragmentTask(Fragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public void run() {
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      // Replace removes any fragment already in content_navigation before adding this one.
      ft.replace(R.id.content_navigation, fragment);
      ft.commit();
    }
  }

  private Toolbar toolbar;
  private LanguageListFragment fragment;
  private MaterialSearchView searchView;
  /**
   * Used whenever the intent supplies no language name.
   */
  private Language language = Language.getDefault();
  private boolean calledFromWidget = false;
  private Handler handler;

}
