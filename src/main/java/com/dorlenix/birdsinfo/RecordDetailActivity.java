/*
 * Shows the detail screen for one bird record. onCreate looks the record up from the launching
 * intent, by name first and otherwise by id. bindRecord then fills the header, the info rows, the
 * favorite state and a two-tab pager, and loads the asset thumbnail whose palette colors the
 * toolbar, tabs and background. As the app bar collapses, onOffsetChanged turns the scroll
 * position into a fraction that fades the title block out and the toolbar in. The floating menu
 * toggles the favorite, opens the record's web page or shares a PNG snapshot of the info block. On
 * exit the screen reopens navigation, reports a removed favorite to the caller, or goes back
 * normally.
 */
package com.dorlenix.birdsinfo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import common.base.app.util.AdRequestFactory;

import com.androizen.materialdesign.widget.font.MaterialDesignIconsTextView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.fragments.GalleryFragment;
import com.dorlenix.birdsinfo.fragments.RecordInfoFragment;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.AppUtils;
import com.dorlenix.birdsinfo.helpers.BitmapUtils;
import com.dorlenix.birdsinfo.model.Category;
import com.dorlenix.birdsinfo.model.SearchCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RecordDetailActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Stays null when the intent's name or id lookup returns nothing. bindRecord and the
     * floating-menu handler both return early in that case.
     */
    private SearchCriteria record;
    protected RecordDatabase database;
    /**
     * Background built from the thumbnail by BitmapUtils. It stays null if that step throws.
     */
    private Bitmap headerBitmap;
    /**
     * The start values match the screen at creation: setupToolbar hides the toolbar and the title
     * block is shown. Because of this, the fade helpers only animate when a threshold is actually
     * crossed.
     */
    private boolean toolbarVisible = false;
    private boolean titleVisible = true;
    /**
     * Read from the "called_from_widget" extra. When true, back opens NavigationActivity instead
     * of returning through the stack.
     */
    private boolean calledFromWidget = false;
    /**
     * Becomes true when a favorite is removed while a caller is set, and false again if it is
     * re-added. When true, back returns the record id to the caller.
     */
    private boolean removeOnExit = false;
    /**
     * Loaded from the database's favorite ids in bindRecord and flipped on each favorite tap, so
     * the button's icon and label always follow it.
     */
    private boolean isFavorite;

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private TextView headerRecordName;
    private ImageView headerPicture;
    private ImageView headerLogo;
    private AppBarLayout appBar;
    private LinearLayout titleContainer;
    private FloatingActionMenu floatMenu;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private CoordinatorLayout coordinator;
    private LinearLayout contentContainer;
    private TextView recordName;
    private ImageView recordIcon;
    private TextView scientificName;
    private TextView extinctionRiskText;
    private ImageView extinctionRiskIcon;
    private TextView populationText;
    private ImageView populationIcon;
    private TextView categoryText;
    private MaterialDesignIconsTextView categoryIcon;

    /**
     * Only whether it is null matters here: a non-null caller lets removeOnExit be set and
     * reported on back.
     */
    private String caller;


    /**
     * Must run after setContentView and before setupToolbar and bindRecord, which use these fields
     * directly without null checks.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        headerRecordName = (TextView) findViewById(R.id.txtRecordName);
        titleContainer = (LinearLayout) findViewById(R.id.title_container);
        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        headerPicture = (ImageView) findViewById(R.id.header_picture);
        headerLogo = (ImageView) findViewById(R.id.header_logo);
        floatMenu = (FloatingActionMenu) findViewById(R.id.float_menu);
        tabLayout = (TabLayout) findViewById(R.id.materialup_tabs);
        viewPager = (ViewPager) findViewById(R.id.materialup_viewpager);
        coordinator = (CoordinatorLayout) findViewById(R.id.content);
        contentContainer = (LinearLayout) findViewById(R.id.widget_contents);
        recordName = (TextView) findViewById(R.id.tvRecordName);
        recordIcon = (ImageView) findViewById(R.id.ivRecordIcon);
        scientificName = (TextView) findViewById(R.id.tvScientificName);
        extinctionRiskText = (TextView) findViewById(R.id.tvExtinctionRisk);
        extinctionRiskIcon = (ImageView) findViewById(R.id.ivExtinctionRisk);
        populationText = (TextView) findViewById(R.id.tvPopulation);
        populationIcon = (ImageView) findViewById(R.id.ivPopulation);
        categoryText = (TextView) findViewById(R.id.tvCategory);
        categoryIcon = (MaterialDesignIconsTextView) findViewById(R.id.ivCategory);

    }

    /**
     * Renders the view into a new ARGB bitmap of its current size. The background drawable is
     * painted first and the view draws over it, so the snapshot matches the screen. The view must
     * already be laid out, because Bitmap.createBitmap rejects a zero width or height.
     */
    private Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(c);
        } else {
            c.drawColor(Color.TRANSPARENT);
        }
        view.draw(c);
        return bitmap;
    }

    /**
     * Tries the vibrant swatch, then muted, then dominant. Any of them can be absent for a given
     * image, so the result may still be null, and the palette callback then falls back to
     * colorPrimary.
     */
    private Palette.Swatch pickSwatch(Palette palette) {
        Palette.Swatch swatch = palette.getVibrantSwatch();
        if (swatch == null) {
            swatch = palette.getMutedSwatch();
            if (swatch == null) {
                swatch = palette.getDominantSwatch();
            }
        }
        return swatch;
    }

    /**
     * Hides the title block once the bar is at least 30% collapsed and shows it again below that.
     * titleVisible makes each threshold crossing animate only once. Example: a fraction of 0.45
     * fades the block out, and a later 0.2 fades it back in.
     */
    private void fadeTitleContainer(float percentage) {
        if (percentage >= 0.3f) {
            if (titleVisible) {
                fadeView(titleContainer, 200, View.INVISIBLE);
                titleVisible = false;
            }
        } else {
            if (!titleVisible) {
                fadeView(titleContainer, 200, View.VISIBLE);
                titleVisible = true;
            }
        }
    }

    /**
     * Same pattern with a 90% threshold, so the toolbar fades in only when the bar is nearly
     * collapsed. Between 0.3 and 0.9, neither the title block nor the toolbar is faded in.
     */
    private void fadeToolbar(float percentage) {
        if (percentage >= 0.9f) {
            if (!toolbarVisible) {
                fadeView(toolbar, 200, View.VISIBLE);
                toolbarVisible = true;
            }
        } else {
            if (toolbarVisible) {
                fadeView(toolbar, 200, View.INVISIBLE);
                toolbarVisible = false;
            }
        }
    }

    /**
     * Sends the back arrow through onBackPressed so it gets the same exit handling, and starts the
     * toolbar hidden to match toolbarVisible being false.
     */
    private void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back_inverted);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setVisibility(View.INVISIBLE);
    }

    /**
     * Writes a PNG of the info block into the external cache dir, named after the sanitized record
     * name, and offers it through a share chooser. Any exception is only logged, and no chooser
     * appears. It is reached only after the handler's record null check.
     */
    private void shareProfile() {
        // Take screenshot of the widget contents
        final Bitmap snapshot = captureView(contentContainer);

        try {
            // Prepare file for sharing
            File outputDir = getExternalCacheDir();
            File outputFile = new File(outputDir, String.format("%s.png", AppUtils.sanitizeFileName(record.getName())));
            try (FileOutputStream stream = new FileOutputStream(outputFile)) {
                snapshot.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
            }
            // Makes the file readable by all, which the plain file Uri used below Android N
            // depends on for other apps to open it.
            outputFile.setReadable(true, false);
            // Create share intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            Uri uri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                uri = Uri.fromFile(outputFile);
            } else {
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", outputFile);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/png");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_profile_with)));
        } catch (Exception e) {
            Log.e("RecordDetail", "share profile error", e);
        }

    }

    /**
     * Animates alpha only. setFillAfter keeps the end alpha after the 0→1 or 1→0 run, and the
     * view's visibility property is left unchanged. Any visibility value other than VISIBLE fades
     * out.
     */
    public static void fadeView(View view, long duration, int visibility) {
        AlphaAnimation animation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0.0f, 1.0f)
                : new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * The menu toggle listener is installed before the null check, so the menu still opens and
     * closes without a record. Everything after the check needs one.
     */
    private void bindRecord() {
        floatMenu = (FloatingActionMenu) findViewById(R.id.float_menu);
        floatMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                floatMenu.getMenuIconView().setImageResource(opened ? R.drawable.ic_action_navigation_expand_more : R.drawable.ic_action_navigation_expand_less);
            }
        });
        floatMenu.setIconAnimated(false);
        floatMenu.setClosedOnTouchOutside(true);
        if (record == null) {
            return;
        }

        // Bind record info
        headerRecordName.setText(record.getName());
        recordName.setText(record.getName());
        toolbarTitle.setText(record.getName());
        scientificName.setText(record.getScientificName());
        extinctionRiskText.setText(record.getConservationStatus().getLabel());
        extinctionRiskIcon.setImageResource(record.getConservationStatus().getDetailsIconRes());
        populationText.setText(record.getPopulationTrend().getLabel());
        populationIcon.setImageResource(record.getPopulationTrend().getIconRes());
        // Both lookups are dereferenced directly. Each record's category id must map to a category
        // whose key is in AppUtils.categoryIcons.
        Category category = database.getCategory(record.getCategoryId());
        categoryText.setText(category.getName());
        categoryIcon.setText(AppUtils.categoryIcons.get(category.getKey()));

        // Setup view pager
        RecordTabsAdapter adapter = new RecordTabsAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        FloatingActionButton btnFavorite = (FloatingActionButton) findViewById(R.id.float_menu_item1);
        FloatingActionButton btnWebPage = (FloatingActionButton) findViewById(R.id.float_menu_item4);

        // Membership is checked against the list of record id strings, so the id must match
        // exactly.
        List<String> favorites = database.getFavoriteIds();
        isFavorite = favorites.contains(record.getRecordId());
        btnFavorite.setImageResource(isFavorite ? R.drawable.ic_action_favorite_blue : R.drawable.ic_action_favorite_outline_blue);
        btnFavorite.setLabelText(getString(isFavorite ? R.string.menu_remove : R.string.menu_add));
        // The web-page action is hidden when the record has no URL, so it cannot be tapped with an
        // empty one.
        btnWebPage.setVisibility(TextUtils.isEmpty(record.getFullUrl()) ? View.GONE : View.VISIBLE);

        // Load header image
        String thumbnailPath = String.format("file:///android_asset/thumbnails/%s.jpg", record.getThumbnailName());
        BitmapTypeRequest<Uri> request = Glide.with(this).load(Uri.parse(thumbnailPath)).asBitmap();
        request.format(DecodeFormat.PREFER_ARGB_8888);
        request.into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // Set background color for ToolBar & TabLayout
                Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        // Runs once palette generation finishes in the background. The same color
                        // is used for the toolbar, the tabs and the coordinator.
                        Palette.Swatch swatch = pickSwatch(palette);
                        ColorDrawable background;
                        if (swatch == null) {
                            background = new ColorDrawable(ContextCompat.getColor(RecordDetailActivity.this, R.color.colorPrimary));
                        } else {
                            background = new ColorDrawable(swatch.getRgb());
                        }
                        toolbar.setBackground(background);
                        tabLayout.setBackground(background);
                        coordinator.setBackgroundColor(background.getColor());
                    }
                });

                // If building the header background throws, the header picture is left empty,
                // while the logo and the info icon below still get the raw thumbnail.
                try {
                    headerBitmap = BitmapUtils.createBackground(RecordDetailActivity.this, resource);
                    headerPicture.setImageBitmap(headerBitmap);
                } catch (Exception e) {

                }
                headerLogo.setImageBitmap(resource);
                recordIcon.setImageBitmap(resource);
            }
        });
    }

    @Keep
    public void OnFloatingActionButtonClick(View view) {
        // Without a record there is nothing to add, open or share: the menu only closes.
        if (record == null) {
            floatMenu.close(true);
            return;
        }
        switch (view.getId()) {
            case R.id.float_menu_item1:
                // Add to/Remove from favorites
                if (isFavorite) {
                    database.removeFavorite(record.getRecordId());
                    Snackbar.make(viewPager, getString(R.string.success_remove, record.getName()), Snackbar.LENGTH_LONG).show();
                    FloatingActionButton btnFavorite = (FloatingActionButton) view;
                    btnFavorite.setImageResource(R.drawable.ic_action_favorite_outline_blue);
                    btnFavorite.setLabelText(getString(R.string.menu_add));
                    isFavorite = false;

                    // Only a screen opened with a caller reports the removal on back. Re-adding
                    // the favorite in the other branch clears the flag again.
                    if (caller != null) {
                        removeOnExit = true;
                    }
                } else {
                    database.addFavorite(record.getRecordId());
                    Snackbar.make(viewPager, getString(R.string.success_add, record.getName()), Snackbar.LENGTH_LONG).show();
                    FloatingActionButton btnFavorite = (FloatingActionButton) view;
                    btnFavorite.setImageResource(R.drawable.ic_action_favorite_blue);
                    btnFavorite.setLabelText(getString(R.string.menu_remove));
                    isFavorite = true;

                    if (caller != null) {
                        removeOnExit = false;
                    }
                }
                break;
            case R.id.float_menu_item4:
                AdRequestFactory.openUrl(this, record.getFullUrl());
                break;
            case R.id.float_menu_item5:
                // Share
                shareProfile();
                break;
        }
        floatMenu.close(true);
    }

    // appBar offset changed listener
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        float percentage = (float) Math.abs(verticalOffset) / (float) appBarLayout.getTotalScrollRange();
        fadeTitleContainer(percentage);
        fadeToolbar(percentage);
    }

    @Override
    public void onBackPressed() {
        if (floatMenu.isOpened()) {
            floatMenu.close(true);
        } else {
            if (calledFromWidget) {
                startActivity(new Intent(this, NavigationActivity.class));
                finish();
            } else if (caller != null && removeOnExit) {
                Intent backIntent = new Intent();
                backIntent.putExtra("removeRecordId", record.getRecordId());
                setResult(RESULT_OK, backIntent);
                finish();
            } else {
                super.onBackPressed();
            }
            AppUtils.finishTransition(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_detail);
        initViews();
        AppPreferences.init(this);
        database = RecordDatabase.getInstance(this);
        Intent intent = getIntent();
        String recordId = intent.getStringExtra("key");
        String recordName = intent.getStringExtra("name");
        caller = intent.getStringExtra("caller");
        calledFromWidget = intent.getBooleanExtra("called_from_widget", false);
        // A "name" extra takes precedence over "key". With neither present, a fixed default id is
        // used.
        if (recordName != null) {
            record = database.getRecordByName(recordName);
        } else {
            if (recordId == null) {
                recordId = "17";
            }
            record = database.getRecordById(recordId);
        }
        appBar.addOnOffsetChangedListener(this);
        setupToolbar();
        bindRecord();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While this screen is showing, the hardware volume keys adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Both tab fragments are built once in the constructor, and getItem returns those same
     * instances. The pager therefore always has two tabs, info first and photos second.
     */
    private class RecordTabsAdapter extends FragmentPagerAdapter {
        private List<Pair<String, Fragment>> tabs = new ArrayList<Pair<String, Fragment>>();

        RecordTabsAdapter(FragmentManager fm) {
            super(fm);
            tabs.add(new Pair<String, Fragment>(getString(R.string.tab_info), createTabFragment(RecordInfoFragment.class)));
            tabs.add(new Pair<String, Fragment>(getString(R.string.tab_photos), createTabFragment(GalleryFragment.class)));
        }

        /**
         * Each fragment gets the record id as "key" and its video id as "extra". Without a record,
         * both are empty strings.
         */
        private Fragment createTabFragment(Class<?> fragmentClass) {
            Fragment fragment = Fragment.instantiate(RecordDetailActivity.this, fragmentClass.getName());
            Bundle bundle = new Bundle();
            bundle.putString("key", record == null ? "" : record.getRecordId());
            bundle.putString("extra", record == null ? "" : record.getVideoId());
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).first;
        }

        @Override
        public Fragment getItem(int position) {
            return tabs.get(position).second;
        }
    }
}
