/*
 * Builds a short menu of link cards whose content depends on the selectedCategory argument.
 * Category "13" gives an ID record wizard and two web links; any other value gives entries for six
 * companion apps. bindViewHolder draws each card with either a drawable icon or an icon-font
 * glyph, depending on the item's open mode. onItemClick acts on the same mode: ACTIVITY starts an
 * in-app screen with extras parsed from the url field, BROWSER opens the url, and EXTERNAL
 * launches another installed app found in appPackages. loadItems reads selectedCategory and
 * onItemClick reads appPackages, and onCreate fills both.
 */
package com.dorlenix.birdsinfo.fragments;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.androizen.materialdesign.widget.font.MaterialDesignIconsTextView;
import com.androizen.materialdesign.widget.font.RobotoTextView;
import com.dorlenix.birdsinfo.IdRecordWizardActivity;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.model.FilterItem;
import com.dorlenix.birdsinfo.model.NavItem;
import com.dorlenix.birdsinfo.helpers.AlertDialogs;

import common.base.app.util.AdRequestFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchMenuFragment extends BaseListFragment<FilterItem> {

    /**
     * Stays empty unless the fragment arguments carry "selectedCategory". Only the value "13",
     * compared ignoring case, switches loadItems to the contribute menu.
     */
    protected String selectedCategory = "";
    /**
     * Maps a menu position to the string resource ids of an app's package name and launcher
     * activity name. onCreate fills it, and onItemClick reads it for EXTERNAL items.
     */
    private Map<Integer, Pair<Integer, Integer>> appPackages = new HashMap<>();

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hidden and disabled, matching showsSearchBar returning false.
        menu.findItem(R.id.action_search).setVisible(false).setEnabled(false);
    }

    /**
     * Gives the glyph text size in sp for a NavItem size: LARGE gives 82, SMALL gives 78, and
     * anything else, including null, gives 80.
     */
    private int iconSizeFor(NavItem.Size size) {
        if (size == NavItem.Size.LARGE) {
            return 82;
        }
        else if (size == NavItem.Size.SMALL) {
            return 78;
        }
        else {
            return 80;
        }
    }

    /**
     * Holds both an icon-font glyph view (image) and a drawable icon inside iconContainer.
     * bindViewHolder shows one of them and hides the other.
     */
    private class SearchViewHolder extends BaseViewHolder<FilterItem> {
        public RobotoTextView text1;
        public RobotoTextView text2;
        public RobotoTextView counter;
        public MaterialDesignIconsTextView image;
        public View iconContainer;
        public ImageView icon;

        public SearchViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View v) {
            image = (MaterialDesignIconsTextView)v.findViewById(R.id.image);
            iconContainer = v.findViewById(R.id.icon_container);
            icon = (ImageView)v.findViewById(R.id.icon);
            text1 = (RobotoTextView)v.findViewById(R.id.text1);
            text2 = (RobotoTextView)v.findViewById(R.id.text2);
            counter = (RobotoTextView)v.findViewById(R.id.counter);
        }
    }

    /**
     * Starts the named launcher activity of another package directly, through an explicit
     * component. If no such activity exists, a yes/no dialog names the app and, on confirmation,
     * opens its market details page. If no app handles market links either, the tap does nothing.
     */
    private void launchApp(final String packageName, String activityName, final String appName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(packageName,activityName));
        // NEW_TASK starts the other app's activity in a task of its own instead of stacking it on
        // this app's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            AlertDialogs.showYesNo(getContext(), getString(R.string.confirm_missing_app_title, appName),
                    getString(R.string.confirm_install_app, appName),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Uri uri = Uri.parse(String.format("market://details?id=%s", packageName));
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(goToMarket);
                            }
                            catch (ActivityNotFoundException e1) {
                                // not much we can do
                            }
                        }
                    });
        }
    }

    /**
     * Builds the item list fresh from selectedCategory on each call, without reading any stored
     * data. The order of the adds here is the order onItemClick indexes by position.
     */
    @Override
    public List<FilterItem> loadItems() {
        List<FilterItem> result = new ArrayList<>();
        if (String.valueOf(13).equalsIgnoreCase(selectedCategory)) {
            // The only ACTIVITY item. It opens IdRecordWizardActivity with an empty url, so
            // onItemClick adds no extras. It is also the only item given an explicit size, SMALL,
            // which bindViewHolder turns into a 78 sp glyph.
            NavItem contribute1 = new NavItem(
                    R.string.material_icon_id_record,
                    NavItem.Size.SMALL,
                    R.string.title_section13,
                    0,
                    true,
                    13,
                    NavItem.OpenMode.ACTIVITY,
                    IdRecordWizardActivity.class,
                    "");
            result.add(new FilterItem(R.drawable.search_purple, R.string.desc_search1, contribute1));

            // BROWSER items pass no activity class and an address taken from string resources. For
            // them, onItemClick hands getUrl to AdRequestFactory.openUrl.
            final NavItem social1 = new NavItem(
                    R.string.material_icon_facebook,
                    R.string.title_section15,
                    0,
                    true,
                    15,
                    NavItem.OpenMode.BROWSER,
                    null,
                    getString(R.string.app_fb_group));
            result.add(new FilterItem(R.drawable.search_cyan, R.string.desc_search2, social1));

            final NavItem social2 = new NavItem(
                    R.string.material_icon_youtube,
                    R.string.title_section24,
                    0,
                    true,
                    12,
                    NavItem.OpenMode.BROWSER,
                    null,
                    getString(R.string.youtube_channel));
            result.add(new FilterItem(R.drawable.search_red, R.string.desc_search10, social2));
        }
        else {
            // Each EXTERNAL entry passes a launcher drawable rather than an icon-font string, and
            // bindViewHolder draws it inside iconContainer. The numbers 54 to 59 given to these
            // entries are also keys in appPackages, through which onItemClick finds the package to
            // launch.
            NavItem butterfliesApp = new NavItem(
                    R.drawable.ic_launcher_butterflies,
                    R.string.butterflies_app_title,
                    0,
                    true,
                    54,
                    NavItem.OpenMode.EXTERNAL,
                    null,
                    "");
            result.add(new FilterItem(R.drawable.search_red, R.string.butterflies_app_desc, butterfliesApp));

            NavItem flowersApp = new NavItem(
                    R.drawable.ic_launcher_flowers,
                    R.string.flowers_app_title,
                    0,
                    true,
                    55,
                    NavItem.OpenMode.EXTERNAL,
                    null,
                    "");
            result.add(new FilterItem(R.drawable.search_red, R.string.flowers_app_desc, flowersApp));

            NavItem mammalsApp = new NavItem(
                    R.drawable.ic_launcher_mammals,
                    R.string.mammals_app_title,
                    0,
                    true,
                    59,
                    NavItem.OpenMode.EXTERNAL,
                    null,
                    "");
            result.add(new FilterItem(R.drawable.search_red, R.string.mammals_app_desc, mammalsApp));

            NavItem snakesApp = new NavItem(
                    R.drawable.ic_launcher_snakes,
                    R.string.snakes_app_title,
                    0,
                    true,
                    57,
                    NavItem.OpenMode.EXTERNAL,
                    null,
                    "");
            result.add(new FilterItem(R.drawable.search_red, R.string.snakes_app_desc, snakesApp));

            NavItem frogsApp = new NavItem(
                    R.drawable.ic_launcher_frogs,
                    R.string.frogs_app_title,
                    0,
                    true,
                    58,
                    NavItem.OpenMode.EXTERNAL,
                    null,
                    "");
            result.add(new FilterItem(R.drawable.search_red, R.string.frogs_app_desc, frogsApp));

            NavItem wlsApp = new NavItem(
                    R.drawable.ic_launcher_wls,
                    R.string.wls_app_title,
                    0,
                    true,
                    56,
                    NavItem.OpenMode.EXTERNAL,
                    null,
                    "");
            result.add(new FilterItem(R.drawable.search_red, R.string.wls_app_desc, wlsApp));
        }
        return result;
    }

    private class SearchAdapter extends BaseAdapter2<FilterItem, SearchViewHolder> {

        public SearchAdapter(List<FilterItem> items) {
            super(items);
        }

        @Override
        public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_search_menu, parent, false);
            SearchViewHolder holder = new SearchViewHolder(view);
            return holder;
        }

        @Override
        protected void bindViewHolder(SearchViewHolder holder) {
            NavItem navItem = holder.item.getTarget();
            // getIconRes is used as a drawable for EXTERNAL items and as an icon-font string for
            // ACTIVITY and BROWSER items, matching what loadItems passes. Holders are reused, so
            // each branch sets the visibility of both the glyph and the icon container.
            if (navItem.getMode() == NavItem.OpenMode.EXTERNAL) {
                holder.image.setVisibility(View.GONE);
                holder.iconContainer.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(navItem.getIconRes());
                holder.iconContainer.setBackgroundResource(holder.item.getBackgroundRes());
            }
            else if (navItem.getMode() == NavItem.OpenMode.ACTIVITY ||
                    navItem.getMode() == NavItem.OpenMode.BROWSER) {
                holder.image.setVisibility(View.VISIBLE);
                holder.iconContainer.setVisibility(View.GONE);
                holder.image.setText(navItem.getIconRes());
                holder.image.setBackgroundResource(holder.item.getBackgroundRes());
                // SMALL gives 78 sp, so the wizard glyph renders slightly smaller than the default
                // of 80.
                holder.image.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSizeFor(navItem.getSize()));
            }
            // text2 shows a string resource while the background takes a drawable, so
            // getDescriptionRes and getBackgroundRes must hold those types, as passed to FilterItem
            // in loadItems.
            holder.text1.setText(holder.item.getTarget().getTitleRes());
            holder.text2.setText(holder.item.getDescriptionRes());
            // None of the items built here uses the counter, so it is hidden on every row.
            holder.counter.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // items holds what loadItems built, so position follows the same order.
        FilterItem item = items.get(position);
        NavItem navItem = item.getTarget();
        if (navItem.getMode() == NavItem.OpenMode.ACTIVITY) {
            Intent intent = new Intent(getContext(), navItem.getActivityClass());
            // extras are given as "key=value" pairs separated by commas
            if (!TextUtils.isEmpty(navItem.getUrl())) {
                // For example, a url of "a=1,b=2" adds the string extras a="1" and b="2". Each
                // comma-separated piece must contain an '=' so that parts has a value at index 1.
                String[] params = TextUtils.split(navItem.getUrl(), ",");
                for (String param: params) {
                    String[] parts = TextUtils.split(param, "=");
                    intent.putExtra(parts[0], parts[1]);
                }
            }
            openActivity(intent);
        }
        else if (navItem.getMode() == NavItem.OpenMode.BROWSER) {
            // Web links are opened with the item's url through the shared helper, not by an intent
            // built here.
            AdRequestFactory.openUrl(getContext(), navItem.getUrl());
        }
        else if (navItem.getMode() == NavItem.OpenMode.EXTERNAL) {
            awaitingResult = false;
            Pair<Integer,Integer> pair = appPackages.get(navItem.getPosition());
            // A position with no entry in appPackages is ignored, and the tap does nothing.
            if (pair != null) {
                // The two resource ids in the pair are resolved here to the package and activity
                // names. The item title supplies the app name used in the missing-app dialog.
                launchApp(getString(pair.first), getString(pair.second), getString(navItem.getTitleRes()));
            }
        }
    }

    @Override
    public boolean showsBackButton() { return false; }

    @Override
    protected boolean showsSearchBar() {
        return false;
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        // The adapter is built on the same items list that onItemClick indexes.
        return new SearchAdapter(items);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        selectedCategory = "";
        // Without the argument, the category stays empty, which gives the companion-app list.
        if (getArguments() != null && getArguments().containsKey("selectedCategory")) {
            selectedCategory = getArguments().getString("selectedCategory");
        }
        // Keys are menu positions, and each value pairs the app's package-name string with its
        // launcher-activity string.
        appPackages.put(51, new Pair<>(R.string.quiz_app_package, R.string.quiz_app_launcher));
        appPackages.put(52, new Pair<>(R.string.birdingspots_app_package, R.string.birdingspots_app_launcher));
        appPackages.put(53, new Pair<>(R.string.birds_app_package, R.string.birds_app_launcher));
        appPackages.put(54, new Pair<>(R.string.butterflies_app_package, R.string.butterflies_app_launcher));
        appPackages.put(55, new Pair<>(R.string.flowers_app_package, R.string.flowers_app_launcher));
        appPackages.put(57, new Pair<>(R.string.snakes_app_package, R.string.snakes_app_launcher));
        appPackages.put(58, new Pair<>(R.string.frogs_app_package, R.string.frogs_app_launcher));
        appPackages.put(56, new Pair<>(R.string.wls_app_package, R.string.wls_app_launcher));
        appPackages.put(59, new Pair<>(R.string.mammals_app_package, R.string.mammals_app_launcher));


    }

}
