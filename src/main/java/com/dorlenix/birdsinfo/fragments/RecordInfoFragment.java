/*
 * Shows one record as cards in a vertical staggered grid and plays the record's audio calls.
 * onCreate and onCreateView set up the repository, the Wi-Fi lock, the state colors and the list
 * view. onActivityCreated then reads the "key" argument, loads the record and lets buildFieldItems
 * turn each non-empty property and related repository query into a FieldItem. FieldAdapter picks a
 * bind method by FieldType to build each card's content. Tapping a call row either starts
 * DownloadCallTask, which stores the audio and then plays it, or toggles a single shared
 * MediaPlayer whose callbacks update the active row through shared fields.
 */
package com.dorlenix.birdsinfo.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.androizen.materialdesign.widget.IconRoundedLetterView;
import com.androizen.materialdesign.widget.font.MaterialDesignIconsTextView;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorlenix.birdsinfo.ContributorDetailActivity;
import com.dorlenix.birdsinfo.MainApplication;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.RecordDetailActivity;
import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.filter.ConservationStatus;
import com.dorlenix.birdsinfo.filter.FoodType;
import com.dorlenix.birdsinfo.filter.Language;
import com.dorlenix.birdsinfo.filter.PopulationTrend;
import com.dorlenix.birdsinfo.model.Call;
import com.dorlenix.birdsinfo.model.Category;
import com.dorlenix.birdsinfo.model.Species;
import com.dorlenix.birdsinfo.model.SearchCriteria;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.AppUtils;
import com.dorlenix.birdsinfo.helpers.ListTagHandler;
import com.dorlenix.birdsinfo.helpers.ViewAnimator;

import common.base.app.util.AdRequestFactory;
import lib.common.ads.helper.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment registers itself as all four MediaPlayer listeners, so the callbacks below all act
 * on whichever row is currently held in actionView and seekBar.
 */
public class RecordInfoFragment extends Fragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    /**
     * Both onCreate and onCreateView call initServices, so this is set before loadRecord runs in
     * onActivityCreated.
     */
    private RecordDatabase repository;
    /**
     * Reassigned each time the calls card is bound, so it always refers to the adapter of the most
     * recently bound calls strip.
     */
    private CallAdapter callAdapter;
    /**
     * Loaded in loadRecord and read directly by buildFieldItems, so loadRecord has to run before
     * any field is built.
     */
    private SearchCriteria record;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment;
     * updateProgress posts itself through it once a second while a call plays.
     */
    private final Handler handler = new Handler();
    private InterstitialAd interstitialAd;
    /**
     * FieldAdapter keeps this same list instance, so refreshFields clears and refills it in place;
     * assigning a new list here would leave the adapter showing the old items.
     */
    private List<FieldItem> fieldItems = new ArrayList<>();

    // recyclerView for record list
    private RecyclerView recyclerView;
    /**
     * Created once in setupRecycler; refreshFields calls notifyDataSetChanged on it, so it must
     * exist before any refresh.
     */
    private RecyclerView.Adapter adapter;

    /**
     * Created in onCreateView, acquired after playback is prepared in togglePlayback, and released
     * in releasePlayer whenever it is held.
     */
    private WifiManager.WifiLock wifiLock;
    private MediaPlayer mediaPlayer;
    /**
     * Row of the download in progress, set by startDownload and read by
     * DownloadCallTask.onPostExecute to save the call and then play it.
     */
    private CallViewHolder selectedHolder;
    /**
     * Position of the row being downloaded, passed on to togglePlayback once the download
     * finishes.
     */
    private int callPosition;
    /**
     * The three colors are resolved once in onCreateView; actionView's background shows whether a
     * row can play, is playing, or must be downloaded first.
     */
    private int playColor;
    private int downloadColor;
    private int stopColor;
    /**
     * Non-null only while a download runs. startDownload and togglePlayback both return early
     * while it is set, so only one download runs at a time and no playback starts during it.
     */
    private DownloadCallTask downloadTask;
    /**
     * The spinner of the downloading row; DownloadCallTask shows it, updates it and hides it
     * again.
     */
    private ProgressBar downloadProgress;
    /**
     * Action button of the row being downloaded or played; togglePlayback, the task and the
     * MediaPlayer callbacks all switch its color and icon.
     */
    private IconRoundedLetterView actionView;

    /**
     * Track length in milliseconds, read in onPrepared and used by updateProgress as the divisor
     * for the seek bar percent.
     */
    private int duration;
    /**
     * Seek bar of the row currently playing, replaced each time togglePlayback starts a new call.
     */
    private SeekBar seekBar;
    /**
     * bindFoodRow sets this and expandButton, so the shared expand listener acts on whichever food
     * card was bound last.
     */
    private TextView descriptionView;
    private ImageView expandButton;
    /**
     * Saved in onCreateView; most bind methods inflate their card content through it.
     */
    private LayoutInflater inflater;
    /**
     * Set in onCreate and used only when getActivity() returns null.
     */
    private FragmentActivity hostContext;

    /**
     * Appends cards in a fixed display order. Text properties that are empty are skipped, while
     * the name, scientific name, IUCN, category and contributors cards are always added.
     */
    private void buildFieldItems() {

        // Example: name "House Sparrow" with acronym "HOSP" gives "House Sparrow (HOSP)".
        String recordName = record.getName();
        if ( !TextUtils.isEmpty(record.getAcronym()) )
            recordName = String.format("%s (%s)", recordName, record.getAcronym());

        fieldItems.add( new FieldItem(FieldType.GENERIC, new Pair<>( getString(R.string.label_recordname), recordName)) );
        fieldItems.add( new FieldItem(FieldType.GENERIC, new Pair<>( getString(R.string.label_scientificname), record.getScientificName())) );

        // With no length the size text is shown alone. With a length, convertSize converts it for
        // the preferred unit; if it returns 20 and 25 with unit "cm", size "Medium" becomes
        // "Medium (20 - 25 cm)".
        if ( !TextUtils.isEmpty(record.getSize()) ) {
            String size = record.getSize();
            if (!TextUtils.isEmpty(record.getLength())) {
                String unit = AppPreferences.getInstance().getSizeUnit();
                List<String> sizeData = AppUtils.convertSize(record.getLength(), unit);
                size = size + String.format(" (%s %s)", TextUtils.join(" - ", sizeData), unit);
            }
            fieldItems.add(new FieldItem(FieldType.GENERIC, new Pair<>(getString(R.string.label_size), size)));
        }
        if ( !TextUtils.isEmpty(record.getMigratoryStatus()) )
            fieldItems.add( new FieldItem(FieldType.GENERIC, new Pair<>( getString(R.string.label_migratorystatus), record.getMigratoryStatus())) );

        if ( !TextUtils.isEmpty(record.getVisibilityStatus()) )
            fieldItems.add( new FieldItem(FieldType.GENERIC, new Pair<>( getString(R.string.label_visibility), record.getVisibilityStatus())) );

        if ( !TextUtils.isEmpty(record.getAlternateName()) )
            fieldItems.add( new FieldItem(FieldType.GENERIC, new Pair<>( getString(R.string.label_alternatename), record.getAlternateName())) );

        // regional names
        Map<Language, List<String>> regionalNameMap = new LinkedHashMap<>();
        // Languages are visited in declaration order and the LinkedHashMap keeps that order for
        // bindRegionalRow. A language with no names is left out, and the whole card is skipped
        // when no language has any.
        for (Language lang: Language.values() ) {
            List<String> entries = repository.getRegionalNamesForRecord(lang, record.getName());
            if ( !entries.isEmpty() )
                regionalNameMap.put(lang, entries);
        }
        if ( !regionalNameMap.isEmpty() )
            fieldItems.add( new FieldItem(FieldType.REGIONAL_NAMES, new Pair<>( getString(R.string.label_regionalname), regionalNameMap)) );

        // facts
        if ( !TextUtils.isEmpty(record.getFacts()) ) {
            // The li tags are renamed and wrapped in a u_l tag that Html.fromHtml does not know,
            // so they reach ListTagHandler. For example "<li>Sings at dawn</li>" becomes
            // "<u_l><l_i>Sings at dawn</l_i></u_l>".
            String factsStr = String.format("<u_l>%s</u_l>", record.getFacts().replaceAll("<li", "<l_i").replaceAll("</li>", "</l_i>"));
            fieldItems.add( new FieldItem(FieldType.GENERIC, new Pair<>( getString(R.string.label_facts), Html.fromHtml(factsStr, null, new ListTagHandler()))) );
        }

        // threats
        if ( !TextUtils.isEmpty(record.getThreats()) )
            fieldItems.add( new FieldItem(FieldType.GENERIC, new Pair<>( getString(R.string.label_threats), record.getThreats())) );

        // conservation status
        List<Pair<String, String>> iucnFields = new ArrayList<>();
        // bindIucnRow reads this list by index, with the trend label at 0 and the status code at
        // 1, and turns both back into enums through fromLabel and fromCode. Changing the order
        // breaks that card.
        iucnFields.add( new Pair<>( getString(R.string.label_populationtrend), record.getPopulationTrend().getLabel()) );
        iucnFields.add( new Pair<>( getString(R.string.label_conservationstatus), record.getConservationStatus().getCode()) );
        fieldItems.add( new FieldItem(FieldType.IUCN, iucnFields));

        // wildlife and food
        if ( !TextUtils.isEmpty(record.getWildlifeSchedule()) )
            fieldItems.add( new FieldItem(FieldType.GENERIC, new Pair<>( getString(R.string.label_wildlife), record.getWildlifeSchedule())) );

        if ( !TextUtils.isEmpty(record.getFood()) )
            fieldItems.add( new FieldItem(FieldType.FOOD, new Pair<>( getString(R.string.label_food), record.getFood())) );

        // habitat and nesting
        if ( !TextUtils.isEmpty(record.getHabitat()) )
            fieldItems.add( new FieldItem(FieldType.GENERIC, new Pair<>( getString(R.string.label_habitat), record.getHabitat())) );

        if ( !TextUtils.isEmpty(record.getNestingPeriod()) )
            fieldItems.add( new FieldItem(FieldType.GENERIC, new Pair<>( getString(R.string.label_nestingperiod), record.getNestingPeriod())) );

        if ( !TextUtils.isEmpty(record.getSexes()) )
            fieldItems.add( new FieldItem(FieldType.GENERIC, new Pair<>( getString(R.string.label_sexes), record.getSexes())) );

        if ( !TextUtils.isEmpty(record.getSexualDiff()) )
            fieldItems.add( new FieldItem(FieldType.GENERIC, new Pair<>( getString(R.string.label_sexualdiff), record.getSexualDiff())) );

        // order and family
        if ( !TextUtils.isEmpty(record.getSciOrder()) && !TextUtils.isEmpty(record.getFamily()) )
            fieldItems.add( new FieldItem(FieldType.ORDER_FAMILY, new Pair<>( record.getSciOrder(),record.getFamily())) );

        // category
        Category category = repository.getCategory(record.getCategoryId());
        // Category key and name are packed into one "key,name" string. bindCategoryRow splits it
        // again, so key "raptors" with name "Birds of Prey" is stored as "raptors,Birds of Prey".
        fieldItems.add( new FieldItem(FieldType.CATEGORY_WITH_ICON,
                new Pair<>( getString(R.string.label_category),category.getKey() + "," + category.getName())) );

        // info
        if ( !TextUtils.isEmpty(record.getInfo()) )
            fieldItems.add( new FieldItem(FieldType.GENERIC, new Pair<>( getString(R.string.label_info), record.getInfo())) );

        // calls
        List<Call> calls = repository.getCallsByRecordId(record.getRecordId());
        // The calls card only appears when the record has at least one call; bindCallsRow then
        // builds its horizontal strip.
        if ( !calls.isEmpty() )
            fieldItems.add( new FieldItem(FieldType.CALLS, new Pair<>(getString(R.string.label_calls), calls)) );

        // sub and related records
        List<String> ignoreIds = new ArrayList<>();
        // Collects the ids of this record, its parent and its children, and all of them are passed
        // to getSimilarRecords below.
        ignoreIds.add(record.getRecordId());

        // A parent id of 0 or less means no parent. When the id is not found, no parent card is
        // added.
        if ( record.getParentId() > 0 ) { // try to get parent record
            SearchCriteria parentRecord = repository.getRecordById(String.valueOf(record.getParentId()));
            if ( parentRecord != null ) {
                ignoreIds.add(parentRecord.getRecordId());

                // add parent record field
                fieldItems.add(new FieldItem(FieldType.PARENT_RECORD, new Pair<>(getString(R.string.title_parent_record), parentRecord)));
            }
        }

        // Child records use the same RELATED_RECORDS type as similar records, so both cards are
        // built by bindRelatedRow and differ only in their title.
        List<SearchCriteria> subRecords = repository.getChildRecords(record.getRecordId());
        if ( !subRecords.isEmpty() ) {
            for (SearchCriteria r : subRecords)
                ignoreIds.add(r.getRecordId());

            fieldItems.add(new FieldItem(FieldType.RELATED_RECORDS, new Pair<>(getString(R.string.title_sub_records), subRecords)));
        }

        // related records
        List<SearchCriteria> relatedRecords = repository.getSimilarRecords(record, ignoreIds);
        // Similar records get their own card only when the query returns any.
        if ( !relatedRecords.isEmpty() )
            fieldItems.add( new FieldItem(FieldType.RELATED_RECORDS, new Pair<>(getString(R.string.title_related_records), relatedRecords)) );

        // contributors
        List<String> contributorIds = repository.getContributorIdsForRecord(record.getRecordId());
        // The contributors card is added even when the list is empty, in which case it shows its
        // title above an empty strip.
        List<Species> contributors = repository.getContributorsByIds(contributorIds);
        fieldItems.add( new FieldItem(FieldType.CONTRIBUTORS, new Pair<>( getString(R.string.title_contributors), contributors)) );
    }

    // bind fragment with view
    private void setupRecycler() {

        // The adapter wraps fieldItems itself, so later refreshes only need notifyDataSetChanged.
        adapter = createAdapter();
        recyclerView.setAdapter( adapter );
        recyclerView.setHasFixedSize(true);

        // The list_columns integer resource sets the span count, so a value of 2 lays the cards
        // out in two vertical columns.
        int columnCount = getResources().getInteger(R.integer.list_columns);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL));
    }

    /** load record with key received from the arguments */
    private void loadRecord() {
        // Falls back to an empty id when there are no arguments or no "key" entry, and that id is
        // still passed to getRecordById.
        String recordId = "";
        if ( getArguments() != null && getArguments().containsKey("key") )
            recordId = getArguments().getString ("key");

        record = repository.getRecordById(recordId);

        // setupRecycler must come before refreshFields, because refreshFields notifies the adapter
        // that setupRecycler creates.
        setupRecycler();
        refreshFields();
    }

    /**
     * Fills a layout that holds two label, text and icon groups; bindIucnRow uses it for the trend
     * and status pair.
     */
    private View bindTwoFieldRow(int layout, String labelField1, String textField1, int iconField1,
                                      String labelField2, String textField2, int iconField2) {

        // With a null root the true attach flag has no effect, and the inflated view comes back
        // detached, ready for FieldAdapter to add to a card.
        View container = LayoutInflater.from(getHostActivity()).inflate(layout, null, true);

        // The layout passed in must contain these six view ids; the second group is looked up the
        // same way below, reusing the locals.
        TextView title = container.findViewById(R.id.labelField1);
        TextView text = container.findViewById(R.id.tvField1);
        ImageView icon = container.findViewById(R.id.ivField1);
        title.setText(labelField1);
        text.setText(textField1);
        icon.setImageResource(iconField1);

        title = container.findViewById(R.id.labelField2);
        text = container.findViewById(R.id.tvField2);
        icon = container.findViewById(R.id.ivField2);
        title.setText(labelField2);
        text.setText(textField2);
        icon.setImageResource(iconField2);

        return container;
    }

    /**
     * Replaces callAdapter with the calls of this card.
     */
    private View bindCallsRow(FieldItem fieldItem) {

        // The cast is unchecked; it holds because buildFieldItems stores a title with a List of
        // Call for every CALLS item.
        Pair<String, List<Call>> pairNameList = (Pair<String, List<Call>>) fieldItem.getValue();

        FieldType type = fieldItem.getType();

        // Inflated detached, like every card body, because FieldAdapter adds it to the holder's
        // container itself.
        View container = inflater.inflate(type.getLayoutRes(), null, true);

        TextView fieldName = container.findViewById(R.id.label);
        RecyclerView fieldList = container.findViewById(R.id.listRecords);
        fieldName.setText(pairNameList.first);

        // call adapter
        callAdapter = new CallAdapter(pairNameList.second);

        // Calls scroll sideways inside the card through a horizontal LinearLayoutManager, the same
        // pattern used by the related and contributor strips.
        fieldList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getHostActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        fieldList.setLayoutManager(llm);
        fieldList.setAdapter(callAdapter);

        return container;
    }

    private View bindCategoryRow(FieldItem fieldItem) {

        // The second value is the "key,name" string built in buildFieldItems.
        Pair<String, String> pairNameText = (Pair<String, String>) fieldItem.getValue();

        FieldType type = fieldItem.getType();

        View container = inflater.inflate(type.getLayoutRes(), null, true);

        TextView fieldName = container.findViewById(R.id.label);
        TextView fieldValue = container.findViewById(R.id.text);
        TextView fieldIcon = container.findViewById(R.id.icon);
        // parts[0] is the category key, which is looked up in AppUtils.categoryIcons for the icon
        // text, and parts[1] is the name shown. "raptors,Birds of Prey" shows "Birds of Prey" with
        // the icon stored under "raptors".
        String[] parts = TextUtils.split(pairNameText.second, ",");
        fieldName.setText(pairNameText.first);
        fieldValue.setText(parts[1]);
        fieldIcon.setText( AppUtils.categoryIcons.get(parts[0]) );

        return container;
    }

    private View bindContributorsRow(FieldItem fieldItem) {

        Pair<String, List<Species>> pairNameList = (Pair<String, List<Species>>) fieldItem.getValue();

        FieldType type = fieldItem.getType();

        View container = inflater.inflate(type.getLayoutRes(), null, true);

        TextView fieldName = container.findViewById(R.id.label);
        RecyclerView fieldList = container.findViewById(R.id.listRecords);
        fieldName.setText(pairNameList.first);

        // A new adapter per bind, owned only by this strip's RecyclerView.
        ContributorAdapter adapter = new ContributorAdapter(pairNameList.second);

        fieldList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getHostActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        fieldList.setLayoutManager(llm);
        fieldList.setAdapter(adapter);

        return container;
    }

    /**
     * Handles GENERIC items and every type that FieldAdapter does not send to a more specific bind
     * method.
     */
    private View bindSimpleRow(FieldItem fieldItem) {

        Pair<String, String> pairNameText = (Pair<String, String>) fieldItem.getValue();

        FieldType type = fieldItem.getType();

        View container = inflater.inflate(type.getLayoutRes(), null, true);

        TextView fieldName = container.findViewById(R.id.label);
        TextView fieldValue = container.findViewById(R.id.text);
        fieldName.setText(pairNameText.first);
        fieldValue.setText(pairNameText.second);

        // The scientific name card is found by comparing its label text with the label resource,
        // and only that card is set in italics.
        if ( getString(R.string.label_scientificname).equals(pairNameText.first) )
            fieldValue.setTypeface(fieldValue.getTypeface(), Typeface.ITALIC);

        return container;
    }

    private View bindFoodRow(FieldItem fieldItem) {

        Pair<String, String> pairNameText = (Pair<String, String>) fieldItem.getValue();

        FieldType type = fieldItem.getType();

        View container = inflater.inflate(type.getLayoutRes(), null, true);

        View headerRow = container.findViewById(R.id.header);
        TextView title = container.findViewById(R.id.label);
        descriptionView = container.findViewById(R.id.text);
        expandButton = container.findViewById(R.id.buttonMore);

        LinearLayout iconsContainer = container.findViewById(R.id.icons);

        // Normalizes ", " to "," so the split yields items without leading spaces. "Seeds, Small
        // insects" becomes the items "Seeds" and "Small insects".
        String text = pairNameText.second.replaceAll(", ", ",");

        title.setText( pairNameText.first);
        // The header toggles the hidden description through the shared expandClickListener.
        headerRow.setOnClickListener(expandClickListener);

        List<String> foods = Arrays.asList(text.split(","));
        descriptionView.setText(TextUtils.join(", ", foods));
        // The joined list starts hidden and is only shown when the header is tapped.
        descriptionView.setVisibility(View.GONE);

        List<String> foodNames = new ArrayList<>();
        for (String s: foods) {
            // Each item is trimmed and stripped of spaces before lookup, so "Small insects" is
            // looked up as "Smallinsects". Items that map to NONE are skipped, and a type already
            // shown is skipped, so two items of one type give a single icon.
            FoodType foodType = FoodType.fromKeyword( s.trim().replaceAll(" ", "") );
            if ( foodType != FoodType.NONE && !foodNames.contains(foodType.name()) ) {
                MaterialDesignIconsTextView view = (MaterialDesignIconsTextView) inflater.inflate(R.layout.food_icon_layout, null, false);
                view.setText(foodType.getGlyphRes());
                // Icons are 22 sp plus the type's offset, so an offset of 4 gives 26 sp.
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, foodType.getSizeOffset() + 22);
                iconsContainer.addView(view);
                foodNames.add(foodType.name());
            }
        }

        return container;
    }

    private View bindIucnRow(FieldItem fieldItem) {

        List<Pair<String, String>> pairFields = (List<Pair<String, String>>) fieldItem.getValue();

        FieldType type = fieldItem.getType();

        // population trend
        PopulationTrend trend = PopulationTrend.fromLabel( pairFields.get(0).second );

        // iucn conservation status
        ConservationStatus status = ConservationStatus.fromCode( pairFields.get(1).second );

        // The labels come from the item, while the texts and icons come from the enums, so the
        // card shows the enum's label rather than the stored code.
        View container = bindTwoFieldRow(type.getLayoutRes(),
                pairFields.get(0).first, trend.getLabel(), trend.getIconRes(),
                pairFields.get(1).first, status.getLabel(), status.getDetailsIconRes());

        return container;
    }

    /**
     * Unlike the other pairs, this one holds the order name first and the family name second, with
     * no label.
     */
    private View bindOrderFamilyRow(FieldItem fieldItem) {

        Pair<String, String> pairNameValue = (Pair<String, String>) fieldItem.getValue();

        FieldType type = fieldItem.getType();

        View container = inflater.inflate(type.getLayoutRes(), null, true);

        TextView orderText = container.findViewById(R.id.textOrder);
        TextView familyText = container.findViewById(R.id.textFamily);

        orderText.setText(pairNameValue.first);
        familyText.setText(pairNameValue.second);

        return container;
    }

    /**
     * Card for the parent record. The thumbnail comes from assets named by getThumbnailName, with
     * default_icon as the placeholder. Tapping shows the interstitial first and opens the parent's
     * detail once it continues.
     */
    private View bindParentRecordRow(FieldItem fieldItem) {

        Pair<String, SearchCriteria> pairNameRecord = (Pair<String, SearchCriteria>) fieldItem.getValue();

        FieldType type = fieldItem.getType();

        View container = inflater.inflate(type.getLayoutRes(), null, true);

        TextView label = container.findViewById(R.id.label);
        CardView card = container.findViewById(R.id.cardview);
        ImageView imageView = container.findViewById(android.R.id.icon);
        TextView txtPrimary = container.findViewById(R.id.primaryText);
        TextView txtSecondary1 = container.findViewById(R.id.secondaryText1);
        TextView txtSecondary2 = container.findViewById(R.id.text2);

        label.setText(pairNameRecord.first);

        SearchCriteria parent = pairNameRecord.second;

        String thumbnailPath = String.format("file:///android_asset/thumbnails/%s.jpg", parent.getThumbnailName());
        DrawableRequestBuilder<Uri> requestBuilder = Glide.with(getHostActivity()).load(Uri.parse(thumbnailPath));
        requestBuilder.error(R.drawable.default_icon);
        // DiskCacheStrategy.ALL tells Glide to keep both the source and the resized image in its
        // disk cache.
        requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL);
        requestBuilder.into(imageView);

        txtPrimary.setText(parent.getName());

        String scientificName = parent.getScientificName();

        // When several names are listed, only the first one is kept. "Passer domesticus,  Passer
        // italiae" becomes "Passer domesticus" before it is shortened.
        if ( scientificName.contains(",") )
            scientificName = scientificName.replaceAll(",  ", ",").split(",")[0];

        // A name of two or more space-separated words is shortened. Example: "Passer domesticus"
        // becomes "P. domesticus". A one-word name is kept as it is.
        String[] nameParts = scientificName.split(" ");
        if ( nameParts.length > 1 )
            scientificName = nameParts[0].substring(0, 1).toUpperCase() + ". " + nameParts[1];

        txtSecondary1.setText(scientificName);
        txtSecondary1.setTypeface(txtSecondary1.getTypeface(), Typeface.ITALIC);

        txtSecondary2.setText(parent.getInfo());

        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key comes from the captured parent record, so no tag lookup is needed here.
                final String key = parent.getRecordId();
                interstitialAd.showAd(new InterstitialAd.AdCallback() {
                    @Override
                    public void onContinue() {
                        // Runs from the ad callback, so the detail screen opens only once the
                        // interstitial lets the flow continue.
                        Intent intent = new Intent(getHostActivity(), RecordDetailActivity.class);
                        intent.putExtra("key", key);
                        launchDetail(intent);
                    }
                }, true);
            }
        });

        return container;
    }

    private View bindRegionalRow(FieldItem fieldItem) {

        // The map's insertion order, which follows Language declaration order, decides the order
        // of the rows.
        Pair<String, Map<Language, List<String>>> pairLangNames = (Pair<String, Map<Language, List<String>>>) fieldItem.getValue();

        FieldType type = fieldItem.getType();

        View container = LayoutInflater.from(getHostActivity()).inflate(type.getLayoutRes(), null, true);

        TextView title = container.findViewById(R.id.label);
        LinearLayout namesContainer = container.findViewById(R.id.namesContainer);

        title.setText(pairLangNames.first);

        Map<Language, List<String>> langNames = pairLangNames.second;

        // Adds one row per language, such as "• Spanish:" followed by the names joined by ", ".
        for (Language lang: langNames.keySet() ) {

            String language = lang.getDisplayName() + ":";
            String names = TextUtils.join(", ", langNames.get(lang));

            View namesRow = LayoutInflater.from(getHostActivity()).inflate(R.layout.field_horizontal_layout, null, true);
            TextView languageText = namesRow.findViewById(R.id.label);
            TextView namesText = namesRow.findViewById(R.id.text);
            // The bullet character marks each language line.
            languageText.setText("\u2022 " + language);
            namesText.setText(names);

            namesContainer.addView(namesRow);
        }

        return container;
    }

    private View bindRelatedRow(FieldItem fieldItem) {

        // Child records and similar records both reach this method; only the card title tells them
        // apart.
        Pair<String, List<SearchCriteria>> pairNameList = (Pair<String, List<SearchCriteria>>) fieldItem.getValue();

        FieldType type = fieldItem.getType();

        View container = inflater.inflate(type.getLayoutRes(), null, true);

        TextView fieldName = container.findViewById(R.id.label);
        RecyclerView fieldList = container.findViewById(R.id.listRecords);
        fieldName.setText(pairNameList.first);

        // A new adapter per bind, so each strip keeps its own list of records.
        RelatedRecordAdapter adapter = new RelatedRecordAdapter(pairNameList.second);
        fieldList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getHostActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        fieldList.setLayoutManager(llm);
        fieldList.setAdapter(adapter);

        return container;
    }

    /**
     * Shared by every food card header, but it always acts on the descriptionView and expandButton
     * fields from the food card bound last.
     */
    private View.OnClickListener expandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Expanding swaps the arrow at once. Collapsing swaps it only in the animation end
            // callback, so the arrow changes once the text is hidden.
            if ( descriptionView.getVisibility() == View.GONE ) {

                ViewAnimator.swapImage(expandButton, R.drawable.ic_expand_less, null);
                ViewAnimator.expand(descriptionView);

            } else {

                ViewAnimator.collapse(descriptionView, new ViewAnimator.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        ViewAnimator.swapImage(expandButton, R.drawable.ic_expand_more, null);
                    }
                });
            }
        }
    };

    /**
     * MediaPlayer only accepts setDataSource in its idle state, so an existing player is reset. A
     * new one is created with this fragment as every listener.
     */
    private void prepareMediaPlayer() {

        //create mediaplayer if not created
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            // A partial wake lock keeps the CPU running while a call plays with the screen off.
            mediaPlayer.setWakeMode(MainApplication.getAppContext(), PowerManager.PARTIAL_WAKE_LOCK);

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
        }
        else
            mediaPlayer.reset();
    }

    /**
     * Entry point for a tap on a call that is not downloaded yet; on success DownloadCallTask
     * plays the call right away.
     */
    private void startDownload(CallViewHolder holder, int position) {

        // only a single download at a time
        if ( downloadTask != null )
            return;

        // Without a network the tap only shows a toast, and no state is changed.
        if ( !AdRequestFactory.isNetworkAvailable(getHostActivity()) ) {
            Toast.makeText(getHostActivity(), "Unable to download the call", Toast.LENGTH_SHORT).show();
            return;
        }

        // The AsyncTask callbacks read these fields rather than taking parameters, so they must be
        // set before execute.
        callPosition = position;
        selectedHolder = holder;
        downloadProgress = holder.progressBar;
        actionView = holder.actionView;

        // The call's remote URL is the single argument handed to doInBackground.
        String fileUrl = holder.call.getUrl();
        downloadTask = new DownloadCallTask();
        downloadTask.execute( fileUrl );
    }

    /**
     * Wraps the shared fieldItems list, so the adapter sees every change made by refreshFields.
     */
    private RecyclerView.Adapter createAdapter() {
        return new FieldAdapter(fieldItems);
    }

    /**
     * Called from both onCreate and onCreateView, so the repository and preferences are ready
     * whichever of them runs first.
     */
    private void initServices() {
        AppPreferences.init(MainApplication.getAppContext());
        repository = RecordDatabase.getInstance(MainApplication.getAppContext());
    }

    /**
     * Rebuilds every card from the current record; the clear is needed because buildFieldItems
     * only appends.
     */
    private void refreshFields() {
        fieldItems.clear();
        buildFieldItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * Takes the call URL, reports progress as percent strings, and returns the downloaded bytes,
     * or null when anything fails.
     */
    private class DownloadCallTask extends AsyncTask<String, String, byte[]> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download, switching the row's button to the
            // download color with the spinning icon.
            downloadProgress.setVisibility(View.VISIBLE);
            actionView.setBackgroundColor( downloadColor );
            actionView.setTitleText( getString(R.string.material_icon_spin) );
        }

        @Override
        protected byte[] doInBackground(String... urls) {

            byte[] bytesArr = null;

            // Try-with-resources closes the output stream even when the download throws.
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {

                URL url = new URL(urls[0]);
                // The connection is opened to read the content length; the data itself is read
                // through a second stream from url.openStream.
                URLConnection connection = url.openConnection();
                connection.connect();

                int fileLength = connection.getContentLength();
                // The stream is buffered with 8192 bytes and read in 1024-byte chunks.
                InputStream inputStream = new BufferedInputStream(url.openStream(), 8192);
                byte[] buffer = new byte[ 1024 ];
                long total = 0;
                int count;

                while ( ( count = inputStream.read(buffer) ) != -1 ) {
                    total += count;
                    // Percent equals bytes so far times 100 over the content length. 51200 of
                    // 204800 bytes gives 5120000 / 204800 = 25, sent as "25". total is a long, so
                    // total*100 does not overflow on large files.
                    publishProgress("" + (int)( (total*100) / fileLength ) );

                    // writing buffer data to the output
                    output.write(buffer, 0, count);
                }
                // The whole file is held in memory as one array before it is returned.
                bytesArr = output.toByteArray();
                output.flush();
                output.close();
                inputStream.close();
            }
            catch (Exception e) {
                // Any failure is only logged, and bytesArr stays null for onPostExecute.
                Log.e("Error: ", "Failed to download", e);
            }

            return bytesArr;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Converts the published percent string back to an int for the progress bar.
            downloadProgress.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(byte[] bytesArr) {

            // The spinner and play icon are restored first, whatever the result.
            downloadProgress.setVisibility(View.GONE);
            actionView.setBackgroundColor( playColor );
            actionView.setTitleText( getString(R.string.material_icon_play) );

            // A null result from a failed download makes Base64.encodeToString throw, so that case
            // lands in the catch below with the failure toast and no playback.
            boolean downloadSuccess = true;
            try {
                // The audio is kept as Base64 text on the Call and saved through the repository.
                // The row then shows its seek bar; a rebind here would come after playback starts
                // and turn the stop icon back to play.
                String encoded = Base64.encodeToString(bytesArr, Base64.DEFAULT);
                selectedHolder.call.setData( encoded );
                selectedHolder.call.setDownloaded( true );

                repository.updateCall(selectedHolder.call);
                selectedHolder.seekBar.setVisibility(View.VISIBLE);
            }
            catch (Exception e) {
                Toast.makeText(getHostActivity(), "Download failed!", Toast.LENGTH_SHORT).show();
                downloadSuccess = false;
            }
            // Must be cleared before togglePlayback, which returns at once while downloadTask is
            // set; clearing it also lets startDownload accept the next download.
            downloadTask = null;

            if ( downloadSuccess ) {

                // Shows the stop state at once; togglePlayback then starts the call that was just
                // saved.
                actionView.setBackgroundColor(stopColor);
                actionView.setTitleText(getString(R.string.material_icon_stop));

                togglePlayback(selectedHolder, callPosition);
            }
        }
    }

    private void togglePlayback(CallViewHolder holder, int position) {

        // Taps are ignored while a download runs.
        if ( downloadTask != null )
            return;

        // A tap during playback only stops it, so the tapped row becomes actionView and seekBar
        // when it starts playing.
        if ( mediaPlayer != null && mediaPlayer.isPlaying() ) {
            // Stopping also destroys the player, so the next tap creates a fresh one in
            // prepareMediaPlayer.
            mediaPlayer.pause();
            releasePlayer( true );

            actionView.setBackgroundColor(playColor);
            actionView.setTitleText(getString(R.string.material_icon_play));

            updateProgress();
        }

        else {
            // The tapped row's views become the shared ones, so onPrepared, onCompletion and
            // onError update this row.
            actionView = holder.actionView;
            seekBar = holder.seekBar;
            try {
                // Resets any existing player and drops the Wi-Fi lock; prepareMediaPlayer then
                // either resets the player again or creates one.
                releasePlayer( false );
                prepareMediaPlayer();

                actionView.setBackgroundColor(stopColor);
                actionView.setTitleText(getString(R.string.material_icon_stop));

                // prepareAsync returns at once and playback starts in onPrepared. The Wi-Fi lock
                // is acquired only after both calls have succeeded.
                mediaPlayer.setDataSource( holder.call.getSoundSource() );
                mediaPlayer.prepareAsync();
                wifiLock.acquire();
            }
            catch (Exception e) {
                // Any failure in setup restores the play icon and shows a toast; the player is
                // left as it is.
                Toast.makeText(getHostActivity(), "Unable to play the call", Toast.LENGTH_SHORT).show();
                Log.e("PlaySound", "exception ",e);

                actionView.setBackgroundColor(playColor);
                actionView.setTitleText(getString(R.string.material_icon_play));
            }
        }
    }

    /**
     * Percent equals position over duration times 100, so 15000 ms of 60000 ms gives 25. It
     * reposts itself every 1000 ms only while playing, so the loop ends once playback pauses,
     * completes or is released.
     */
    private void updateProgress() {

        if ( mediaPlayer == null )
            return;

        int currentPosition = mediaPlayer.getCurrentPosition();
        seekBar.setProgress((int) (((float) currentPosition / duration) * 100));

        if ( mediaPlayer.isPlaying() )
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                }
            }, 1000);
    }

    /**
     * Reset returns the player to idle. With destroyPlayer set it is also released and nulled, so
     * mediaPlayer == null afterwards means there is no player.
     */
    private void releasePlayer(boolean destroyPlayer) {

        if (mediaPlayer != null)
            mediaPlayer.reset();

        if (destroyPlayer && mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // release lock if held
        if (wifiLock.isHeld())
            wifiLock.release();
    }

    @Override
    public void onPause() {
        // Playback stops and the player is freed whenever the fragment leaves the foreground.
        releasePlayer( true );
        super.onPause();
    }

    /**
     * Every detail screen opened from a card goes through AppUtils.startActivity.
     */
    protected final void launchDetail(Intent intent) {
        AppUtils.startActivity(getHostActivity(), intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // By now onCreateView has set recyclerView and inflater, which loadRecord and the bind
        // methods need.
        super.onActivityCreated(savedInstanceState);

        loadRecord();

        // Volume keys on this screen adjust the music stream that calls play on.
        getHostActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initServices();
        // Kept as the fallback getHostActivity returns when getActivity() yields null.
        hostContext = getActivity();
        setHasOptionsMenu(true);
    }

    /**
     * percent is the buffered percent (0 to 100), the same scale the seek bar uses for playback
     * progress.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // update buffering progress
        seekBar.setSecondaryProgress(percent);
    }

    /**
     * Resets the row's button and seek bar, then destroys the player so that the next play builds
     * a new one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        // reset button
        actionView.setBackgroundColor(playColor);
        actionView.setTitleText(getString(R.string.material_icon_play));

        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);

        releasePlayer( true );
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // reset button
        actionView.setBackgroundColor(playColor);
        actionView.setTitleText(getString(R.string.material_icon_play));

        // The player is only reset here, not released. Returning false tells MediaPlayer the error
        // was not handled.
        releasePlayer( false );

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // The duration is read before start so that the first updateProgress call already has its
        // divisor.
        duration = mediaPlayer.getDuration();

        mediaPlayer.start();

        updateProgress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept for the bind methods, which all inflate card content through this inflater.
        this.inflater = inflater;

        // get wifiLock to lock wifi while playing
        WifiManager wifiManager = (WifiManager) MainApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the Wi-Fi radio active while the lock is held during playback.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "uAmp_lock");

        playColor = getResources().getColor(R.color.color_background_play);
        stopColor = getResources().getColor(R.color.color_background_stop);
        downloadColor = getResources().getColor(R.color.color_background_download);

        // The fragment's root view is the RecyclerView itself, with no wrapping layout.
        recyclerView =  (RecyclerView) inflater.inflate(R.layout.fragment_record_info, container, false);

        initServices();

        // A single interstitial serves every card's click handler, for parent, related and
        // contributor taps alike.
        interstitialAd = new InterstitialAd(getString(R.string.inters_admob_key), getHostActivity(), 10L);

        return recyclerView;
    }

    @Override
    public void onDestroy() {
        // The player is freed before the view goes away.
        releasePlayer( true );
        // A download still running would report to a screen that is gone.
        if ( downloadTask != null )
            downloadTask.cancel( true );
        super.onDestroy();
    }

    /**
     * Returns getActivity(), or the cached hostContext when getActivity() is null.
     */
    public final FragmentActivity getHostActivity() {

        return getActivity() == null ? hostContext : getActivity();
    }

    /**
     * Each type fixes the layout its card body inflates. The expandable flag is read only by
     * getItemViewType, where it picks the complex card container instead of the simple one.
     * Several types share one body layout.
     */
    private enum FieldType {
        CATEGORY_WITH_ICON(R.layout.field_category_layout),
        TAXONOMY(R.layout.field_regional_layout),
        REGIONAL_NAMES(R.layout.field_regional_layout),
        FOOD(R.layout.field_food_layout),
        IUCN(true, R.layout.field_iucn_layout),
        CALLS(true, R.layout.field_related_layout),
        RELATED_RECORDS(true, R.layout.field_related_layout),
        CONTRIBUTORS(true, R.layout.field_related_layout),
        PARENT_RECORD(true, R.layout.field_parent_record_layout),
        ORDER_FAMILY(true, R.layout.field_order_family_layout),
        GENERIC(R.layout.field_layout);

        int layoutRes;
        boolean expandable;

        /**
         * Types built with one argument default to the simple container.
         */
        FieldType(int layoutRes) {
            this(false, layoutRes);
        }

        FieldType(boolean expandable, int layoutRes) {
            this.expandable = expandable;
            this.layoutRes = layoutRes;
        }

        public int getLayoutRes() {
            return layoutRes;
        }

        public boolean isExpandable() {
            return expandable;
        }
    }

    /**
     * The value's type depends on the FieldType. For GENERIC, FOOD, CATEGORY_WITH_ICON and
     * ORDER_FAMILY it is a Pair<String, String>. For IUCN it is a List of two of those. For the
     * others it is a Pair with a String and the list, map or record the card shows. The bind
     * methods cast without checking, so a mismatch fails when the card binds.
     */
    private class FieldItem {

        private FieldType type;
        private Object value;

        /**
         * Pairs each card's type with its value, in the shapes described above.
         */
        FieldItem(FieldType type, Object value) {
            this.type = type;
            this.value = value;
        }

        public Object getValue() { return value; }

        public FieldType getType() {
            return type;
        }
    }

    /**
     * Binds each call's state to the row: a downloaded call shows play and its seek bar, any other
     * call shows the download button.
     */
    private class CallAdapter extends RecyclerView.Adapter<CallViewHolder> {

        private List<Call> calls;

        public CallAdapter(List<Call> calls) {
            this.calls = calls;
        }

        @Override
        public int getItemCount() {
            return calls.size();
        }

        @Override
        public void onBindViewHolder(CallViewHolder holder, final int position) {

            holder.call = calls.get(position);
            // A recycled row may have shown another call, so its color, icon and seek bar
            // visibility are set on every bind.
            holder.actionView.setBackgroundColor( getResources().getColor(
                    holder.call.isDownloaded() ? R.color.color_background_play : R.color.color_background_download ));
            holder.actionView.setTitleText( getString(
                    holder.call.isDownloaded() ? R.string.material_icon_play : R.string.material_icon_download ));
            // INVISIBLE rather than GONE keeps the seek bar's space, so rows stay the same height
            // either way.
            holder.seekBar.setVisibility( holder.call.isDownloaded() ? View.VISIBLE : View.INVISIBLE );
            holder.primaryText.setText(holder.call.getName());
            // The tag holds the local sound source once downloaded and the remote URL before that.
            holder.primaryText.setTag( holder.call.isDownloaded() ? holder.call.getSoundSource() : holder.call.getUrl());
            holder.secondaryText1.setText(holder.call.getComments());
            holder.secondaryText2.setText(holder.call.getDetails());
            // The spinner is hidden on every bind; only DownloadCallTask shows it.
            holder.progressBar.setVisibility(View.GONE);
            // The click handler checks isDownloaded when tapped, so a call downloaded after
            // binding plays on its next tap.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ( holder.call.isDownloaded() )
                        togglePlayback(holder, position);
                    else
                        startDownload(holder, position);
                }
            });
        }

        @Override
        public CallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_call, parent, false);
            return new CallViewHolder(itemView);
        }
    }

    /**
     * Every card shares this adapter. The view type only selects the container, and the content is
     * rebuilt by a bind method on each bind.
     */
    private class FieldAdapter extends RecyclerView.Adapter<FieldAdapter.FieldHolder> {

        private List<FieldItem> items;

        public FieldAdapter(List<FieldItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() { return items.size(); }

        @Override
        public int getItemViewType(int position) {
            // View type 1 means the complex container, for types built as expandable; 0 means the
            // simple container.
            return items.get(position).getType().isExpandable() ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(FieldHolder holder, int position) {

            FieldItem fieldItem = items.get(position);
            holder.fieldItem = fieldItem;

            FieldType type = fieldItem.getType();

            View internalView = null;

            // Dispatches on the type. GENERIC and any type not listed go to bindSimpleRow.
            if ( type == FieldType.CATEGORY_WITH_ICON )
                internalView = bindCategoryRow(fieldItem);
            else if ( type == FieldType.REGIONAL_NAMES )
                internalView = bindRegionalRow(fieldItem);
            else if ( type == FieldType.FOOD )
                internalView = bindFoodRow(fieldItem);
            else if ( type == FieldType.IUCN )
                internalView = bindIucnRow(fieldItem);
            else if ( type == FieldType.CALLS )
                internalView = bindCallsRow(fieldItem);
            else if ( type == FieldType.RELATED_RECORDS )
                internalView = bindRelatedRow(fieldItem);
            else if ( type == FieldType.CONTRIBUTORS )
                internalView = bindContributorsRow(fieldItem);
            else if ( type == FieldType.ORDER_FAMILY )
                internalView = bindOrderFamilyRow(fieldItem);
            else if ( type == FieldType.PARENT_RECORD )
                internalView = bindParentRecordRow(fieldItem);
            else
                internalView = bindSimpleRow(fieldItem);

            // replace container content with the bound row
            holder.fieldContainer.removeAllViews();
            // A recycled holder still holds the previous card's content, so it is cleared before
            // the new view is added.
            holder.fieldContainer.addView(internalView);
        }

        @Override
        public FieldHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent drops the layout attributes of the container's root
            // view.
            int layout = viewType == 0 ? R.layout.card_field_container_layout_simple : R.layout.card_field_container_layout_complex;
            View cardView = LayoutInflater.from(parent.getContext()).inflate(layout, null, false);
            return new FieldHolder(cardView);
        }

        /**
         * Holds only the container that each bind clears and refills.
         */
        public class FieldHolder extends RecyclerView.ViewHolder {

            FieldItem fieldItem;
            LinearLayout fieldContainer;

            public FieldHolder(View cardView) {
                super(cardView);

                fieldContainer = cardView.findViewById(R.id.fieldContainer);
            }
        }
    }

    /**
     * Views of one call row. The DownloadCallTask and playback methods take the action button,
     * progress bar and seek bar from here.
     */
    private class CallViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;

        public TextView primaryText = null;
        public TextView secondaryText1 = null;
        public TextView secondaryText2 = null;
        public ImageView iconView;
        public ProgressBar progressBar = null;
        public IconRoundedLetterView actionView = null;
        public SeekBar seekBar = null;
        /**
         * Set on each bind and read by the click handler, togglePlayback and DownloadCallTask.
         */
        public Call call;

        public CallViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            primaryText = itemView.findViewById(R.id.primaryText);
            secondaryText1 = itemView.findViewById(R.id.secondaryText1);
            secondaryText2 = itemView.findViewById(R.id.secondaryText2);
            iconView = itemView.findViewById(R.id.icon);
            progressBar = itemView.findViewById(R.id.progressBar2);
            actionView = itemView.findViewById(R.id.action);
            seekBar = itemView.findViewById(R.id.call_play_progress);
        }
    }

    /**
     * A record count of 0 shows the creator badge with no count line and no click action.
     * Otherwise the medal image is loaded from the lowercased level, so "Silver" loads
     * medals/silver.png.
     */
    private class ContributorAdapter extends RecyclerView.Adapter<ItemViewHolder<Species>> {

        /**
         * Contributors shown in the horizontal strip of the contributors card.
         */
        private List<Species> contributors;

        public ContributorAdapter(List<Species> contributors) {
            this.contributors = contributors;
        }

        @Override
        public int getItemCount() {
            return contributors.size();
        }

        @Override
        public void onBindViewHolder(ItemViewHolder<Species> holder, int position) {

            // The holder keeps its contributor so the row can be read again after binding.
            holder.item = contributors.get(position);

            int recordCount = holder.item.getRecordCount();

            String imagePath = String.format("file:///android_asset/contributors/%s", holder.item.getImageFileName());
            DrawableRequestBuilder<Uri> requestBuilder = Glide.with(getHostActivity()).load(Uri.parse(imagePath));
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL);
            requestBuilder.into(holder.iconView);

            // The medal and creator badges are set on every bind, because a recycled row may have
            // shown the other one.
            if ( recordCount == 0 ) {
                holder.medalView.setVisibility(View.GONE);
                holder.creatorView.setVisibility(View.VISIBLE);
            } else {
                holder.medalView.setVisibility(View.VISIBLE);
                holder.creatorView.setVisibility(View.GONE);

                String medalPath = String.format("file:///android_asset/medals/%s.png", holder.item.getLevel().toLowerCase());
                requestBuilder = Glide.with(getHostActivity()).load(Uri.parse(medalPath));
                requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL);
                requestBuilder.into(holder.medalView);
            }
            holder.primaryText.setText(holder.item.getName());
            holder.primaryText.setTag(holder.item.getId());

            String address = holder.item.getAddress();
            // Only the first comma-separated part of the address is shown, so "North Town, East
            // County" shows "North Town".
            if ( address.contains(",") )
                address = address.replaceAll(", ", ",").split(",")[0];

            holder.secondaryText1.setText(address);
            holder.secondaryText1.setTypeface(holder.secondaryText1.getTypeface(), Typeface.ITALIC);

            if ( recordCount == 0 )
                holder.secondaryText2.setVisibility(View.GONE);
            else {
                holder.secondaryText2.setVisibility(View.VISIBLE);
                // The count picks the plural form and also fills its placeholder, so 1 uses the
                // singular text with "1".
                holder.secondaryText2.setText(getResources().getQuantityString(R.plurals.records, recordCount, recordCount));
            }
            // Rows with records get a listener, and the rest have theirs cleared, so a recycled
            // row does not keep the listener from its earlier contributor.
            if ( recordCount > 0 )
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The key is read from the tapped row's tag, which always holds the
                        // current binding's id.
                        final String key = String.valueOf(view.findViewById(R.id.primaryText).getTag());

                        interstitialAd.showAd(new InterstitialAd.AdCallback() {
                            @Override
                            public void onContinue() {
                                Intent intent = new Intent(getHostActivity(), ContributorDetailActivity.class);
                                intent.putExtra("key", key);
                                launchDetail(intent);
                            }
                        }, true);
                    }
                });
            else
                holder.itemView.setOnClickListener(null);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_related_record, parent, false);
            // Shares the list_item_related_record layout and holder class with
            // RelatedRecordAdapter.
            return new ItemViewHolder<Species>(itemView);
        }
    }

    /**
     * Both badges are hidden for records. The primaryText tag carries the record id used as the
     * detail key.
     */
    private class RelatedRecordAdapter extends RecyclerView.Adapter<ItemViewHolder<SearchCriteria>> {

        private List<SearchCriteria> records;

        public RelatedRecordAdapter(List<SearchCriteria> records) {
            this.records = records;
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @Override
        public void onBindViewHolder(ItemViewHolder<SearchCriteria> holder, int position) {

            // The holder keeps its record so the row can be read again after binding.
            holder.item = records.get(position);

            // A missing thumbnail falls back to default_icon.
            String thumbnailPath = String.format("file:///android_asset/thumbnails/%s.jpg", holder.item.getThumbnailName());
            DrawableRequestBuilder<Uri> requestBuilder = Glide.with(getHostActivity()).load(Uri.parse(thumbnailPath));
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL);
            requestBuilder.error(R.drawable.default_icon);
            requestBuilder.into(holder.iconView);

            holder.medalView.setVisibility(View.GONE);
            holder.creatorView.setVisibility(View.GONE);
            holder.primaryText.setText(holder.item.getName());
            holder.primaryText.setTag(holder.item.getRecordId());

            String scientificName = holder.item.getScientificName();
            // Keeps the first of several names and shortens the genus, so "Larus argentatus,
            // Larus smithsonianus" shows "L. argentatus".
            if ( scientificName.contains(",") )
                scientificName = scientificName.replaceAll(",  ", ",").split(",")[0];

            String[] nameParts = scientificName.split(" ");
            if ( nameParts.length > 1 )
                scientificName = nameParts[0].substring(0, 1).toUpperCase() + ". " + nameParts[1];

            holder.secondaryText1.setText(scientificName);
            holder.secondaryText1.setTypeface(holder.secondaryText1.getTypeface(), Typeface.ITALIC);

            // The contributor count picks the plural form and fills its placeholder.
            int contributorCount = holder.item.getContributorCount();
            holder.secondaryText2.setText(getResources().getQuantityString(R.plurals.contributors, contributorCount, contributorCount));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The key is taken from the tag set during this bind, so recycled rows open
                    // the record they currently show.
                    final String key = String.valueOf(view.findViewById(R.id.primaryText).getTag());

                    interstitialAd.showAd(new InterstitialAd.AdCallback() {
                        @Override
                        public void onContinue() {
                            Intent intent = new Intent(getHostActivity(), RecordDetailActivity.class);
                            intent.putExtra("key", key);
                            launchDetail(intent);
                        }
                    }, true);
                }
            });
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_related_record, parent, false);
            // Same row layout as the contributor strip; the record-specific badges are hidden in
            // onBindViewHolder.
            return new ItemViewHolder<SearchCriteria>(itemView);
        }
    }

    /**
     * One row class serves both horizontal strips; T is the contributor or record type that the
     * row shows.
     */
    private class ItemViewHolder<T> extends RecyclerView.ViewHolder {
        public final View itemView;

        public TextView primaryText = null;
        public TextView secondaryText1 = null;
        public TextView secondaryText2 = null;
        public ImageView iconView = null;
        public ImageView medalView = null;
        public ImageView creatorView = null;
        /**
         * Set by the adapter on each bind; the views never read it themselves.
         */
        public T item;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            primaryText = itemView.findViewById(R.id.primaryText);
            secondaryText1 = itemView.findViewById(R.id.secondaryText1);
            secondaryText2 = itemView.findViewById(R.id.secondaryText2);
            iconView = itemView.findViewById(R.id.icon);
            medalView = itemView.findViewById(R.id.medal);
            creatorView = itemView.findViewById(R.id.creator);
        }
    }
}
