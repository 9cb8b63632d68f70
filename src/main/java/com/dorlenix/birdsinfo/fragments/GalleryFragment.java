/*
 * Shows the photos and videos attached to one record in a staggered grid. onCreate keeps the
 * activity, onCreateView inflates the layout with the progress view showing, and onActivityCreated
 * reads the record id ("key") and comma-separated video ids ("extra"), builds the adapter over the
 * shared photos list and starts a PhotosLoader. When the request finishes, the loader refills
 * photos from the JSON reply, appends one entry per video id, and swaps the progress view for
 * either the grid or the empty view. Tapping a video tile opens it in the YouTube app, or through
 * a youtu.be link when no app takes the intent; a tap on a photo tile opens nothing.
 */
package com.dorlenix.birdsinfo.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.androizen.materialdesign.widget.font.RobotoTextView;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dorlenix.birdsinfo.MainApplication;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.AppUtils;
import com.dorlenix.birdsinfo.model.SightingPhoto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import common.base.app.http.HttpResult;
import common.base.app.http.HttpTask;
import common.base.app.util.AdRequestFactory;

public class GalleryFragment extends Fragment {

    /**
     * Kept from onCreate so getHostActivity still has an activity when getActivity returns null.
     */
    private FragmentActivity activity;
    private RecordDatabase database;
    /**
     * Stays empty when the arguments carry no "key", and the request is then sent with an empty
     * record id.
     */
    private String recordId = "";
    private View clickedView;
    /**
     * Set by the first tap on a video tile and cleared only in onResume, so further taps are ignored
     * until the fragment resumes.
     */
    private boolean clickLocked;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    /**
     * Empty means no video tiles are appended after the photos.
     */
    private String videoIds = "";
    /**
     * The same list object is handed to GalleryAdapter, and the loader clears and refills it in
     * place before notifying the adapter, so assigning a new list here would leave the adapter
     * showing the old one.
     */
    private List<SightingPhoto> photos = new ArrayList<SightingPhoto>();
    private RecyclerView.Adapter adapter;
    /**
     * Holds the request while it runs; onPostExecute and onCancelled both set it back to null.
     */
    private PhotosLoader photoLoader = null;
    private View progressView;
    private View resultContainer;

    /**
     * Runs from both onCreate and onCreateView, each time with the application context rather than
     * the activity.
     */
    private void initDatabase() {
        AppPreferences.init(MainApplication.getContext());
        database = RecordDatabase.getInstance(MainApplication.getContext());
    }

    private void setupRecyclerView() {
        // The column count comes from an integer resource, so it can differ between
        // configurations.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(getResources().getInteger(R.integer.list_columns), StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);
        adapter = new GalleryAdapter(photos);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Must run after onCreateView, because setupRecyclerView and the loader's result handling use
     * the views found there; onActivityCreated provides that order.
     */
    private void loadPhotos() {
        if (getArguments() != null && getArguments().containsKey("key")) {
            recordId = getArguments().getString("key");
        }
        if (getArguments() != null && getArguments().containsKey("extra")) {
            videoIds = getArguments().getString("extra");
        }

        setupRecyclerView();
        photoLoader = new PhotosLoader(getHostActivity(), recordId);
        photoLoader.load();
    }

    @Override
    public void onResume() {
        super.onResume();
        clickLocked = false;
    }

    /**
     * Prefers the live activity and falls back to the one kept in onCreate.
     */
    public final FragmentActivity getHostActivity() {
        if (getActivity() == null) {
            return activity;
        } else {
            return getActivity();
        }
    }

    public void openItem(View clickedView, int position) {
        SightingPhoto photo = photos.get(position);
        if ("video".equalsIgnoreCase(photo.getUserId())) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + photo.getFileName()));
                startIntent(intent);
            } catch (ActivityNotFoundException ex) {
                AdRequestFactory.openUrl(getHostActivity(), "https://youtu.be/" + photo.getFileName());
            }
        }
    }

    protected final void startIntent(Intent intent) {
        AppUtils.startActivity(getHostActivity(), intent);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadPhotos();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDatabase();
        activity = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_gallery, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.item_list);
        emptyView = (LinearLayout) view.findViewById(android.R.id.empty);


        progressView = view.findViewById(R.id.result_progress_view);
        resultContainer = view.findViewById(R.id.resultContainer);
        // Progress stays visible and results hidden until onPostExecute swaps them.
        progressView.setVisibility(View.VISIBLE);
        resultContainer.setVisibility(View.GONE);

        initDatabase();
        return view;
    }


    private class GalleryAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

        private List<SightingPhoto> photos;

        public GalleryAdapter(List<SightingPhoto> photos) {
            this.photos = photos;
        }

        /**
         * The lock is taken only when the tapped entry is a video, so taps on photos never block
         * later taps. The position is the one captured at bind time.
         */
        private void bindClick(final PhotoViewHolder holder, final int position) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!clickLocked) {
                        clickLocked = "video".equalsIgnoreCase(holder.photo.getUserId());
                        clickedView = holder.itemView;
                        openItem(clickedView, position);
                    }
                }
            });
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 1 comes from a vertical photo and selects the portrait card, and anything
            // else gets the landscape card.
            int layoutId = (viewType == 1) ? R.layout.list_item_gallery_cards_portrait : R.layout.list_item_gallery_cards_landscape;
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new PhotoViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        @Override
        public int getItemViewType(int position) {
            return photos.get(position).isVertical() ? 1 : 0;
        }

        protected void bindPhoto(final PhotoViewHolder holder) {
            // Video tiles hide the title and contributor views and sit on a black background, with
            // the thumbnail fetched from img.youtube.com using the video id.
            if ("video".equalsIgnoreCase(holder.photo.getUserId())) {
                holder.titleView.setVisibility(View.GONE);
                holder.contributorView.setVisibility(View.GONE);
                holder.imageContainer.setBackgroundResource(android.R.color.black);

                // The same pixel value is passed as both arguments of override below.
                int thumbSize = getResources().getDimensionPixelOffset(R.dimen.video_size);
                DrawableRequestBuilder<String> requestBuilder = Glide.with(getHostActivity()).load(String.format("https://img.youtube.com/vi/%s/0.jpg", holder.photo.getFileName()));
                requestBuilder.listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                     boolean isFirstResource) {
                        holder.progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide carry on with its own handling, showing the
                        // error drawable on failure or setting the image on success; the listeners
                        // only hide the spinner.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model,
                                     Target<GlideDrawable> target, boolean isFromMemoryCache,
                                     boolean isFirstResource) {

                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }
                });

                requestBuilder.error(R.drawable.empty_video);
                requestBuilder.crossFade();
                // Decodes the thumbnail to a square of thumbSize by thumbSize pixels.
                requestBuilder.override(thumbSize, thumbSize);
                // RESULT caches the decoded, resized image on disk rather than the original
                // download.
                requestBuilder.diskCacheStrategy(DiskCacheStrategy.RESULT);
                requestBuilder.into(holder.imageView);
            } else {

                // set record; a holder last bound to a video gets its title and plain background back
                holder.titleView.setVisibility(View.VISIBLE);
                // Resetting the background to 0 removes the black fill left by a video this holder
                // showed before.
                holder.imageContainer.setBackgroundResource(0);
                holder.titleView.setText(holder.photo.getComments());
                holder.contributorView.setTag(holder.photo.getUserName());

                // With no user name the contributor line is hidden rather than shown with an empty
                // name.
                if (TextUtils.isEmpty(holder.photo.getUserName())) {
                    holder.contributorView.setVisibility(View.GONE);
                } else {
                    holder.contributorView.setVisibility(View.VISIBLE);
                    holder.contributorView.setText(getString(R.string.label_photo_contributor, holder.photo.getUserName()));
                }


                // load image
                DrawableRequestBuilder<Uri> requestBuilder = Glide.with(getHostActivity()).load(Uri.parse(holder.photo.getImageUrl()));
                requestBuilder.listener(new RequestListener<Uri, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target,
                                     boolean isFirstResource) {
                        // The loaded flag records whether the last image request for this holder
                        // succeeded.
                        holder.loaded = false;
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Uri model,
                                     Target<GlideDrawable> target, boolean isFromMemoryCache,
                                     boolean isFirstResource) {
                        holder.loaded = true;
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }
                });
                requestBuilder.error(R.drawable.ic_error);
                requestBuilder.crossFade();
                requestBuilder.diskCacheStrategy(DiskCacheStrategy.RESULT);
                requestBuilder.into(holder.imageView);
            }
        }

        @Override
        public void onBindViewHolder(final PhotoViewHolder holder, int position) {
            // Must be set before bindPhoto, which reads holder.photo.
            holder.photo = photos.get(position);
            bindPhoto(holder);
            bindClick(holder, position);
        }
    }

    /**
     * Caches the card's views and the entry last bound to it; each field is replaced on every bind
     * because holders are recycled between positions.
     */
    private class PhotoViewHolder extends RecyclerView.ViewHolder {

        public SightingPhoto photo;

        public ImageView imageView;
        public View imageContainer;
        public RobotoTextView titleView;
        public RobotoTextView contributorView;
        public ProgressBar progressBar;
        public boolean loaded;

        public PhotoViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        public void bindViews(View view) {
            imageView = (ImageView) view.findViewById(R.id.image);
            titleView = (RobotoTextView) view.findViewById(R.id.text1);
            progressBar = (ProgressBar) view.findViewById(R.id.loading);
            imageContainer = view.findViewById(R.id.image_container);
            contributorView = (RobotoTextView) view.findViewById(R.id.contributor);
        }
    }

    /**
     * Requests the photo list for one record id and rebuilds the fragment's photos in
     * onPostExecute.
     */
    private class PhotosLoader extends HttpTask<List<SightingPhoto>> {
        private String recordId;

        PhotosLoader(Context context, String recordId) {
            super(context);
            this.recordId = recordId;
        }

        public void load() {
            // The record id is placed into the query string as it is, so an empty id sends
            // "recordid=" with no value.
            execute(String.format("http://%s/synch.svc/Record/Photos/Get/?recordid=%s", "www.wildlife-records.example", recordId));
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            // Runs on every completion, whether or not the request succeeded, so the progress view
            // is always replaced here.
            photoLoader = null;
            progressView.setVisibility(View.GONE);
            resultContainer.setVisibility(View.VISIBLE);

            // On failure, photos are left as they were and the empty view is shown. On success,
            // the list becomes the parsed photos followed by one video entry per id. For example,
            // "a,b" appends two tiles.
            if (result.isSuccess()) {
                // Clearing and refilling keeps the list object the adapter holds.
                photos.clear();
                photos.addAll(parsePhotos(result.getData()));

                if (!TextUtils.isEmpty(videoIds)) {
                    for (String videoId : TextUtils.split(videoIds, ",")) {
                        // The "video" value here is what openItem and bindPhoto check for.
                        SightingPhoto video = new SightingPhoto(GalleryFragment.this.recordId, "video", videoId, "", false, false, "");
                        photos.add(video);
                    }
                }

                adapter.notifyDataSetChanged();
                // A successful reply with no photos and no video ids still ends on the empty view
                // below.
                if (!photos.isEmpty()) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    return;
                }
            }

            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        protected List<SightingPhoto> parsePhotos(Object data) {
            List<SightingPhoto> result = new ArrayList<SightingPhoto>();
            // A null payload produces an empty list.
            JSONArray jArray = (JSONArray) data;
            if (jArray != null) {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = jArray.optJSONObject(i);
                    SightingPhoto item = new SightingPhoto(jObject);
                    result.add(item);
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            // Only the reference is cleared, so after a cancellation the progress view stays
            // visible.
            photoLoader = null;
        }
    }

}
