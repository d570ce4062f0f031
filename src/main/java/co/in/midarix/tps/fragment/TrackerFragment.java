/*
 * Shows the live position of one driver's van on a Google map and keeps it moving as new fixes
 * arrive. When the view is created, it reads the stored tracker driver, subscribes to that
 * driver's "tracker" + mobile topic (dropping any other tracker subscriptions) and registers a
 * local receiver for "BROADCAST_TPS_TRACKER". The map is requested once the view exists. Map
 * readiness and every broadcast both read the last stored location for mMobile from preferences
 * and hand it to setLocation, which moves a single van marker and the camera. onDestroyView
 * removes the map, resets all map state and unregisters the receiver that onCreateView registered.
 */
package co.in.midarix.tps.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.BaseActivity;
import co.in.midarix.tps.activity.TrackLocationActivity;
import co.in.midarix.tps.model.Driver;
import co.in.midarix.tps.notification.MyFirebaseMessagingService;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class handles the functionality of tracking the transport
 */
public class TrackerFragment extends BaseFragment implements OnMapReadyCallback {
    /**
     * Null until onMapReady and again after onDestroyView; setLocation returns early while it is
     * null, so broadcasts that arrive before the map is ready draw nothing.
     */
    private GoogleMap mMap;
    private Marker mMarker;// this is actual tracking marker that is used to update the position of van
    /**
     * Makes the one-time map configuration run once per map instance; onDestroyView resets it so a
     * recreated map is configured again.
     */
    protected boolean mIsMapSetup = false;
    protected SupportMapFragment mMapFragment;

    /**
     * Mobile of the stored tracker driver, set in onCreateView; it is the key for the stored
     * location, the suffix of the subscribed topic and the number the call button dials. It stays
     * null when no driver is stored.
     */
    String mMobile;
    /**
     * True until the first fix is shown, so the first fix jumps the camera and later fixes animate
     * it; reset in onDestroyView.
     */
    private boolean mIsFirstTimeSetLoc = true;

    /**
     * The title is kept in the fragment arguments under "title" so it survives fragment
     * recreation.
     */
    public static TrackerFragment newInstance(String title) {
        TrackerFragment fragment = new TrackerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());

        // subscribe to corresponding topic of tracker
        Driver trackerDriver = PreferenceManager.sharedInstance().getTrackerDriver();
        if (trackerDriver != null) {
            mMobile = trackerDriver.getMobile();
            if (!TextUtils.isEmpty(mMobile)) {
                // A driver without a mobile gets no topic subscription, and the existing
                // subscriptions are left untouched.
                updateSelectedTrackers(mMobile);
            }
        }

        View view = inflater.inflate(R.layout.fragment_tracker, container, false);
        view.findViewById(R.id.btn_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.dialNumber(getActivity(), mMobile);
            }
        });
        view.findViewById(R.id.btn_stop_tracking).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener clears the stored driver, leaves the tracking screen, empties the
                // stored tracker set and then unsubscribes; mMobile still holds the old number at
                // that point, so the right topic is dropped.
                TrackerDriverListFragment.selectDriver((BaseActivity) getActivity(), null, null, new TrackerDriverListFragment.OnFragmentInteractionListener() {
                    @Override
                    public void onStopTracking() {
                        // reset driver info from preferences
                        PreferenceManager.sharedInstance().setTrackerDriver(null);

                        // activity back from tracking screen to list
                        getActivity().onBackPressed();

                        // unsubscribe from selected driver
                        HashMap<String, Boolean> selectedTrackers = PreferenceManager.sharedInstance().getSelectedTrackers();
                        selectedTrackers.clear();
                        PreferenceManager.sharedInstance().setSelectedTrackers(selectedTrackers);
                        MyFirebaseMessagingService.unsubscribeFromTracker("tracker" + mMobile);
                    }
                });
            }
        });

        // register local broadcast
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocationBroadcastReceiver, new IntentFilter("BROADCAST_TPS_TRACKER"));
        return view;
    }

    @Override
    public void onDestroyView() {
        // The map is a child fragment; removing it with commitAllowingStateLoss lets this run even
        // after state has been saved. The fields are reset so the next view gets a new marker and
        // an immediate camera jump on its first fix.
        SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
        if (f != null) {
            try {
                getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
                mMapFragment = null;
                mIsMapSetup = false;
                mMap = null;
                mMarker = null;
                mIsFirstTimeSetLoc = true;
            } catch (Exception e) {
            }
        }

        // UnRegister local broadcast
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocationBroadcastReceiver);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMapAsync();
    }

    /**
     * Caches the child map fragment; if the layout has none, no callback is requested and mMap
     * stays null, so no location is ever drawn.
     */
    protected void getMapAsync() {
        if (null == mMapFragment)
            mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
        if (mMapFragment != null)
            mMapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setupMapIfNeeded();
        // Shows the last known fix straight away instead of waiting for the next broadcast.
        Location lastLocation = PreferenceManager.sharedInstance().getLastLocation(mMobile);
        if (lastLocation != null)
            setLocation(lastLocation);
    }

    protected void setupMapIfNeeded() {
        if (!mIsMapSetup) {
            mIsMapSetup = true;
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setBuildingsEnabled(true);
        }
    }

    /**
     * Only the first call creates the marker; later calls reuse it and setLocation moves it. A
     * flat marker lies on the map surface, so the rotation set from the bearing turns the van icon
     * with the road.
     */
    private void addMarkerIfNotAdded(LatLng latLng) {
        if (mMarker == null) {
            // Instantiates a new Marker object and adds it to the map.
            MarkerOptions markerOptions = new MarkerOptions().position(latLng);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_van));
            markerOptions.flat(true);
            mMarker = mMap.addMarker(markerOptions);
        }
    }

    private BroadcastReceiver mLocationBroadcastReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Nothing is read from the intent; the broadcast only signals that the stored
                    // location for mMobile has changed.
                    Location location = PreferenceManager.sharedInstance().getLastLocation(mMobile);
                    if (location != null)
                        setLocation(location);
                }
            };

    private void setLocation(Location location) {
        if (mMap == null)
            return;

        // Places the marker, turns it to the fix's bearing and titles it with the fix time and
        // speed. Location speed is in metres per second and is converted by Utils.mpsTokph.
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        addMarkerIfNotAdded(latLng);
        mMarker.setPosition(latLng);
        mMarker.setRotation(location.getBearing());
        mMarker.setTitle(String.format(Locale.ENGLISH, getString(R.string.tracker_van_title),
                DateTimeHelper.timeInHMS(location.getTime()), Utils.mpsTokph(location.getSpeed())));
        mMarker.showInfoWindow();

        // The camera centres on the van at zoom 17 and is rotated to the van's bearing, so the
        // direction of travel points up the screen.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)      // Sets the center of the map to location user
                .bearing(location.getBearing()) // Sets the orientation of the camera
                .zoom(17)
                .build();

        if (mIsFirstTimeSetLoc) {
            mIsFirstTimeSetLoc = false;
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void clearOrUpdateSubTitle() {
        // Shows the tracked driver's name as the toolbar subtitle.
        setToolbarSubTitle(PreferenceManager.sharedInstance().getTrackerDriver().getName());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tracker, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // "Switch driver" swaps in the driver list on the back stack, so back returns here. Both
        // pickup and drop open TrackLocationActivity, with the menu title under "PARAM_TTILE", and
        // then fall through to the superclass result.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_switch_driver:
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, TrackerDriverListFragment.newInstance(getTitle()));
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            case R.id.action_set_drop:
            case R.id.action_set_pickup:
                Intent intent = new Intent(getActivity(), TrackLocationActivity.class);
                intent.putExtra("PARAM_TTILE", item.getTitle());
                startActivity(intent);
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps exactly one tracker subscription. For example, with mobile "9000" and stored keys
     * "tracker1234" and "tracker9000", only "tracker1234" is unsubscribed (the comparison ignores
     * case). The stored map then becomes {"tracker9000": true} and "tracker9000" is subscribed,
     * even if it already was.
     */
    private void updateSelectedTrackers(String mobile) {
        String topic = "tracker" + mobile;
        // get currently subscribed rooms
        HashMap<String, Boolean> trackers = PreferenceManager.sharedInstance().getSelectedTrackers();
        // unsubscribe old rooms
        for (Map.Entry<String, Boolean> entry : trackers.entrySet()) {
            String roomName = entry.getKey();
            if (!topic.equalsIgnoreCase(roomName)) {
                MyFirebaseMessagingService.unsubscribeFromTracker(roomName);
            }
        }

        // update selected trackers in preference
        trackers.clear();
        trackers.put(topic, true);
        PreferenceManager.sharedInstance().setSelectedTrackers(trackers);

        // subscribe to new room
        MyFirebaseMessagingService.subscribeToTracker(topic);
    }
}
