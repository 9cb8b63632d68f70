package com.dorlenix.birdsinfo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.model.SearchCriteria;
import com.dorlenix.birdsinfo.model.Species;

import java.util.ArrayList;
import java.util.List;

/**
 * One contributor, from the "key" extra (contributor id), with the records they contributed to; a
 * record opens its detail.
 */
public class ContributorDetailActivity extends AppCompatActivity {
    private List<SearchCriteria> records;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contributor_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecordDatabase database = RecordDatabase.getInstance(this);
        String key = getIntent().getStringExtra("key");
        Species contributor = database.getContributorById(key);
        List<String> recordIds = new ArrayList<>();
        recordIds.add("0"); // An empty id list would give every record.
        recordIds.addAll(database.getContributionRecordIds(key));
        records = database.getRecordsByIdList(recordIds);

        if (contributor != null) {
            getSupportActionBar().setTitle(contributor.getName());
            ((TextView) findViewById(R.id.contributor_name)).setText(contributor.getName());
            ((TextView) findViewById(R.id.contributor_address)).setText(contributor.getAddress());
            Glide.with(this).load(Uri.parse("file:///android_asset/contributors/" + contributor.getImageFileName()))
                    .placeholder(R.drawable.default_user)
                    .into((ImageView) findViewById(R.id.contributor_photo));
        }
        ((TextView) findViewById(R.id.contributor_count)).setText(
                getResources().getQuantityString(R.plurals.records, records.size(), records.size()));

        RecyclerView recordList = (RecyclerView) findViewById(R.id.contributor_records);
        recordList.setLayoutManager(new LinearLayoutManager(this));
        recordList.setAdapter(new RecordAdapter());
    }

    private class RecordViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView nameText;
        public TextView subtitleText;

        public RecordViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            nameText = (TextView) view.findViewById(R.id.text1);
            subtitleText = (TextView) view.findViewById(R.id.text2);
        }
    }

    private class RecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {
        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecordViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_record, parent, false));
        }

        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position) {
            final SearchCriteria record = records.get(position);
            holder.nameText.setText(record.getName());
            holder.subtitleText.setText(record.getScientificName());
            Glide.with(ContributorDetailActivity.this)
                    .load(Uri.parse(String.format("file:///android_asset/thumbnails/%s.jpg", record.getThumbnailName())))
                    .error(R.drawable.default_icon)
                    .into(holder.image);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ContributorDetailActivity.this, RecordDetailActivity.class);
                    intent.putExtra("key", record.getRecordId());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return records.size();
        }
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
