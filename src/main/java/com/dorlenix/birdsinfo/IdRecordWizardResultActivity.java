/*
 * Shows the birds that match the identification wizard's saved filter and opens a record's details
 * when a row is tapped. onCreate binds the views with the progress view showing, then schedules a
 * one-shot Timer task that, after 2000 ms, moves to the UI thread to query RecordDatabase, build
 * the ResultAdapter and load the ads. ResultAdapter shares the activity's records list and stores
 * each record's id as the tag of the row's name view, and onItemClick reads that tag back. The
 * banner AdView follows the activity's pause, resume and destroy callbacks, and onDestroy also
 * cancels the timer so a pending load cannot run afterwards.
 */
package com.dorlenix.birdsinfo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.androizen.materialdesign.widget.font.RobotoTextView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.filter.ConservationStatus;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.AppUtils;
import com.dorlenix.birdsinfo.model.BirdQuery;
import com.dorlenix.birdsinfo.model.SearchCriteria;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import common.base.app.util.AdRequestFactory;
import lib.common.ads.helper.InterstitialAd;

public class IdRecordWizardResultActivity extends AppCompatActivity {

  /**
   * Takes the record id from the tag that bindRecord set on the row's text1 view and passes it to
   * RecordDetailActivity as the "key" extra.
   */
  public void onItemClick(View view, int position) {
    TextView nameText = (TextView) view.findViewById(android.R.id.text1);
    String id = String.valueOf(nameText.getTag());

    Intent intent = new Intent(this, RecordDetailActivity.class);
    intent.putExtra("key", id);
    AppUtils.startActivity(this, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Runs after super.onBackPressed so the custom exit animation replaces the default one.
    overridePendingTransition(R.anim.open_main, R.anim.close_next);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wizard_result);
    bindViews();

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    setupActionBar();

    AppPreferences.init(this);

    // Must be assigned before the timer fires, because loadData queries it.
    birdDatabase = RecordDatabase.getInstance(this);

    // cancel any previously scheduled load
    if (timer != null) {
      timer.cancel();
    }

    // load the results after a short delay, then show them on the UI thread
    timerTask = new TimerTask() {
      @Override
      public void run() {
        // The task cancels its own Timer, so the timer thread ends after this single run.
        if (timer != null) {
          timer.cancel();

        }
        // Timer tasks run on the timer's background thread, and views may only be touched on the
        // UI thread, so the query and the view updates all run inside this Runnable.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Order matters: loadData fills records, setupRecyclerView hands that list to the
            // adapter, and updateVisibility calls isEmpty on it, so a null list would crash.
            loadData();
            setupRecyclerView();

            loadAds();

          }
        });
      }
    };
    timer = new Timer();
    // For these 2000 ms the progress view set by bindViews stays on screen.
    timer.schedule(timerTask, 2000);

  }


  @Override
  public void onDestroy() {
    if (adView != null) {
      adView.destroy();
    }
    // Cancelling here drops the load if it has not run yet, so it cannot touch views after the
    // activity is destroyed.
    if (timer != null) {
      timer.cancel();
    }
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
  public void onPause() {
    if (adView != null) {
      adView.pause();
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (adView != null) {
      adView.resume();
    }
  }

  private void bindViews() {
    adContainer = (LinearLayout) findViewById(R.id.adContainer);
    adView = (AdView) findViewById(R.id.adView);
    progressView = findViewById(R.id.result_progress_view);
    resultContainer = findViewById(R.id.resultContainer);
    recyclerView = (RecyclerView) findViewById(R.id.item_list);
    emptyView = (LinearLayout) findViewById(android.R.id.empty);
    // Starting state: progress is shown and results are hidden until loadData swaps them.
    progressView.setVisibility(View.VISIBLE);
    resultContainer.setVisibility(View.GONE);
  }

  /**
   * Requires records to be non-null. An empty list hides the RecyclerView and shows the empty view
   * instead.
   */
  private void updateVisibility() {
    if (recyclerView != null) {
      recyclerView.setVisibility(records.isEmpty() ? View.GONE : View.VISIBLE);
    }
    if (emptyView != null) {
      emptyView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
    }
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  private void setupActionBar() {
    // Not null-checked, so setSupportActionBar in onCreate must run first.
    ActionBar ab = getSupportActionBar();
    ab.setDisplayShowHomeEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayShowTitleEnabled(true);
    ab.setTitle(getString(R.string.title_wizard_result));
  }

  private void loadAds() {
    // AdMob
    new InterstitialAd(getString(R.string.inters_admob_key), this, 10L);

    if (adView == null) {
      return;
    }

    // Until the listener reports a result, adContainer keeps whatever visibility the layout gave
    // it.
    adView.loadAd(AdRequestFactory.newAdRequest());

    // adContainer is hidden when loading fails and shown again when onAdLoaded is called.
    adView.setAdListener(new AdListener() {
      @Override
      public void onAdFailedToLoad(int errorCode) {
        // Hide the ad if it failed to load
        adContainer.setVisibility(View.GONE);
        super.onAdFailedToLoad(errorCode);
      }

      @Override
      public void onAdLoaded() {
        // Show the ad container
        adContainer.setVisibility(View.VISIBLE);
        super.onAdLoaded();
      }
    });
  }

  private void setupRecyclerView() {
    // The adapter keeps a reference to the same list as the activity's records field.
    adapter = new ResultAdapter(records);
    recyclerView.setHasFixedSize(true);
    recyclerView.setAdapter(adapter);

    // Casts the layout manager, so item_list must already have a GridLayoutManager or this throws
    // ClassCastException. The divider follows that manager's orientation.
    recyclerView.addItemDecoration(
        new DividerItemDecoration(recyclerView.getContext(), ((GridLayoutManager) recyclerView.getLayoutManager()).getOrientation()));
    updateVisibility();
  }

  /**
   * Reads the wizard BirdQuery saved in AppPreferences, which therefore needs AppPreferences.init
   * to have run in onCreate.
   */
  private void loadData() {
    BirdQuery wizard = AppPreferences.getInstance().getWizard();
    records = birdDatabase.getRecordsByWizardFilter(wizard);
    progressView.setVisibility(View.GONE);
    resultContainer.setVisibility(View.VISIBLE);
  }


  /**
   * Holds the views of one list_row. The record field is set in onBindViewHolder before bindRecord
   * reads it.
   */
  private class ItemViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public RobotoTextView nameText;
    public RobotoTextView subtitleText;
    public ImageView iucnIcon;
    public SearchCriteria record;

    public ItemViewHolder(View view) {
      super(view);
      bindViews(view);
    }

    public void bindViews(View view) {
      icon = (ImageView) view.findViewById(android.R.id.icon);
      nameText = (RobotoTextView) view.findViewById(android.R.id.text1);
      subtitleText = (RobotoTextView) view.findViewById(android.R.id.text2);
      iucnIcon = (ImageView) view.findViewById(R.id.iucn);
    }
  }

  private class ResultAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private List<SearchCriteria> records;

    public ResultAdapter(List<SearchCriteria> records) {
      this.records = records;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false);
      return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
      return records.size();
    }

    protected void bindRecord(final ItemViewHolder holder) {
      // The thumbnail asset file must be named after getThumbnailName plus ".jpg".
      String url = String.format("file:///android_asset/thumbnails/%s.jpg", holder.record.getThumbnailName());
      DrawableRequestBuilder<Uri> requestBuilder = Glide.with(IdRecordWizardResultActivity.this).load(Uri.parse(url));
      requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL);
      requestBuilder.into(holder.icon);
      // The row shows getName but keeps getRecordId as its tag, which onItemClick sends as the
      // "key" extra.
      holder.nameText.setText(holder.record.getName());
      holder.nameText.setTag(holder.record.getRecordId());

      // A null or empty info hides the subtitle.
      if (TextUtils.isEmpty(holder.record.getInfo())) {
        holder.subtitleText.setVisibility(View.GONE);
      } else {

        holder.subtitleText.setVisibility(View.VISIBLE);
        holder.subtitleText.setText(holder.record.getInfo());
        // Uses the same test as the IUCN icon below: LEAST_CONCERN or NONE allow 3 lines, and
        // every other status allows 2 while the icon is showing.
        holder.subtitleText
            .setMaxLines(holder.record.getConservationStatus() == ConservationStatus.LEAST_CONCERN ||
                         holder.record.getConservationStatus() == ConservationStatus.NONE
                         ? 3
                         : 2);
      }

      holder.iucnIcon.setVisibility(holder.record.getConservationStatus() == ConservationStatus.LEAST_CONCERN ||
                                    holder.record.getConservationStatus() == ConservationStatus.NONE
                                    ? View.GONE
                                    : View.VISIBLE);
      // The icon resource is set even when the icon is hidden.
      holder.iucnIcon.setImageResource(holder.record.getConservationStatus().getDetailsIconRes());
    }


    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
      // Must come before bindRecord, which reads holder.record.
      holder.record = records.get(position);

      bindRecord(holder);

      // The listener keeps the position as it was at bind time.
      bindClickListener(holder, position);
    }

    private void bindClickListener(final ItemViewHolder holder, final int position) {
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Kept in a field, then passed to onItemClick, which reads the id tag from it.
          selectedView = holder.itemView;

          onItemClick(selectedView, position);
        }
      });

    }

  }

  private Timer timer;
  private AdView adView;
  private LinearLayout adContainer;
  private TimerTask timerTask;
  private Toolbar toolbar;
  private RecyclerView.Adapter adapter;
  private RecyclerView recyclerView;
  private View progressView;
  private View resultContainer;

  private LinearLayout emptyView;
  private List<SearchCriteria> records;
  private RecordDatabase birdDatabase;
  private View selectedView;
}
