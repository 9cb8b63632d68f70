package com.dorlenix.birdsinfo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androizen.materialdesign.widget.AnimatedExpandableListView;
import com.dorlenix.birdsinfo.adapter.DrawerExpandableAdapter;
import com.dorlenix.birdsinfo.database.DatabaseUpdater;
import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.filter.Language;
import com.dorlenix.birdsinfo.fragments.BaseListFragment;
import com.dorlenix.birdsinfo.fragments.CallListFragment;
import com.dorlenix.birdsinfo.fragments.CategoryListFragment;
import com.dorlenix.birdsinfo.fragments.CheckListFragment;
import com.dorlenix.birdsinfo.fragments.ContributorListFragment;
import com.dorlenix.birdsinfo.fragments.FavoritesFragment;
import com.dorlenix.birdsinfo.fragments.HomeFragment;
import com.dorlenix.birdsinfo.fragments.LocationListFragment;
import com.dorlenix.birdsinfo.fragments.NotificationListFragment;
import com.dorlenix.birdsinfo.fragments.RecordListFragment;
import com.dorlenix.birdsinfo.fragments.SearchMenuFragment;
import com.dorlenix.birdsinfo.fragments.StateListFragment;
import com.dorlenix.birdsinfo.fragments.ToggleListFragment;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.AppUtils;
import com.dorlenix.birdsinfo.model.NavItem;
import com.dorlenix.birdsinfo.model.NavItem.OpenMode;
import com.dorlenix.birdsinfo.model.NavNode;
import com.dorlenix.birdsinfo.service.NotificationSyncJobIntentService;
import com.dorlenix.birdsinfo.service.RecordFactNotificationService;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher and drawer host. Each screen has a number, the position of its drawer NavItem; FRAGMENT
 * items name their fragment class and CALLBACK_ACTIVITY items the activity started for a result.
 * The "drawerTag" extra picks the screen shown first, else home.
 */
public class NavigationActivity extends AppCompatActivity implements DatabaseUpdater.Callback {
    private static final int HOME = 11;

    private DrawerLayout drawerLayout;
    private AnimatedExpandableListView drawerList;
    private DrawerExpandableAdapter drawerAdapter;
    private List<NavNode> drawerGroups = new ArrayList<>();
    private MaterialSearchView searchView;
    private int currentPosition = HOME;
    // New announcements were pulled: the drawer's count and the home screen's badge follow.
    private final BroadcastReceiver announcementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshNotificationCount();
            invalidateOptionsMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        AppPreferences.init(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.nav_drawer_open, R.string.nav_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                refreshDrawerCounts();
            }
        };
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        setupDrawer();
        setupSearchView();

        currentPosition = getIntent().getIntExtra("drawerTag", HOME);
        // The screens read the installed database, so the first one is shown once it is in place.
        new DatabaseUpdater(this).checkForUpdate();
        LocalBroadcastManager.getInstance(this).registerReceiver(announcementReceiver, new IntentFilter("pushNotification"));
        NotificationSyncJobIntentService.enqueueSync(this);
        // The fact alarm is armed from the first start on; one already pending is left as it is.
        if (AppPreferences.getInstance().isRecordFactNotificationOn() && PendingIntent.getService(this, 0,
                new Intent(this, RecordFactNotificationService.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) == null) {
            AppUtils.scheduleFactNotification(this);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(announcementReceiver);
        super.onDestroy();
    }

    @Override
    public void onUpdateStarted(String message) {
        getSupportActionBar().setSubtitle(message);
    }

    @Override
    public void onUpdateFinished() {
        getSupportActionBar().setSubtitle(null);
        showScreen(currentPosition, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra("drawerTag")) {
            showScreen(intent.getIntExtra("drawerTag", HOME), null);
        }
    }

    private NavNode addItem(List<NavNode> list, int icon, int title, int position, OpenMode mode,
                            Class<?> target, String url, int requestCode, boolean hideCount) {
        // DrawerExpandableAdapter shows no count for new-task items, so items without one pass true.
        NavNode node = new NavNode(new NavItem(icon, title, 0, hideCount, position, mode, target, url, requestCode));
        list.add(node);
        return node;
    }

    private void setupDrawer() {
        addItem(drawerGroups, R.string.nav_icon_home, R.string.nav_title_home, HOME, OpenMode.FRAGMENT, HomeFragment.class, "", 0, true);
        NavNode mine = addItem(drawerGroups, R.string.nav_icon_account, R.string.nav_title_my_birding, 18, OpenMode.PARENT, null, "", 0, true);
        addItem(mine.getChildren(), R.string.nav_icon_account, R.string.title_section0, 0, OpenMode.CALLBACK_ACTIVITY, LoginActivity.class, "", 107, true);
        addItem(mine.getChildren(), R.string.nav_icon_heart, R.string.nav_title_favorites, 2, OpenMode.FRAGMENT, FavoritesFragment.class, "", 0, false);
        addItem(mine.getChildren(), R.string.material_icon_check_list, R.string.nav_title_checklists, 17, OpenMode.FRAGMENT, CheckListFragment.class, "", 0, false);
        addItem(mine.getChildren(), R.string.material_icon_location, R.string.nav_title_locations, 4, OpenMode.FRAGMENT, LocationListFragment.class, "", 0, false);
        addItem(mine.getChildren(), R.string.material_icon_bell, R.string.nav_title_notifications, 5, OpenMode.FRAGMENT, NotificationListFragment.class, "", 0, false);
        addItem(drawerGroups, R.string.nav_icon_records, R.string.nav_title_records, 6, OpenMode.FRAGMENT, ToggleListFragment.class, "", 0, false);
        addItem(drawerGroups, R.string.nav_icon_categories, R.string.nav_title_categories, 1, OpenMode.FRAGMENT, CategoryListFragment.class, "", 0, false);
        NavNode threatened = addItem(drawerGroups, R.string.nav_icon_threatened, R.string.nav_title_threatened, 9, OpenMode.PARENT, null, "", 0, true);
        addItem(threatened.getChildren(), R.string.nav_icon_threatened, R.string.nav_title_status_nt, 19, OpenMode.FRAGMENT, RecordListFragment.class, "extra=NT", 0, true);
        addItem(threatened.getChildren(), R.string.nav_icon_threatened, R.string.nav_title_status_vu, 20, OpenMode.FRAGMENT, RecordListFragment.class, "extra=VU", 0, true);
        addItem(threatened.getChildren(), R.string.nav_icon_threatened, R.string.nav_title_status_en, 21, OpenMode.FRAGMENT, RecordListFragment.class, "extra=EN", 0, true);
        addItem(threatened.getChildren(), R.string.nav_icon_threatened, R.string.nav_title_status_cr, 22, OpenMode.FRAGMENT, RecordListFragment.class, "extra=CR", 0, true);
        addItem(drawerGroups, R.string.material_icon_state_records, R.string.nav_title_states, 3, OpenMode.FRAGMENT, StateListFragment.class, "", 0, false);
        NavNode languages = addItem(drawerGroups, R.string.material_icon_language, R.string.nav_title_languages, 8, OpenMode.PARENT, null, "", 0, true);
        for (Language language : Language.values()) {
            int title = getResources().getIdentifier("nav_language_" + language.name().toLowerCase(), "string", getPackageName());
            addItem(languages.getChildren(), R.string.material_icon_language, title, 8, OpenMode.ACTIVITY, LanguageDetailActivity.class, "key=" + language.name(), 0, true);
        }
        addItem(drawerGroups, R.string.material_icon_call, R.string.nav_title_calls, 16, OpenMode.FRAGMENT, CallListFragment.class, "", 0, true);
        addItem(drawerGroups, R.string.material_icon_account_multiple, R.string.nav_title_contributors, 7, OpenMode.FRAGMENT, ContributorListFragment.class, "", 0, false);
        addItem(drawerGroups, R.string.material_icon_id_record, R.string.title_section13, 13, OpenMode.FRAGMENT, SearchMenuFragment.class, "selectedCategory=13", 0, true);
        addItem(drawerGroups, R.string.nav_icon_apps, R.string.nav_title_apps, 14, OpenMode.FRAGMENT, SearchMenuFragment.class, "", 0, true);
        addItem(drawerGroups, R.string.nav_icon_settings, R.string.nav_title_settings, 10, OpenMode.CALLBACK_ACTIVITY, SettingsActivity.class, "", 110, true);

        drawerList = (AnimatedExpandableListView) findViewById(R.id.nav_drawer);
        drawerAdapter = new DrawerExpandableAdapter(this);
        drawerAdapter.setGroups(drawerGroups);
        drawerList.setAdapter(drawerAdapter);
        drawerList.expandGroup(1);
        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                NavNode node = drawerGroups.get(groupPosition);
                // A group with children expands or collapses
                if (!node.getChildren().isEmpty()) {
                    return false;
                }
                openItem(node.getItem());
                return true;
            }
        });
        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                openItem(drawerGroups.get(groupPosition).getChildren().get(childPosition).getItem());
                return true;
            }
        });
    }

    private void setupSearchView() {
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchScreen(query);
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
                searchScreen("");
            }
        });
    }

    private Fragment getShownScreen() {
        return getSupportFragmentManager().findFragmentById(R.id.content_navigation);
    }

    private void searchScreen(String text) {
        if (getShownScreen() instanceof BaseListFragment) {
            ((BaseListFragment) getShownScreen()).search(text);
        }
    }

    /**
     * Extras are given as "key=value" pairs separated by commas.
     */
    private Bundle toBundle(String url) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(url)) {
            for (String param : TextUtils.split(url, ",")) {
                String[] parts = TextUtils.split(param, "=");
                bundle.putString(parts[0], parts[1]);
            }
        }
        return bundle;
    }

    private List<NavItem> getAllItems() {
        List<NavItem> result = new ArrayList<>();
        for (NavNode group : drawerGroups) {
            result.add(group.getItem());
            for (NavNode child : group.getChildren()) {
                result.add(child.getItem());
            }
        }
        return result;
    }

    private NavItem findItem(int position) {
        for (NavItem item : getAllItems()) {
            if (item.getPosition() == position) {
                return item;
            }
        }
        return null;
    }

    private void openItem(NavItem item) {
        if (item.getMode() == OpenMode.ACTIVITY) {
            drawerLayout.closeDrawers();
            Intent intent = new Intent(this, item.getActivityClass());
            intent.putExtras(toBundle(item.getUrl()));
            startActivity(intent);
        } else {
            showScreen(item.getPosition(), null);
        }
    }

    /**
     * Shows screen number position; without args the fragment gets the extras of its NavItem's url.
     */
    public void showScreen(int position, Bundle args) {
        // The user row signs in only while nobody is signed in; home shows the signed-in user.
        if (position == 0 && AppPreferences.getInstance().isLoggedIn()) {
            position = HOME;
        }
        NavItem item = findItem(position);
        if (item == null || item.getActivityClass() == null) {
            item = findItem(HOME);
        }
        drawerLayout.closeDrawers();
        if (item.getMode() == OpenMode.CALLBACK_ACTIVITY) {
            startActivityForResult(new Intent(this, item.getActivityClass()), item.getRequestCode());
            return;
        }
        searchView.closeSearch();
        currentPosition = item.getPosition();
        Fragment fragment = Fragment.instantiate(this, item.getActivityClass().getName(),
                args != null ? args : toBundle(item.getUrl()));
        getSupportFragmentManager().beginTransaction().replace(R.id.content_navigation, fragment)
                .commitAllowingStateLoss();
        getSupportActionBar().setTitle(item.getTitleRes());
    }

    private int countFor(int position) {
        RecordDatabase database = RecordDatabase.getInstance(this);
        switch (position) {
            case 1:
                return AppPreferences.getInstance().getCategoryCount();
            case 2:
                return database.countFavorites();
            case 3:
                return AppPreferences.getInstance().getStateCount();
            case 4:
                return database.getAllHotspots().size();
            case 5:
                return database.getNewHotlistCount();
            case 6:
                return AppPreferences.getInstance().getRecordCount();
            case 7:
                return AppPreferences.getInstance().getContributorCount();
            case 17:
                return database.getChecklists().size();
            default:
                return 0;
        }
    }

    public void refreshDrawerCounts() {
        for (NavItem item : getAllItems()) {
            item.setCount(countFor(item.getPosition()));
        }
        drawerAdapter.notifyDataSetChanged();
    }

    public void refreshNotificationCount() {
        findItem(5).setCount(countFor(5));
        drawerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getShownScreen();
        if (requestCode == 100 && resultCode == RESULT_OK && fragment instanceof FavoritesFragment) {
            ((FavoritesFragment) fragment).removeItem(data.getStringExtra("removeRecordId"));
        } else if (requestCode == 107) {
            if (fragment instanceof HomeFragment) {
                ((HomeFragment) fragment).refreshUser();
            }
            // the drawer's user row
            drawerAdapter.notifyDataSetChanged();
        } else if (requestCode == 109 && resultCode == RESULT_OK && fragment instanceof LocationListFragment) {
            ((LocationListFragment) fragment).removeLocation(data.getStringExtra("removeLocationId"));
        } else if (requestCode == 110 && resultCode == RESULT_OK && fragment instanceof BaseListFragment) {
            ((BaseListFragment) fragment).reloadItems();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        searchView.setMenuItem(menu.findItem(R.id.action_search));
        return true;
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else if (currentPosition != HOME) {
            showScreen(HOME, null);
        } else {
            super.onBackPressed();
        }
    }
}
