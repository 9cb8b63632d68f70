/*
 * Fills a home screen widget with one random bird record. onUpdate shows a loading panel, sets up
 * preferences and the database, copies the database again when a count has grown, then loads a
 * random record in the preferred language and its scaled image. It fills the text fields, up to
 * five food icons, the conservation and population icons, and a tap action that opens the record's
 * detail screen, then swaps the loading panel for the content. Each push goes through the
 * provider's component name, so every placed instance of this widget gets the same views. If no
 * record or image comes back, or anything throws, the loading panel stays.
 */
package com.dorlenix.birdsinfo.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import common.base.app.util.AdCounter;
import common.base.app.util.AdRequestFactory;

import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.RecordDetailActivity;
import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.filter.FoodType;
import com.dorlenix.birdsinfo.filter.Language;
import com.dorlenix.birdsinfo.filter.PopulationTrend;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.AppUtils;
import com.dorlenix.birdsinfo.model.BirdRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of App Widget functionality and displays a random record.
 */
public class RandomRecordWidget extends AppWidgetProvider {

    /**
     * Set as the action of the detail intent built in onUpdate.
     */
    public static String ACTION_VIEW_RECORD_INFO = "WidgetViewRecordInfo";
    /**
     * Assigned only by initialize, so onUpdate has to call initialize before refreshIfUpdated or
     * the record query.
     */
    private RecordDatabase database;

    private void initialize(Context context)
    {
        AppPreferences.init(context);
        database = RecordDatabase.getInstance(context);
    }

    /**
     * Hides the loading panel, shows the contents and pushes both changes to every instance of the
     * widget.
     */
    private void showContent(RemoteViews appWidgetView, ComponentName thisWidget, AppWidgetManager appWidgetManager) {
        appWidgetView.setViewVisibility(R.id.loading_container, View.GONE);
        appWidgetView.setViewVisibility(R.id.widget_contents, View.VISIBLE);
        appWidgetManager.updateAppWidget(thisWidget, appWidgetView);
    }

    /**
     * The reverse of showContent; it is pushed at once, so the panel shows while the record loads.
     */
    private void showLoading(RemoteViews appWidgetView, ComponentName thisWidget, AppWidgetManager appWidgetManager) {
        appWidgetView.setViewVisibility(R.id.loading_container, View.VISIBLE);
        appWidgetView.setViewVisibility(R.id.widget_contents, View.GONE);
        appWidgetManager.updateAppWidget(thisWidget, appWidgetView);
    }

    private void refreshIfUpdated(Context context) {
        // When this count is above the stored one, the database is copied again and counts are
        // reset. A failed copy is only logged, and the new count is not stored, so the copy is
        // tried again on the next update.
        int newCount = AdRequestFactory.getCount(context);
        if (newCount > AdCounter.getInstance().getStoredCount()) {
            try {
                database.copyDatabase();
                AppPreferences.getInstance().clearCounts();
                // The new count is stored only after the copy and the clear both succeed.
                AdCounter.getInstance().setStoredCount(newCount);
            } catch (Exception e) {
                Log.e("RandomProfile", "RandomRecordWidget Error", e);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            RemoteViews appWidgetView = new RemoteViews(context.getPackageName(), R.layout.widget_randomrecord_layout);
            ComponentName thisWidget = new ComponentName(context, RandomRecordWidget.class);
            showLoading(appWidgetView, thisWidget, appWidgetManager);
            initialize(context);
            refreshIfUpdated(context);

            Language language = Language.fromName(AppPreferences.getInstance().getRecordWidgetLanguage());
            BirdRecord record = database.getRandomWidgetRecord(language);
            // Returning here skips showContent, so the widget keeps showing the loading panel.
            if (record == null) return;

            // A null bitmap also leaves the loading panel in place.
            Bitmap bmp = AppUtils.loadScaledBitmap(record.getImagePath(), context, 100, 100, 40.0F);
            if (bmp == null) return;

            appWidgetView.setImageViewBitmap(R.id.ivRecordIcon, bmp);
            appWidgetView.setTextViewText(R.id.tvRecordName, record.getName());
            appWidgetView.setTextViewText(R.id.tvScientificName, record.getScientificName());

            // Food Section
            appWidgetView.removeAllViews(R.id.llFood);
            // The food row is emptied first so icons from an earlier update are removed. ", " is
            // turned into "," before splitting, so "Insects, Seeds,Fruit" yields "Insects",
            // "Seeds" and "Fruit".
            List<String> foods = Arrays.asList(record.getFood().replaceAll(", ", ",").split(","));
            List<String> foodDone = new ArrayList<>();
            for (String food : foods) {
                // At most five distinct food icons are added.
                if (foodDone.size() == 5) break;
                String foodTrim = food.trim();
                // Inner spaces are removed before lookup, so "Small mammals" is looked up as
                // "Smallmammals".
                foodTrim = foodTrim.replaceAll(" ", "");
                FoodType foodType = FoodType.fromKeyword(foodTrim);
                // Unknown keywords map to NONE and are skipped, and two keywords that map to the
                // same FoodType produce only one icon.
                if (foodType == FoodType.NONE || foodDone.contains(foodType.name())) continue;
                final RemoteViews foodView = new RemoteViews(context.getPackageName(), R.layout.widget_image_layout);
                foodView.setImageViewResource(R.id.ivFood, foodType.getIconRes());
                appWidgetView.addView(R.id.llFood, foodView);
                foodDone.add(foodType.name());
            }

            appWidgetView.setTextViewText(R.id.tvHabitat, record.getHabitat());
            appWidgetView.setTextViewText(R.id.tvSexes, record.getSexes());
            appWidgetView.setTextViewText(R.id.tvMigration, record.getMigration());
            appWidgetView.setTextViewText(R.id.tvSize, record.getSize());
            // The label names the language that the regional name was queried in.
            appWidgetView.setTextViewText(R.id.lblRegional, context.getString(R.string.label_language_name, language.getDisplayName()));
            appWidgetView.setTextViewText(R.id.tvRegional, record.getRegional());
            appWidgetView.setTextViewText(R.id.tvConservation, record.getConservation().getLabel());
            appWidgetView.setImageViewResource(R.id.ivConservation, record.getConservation().getDetailsIconRes());

            // A stable trend hides the icon; any other trend shows its own icon.
            if (record.getPopulationTrend() == PopulationTrend.STABLE) appWidgetView.setViewVisibility(R.id.ivPopulation, View.GONE);
            else {
                appWidgetView.setViewVisibility(R.id.ivPopulation, View.VISIBLE);
                appWidgetView.setImageViewResource(R.id.ivPopulation, record.getPopulationTrend().getIconRes());
            }

            Intent intent = new Intent(context, RecordDetailActivity.class);
            intent.putExtra("key", record.getId());
            intent.putExtra("called_from_widget", true);
            intent.setAction(ACTION_VIEW_RECORD_INFO);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code
            // and action, so the extras always carry the current record id; FLAG_IMMUTABLE stops
            // the launched side from changing them.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            appWidgetView.setOnClickPendingIntent(R.id.llTable, pendingIntent);

            // Reached only when every earlier step succeeded.
            showContent(appWidgetView, thisWidget, appWidgetManager);
        } catch (Exception e) {
            // Failures are only logged; the widget keeps whatever state was last pushed.
            Log.e("RandomProfile", "onUpdate Error - ", e);
        }
    }
}
