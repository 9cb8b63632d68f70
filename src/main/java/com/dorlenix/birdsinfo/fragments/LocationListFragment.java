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

import androidx.recyclerview.widget.RecyclerView;

import com.androizen.materialdesign.widget.RoundedLetterView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.dorlenix.birdsinfo.LocationDetailActivity;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.model.Location;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows locations as a list or as a clustered map. The map arrives in l(), which sets the camera
 * and schedules the markers.
 */
public class LocationListFragment extends BaseListFragment<Location> implements com.google.android.gms.maps.e_2 {

    private boolean showingMap = false;
    protected SupportMapFragment mapFragment;
    protected View mapFrame;
    private com.google.android.gms.maps.c_2 googleMap;
    private LatLng defaultCenter = new LatLng(23.776999, 82.740559);
    private c.e.e.a.g.c_2<LocationClusterItem> clusterManager;
    private Timer refreshTimer;
    private TimerTask refreshTask;
    private com.google.android.gms.maps.model.a_2 markerIcon;
    private MenuItem toggleItem;

    /**
     * Builds a new cluster manager on the current googleMap, then adds one item per location. It
     * touches the map, so it must run on the UI thread; the timer posts it there for that reason.
     */
    private void addClusterMarkers() {
        clusterManager = new c.e.e.a.g.c_2<>(getHostContext(), googleMap);
        clusterManager.k(new LocationClusterRenderer());

        googleMap.i(clusterManager.j());
        googleMap.j(clusterManager);
        googleMap.o(clusterManager);
        googleMap.k(clusterManager);

        final c.e.e.a.h.b_2.a_2 collection = clusterManager.i();
        collection.j(new LocationInfoWindowAdapter());
        collection.k(new com.google.android.gms.maps.c_2.c_3() {
            @Override
            public void e(com.google.android.gms.maps.model.e_2 marker) {
                // The first marker click sets clickLocked, and later clicks are ignored. This
                // listener never clears the flag.
                if (!clickLocked) {
                    clickLocked = true;
                    // Field 1 of the snippet is the hotspot code. The list path also passes the
                    // hotspot code, so a marker and a row open the same detail.
                    final String key = marker.b().split("\\|")[1];
                    interstitialHelper.n(new c.b.a.i.c_2.c_3() {
                        @Override
                        public void a() {
                            openLocationDetail(key);
                        }
                    }, true);
                }
            }
        });

        // Expects items to be non-null and to stay unchanged while the markers are added.
        for (Location location : items) {
            // Snippet layout: "region, state|hotspot code|id", split again by the info window and the click listener
            String snippet = String.format("%s, %s|%s|%d", location.getRegion(), location.getState(), location.getHotspotCode(), location.getId());
            clusterManager.c(new LocationClusterItem(location.getLatitude(), location.getLongitude(), location.getName(), snippet));
        }
        clusterManager.f();
    }

    /**
     * The "key" extra holds a hotspot code on both the list path and the marker path.
     */
    private void openLocationDetail(String key) {
        Intent intent = new Intent(getHostContext(), LocationDetailActivity.class);
        intent.putExtra("key", key);
        launchForResult(intent, 109);
    }

    @Override
    public void D0(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_search);
        item.setVisible(false).setEnabled(false);
    }

    @Override
    public List<Location> loadItems() {
        return getDatabase().getLocations();
    }

    @Override
    protected int getTitleRes() {
        return R.string.material_icon_location;
    }

    @Override
    public RecyclerView.g createAdapter() {
        return new LocationAdapter(items);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_location_list_views;
    }

    @Override
    protected void updateEmptyState() {
        // toggleItem is null until the options menu exists, and mapFrame is null until
        // findMapFrame has run, so both are checked. With no locations, the toggle and the map are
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
        // bindItem sets this tag to the hotspot code.
        String key = String.valueOf(title.getTag());
        openLocationDetail(key);
    }

    @Override
    protected void findMapFrame(View v) {
        mapFrame = v.findViewById(R.id.map_frame);
    }

    @Override
    public void l(com.google.android.gms.maps.c_2 googleMap) {
        this.googleMap = googleMap;
        this.googleMap.g().b(false);
        // Zoom and tilt are read from string resources. A value that is not a float throws
        // NumberFormatException here.
        float zoomLevel = Float.parseFloat(P(R.string.map_zoom_level));
        float tilt = Float.parseFloat(P(R.string.map_tilt));

        CameraPosition.a_2 builder = new CameraPosition.a_2();
        builder.c(defaultCenter);
        builder.e(zoomLevel);
        builder.d(tilt);

        CameraPosition cameraPosition = builder.b();
        this.googleMap.c(com.google.android.gms.maps.b_2.a(cameraPosition));

        // Markers are added once, a few seconds after the map is ready
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // Runs once, on the Timer's own thread. Cancelling the timer here ends that
                // thread, because no other task is scheduled on it.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                // Posted to the UI thread because TimerTask.run executes off it.
                o().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("MyLocationsFragment", "adding Markers in cluster");
                        addClusterMarkers();
                    }
                });
            }
        };

        // Each map-ready call replaces refreshTimer with a new one-shot timer that fires after
        // 3000 ms.
        refreshTimer = new Timer();
        refreshTimer.schedule(refreshTask, 3000L);
    }

    @Override
    public void o0(Menu menu, MenuInflater inflater) {
        super.o0(menu, inflater);
        inflater.inflate(R.menu.menu_map, menu);

        //Get the menu item
        toggleItem = menu.findItem(R.id.action_map_toggle);
        toggleItem.setIcon(showingMap ? R.drawable.ic_action_view_list : R.drawable.ic_action_maps_map);
        toggleItem.setTitle(showingMap ? R.string.menu_show_list : R.string.menu_show_map);

        // The menu can be created before items are loaded, so a null list starts the toggle
        // hidden.
        if (items != null) {
            toggleItem.setVisible(!items.isEmpty()).setEnabled(!items.isEmpty());
        } else {
            toggleItem.setVisible(false).setEnabled(false);
        }
    }

    public void removeLocation(String hotspotCode) {
        // Removes only the first location whose hotspot code matches. The break is required: after
        // removing from items, continuing the for-each would throw
        // ConcurrentModificationException.
        for (Location location : items) {
            if (location.getHotspotCode().equals(hotspotCode)) {
                items.remove(location);
                refreshList();
                break;
            }
        }
    }

    @Override
    public boolean z0(MenuItem item) {
        // mapFrame and toggleItem are used here without null checks, so the view and the menu must
        // already exist.
        if (item.getItemId() == R.id.action_map_toggle) {
            if (showingMap) {
                if (mapFragment != null) {
                    androidx.fragment.app.o transaction = v().a();
                    transaction.l(mapFragment);
                    transaction.f();
                }
                toggleItem.setIcon(R.drawable.ic_action_maps_map);
                toggleItem.setTitle(R.string.menu_show_map);
                mapFrame.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                showingMap = false;
            } else {
                mapFrame.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);

                // A new map fragment is created on every switch to the map. l() then runs again
                // and rebuilds the markers from the current items.
                mapFragment = SupportMapFragment.H1();
                mapFragment.G1(this);

                androidx.fragment.app.o transaction = v().a();
                transaction.m(R.id.map_frame, mapFragment);
                transaction.f();

                toggleItem.setIcon(R.drawable.ic_action_view_list);
                toggleItem.setTitle(R.string.menu_show_list);
                showingMap = true;
            }
        }
        // Returns true for every menu item, not only the toggle.
        return true;
    }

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
        protected void bindItem(final LocationViewHolder b) {

            c.b.a.i.b_2.m(getHostContext(), b.image, b.item.getName());

            b.titleView.setText(b.item.getName());
            // onItemClick reads this tag back as the detail key. The coordinates tag set below is
            // used in the share text.
            b.titleView.setTag(String.valueOf(b.item.getHotspotCode()));

            b.subtitleView.setText(String.format("%s, %s", b.item.getRegion(), b.item.getState()));
            b.subtitleView.setTag(b.item.getCoordinates());

            b.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built on the first share click from the holder's current views, then reused
                    // for later clicks on the same holder.
                    if (b.cachedShareText == null) {
                        b.cachedShareText = LocationListFragment.this.Q(R.string.share_location_template,
                                b.titleView.getText().toString() , b.subtitleView.getText().toString(),
                                b.subtitleView.getTag().toString());
                    }
                    String shareText = LocationListFragment.this.Q(R.string.share_text,
                            LocationListFragment.this.P(R.string.app_name), b.cachedShareText);
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT,shareText);
                    sharingIntent.setType("text/plain");
                    LocationListFragment.this.C1(Intent.createChooser(sharingIntent,
                            LocationListFragment.this.P(R.string.share_with)));
                }
            });
        }

        @Override
        public LocationViewHolder o(ViewGroup parent, int viewType) {
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_checklist, parent, false);
            LocationViewHolder viewHolder = new LocationViewHolder(itemLayoutView);
            return viewHolder;
        }
    }

    /**
     * Immutable cluster item. Its snippet carries the pipe-separated fields that the click
     * listener and the info window split.
     */
    private class LocationClusterItem implements c.e.e.a.g.b_2 {
        private final LatLng position;
        private final String title;
        private final String snippet;

        public LocationClusterItem(double lat, double lng, String title, String snippet) {
            position = new LatLng(lat, lng);
            this.title = title;
            this.snippet = snippet;
        }

        @Override
        public LatLng F() {
            return position;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String l1() {
            return snippet;
        }
    }

    private class LocationInfoWindowAdapter implements com.google.android.gms.maps.c_2.a_2 {
        /**
         * One view, inflated without a parent, is refilled and returned for every marker.
         */
        private final View infoView;

        public LocationInfoWindowAdapter() {
            infoView = layoutInflater.inflate(R.layout.custom_info_window, null);
        }

        private void fillInfoWindow(com.google.android.gms.maps.model.e_2 marker, View view) {
            ((TextView) view.findViewById(R.id.title))
                    .setText(marker.c());
            String snippet = marker.b();
            String[] parts = snippet.split("\\|");
            ((TextView) view.findViewById(R.id.snippet1))
                    .setText(parts[0]);
            String locationId = parts[1];
            TextView snippet2 = (TextView) view.findViewById(R.id.snippet2);
            // This field was written with %d, so Integer.valueOf can parse it. It picks the plural
            // form and is also the number shown.
            int checklistCount = Integer.valueOf(parts[2]);
            snippet2.setText(LocationListFragment.this.J()
                    .getQuantityString(R.plurals.checklists, checklistCount, checklistCount));
        }

        @Override
        public View a(com.google.android.gms.maps.model.e_2 marker) {
            fillInfoWindow(marker, infoView);
            return infoView;
        }

        @Override
        public View f(com.google.android.gms.maps.model.e_2 marker) {
            fillInfoWindow(marker, infoView);
            return infoView;
        }
    }

    private class LocationClusterRenderer extends c.e.e.a.g.e.b_2<LocationClusterItem> {
        public LocationClusterRenderer() {
            super(LocationListFragment.this.o(), googleMap, clusterManager);
        }

        @Override
        protected boolean R(c.e.e.a.g.a_2 cluster) {
            return cluster.a() > 1;
        }

        @Override
        protected void L(LocationClusterItem item, com.google.android.gms.maps.model.f_2 markerOptions) {
            // Created on first use and shared by all markers.
            if (markerIcon == null) {
                markerIcon = com.google.android.gms.maps.model.b_2.c(R.drawable.marker_96);
            }
            markerOptions.w(markerIcon);
            markerOptions.J(item.getTitle());
            markerOptions.G(item.l1());
        }
    }
}
