/*
 * Runs the home screen: a header with the signed-in user's name, type, pictures and sync status,
 * three database counts, clickable stats and grid cells that open other screens through the host
 * NavigationActivity, a sync button, a sign-in/sign-out button and a hotlist badge in the action
 * bar. The row list stays empty because loadItems returns no items. onCreate reads the current
 * user and registers a StatusReceiver for local sync broadcasts, whose callbacks rewrite the
 * status text; onDestroy unregisters it. refreshHeader redraws the whole header from currentUser
 * and the database, and it needs the views bound by initViews.
 */
package com.dorlenix.birdsinfo.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androizen.materialdesign.widget.font.MaterialDesignIconsTextView;
import com.androizen.materialdesign.widget.font.RobotoTextView;
import com.dorlenix.birdsinfo.LoginActivity;
import com.dorlenix.birdsinfo.NavigationActivity;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.model.NavItem;
import com.dorlenix.birdsinfo.model.UserProfile;
import com.dorlenix.birdsinfo.service.StatusReceiver;
import com.dorlenix.birdsinfo.service.SyncService;
import com.dorlenix.birdsinfo.helpers.AlertDialogs;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.BitmapUtils;
import com.dorlenix.birdsinfo.helpers.DateUtils;
import com.dorlenix.birdsinfo.helpers.SyncEvents;

import common.base.app.util.AdRequestFactory;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.List;

/**
 * Main screen UI for the app
 *
 */
public class HomeFragment extends BaseListFragment<NavItem> implements StatusReceiver.Listener {

    /**
     * Binds NavItem rows, but with the empty list from loadItems there are no rows to bind.
     */
    private class HomeAdapter extends BaseAdapter2<NavItem, HomeViewHolder> {

        public HomeAdapter(List<NavItem> src) {
            super(src);
        }

        @Override
        public HomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.list_item_home, parent, false);
            return new HomeViewHolder(view);
        }

        @Override
        protected void bindViewHolder(HomeViewHolder holder) {
            // The icon is a string resource drawn as text by an icon-font view, so getIconRes must
            // name a string resource, not a drawable.
            holder.icon.setText(getString(holder.item.getIconRes()));
            holder.titleText.setText(getString(holder.item.getTitleRes()));
        }
    }

    /**
     * Looks up both views once per row; the ids must exist in list_item_home, or the fields stay
     * null and binding throws.
     */
    private class HomeViewHolder extends BaseViewHolder<NavItem> {
        public HomeViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View view) {
            icon = (MaterialDesignIconsTextView) view.findViewById(R.id.icon);
            titleText = (RobotoTextView) view.findViewById(R.id.text1);
        }

        public MaterialDesignIconsTextView icon;
        public RobotoTextView titleText;
    }

    //header views
    private TextView contributorText;
    private TextView userTypeText;
    private TextView favoriteCountText;
    private TextView recordCountText;
    private TextView speciesSeenCountText;
    /**
     * Set only when the notifications menu item has an action view; otherwise it stays null, which
     * updateHotlistBadge checks for.
     */
    private TextView hotlistBadge;
    private ImageView headerPicture;
    private CircleImageView headerLogo;
    private TextView syncStatusText;
    private ImageView syncButton;
    /**
     * Loaded in onCreate, started on the sync button when a sync begins, and cleared in
     * showLastSyncTime.
     */
    private Animation rotateAnimation;
    private TextView signOutButton;

    //receiver for progress updates
    private StatusReceiver syncReceiver;
    //tracks currently logged-in user
    private UserProfile currentUser;

    //opens the screen matching the clicked stats or grid item
    private View.OnClickListener statsClickListener = new View.OnClickListener() {
        // Maps the clicked view's id to the screen number passed to showScreen with no arguments;
        // any other id does nothing. The host must be a NavigationActivity or the cast throws
        // ClassCastException.
        @Override
        public void onClick(View v) {
            NavigationActivity activity = (NavigationActivity) getHostActivity();
            switch (v.getId()) {
                case R.id.stats1:
                    activity.showScreen(2, null);
                    break;
                case R.id.stats2:
                    activity.showScreen(6, null);
                    break;
                case R.id.stats3:
                    activity.showScreen(17, null);
                    break;
                case R.id.r1c1:
                    activity.showScreen(1, null);
                    break;
                case R.id.r1c2:
                    activity.showScreen(13, null);
                    break;
                case R.id.r2c1:
                    activity.showScreen(3, null);
                    break;
                case R.id.r2c2:
                    activity.showScreen(14, null);
                    break;
            }
        }
    };

    /**
     * Binds every header view, wires the listeners, and calls refreshHeader last because it writes
     * to all of the views bound above.
     */
    @Override
    protected void initViews(View view) {
        contributorText = (TextView) view.findViewById(R.id.tvContributor);
        userTypeText = (TextView) view.findViewById(R.id.tvUserType);
        favoriteCountText = (TextView) view.findViewById(R.id.count1);
        recordCountText = (TextView) view.findViewById(R.id.count2);
        speciesSeenCountText = (TextView) view.findViewById(R.id.count3);
        headerPicture = (ImageView) view.findViewById(R.id.header_picture);
        headerPicture.setImageResource(R.drawable.bkg);
        headerPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        headerLogo = (CircleImageView) view.findViewById(R.id.header_logo);
        syncStatusText = (TextView) view.findViewById(R.id.tvSyncStatus);
        syncButton = (ImageView) view.findViewById(R.id.sync_button);
        // Without a network a toast is shown. If SyncService is already running the click is
        // ignored. Otherwise the button starts rotating and the service is started.
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //prompt user
                if (!AdRequestFactory.isNetworkAvailable(getHostActivity())) {
                    Toast.makeText(getHostActivity(),
                            "Please activate the data connection and try again",
                            Toast.LENGTH_LONG).show();
                } else {
                    //make sure sync service is not running already
                    if (SyncEvents.isServiceRunning(getHostActivity(), SyncService.class)) {
                        // Returning here keeps a second sync from starting and keeps the rotation
                        // from restarting.
                        return;
                    }
                    //rotate the sync button
                    v.startAnimation(rotateAnimation);
                    //perform sync
                    startSync();
                }
            }
        });
        signOutButton = (TextView) view.findViewById(R.id.sign_out_button);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves both actions: refreshHeader sets its text from currentUser,
                // and the click opens login when signed out or asks to sign out when signed in.
                if (currentUser == null) {
                    //open login screen
                    openLogin();
                } else {
                    confirmSignOut();
                }
            }
        });

        //handle clicks on the stats
        view.findViewById(R.id.stats1).setOnClickListener(statsClickListener);
        view.findViewById(R.id.stats2).setOnClickListener(statsClickListener);
        view.findViewById(R.id.stats3).setOnClickListener(statsClickListener);
        //handle clicks on the grid items
        view.findViewById(R.id.r1c1).setOnClickListener(statsClickListener);
        view.findViewById(R.id.r1c2).setOnClickListener(statsClickListener);
        view.findViewById(R.id.r2c1).setOnClickListener(statsClickListener);
        view.findViewById(R.id.r2c2).setOnClickListener(statsClickListener);

        //populate header views
        refreshHeader();
    }

    //open login window
    private void openLogin() {
        // Started with request code 107 through the base fragment's startForResult.
        Intent login = new Intent(getHostActivity(), LoginActivity.class);
        startForResult(login, 107);
    }

    private void confirmSignOut() {
        // While SyncService runs, the confirmation dialog is not shown and the user is told
        // nothing.
        if (SyncEvents.isServiceRunning(getHostActivity(), SyncService.class)) {
            return;
        }
        AlertDialogs.showYesNoRes(getHostActivity(), android.R.string.dialog_alert_title,
                R.string.confirm_sign_out,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs only when the user confirms. The stored user data is cleared and
                        // currentUser is set to null, so refreshHeader switches the header to the
                        // signed-out state.
                        AppPreferences.init(getHostActivity());
                        AppPreferences.getInstance().clearUserData();
                        currentUser = null;
                        refreshHeader();
                    }
                });
    }

    /**
     * Both branches end with the three stat counts, so the counts are updated whether or not a
     * user is signed in.
     */
    private void refreshHeader() {
        if (currentUser == null) {
            // Signed out: the button shows the sign-in label, the sync and user texts are hidden,
            // the status is blanked and the default images are restored.
            signOutButton.setText(R.string.title_section0);
            syncButton.setVisibility(View.GONE);
            contributorText.setVisibility(View.GONE);
            userTypeText.setVisibility(View.GONE);
            syncStatusText.setText("");
            headerLogo.setImageResource(R.drawable.default_user);
            headerPicture.setImageResource(R.drawable.bkg);
        } else {
            signOutButton.setText(R.string.title_sign_out);
            syncButton.setVisibility(View.VISIBLE);
            contributorText.setVisibility(View.VISIBLE);
            userTypeText.setVisibility(View.VISIBLE);
            // decode the user's thumbnail
            Bitmap userPicture = BitmapUtils.decodeBitmap(currentUser.getThumbnail());
            // set bitmap image into ImageView
            try {
                // An exception from either call is swallowed. If the logo is set but building the
                // background fails, the logo shows the new picture while the background keeps its
                // old image.
                headerLogo.setImageBitmap(userPicture);
                headerPicture.setImageBitmap(BitmapUtils.createBackground(getHostActivity(), userPicture));
            } catch (Exception ex) {
                //failures while setting the header images are ignored
            }
            contributorText.setText(currentUser.getUserName());
            userTypeText.setText(currentUser.getUserType());
            // When the header is rebuilt during a sync, it shows the in-progress label instead of
            // the last sync date.
            if (SyncEvents.isServiceRunning(getHostActivity(), SyncService.class)) {
                onSyncStarted();
            } else {
                String lastSync = AppPreferences.getInstance().getLastSyncDate();
                // With no stored date the status text is left as it was. For example, after
                // signing in before any sync, the blank set while signed out stays blank.
                if (!TextUtils.isEmpty(lastSync)) {
                    String friendlySync = DateUtils.getFriendlyDate(lastSync, getHostActivity());
                    syncStatusText.setText(getString(R.string.label_last_sync, friendlySync));
                }
            }
        }
        //display stat counts
        favoriteCountText.setText(String.valueOf(getDatabase().countFavorites()));
        recordCountText.setText(String.valueOf(getDatabase().countRecords()));
        speciesSeenCountText.setText(String.valueOf(getDatabase().countSpeciesSeen("")));
    }

    //show date of the last sync, if any
    private void showLastSyncTime() {
        //stop rotation animation
        syncButton.clearAnimation();
        // ViewPropertyAnimator calls run only on API 14 and up. The rotation itself was started
        // with startAnimation and is stopped by clearAnimation above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            syncButton.animate().cancel();
        }
        //fade out the status text
        syncStatusText.animate().setDuration(1500).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden while the text is replaced; its alpha is already 0 at this point.
                syncStatusText.setVisibility(View.INVISIBLE);
                String lastSync = AppPreferences.getInstance().getLastSyncDate();
                if (!TextUtils.isEmpty(lastSync)) {
                    String friendlySync = DateUtils.getFriendlyDate(lastSync, getHostActivity());
                    syncStatusText.setText(getString(R.string.label_last_sync, friendlySync));
                }
                // Faded back in even without a date, so the next status texts show
                syncStatusText.animate().setDuration(1500).alpha(1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        syncStatusText.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    //perform data sync
    private void startSync() {
        // SyncService is started with perform_user_check set to true; progress then comes back
        // through the registered StatusReceiver.
        Intent syncData = new Intent(getHostActivity(), SyncService.class);
        syncData.putExtra("perform_user_check", true);
        getHostActivity().startService(syncData);
    }

    @Override
    public void onSyncStarted() {
        // Also called by refreshHeader when the service is found running.
        syncStatusText.setText(R.string.label_sync_in_progress);
    }

    @Override
    public void onProgress(String message) {
        // Each progress message replaces the status text as it is.
        syncStatusText.setText(message);
    }

    @Override
    public void onFinished(SyncEvents.SyncStatus status, String message) {
        // This label is shown only until the fade in showLastSyncTime swaps in the last sync date,
        // if one is stored.
        syncStatusText.setText(R.string.label_sync_completed);
        // Also stops the sync button's rotation.
        showLastSyncTime();
        // Only a failure that carries a non-empty message shows the error toast. A failure with an
        // empty message goes to the else branch and refreshes the header as if the sync had
        // succeeded.
        if (status == SyncEvents.SyncStatus.FAILURE && !TextUtils.isEmpty(message)) {
            Toast.makeText(getHostActivity(), R.string.error_sync_profile, Toast.LENGTH_LONG).show();
        } else {
            //update current user's profile
            refreshHeader();
        }
    }

    public HomeFragment() {
    }

    @Override
    public boolean showsBackButton() {
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_home;
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new HomeAdapter(items);
    }

    /**
     * Taps on rows do nothing, and the list has no rows anyway.
     */
    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    public List<NavItem> loadItems() {
        // The screen's content is the header and the grid, not list rows.
        return Collections.emptyList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // currentUser is read here, before the header is drawn, so the first refreshHeader shows
        // the right state. The receiver only gets LocalBroadcastManager broadcasts with this
        // action, sent within the app's process.
        super.onCreate(savedInstanceState);
        //initalize sync button animation
        rotateAnimation = AnimationUtils.loadAnimation(getHostActivity(), R.anim.rotation);
        //get current logged in user, if any
        currentUser = AppPreferences.getInstance().getUser();
        //listen for progress update broadcasts
        IntentFilter intentFilter = new IntentFilter("com.androizen.BROADCAST");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        syncReceiver = new StatusReceiver();
        syncReceiver.setListener(this);
        LocalBroadcastManager
                .getInstance(getHostActivity())
                .registerReceiver(syncReceiver, intentFilter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //Inflate menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_home, menu);
        //add custom hotlist badge
        View v = menu.findItem(R.id.action_notifications).getActionView();
        // getActionView returns null when the item has no action view. In that case no click
        // handler or badge is set up.
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //show hotlist records
                    ((NavigationActivity) getHostActivity()).showScreen(5, null);
                }
            });
            hotlistBadge = (TextView) v.findViewById(R.id.hotlist_hot);
            //initialize new hotlist count
            updateHotlistBadge(getDatabase().getNewHotlistCount());
        }
    }

    /**
     * Hides and disables the search item each time the menu is prepared. The menu must contain
     * action_search, otherwise findItem returns null and this call throws.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //suppress action bar search
        menu.findItem(R.id.action_search).setVisible(false).setEnabled(false);
    }

    /**
     * Returns true for every item, so all items count as handled, even though only settings opens
     * a screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            ((NavigationActivity) getHostActivity()).showScreen(10, null);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        //stop listening for sync broadcasts
        if (syncReceiver != null) {
            // The receiver is unregistered through the same LocalBroadcastManager instance it was
            // registered with.
            LocalBroadcastManager
                    .getInstance(getHostActivity())
                    .unregisterReceiver(syncReceiver);
            // Cleared so that a later onDestroy call does not unregister the receiver a second time.
            syncReceiver = null;
        }
        super.onDestroy();
    }

    public void refreshUser() {
        // Before initViews has run, the header views are null and refreshHeader would throw, so
        // the call returns early.
        if (!viewsInitialized) {
            return;
        }
        currentUser = AppPreferences
                .getInstance()
                .getUser();
        refreshHeader();
        // The badge is refreshed as well, and nothing happens if the badge view was never created.
        updateHotlistBadge(getDatabase().getNewHotlistCount());
    }

    private void updateHotlistBadge(int count) {
        //show new hotlist count, hide the badge when zero
        if (hotlistBadge != null) {
            // A zero count hides the badge with INVISIBLE, so its layout space is kept. Any other
            // count, negative ones included, is shown as text.
            if (count == 0) {
                hotlistBadge.setVisibility(View.INVISIBLE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
                hotlistBadge.setText(String.valueOf(count));
            }
        }
    }

}
