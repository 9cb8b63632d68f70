package com.dorlenix.birdsinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.DateUtils;
import com.dorlenix.birdsinfo.model.Checklist;
import com.dorlenix.birdsinfo.model.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * One hotspot, from the "key" extra (hotspot code): where it is, the checklists made there (a row
 * opens the checklist) and the hotspots within the nearby range setting. When no checklist is left
 * there, back returns RESULT_OK with "removeLocationId" so the list drops the location.
 */
public class LocationDetailActivity extends AppCompatActivity {
    private RecordDatabase database;
    private String hotspotCode;
    private LinearLayout checklistContainer;
    private int checklistCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppPreferences.init(this);
        database = RecordDatabase.getInstance(this);
        hotspotCode = getIntent().getStringExtra("key");
        checklistContainer = (LinearLayout) findViewById(R.id.location_checklists);

        Location hotspot = database.getFirstHotspot(hotspotCode);
        if (hotspot != null) {
            getSupportActionBar().setTitle(hotspot.getName());
            ((TextView) findViewById(R.id.location_name)).setText(hotspot.getName());
            ((TextView) findViewById(R.id.location_region)).setText(String.format("%s, %s",
                    hotspot.getRegion(), hotspot.getProvince()));
            ((TextView) findViewById(R.id.location_coordinates)).setText(hotspot.getCoordinates());
            showNearbyHotspots(hotspot);
        }
        showChecklists();
    }

    private void addRow(LinearLayout container, String title, String subtitle, View.OnClickListener listener) {
        View row = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, container, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(title);
        ((TextView) row.findViewById(android.R.id.text2)).setText(subtitle);
        row.setOnClickListener(listener);
        container.addView(row);
    }

    private void showChecklists() {
        checklistContainer.removeAllViews();
        List<Checklist> checklists = new ArrayList<>();
        for (Checklist checklist : database.getChecklists()) {
            if (hotspotCode.equals(checklist.getLocation().getHotspotCode())) {
                checklists.add(checklist);
            }
        }
        checklistCount = checklists.size();
        for (final Checklist checklist : checklists) {
            addRow(checklistContainer, String.format("%s (%d %s)", DateUtils.formatDate(checklist.getDate()),
                    checklist.getCount(), getString(R.string.label_species)), checklist.getComments(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(LocationDetailActivity.this, CheckListDetailActivity.class);
                            intent.putExtra("key", String.valueOf(checklist.getId()));
                            startActivityForResult(intent, 103);
                        }
                    });
        }
    }

    private void showNearbyHotspots(Location hotspot) {
        LinearLayout container = (LinearLayout) findViewById(R.id.location_nearby);
        // The setting is in km, the distances in metres
        double radius = AppPreferences.getInstance().getNearbyHotspotsRange() * 1000.0;
        for (Location nearby : database.getNearbyHotspots(new LatLng(hotspot.getLatitude(), hotspot.getLongitude()), radius)) {
            if (!nearby.getHotspotCode().equals(hotspotCode)) {
                addRow(container, nearby.getName(), getString(R.string.location_distance,
                        nearby.getDistance() / 1000), null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            showChecklists();
        }
    }

    @Override
    public void onBackPressed() {
        if (checklistCount == 0) {
            setResult(RESULT_OK, new Intent().putExtra("removeLocationId", hotspotCode));
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
