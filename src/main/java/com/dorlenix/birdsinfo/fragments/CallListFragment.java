/*
 * Lists bird calls from the database and drives one player panel for the call picked from the
 * list. A row click reloads that call from the database into selectedCall and shows it in the
 * panel. The panel's action button then either downloads the call's audio in a DownloadTask, which
 * saves it Base64-encoded back to the database, or starts and stops playback through a MediaPlayer
 * that is created on first use. The fields selectedCall, mediaPlayer and downloadTask are shared
 * by all of these paths, and a non-null downloadTask blocks new downloads, playback and row
 * clicks. Playback progress is polled through the handler once a second, and buffering shows as
 * secondary progress. The player and the wifi lock are released on stop, completion and error, and
 * when the view or the fragment is destroyed.
 */
package com.dorlenix.birdsinfo.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.androizen.materialdesign.widget.IconRoundedLetterView;
import com.androizen.materialdesign.widget.font.RobotoTextView;
import com.dorlenix.birdsinfo.MainApplication;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.model.Call;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import common.base.app.util.AdRequestFactory;

/**
 * Implements the four MediaPlayer listener interfaces itself, so initPlayer can register this
 * fragment as the target for all player callbacks.
 */
public class CallListFragment extends BaseListFragment<Call>
    implements OnCompletionListener, OnBufferingUpdateListener, OnErrorListener, OnPreparedListener
{
    private LinearLayout playerContainer;
    private TextView nameView, commentsView;
    private ProgressBar progressBar;
    private IconRoundedLetterView actionButton;
    private MediaPlayer mediaPlayer;
    /**
     * Set only by selectCall and set to null by loadItems and searchItems; while it is null,
     * updateEmptyState keeps the player panel hidden.
     */
    private Call selectedCall;
    /**
     * Total length in milliseconds, taken in onPrepared and used as the divisor in updateProgress.
     */
    private int duration;
    /**
     * Acquired each time playback starts and released in releasePlayer, whether or not the player
     * object itself is released.
     */
    private WifiLock wifiLock;
    /**
     * Resolved once in initViews so the DownloadTask callbacks can recolour the button without
     * looking up resources.
     */
    private int playColor, stopColor, downloadColor;
    private ProgressBar downloadProgress;
    /**
     * Non-null exactly while a download runs; onPostExecute and onDestroyView set it back to null.
     */
    private DownloadTask downloadTask;
    /**
     * Runs the repeated updateProgress calls that move the playback progress bar.
     */
    private final Handler handler = new Handler();

    @Override
    public boolean showsBackButton() {
        return false;
    }

    @Override
    public List<Call> loadItems() {
        // A reload drops the selection, so the panel stays hidden until the next row click.
        selectedCall = null;
        return getDatabase().getAllCalls();
    }

    @Override
    protected int getEmptyIconRes() {
        return R.string.material_icon_call;
    }

    @Override
    public List<Call> searchItems(String keyword) {
        selectedCall = null;
        return getDatabase().getCallsByName(keyword);
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new CallAdapter(items);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_call_list_views;
    }

    @Override
    protected void updateEmptyState() {
        // The panel shows only when the list has items and a call is selected; an empty list hides
        // it even while a selection is set.
        playerContainer.setVisibility(items.isEmpty() ? View.GONE : (selectedCall != null ? View.VISIBLE : View.GONE));
    }

    @Override
    public void onItemClick(View view, int position) {
        Call call = items.get(position);
        // Fetches the call again from the data source by record id and file name, so the player
        // works on the stored record rather than the list item.
        selectCall(call.getRecordId(), call.getFileName());
        showSelectedCall();
    }

    @Override
    protected void initViews(View layout) {
        WifiManager wifiManager = (WifiManager) MainApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "uAmp_lock");
        playColor = getResources().getColor(R.color.color_background_play);
        stopColor = getResources().getColor(R.color.color_background_stop);
        downloadColor = getResources().getColor(R.color.color_background_download);

        playerContainer = layout.findViewById(R.id.playerContainer);
        // Hidden until showSelectedCall is first called.
        playerContainer.setVisibility(View.GONE);
        progressBar = layout.findViewById(R.id.song_progressbar);
        nameView = layout.findViewById(R.id.tvCallRecordName);
        commentsView = layout.findViewById(R.id.tvCallComments);
        actionButton = layout.findViewById(R.id.action);
        downloadProgress = layout.findViewById(R.id.download_progress);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on selectedCall being set, since the button sits in the player panel,
                // which showSelectedCall reveals after a selection. The same button plays or stops a
                // downloaded call and downloads any other.
                if(selectedCall.isDownloaded())
                    togglePlayback();
                else
                    startDownload();
            }
        });
    }

    private class CallAdapter extends BaseAdapter2<Call, CallViewHolder> {
        public CallAdapter(List<Call> items) {
            super(items);
        }

        @Override
        protected int getItemLayoutId() {
            return R.layout.list_item_record;
        }

        @Override
        protected void bindViewHolder(CallViewHolder holder) {
            final String recordId = holder.item.getRecordId();
            // Thumbnails are bundled assets named by the record id from getRecordId().
            String imagePath = String.format("file:///android_asset/thumbnails/%s.jpg", recordId);
            DrawableRequestBuilder<Uri> requestBuilder = Glide.with(requireContext())
                    .load(Uri.parse(imagePath));
            // Caches both the source image and the resized result on disk for rebinding.
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL);
            // Falls back to default_icon when no thumbnail asset exists for the record id.
            requestBuilder.error(R.drawable.default_icon);
            requestBuilder.into(holder.imageView);
            holder.titleView.setText(holder.item.getName());
            // The record id is kept on the title view as its tag.
            holder.titleView.setTag(holder.item.getRecordId());
            holder.subtitleView.setText(holder.item.getComments());
            holder.titleView.setRobotoTypeface(9);
            holder.subtitleView.setRobotoTypeface(9);
        }

        @Override
        protected boolean isItemEnabled(CallViewHolder viewHolder) {
            // Rows are disabled while a download runs or a call plays. This keeps selectedCall
            // from changing under the player or under the download.
            return downloadTask == null && !isPlaying();
        }

        @Override
        public CallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(), parent, false);
            return new CallViewHolder(view);
        }
    }

    private class CallViewHolder extends BaseViewHolder<Call> {
        public ImageView imageView;
        public RobotoTextView titleView;
        public RobotoTextView subtitleView;

        public CallViewHolder(View v) {
            super(v);
        }

        @Override
        public void bindViews(View view) {
            imageView = view.findViewById(R.id.image);
            titleView = (RobotoTextView) view.findViewById(R.id.text1);
            subtitleView = (RobotoTextView) view.findViewById(R.id.text2);

            // Hides two views of the shared row layout that call rows do not use.
            view.findViewById(R.id.icon).setVisibility(View.GONE);
            view.findViewById(R.id.iucn).setVisibility(View.GONE);
        }
    }

    private void selectCall(final String recordId, final String fileName) {
        // Replaces the selection with the database copy, which showSelectedCall and the action
        // button then read.
        selectedCall = getDatabase().getCallByRecordAndFile(recordId, fileName);
    }

    private boolean isPlaying() {
        // The player exists only after the first play and becomes null again after
        // releasePlayer(true), so null means not playing.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private void showSelectedCall() {
        playerContainer.setVisibility(View.VISIBLE);
        nameView.setText(selectedCall.getName());
        commentsView.setText(selectedCall.getComments());
        // Clears any progress left over from the previous selection.
        progressBar.setProgress(0);

        // The button's colour and icon follow the stored state: play when the audio is already
        // downloaded, download when it is not.
        actionButton.setBackgroundColor(getResources().getColor(
                selectedCall.isDownloaded()? R.color.color_background_play: R.color.color_background_download));
        actionButton.setTitleText(getString(
                selectedCall.isDownloaded()? R.string.material_icon_play: R.string.material_icon_download));
        downloadProgress.setVisibility(View.GONE);

        refreshList();
    }

    /**
     * reset returns the player to its idle state in both cases; releaseObject also frees it and
     * nulls the field, while false keeps the object for initPlayer to reuse.
     */
    private void releasePlayer(boolean releaseObject) {
        if(mediaPlayer != null)
            mediaPlayer.reset();
        if(releaseObject && mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Creates and wires the player on the first call; later calls only reset it so a new data
     * source can be set.
     */
    private void initPlayer() {
        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // A partial wake lock keeps the CPU running during playback when the screen is off.
            mediaPlayer.setWakeMode(MainApplication.getInstance(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
        }
        else {
            mediaPlayer.reset();
        }
    }

    private void startDownload() {
        // Only one download runs at a time; extra clicks do nothing.
        if(downloadTask != null)
            return;

        // Checked before any task is created, so an offline click only shows a toast.
        if(!AdRequestFactory.isNetworkAvailable(requireContext())) {
            Toast.makeText(requireContext(), "Unable to download the call", Toast.LENGTH_SHORT).show();
            return;
        }

        String url = selectedCall.getUrl();
        downloadTask = new DownloadTask();
        // The URL reaches doInBackground as params[0].
        downloadTask.execute(url);
    }

    private void togglePlayback() {
        // Playback is refused while a download runs; onPostExecute sets downloadTask to null
        // before it calls this method.
        if(downloadTask != null)
            return;

        if(isPlaying()) {
            // Stopping releases the player completely, so the next play builds it again;
            // updateProgress then returns at once because mediaPlayer is null.
            mediaPlayer.pause();
            releasePlayer(true);
            actionButton.setBackgroundColor(getResources().getColor(R.color.color_background_play));
            actionButton.setTitleText(getString(R.string.material_icon_play));
            updateProgress();
        }
        else {
            try {
                // Keeps the player object and drops the wifi lock; initPlayer then resets the
                // player, or creates it if none exists.
                releasePlayer(false);
                initPlayer();
                actionButton.setBackgroundColor(getResources().getColor(R.color.color_background_stop));
                actionButton.setTitleText(getString(R.string.material_icon_stop));
                mediaPlayer.setDataSource(selectedCall.getSoundSource());
                // Returns at once; playback starts later in onPrepared. The wifi lock is acquired
                // only if setDataSource and prepareAsync did not throw.
                mediaPlayer.prepareAsync();
                wifiLock.acquire();
            }
            catch (Exception e) {
                Toast.makeText(requireContext(), "Unable to play the call", Toast.LENGTH_SHORT).show();
                Log.e("PlaySound", "exception ", e);
                actionButton.setBackgroundColor(getResources().getColor(R.color.color_background_play));
                actionButton.setTitleText(getString(R.string.material_icon_play));
            }
        }
    }

    private void updateProgress() {
        if(mediaPlayer == null)
            return;

        // Float division keeps the fraction; for example, at 15000 ms of a 60000 ms call,
        // 15000/60000 = 0.25, times 100 gives 25.
        int progress = (int) (((float) mediaPlayer.getCurrentPosition() / duration) * 100);
        progressBar.setProgress(progress);

        // Repost every second while playing to update progress in UI
        if(isPlaying()) {
            Runnable updateProgressTask = new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                }
            };
            // A new runnable is posted only while playing, so the chain ends on its own once
            // playback pauses, completes or is released.
            handler.postDelayed(updateProgressTask, 1000);
        }
    }

    /**
     * Resets both progress bars and frees the player, so the next play starts from a newly created
     * player.
     */
    @Override public void onCompletion(MediaPlayer mp) {
        actionButton.setBackgroundColor(getResources().getColor(R.color.color_background_play));
        actionButton.setTitleText(getString(R.string.material_icon_play));
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(0);
        releasePlayer(true);
    }

    @Override
    public void onDestroy() {
        // Safe to call after onDestroyView has already released the player, because releasePlayer
        // checks for null and for a held lock.
        releasePlayer(true);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        releasePlayer(true);
        // A download still running would report to a screen that is gone.
        if(downloadTask != null) {
            // After a cancel, AsyncTask does not run onPostExecute, so the field is set to null
            // here instead.
            downloadTask.cancel(true);
            downloadTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int progress) {
        // The buffered percentage, 0 to 100, shows on the same bar as the playback position.
        progressBar.setSecondaryProgress(progress);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        actionButton.setBackgroundColor(getResources().getColor(R.color.color_background_play));
        actionButton.setTitleText(getString(R.string.material_icon_play));
        // Keeps the player object; returning false makes MediaPlayer also call onCompletion, which
        // then releases it fully.
        releasePlayer(false);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Stored for updateProgress, which cannot compute a percentage without it.
        duration = mediaPlayer.getDuration(); // get total duration
        mediaPlayer.start();
        updateProgress();
    }

    private class DownloadTask extends AsyncTask<String, String, byte[]> {
        // Kept here because a search or reload meanwhile clears selectedCall.
        private final Call call = selectedCall;

        @Override
        protected void onPreExecute() {
            // The views are null-checked in each callback of this task.
            if(downloadProgress != null) {
                downloadProgress.setVisibility(View.VISIBLE);
            }
            if(actionButton != null) {
                actionButton.setBackgroundColor(downloadColor);
                // The spin icon and the download colour mark the running download.
                actionButton.setTitleText(getString(R.string.material_icon_spin));
            }
        }

        @Override
        protected byte[] doInBackground(String... params) {
            byte data[] = null;
            try
            {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // The expected byte count, used as the divisor for the percentage below.
                int fileLength = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte buffer[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    // Reports a whole percentage each chunk; for example, 51200 of 204800 bytes
                    // gives 5120000 / 204800 = 25. total is a long, so total * 100 does not
                    // overflow for large files.
                    publishProgress("" + (int) ((total * 100) / fileLength));
                    output.write(buffer, 0, count);
                }
                output.flush();
                data = output.toByteArray();
                output.close();
                input.close();
            }
            catch (Exception e)
            {
                // Any exception is only logged, and data stays null.
                Log.e("Error: ", "Failed to download", e);
            }
            return data;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(downloadProgress != null) {
                // The percentage travels as a String because of the task's progress type and is
                // parsed back here.
                downloadProgress.setProgress(Integer.parseInt(progress[0]));
            }
        }

        @Override
        protected void onPostExecute(byte[] data) {
            boolean success;
            try {
                // The bytes are kept as Base64 text in the call, marked downloaded and saved, so
                // isDownloaded decides what the action button does from then on.
                String encodedData = Base64.encodeToString(data, Base64.DEFAULT);
                call.setData(encodedData);
                call.setDownloaded(true);
                getDatabase().updateCall(call);
                if(downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }
                if(actionButton != null) {
                    actionButton.setBackgroundColor(playColor);
                    actionButton.setTitleText(getString(R.string.material_icon_play));
                }
                success = true;
            }
            catch (Exception ex) {
                if(downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }
                success = false;
                Toast.makeText(requireContext(), "Download failed!", Toast.LENGTH_SHORT).show();
            }
            // Cleared before togglePlayback, which returns early while downloadTask is set.
            downloadTask = null;

            // Playback starts only while the downloaded call is still the selected one.
            if(success && call == selectedCall) {
                if(actionButton != null) {
                    actionButton.setBackgroundColor(stopColor);
                    actionButton.setTitleText(getString(R.string.material_icon_stop));
                }
                // Nothing is playing at this point, so togglePlayback takes its start branch and
                // plays the newly stored call.
                togglePlayback();
            }
        }
    }
}
