/*
 * Shows announcements from the local database as cards below a header, marking each one read when
 * tapped and opening its web URL if it has one. Rows carry the announcement id in the title's tag
 * and the URL in the subtitle's tag, and onItemClick reads both back. Images come from stored
 * bytes, a fallback drawable or a download. A finished download is turned into bytes and saved
 * with the announcement, so once the save succeeds, later binds of that item load it locally. Rows
 * can also be shared as plain text through a chooser.
 */
package com.dorlenix.birdsinfo.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dorlenix.birdsinfo.NavigationActivity;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.model.Announcement;
import com.dorlenix.birdsinfo.helpers.BitmapUtils;
import com.dorlenix.birdsinfo.helpers.DateUtils;

import java.util.List;

import common.base.app.util.AdRequestFactory;

public class NotificationListFragment extends BaseListFragment<Announcement> {

    /**
     * Builds share text from the title and message. The web URL is added on its own line only when
     * both the message and the URL are non-empty, so "Hi" with a URL becomes "Hi", a newline, then
     * the URL, while an empty message leaves the URL out.
     */
    private void shareNotification(Announcement notification) {
        String message = notification.getMessage();
        if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(notification.getWebUrl()))  {
            message += "\n" + notification.getWebUrl();
        }
        // The text is nested twice: first into share_notification_template with the title, then
        // into notification_share_text with the app name.
        String notifText = getString(R.string.share_notification_template,
                notification.getTitle(), message);

        String shareText = getString(R.string.notification_share_text,
                getString(R.string.app_name), notifText);
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_with)));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_search);
        item.setVisible(false).setEnabled(false);
    }

    @Override
    public boolean hasHeader() {
        return true;
    }

    @Override
    public List<Announcement> loadItems() {
        // The store is reopened and duplicates removed before the read, so the returned list
        // reflects both steps.
        getDatabase().resetStore();
        getDatabase().removeDuplicateAnnouncements();
        return getDatabase().getAnnouncements();
    }

    @Override
    protected int getEmptyIconRes() {
        return R.string.material_icon_bell;
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new NotificationAdapter(items);
    }

    @Override
    public void onItemClick(View view, int position) {
        TextView titleView = view.findViewById(R.id.text1);
        // The tag holds the id as text, the same string getItemKey produces.
        String announcementId = String.valueOf(titleView.getTag());
        // The database row and the in-memory item (read) are both updated before refreshList, so
        // the redrawn row is no longer bold.
        getDatabase().markAnnouncementRead(announcementId);
        // The host's unread count is refreshed only when the host is a NavigationActivity.
        if (getHostContext() instanceof NavigationActivity) {
            ((NavigationActivity) getHostContext()).refreshNotificationCount();
        }
        items.get(position).setRead(true);
        refreshList();

        TextView subTitleView = view.findViewById(R.id.text2);
        String url = (String) subTitleView.getTag();
        // The URL comes from the subtitle tag, which bindViewHolder sets to the web URL.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        onItemHandled();
    }

    @Override
    public boolean isSwipeToDismissEnabled() {
        return false;
    }

    @Override
    protected boolean isDividerEnabled() {
        return false;
    }

    /**
     * Holds the card views; image and loadingBar swap visibility while a download is in progress.
     */
    private class NotificationViewHolder extends BaseViewHolder<Announcement> {
        public TextView titleView, subtitleView, dateView;
        public TextView viewLinkButton;
        public TextView shareLinkButton;
        public ImageView image, imageSource;
        public ProgressBar loadingBar;

        public NotificationViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViews(View itemView) {
            titleView = itemView.findViewById(R.id.text1);
            subtitleView = itemView.findViewById(R.id.text2);
            dateView = itemView.findViewById(R.id.text3);
            viewLinkButton = itemView.findViewById(R.id.viewLink);
            shareLinkButton = itemView.findViewById(R.id.shareLink);
            image = itemView.findViewById(R.id.image);
            imageSource = itemView.findViewById(R.id.imgSource);
            loadingBar = itemView.findViewById(R.id.loading);
        }
    }

    private class NotificationAdapter extends BaseAdapter2<Announcement, NotificationViewHolder> {
        public NotificationAdapter(List<Announcement> items) {
            super(items);
        }

        /**
         * When the base adapter reports an item as dismissed, its database row is deleted by id.
         */
        @Override
        protected void onItemDismissed(final Announcement item) {
            getDatabase().deleteAnnouncement(item.getId());
        }

        @Override
        protected String getItemKey(Announcement item) {
            // The key is the id as text, matching the value put in the title tag.
            return String.valueOf(item.getId());
        }

        @Override
        protected void bindViewHolder(final NotificationViewHolder holder) {
            // Items that are not read are drawn in bold.
            if (!holder.item.isRead()) {
                holder.titleView.setTypeface(holder.titleView.getTypeface(), Typeface.BOLD);
                holder.subtitleView.setTypeface(holder.subtitleView.getTypeface(), Typeface.BOLD);
            } else {
                // A recycled row may still carry bold from an unread item; Typeface.create with
                // NORMAL builds a plain face from the current family, so read items lose the bold.
                holder.titleView.setTypeface(Typeface.create(holder.titleView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                holder.subtitleView.setTypeface(Typeface.create(holder.subtitleView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            }
            holder.titleView.setText(holder.item.getTitle());
            holder.titleView.setTag(String.valueOf(holder.item.getId()));

            // The message is treated as HTML, so its tags become styled text.
            holder.subtitleView.setText(Html.fromHtml(holder.item.getMessage()));
            holder.subtitleView.setTag(holder.item.getWebUrl());

            holder.dateView.setText(DateUtils.getFriendlyDate(holder.item.getTimestamp(), getHostContext()));

            // The source icon loads from getSource, showing notification_tnw while loading and on
            // failure; thumbnail(0.01f) first shows a copy at 1% of full size, and crossFade
            // blends into the full image.
            DrawableRequestBuilder<String> imgSourceBuilder = Glide.with(getHostContext()).load(holder.item.getSource());
            imgSourceBuilder.placeholder(R.drawable.notification_tnw);
            imgSourceBuilder.error(R.drawable.notification_tnw);
            imgSourceBuilder.thumbnail(0.01f);
            imgSourceBuilder.crossFade();
            imgSourceBuilder.into(holder.imageSource);

            // The "view" link forwards to the whole row's click handling
            holder.viewLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.itemView.callOnClick();
                }
            });

            // The view link is hidden for announcements without a web URL, since a row tap then
            // only marks the item read.
            holder.viewLinkButton.setVisibility(TextUtils.isEmpty(holder.item.getWebUrl()) ? View.GONE : View.VISIBLE);

            holder.shareLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // holder.item is read at click time, so the share uses whichever announcement
                    // the row shows at that moment.
                    shareNotification(holder.item);
                }
            });

            DrawableRequestBuilder<?> builder;
            // Three image sources: stored bytes for read items; left_menu_bkg when there is no
            // image URL or the AdRequestFactory.isNetworkAvailable check is false; otherwise a download.
            if (holder.item.isImageStored()) {
                holder.image.setVisibility(View.VISIBLE);
                holder.loadingBar.setVisibility(View.GONE);

                // Loads from the byte array kept on the announcement.
                builder = Glide.with(getHostContext()).load(holder.item.getImage());
            } else if (TextUtils.isEmpty(holder.item.getImageUrl()) || !AdRequestFactory.isNetworkAvailable(getHostContext())) {

                holder.image.setVisibility(View.VISIBLE);
                holder.loadingBar.setVisibility(View.GONE);
                builder = Glide.with(getHostContext()).load(R.drawable.left_menu_bkg);

            } else {
                // Requested as a Bitmap in ARGB_8888 so that BitmapUtils can turn it into bytes
                // for storage.
                BitmapTypeRequest<String> bitmapTypeRequest = Glide.with(getHostContext()).load(holder.item.getImageUrl()).asBitmap();
                bitmapTypeRequest.format(DecodeFormat.PREFER_ARGB_8888);

                // The row may be bound to another announcement by the time the image arrives.
                final Announcement announcement = holder.item;
                bitmapTypeRequest.into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);

                        holder.image.setVisibility(View.VISIBLE);
                        holder.loadingBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        // While loading, the image is hidden and the progress bar shown; success
                        // or failure switches them back.
                        super.onLoadStarted(placeholder);

                        holder.image.setVisibility(View.GONE);
                        holder.loadingBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The holder's current item is compared by identity with the captured one,
                        // and the views change only when they match.
                        boolean shown = holder.item == announcement;
                        if (shown) {
                            holder.image.setVisibility(View.VISIBLE);
                            holder.loadingBar.setVisibility(View.GONE);
                        }

                        if (resource == null) return;

                        // Store the downloaded image so it is loaded locally next time
                        byte[] content = BitmapUtils.toByteArray(resource);
                        // The bytes go on the captured announcement, not holder.item, so the
                        // record that was requested is the one saved, even after the row has moved
                        // on.
                        announcement.setImage(content);
                        // isImageStored follows the save result. A failed save leaves it false,
                        // so the next bind downloads again instead of reading bytes that were
                        // never stored.
                        boolean isSaved = getDatabase().saveAnnouncement(announcement);
                        announcement.setImageStored(isSaved);

                        if (shown) {
                            holder.image.setImageBitmap(resource);
                        }
                    }
                });
                // The return skips the builder steps below, which this branch never assigns; the
                // target shows the image itself.
                return;
            }
            // For the stored and fallback branches, ALL caches both the original and the resized
            // image on disk.
            builder.diskCacheStrategy(DiskCacheStrategy.ALL);
            builder.into(holder.image);
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row itself.
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_notification, parent, false);
            NotificationViewHolder viewHolder = new NotificationViewHolder(itemLayoutView);
            return viewHolder;
        }
    }
}
