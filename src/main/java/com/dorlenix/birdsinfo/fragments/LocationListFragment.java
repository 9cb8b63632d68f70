/*
 * Lists birding hotspots read from the database and lets an options-menu toggle swap the list for
 * a clustered Google map held in a child fragment. Both views open the same detail screen with a
 * hotspot code. List rows carry that code in a view tag, and map markers carry it in the middle
 * field of a bar-separated snippet. Switching to the map creates a new map fragment whose
 * onMapReady() moves the camera and schedules a one-shot timer. The timer then posts
 * addClusterMarkers() to the UI thread, which builds a new ClusterManager over the current items.
 * showingMap, mapFrame and toggleItem must stay in step, so each switch updates all three.
 */
package com.dorlenix.birdsinfo.fragments;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.androizen.materialdesign.widget.RoundedLetterView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;
import com.dorlenix.birdsinfo.LocationDetailActivity;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.model.Location;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import common.base.app.util.AdRequestFactory;
import lib.common.ads.helper.InterstitialAd;

/**
 * Shows locations as a list or as a clustered map. The map arrives in onMapReady(), which sets the camera
 * and schedules the markers.
 */
public class LocationListFragment extends BaseListFragment<Location> implements OnMapReadyCallback {

    /**
     * Records which view the toggle currently shows; onCreateOptionsMenu reads it to pick the icon
     * and title, so a rebuilt menu matches the screen.
     */
    private boolean showingMap = false;
    protected SupportMapFragment mapFragment;
    protected View mapFrame;
    private GoogleMap googleMap;
    /**
     * Camera target for each new map; the zoom and tilt come from string resources instead.
     */
    private LatLng defaultCenter = new LatLng(23.776999, 82.740559);
    /**
     * Replaced on each addClusterMarkers() call, so markers and listeners belong to the map that
     * call was given.
     */
    private ClusterManager<LocationClusterItem> clusterManager;
    /**
     * Holds the pending one-shot timer so that onMapReady() and onDestroyView() can cancel it
     * before it fires.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    /**
     * Created by the renderer on first use and then reused for each single-item marker this
     * fragment draws.
     */
    private BitmapDescriptor markerIcon;
    /**
     * Null until onCreateOptionsMenu runs; set there and then read by updateEmptyState and the
     * toggle handler.
     */
    private MenuItem toggleItem;

    /**
     * Makes the cluster manager the map's camera-idle, marker-click and info-window listener, so
     * it can recluster after zooming and route events to its markers. Items are added first and
     * cluster() is called last, which triggers the first render.
     */
    private void addClusterMarkers() {
        clusterManager = new ClusterManager<>(getHostContext(), googleMap);
        // The renderer constructor reads the clusterManager field, so this call must come after
        // the assignment above; with the order reversed, the renderer would receive the previous
        // manager or null.
        clusterManager.setRenderer(new LocationClusterRenderer());

        // Map-level info-window and click events go to the manager's MarkerManager, which hands
        // them to the collection that owns the marker; the adapter and listener set on that
        // collection below are what actually run.
        googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
        googleMap.setOnCameraIdleListener(clusterManager);
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setOnInfoWindowClickListener(clusterManager);

        final MarkerManager.Collection collection = clusterManager.getMarkerCollection();
        collection.setInfoWindowAdapter(new LocationInfoWindowAdapter());
        collection.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // While clickLocked is set, further info-window taps are ignored, so a quick
                // second tap cannot start another ad and a second detail screen.
                if (!clickLocked) {
                    clickLocked = true;
                    // With a snippet such as "North, East|H1|4", the split gives ["North, East",
                    // "H1", "4"], and index 1, the hotspot code, becomes the key.
                    final String key = marker.getSnippet().split("\\|")[1];
                    interstitialHelper.showAd(new InterstitialAd.AdCallback() {
                        @Override
                        public void onContinue() {
                            // The detail screen opens only when the ad helper calls onContinue, so
                            // the ad always comes before navigation.
                            openLocationDetail(key);
                        }
                    }, true);
                }
            }
        });

        // Each location becomes one cluster item, with its name used as the info-window heading.
        for (Location location : items) {
            // Snippet layout: "region, state|hotspot code|checklist count", split again by the info window and the click listener
            String snippet = String.format("%s, %s|%s|%d", location.getRegion(), location.getState(), location.getHotspotCode(), location.getChecklistCount());
            clusterManager.addItem(new LocationClusterItem(location.getLatitude(), location.getLongitude(), location.getName(), snippet));
        }
        // Nothing appears on the map until cluster() runs the renderer over the added items.
        clusterManager.cluster();
    }

    /**
     * The list path and the map path both pass the hotspot code here under the extra name "key",
     * together with request code 109.
     */
    private void openLocationDetail(String key) {
        Intent intent = new Intent(getHostContext(), LocationDetailActivity.class);
        intent.putExtra("key", key);
        startForResult(intent, 109);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Search is hidden and disabled on this screen.
        MenuItem item = menu.findItem(R.id.action_search);
        item.setVisible(false).setEnabled(false);
    }

    @Override
    public List<Location> loadItems() {
        // Each hotspot the database returns becomes a list row and, on the map, a marker.
        return getDatabase().getAllHotspots();
    }

    @Override
    protected int getEmptyIconRes() {
        return R.string.material_icon_location;
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new LocationAdapter(items);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_location_list_views;
    }

    @Override
    protected void updateEmptyState() {
        // toggleItem is null until the options menu exists, and mapFrame is null until
        // initViews has run, so both are checked. With no locations, the toggle and the map are
        // hidden.
        if (toggleItem != null) {
            toggleItem.setVisible(!items.isEmpty()).setEnabled(!items.isEmpty());
        }
        if (mapFrame != null) {
            mapFrame.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        TextView title = view.findViewById(R.id.text1);
        // bindViewHolder sets this tag to the hotspot code.
        String key = String.valueOf(title.getTag());
        openLocationDetail(key);
    }

    @Override
    protected void initViews(View v) {
        // This is the container that the toggle shows and hides, and that updateEmptyState hides
        // when there are no locations.
        mapFrame = v.findViewById(R.id.map_frame);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored so that addClusterMarkers(), which runs later from the timer, builds on this map.
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        // Zoom and tilt are kept as string resources and parsed here; a value that is not a number
        // makes parseFloat throw NumberFormatException.
        float zoomLevel = Float.parseFloat(getString(R.string.map_zoom_level));
        float tilt = Float.parseFloat(getString(R.string.map_tilt));

        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(defaultCenter);
        builder.zoom(zoomLevel);
        builder.tilt(tilt);

        CameraPosition cameraPosition = builder.build();
        // moveCamera jumps without animation, so the camera is already in place when the markers
        // arrive three seconds later.
        this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Markers are added once, a few seconds after the map is ready
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own background thread; cancelling that timer from
                // inside the task makes this run its last, after which the thread ends.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                // Map and cluster calls must be made on the main thread, so the work is posted to
                // the activity's UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("MyLocationsFragment", "adding Markers in cluster");
                        addClusterMarkers();
                    }
                });
            }
        };

        // Each map-ready call replaces refreshTimer with a new one-shot timer that fires after
        // 3000 ms; one still pending is cancelled first.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer();
        refreshTimer.schedule(refreshTask, 3000L);
    }

    @Override
    public void onDestroyView() {
        // The pending markers need the activity, which is gone once the screen is.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_map, menu);

        //Get the menu item
        toggleItem = menu.findItem(R.id.action_map_toggle);
        // Icon and title follow showingMap, so a menu rebuilt while the map is shown still offers
        // the way back to the list.
        toggleItem.setIcon(showingMap ? R.drawable.ic_action_view_list : R.drawable.ic_action_maps_map);
        toggleItem.setTitle(showingMap ? R.string.menu_show_list : R.string.menu_show_map);

        // If the menu is built before items are loaded, items is null and the toggle stays hidden
        // until updateEmptyState reveals it.
        if (items != null) {
            toggleItem.setVisible(!items.isEmpty()).setEnabled(!items.isEmpty());
        } else {
            toggleItem.setVisible(false).setEnabled(false);
        }
    }

    /**
     * Removes the first location whose hotspot code matches, then redraws. The loop breaks right
     * after the removal, so the for-each iterator is not advanced over the changed list; an
     * unknown code leaves items unchanged.
     */
    public void removeLocation(String hotspotCode) {
        for (Location location : items) {
            if (location.getHotspotCode().equals(hotspotCode)) {
                items.remove(location);
                refreshList();
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_map_toggle) {
            // Back to the list: the map fragment is removed from the child fragment manager, which
            // tears down the map, and the list is shown again.
            if (showingMap) {
                if (mapFragment != null) {
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.remove(mapFragment);
                    transaction.commit();
                }
                toggleItem.setIcon(R.drawable.ic_action_maps_map);
                toggleItem.setTitle(R.string.menu_show_map);
                mapFrame.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                showingMap = false;
            } else {
                mapFrame.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);

                // A new map fragment is created on every switch to the map. onMapReady() then runs again
                // and rebuilds the markers from the current items.
                mapFragment = SupportMapFragment.newInstance();
                mapFragment.getMapAsync(this);

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // replace puts the new map into map_frame, in place of any fragment already there.
                transaction.replace(R.id.map_frame, mapFragment);
                transaction.commit();

                toggleItem.setIcon(R.drawable.ic_action_view_list);
                toggleItem.setTitle(R.string.menu_show_list);
                showingMap = true;
            }
        }
        return true;
    }

    /**
     * Holds the row views found by bindViews, plus the share text built for the item currently
     * bound.
     */
    private class LocationViewHolder extends BaseViewHolder<Location> {
        public RoundedLetterView image;
        public TextView titleView, subtitleView, shareButton;
        public String cachedShareText;

        public LocationViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViews(View itemView) {
            image = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.text1);
            subtitleView = itemView.findViewById(R.id.text2);
            shareButton = itemView.findViewById(R.id.share);
        }
    }

    private class LocationAdapter extends BaseAdapter2<Location, LocationViewHolder> {
        public LocationAdapter(List<Location> items) {
            super(items);
        }

        @Override
        protected void bindViewHolder(final LocationViewHolder holder) {

            AdRequestFactory.setLetterTile(getHostContext(), holder.image, holder.item.getName());

            holder.titleView.setText(holder.item.getName());
            holder.titleView.setTag(String.valueOf(holder.item.getHotspotCode()));

            holder.subtitleView.setText(String.format("%s, %s", holder.item.getRegion(), holder.item.getState()));
            // The coordinates tag is never displayed in the row; it supplies the third value of
            // the share text.
            holder.subtitleView.setTag(holder.item.getCoordinates());
            // Cleared on each bind, so a recycled holder never shares the previous location's
            // text.
            holder.cachedShareText = null;

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built on the first share click from the holder's current views, then reused
                    // for later clicks until the holder is bound again.
                    if (holder.cachedShareText == null) {
                        holder.cachedShareText = getString(R.string.share_location_template,
                                holder.titleView.getText().toString() , holder.subtitleView.getText().toString(),
                                holder.subtitleView.getTag().toString());
                    }
                    // The cached location text is wrapped in share_text with the app name, then
                    // offered as plain text through an ACTION_SEND chooser.
                    String shareText = getString(R.string.share_text,
                            getString(R.string.app_name), holder.cachedShareText);
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT,shareText);
                    sharingIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sharingIntent,
                            getString(R.string.share_with)));
                }
            });
        }

        @Override
        public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_checklist, parent, false);
            LocationViewHolder viewHolder = new LocationViewHolder(itemLayoutView);
            return viewHolder;
        }
    }

    /**
     * Fixed map point for one location; the snippet carries the bar-separated text built in
     * addClusterMarkers().
     */
    private class LocationClusterItem implements ClusterItem {
        private final LatLng position;
        private final String title;
        private final String snippet;

        public LocationClusterItem(double lat, double lng, String title, String snippet) {
            position = new LatLng(lat, lng);
            this.title = title;
            this.snippet = snippet;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getSnippet() {
            return snippet;
        }
    }

    /**
     * One inflated view is reused for every marker and refilled each time the map asks for it.
     */
    private class LocationInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View infoView;

        public LocationInfoWindowAdapter() {
            // Inflated without a parent, since an info-window view does not belong to any view
            // group.
            infoView = layoutInflater.inflate(R.layout.custom_info_window, null);
        }

        private void fillInfoWindow(Marker marker, View view) {
            ((TextView) view.findViewById(R.id.title))
                    .setText(marker.getTitle());
            String snippet = marker.getSnippet();
            // Positions are fixed: index 0 is shown as the place line and index 2 is parsed as the
            // checklist count, so "North, East|H1|4" gives "North, East" and 4.
            String[] parts = snippet.split("\\|");
            ((TextView) view.findViewById(R.id.snippet1))
                    .setText(parts[0]);
            TextView snippet2 = (TextView) view.findViewById(R.id.snippet2);
            int checklistCount = Integer.valueOf(parts[2]);
            // The plurals resource picks its wording by checklistCount, which is also passed as
            // the format argument, so 1 and 4 read differently.
            snippet2.setText(getResources()
                    .getQuantityString(R.plurals.checklists, checklistCount, checklistCount));
        }

        @Override
        public View getInfoContents(Marker marker) {
            fillInfoWindow(marker, infoView);
            return infoView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            fillInfoWindow(marker, infoView);
            return infoView;
        }
    }

    private class LocationClusterRenderer extends DefaultClusterRenderer<LocationClusterItem> {
        public LocationClusterRenderer() {
            // Built inside addClusterMarkers() after googleMap and clusterManager are set, and
            // takes both from those fields.
            super(LocationListFragment.this.getActivity(), googleMap, clusterManager);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<LocationClusterItem> cluster) {
            // Any group of two or more items is drawn as a cluster icon; a lone item keeps its own
            // marker.
            return cluster.getSize() > 1;
        }

        @Override
        protected void onBeforeClusterItemRendered(LocationClusterItem item, MarkerOptions markerOptions) {
            if (markerIcon == null) {
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_96);
            }
            markerOptions.icon(markerIcon);
            markerOptions.title(item.getTitle());
            // Title and snippet are copied onto the marker because the info window and the click
            // listener read them from the Marker, not from the cluster item.
            markerOptions.snippet(item.getSnippet());
        }
    }
}
