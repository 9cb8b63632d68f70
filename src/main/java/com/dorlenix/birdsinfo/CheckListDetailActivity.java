package com.dorlenix.birdsinfo;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorlenix.birdsinfo.adapter.TwoLineArrayAdapter;
import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.helpers.DateUtils;
import com.dorlenix.birdsinfo.model.Checklist;
import com.dorlenix.birdsinfo.model.Location;
import com.dorlenix.birdsinfo.model.SearchCriteria;
import com.dorlenix.birdsinfo.model.SightingRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A new checklist, or the one whose local id is the "key" extra: hotspot, date, comments and the
 * species seen, each with a count and a note. A tap on a species removes it. Save stores it all and
 * returns RESULT_OK.
 */
public class CheckListDetailActivity extends AppCompatActivity {
    private RecordDatabase database;
    private Checklist checklist;
    private Location hotspot;
    private SearchCriteria selectedRecord;
    private String date;
    private List<SightingRecord> sightings = new ArrayList<>();
    private ArrayAdapter<SightingRecord> sightingAdapter;
    private AutoCompleteTextView hotspotText;
    private AutoCompleteTextView speciesText;
    private TextView dateText;
    private EditText commentsText;
    private EditText countText;
    private EditText noteText;

    /**
     * Rows come from the database search for the typed text; the adapter shows them as they are.
     */
    private abstract class SearchFilter extends Filter {
        private ArrayAdapter adapter;

        SearchFilter(ArrayAdapter adapter) {
            this.adapter = adapter;
        }

        protected abstract List search(String query);

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List list = search(constraint == null ? "" : constraint.toString());
            results.values = list;
            results.count = list.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            adapter.clear();
            if (results.values != null) {
                adapter.addAll((List) results.values);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.checklist_title);
        database = RecordDatabase.getInstance(this);

        hotspotText = (AutoCompleteTextView) findViewById(R.id.checklist_hotspot);
        speciesText = (AutoCompleteTextView) findViewById(R.id.checklist_species);
        dateText = (TextView) findViewById(R.id.checklist_date);
        commentsText = (EditText) findViewById(R.id.checklist_comments);
        countText = (EditText) findViewById(R.id.checklist_count);
        noteText = (EditText) findViewById(R.id.checklist_note);
        setupHotspotSearch();
        setupSpeciesSearch();

        sightingAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sightings);
        ListView sightingList = (ListView) findViewById(R.id.checklist_sightings);
        sightingList.setAdapter(sightingAdapter);
        sightingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sightings.remove(position);
                sightingAdapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.checklist_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSighting();
            }
        });
        findViewById(R.id.checklist_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });

        date = DateUtils.formatDate(new Date(), "yyyy-MM-dd");
        String key = getIntent().getStringExtra("key");
        if (!TextUtils.isEmpty(key)) {
            checklist = database.getChecklistById(key);
        }
        if (checklist != null) {
            hotspot = checklist.getLocation();
            hotspotText.setText(hotspot.getName(), false);
            date = checklist.getDate();
            commentsText.setText(checklist.getComments());
            sightings.addAll(database.getSightings(key));
        }
        dateText.setText(DateUtils.formatDate(date));
    }

    private void setupHotspotSearch() {
        final TwoLineArrayAdapter adapter = new TwoLineArrayAdapter(this, android.R.layout.simple_list_item_2,
                new ArrayList<Location>()) {
            private Filter filter = new SearchFilter(this) {
                @Override
                protected List search(String query) {
                    return database.searchHotspots(query);
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    return ((Location) resultValue).getName();
                }
            };

            @Override
            public Filter getFilter() {
                return filter;
            }
        };
        hotspotText.setAdapter(adapter);
        hotspotText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hotspot = adapter.getItem(position);
            }
        });
    }

    private void setupSpeciesSearch() {
        final ArrayAdapter<SearchCriteria> adapter = new ArrayAdapter<SearchCriteria>(this,
                android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<SearchCriteria>()) {
            private Filter filter = new SearchFilter(this) {
                @Override
                protected List search(String query) {
                    return database.searchCheckListRecords(query);
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    return ((SearchCriteria) resultValue).getName();
                }
            };

            @Override
            public Filter getFilter() {
                return filter;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getScientificName());
                return view;
            }
        };
        speciesText.setAdapter(adapter);
        speciesText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedRecord = adapter.getItem(position);
            }
        });
    }

    private void pickDate() {
        final Calendar calendar = Calendar.getInstance();
        Date shown = DateUtils.parseDate(date);
        if (shown != null) {
            calendar.setTime(shown);
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                date = DateUtils.formatDate(calendar.getTime(), "yyyy-MM-dd");
                dateText.setText(DateUtils.formatDate(date));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void addSighting() {
        if (selectedRecord == null) {
            return;
        }
        String count = countText.getText().toString();
        sightings.add(new SightingRecord(0, selectedRecord.getRecordId(), selectedRecord.getName(),
                selectedRecord.getScientificName(), TextUtils.isEmpty(count) ? 1 : Integer.parseInt(count),
                noteText.getText().toString(), false));
        sightingAdapter.notifyDataSetChanged();
        selectedRecord = null;
        speciesText.setText("", false);
        countText.setText("");
        noteText.setText("");
    }

    private void save() {
        if (hotspot == null) {
            Toast.makeText(this, R.string.checklist_no_hotspot, Toast.LENGTH_SHORT).show();
            return;
        }
        String comments = commentsText.getText().toString();
        if (checklist == null) {
            // "-1" marks a checklist the server has not seen
            database.insertChecklist(new Checklist(-1, "-1", hotspot.getHotspotCode(), date, comments), sightings);
        } else {
            database.updateChecklist(new Checklist(checklist.getId(), checklist.getChecklistId(),
                    hotspot.getHotspotCode(), date, comments), sightings);
        }
        setResult(RESULT_OK);
        finish();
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
