/*
 * Location picker. It opens a map centred on either a location passed in or the device's position,
 * keeps a marker pinned to the camera centre and geocodes that centre whenever the camera settles.
 * Submitting returns the centre as the activity result. The flow runs onCreate, then the async map
 * callback, then setupMapIfNeeded and enableMyLocation. That last step wires the camera listeners
 * or asks for permission and tries again once the result comes back.
 */
package co.in.midarix.tps.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import co.in.midarix.tps.R;
import co.in.midarix.tps.utils.Utils;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {
    public static final String PARAM_LAT = "PARAM_LAT";
    public static final String PARAM_LOCATION_SELECTED = "PARAM_LOCATION_SELECTED";
    public static final String PARAM_LONG = "PARAM_LONG";
    private BitmapDescriptor mBitmapDescriptor;
    private LatLng mLastLatLng;
    private double mLat;
    private double mLong;
    private GoogleMap mMap;
    private Marker mMarker;
    private boolean mIsLocationSelected = false;
    protected boolean mIsMapSetup = false;
    private boolean mIconSet = false;
    private final Handler mHandler = new Handler();
    private AddressFetchTask mAddressTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        Intent intent = getIntent();
        // A missing extra defaults to false with coordinates 0.0, 0.0, and the map then starts at
        // the device position instead.
        this.mIsLocationSelected = intent.getBooleanExtra(PARAM_LOCATION_SELECTED, false);
        this.mLat = intent.getDoubleExtra(PARAM_LAT, 0.0d);
        this.mLong = intent.getDoubleExtra(PARAM_LONG, 0.0d);
        this.mBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_location_pin_hover);
        Button btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                // If the map never loaded, the result still reports OK but carries no location
                // extras, so callers must check PARAM_LOCATION_SELECTED.
                if (MapsActivity.this.mMap != null) {
                    LatLng latLng = MapsActivity.this.mMap.getCameraPosition().target;
                    extras.putBoolean(MapsActivity.PARAM_LOCATION_SELECTED, true);
                    extras.putDouble(MapsActivity.PARAM_LAT, latLng.latitude);
                    extras.putDouble(MapsActivity.PARAM_LONG, latLng.longitude);
                }
                Intent data = new Intent();
                data.putExtras(extras);
                // -1 is Activity.RESULT_OK.
                MapsActivity.this.setResult(-1, data);
                MapsActivity.this.finish();
            }
        });
        if (this.mIsLocationSelected) {
            btnSubmit.setText(getString(R.string.update));
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later on the main thread, so mMap is null until then and every user of
        // it checks for that or runs after it.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;
        setupMapIfNeeded();
        if (this.mIsLocationSelected) {
            // Applied after setup, so the camera move goes through the listeners that
            // enableMyLocation may have installed.
            setLocation(new LatLng(this.mLat, this.mLong));
        }
    }

    protected void setupMapIfNeeded() {
        // The guard keeps a second call from adding a duplicate marker or resetting listeners.
        if (!this.mIsMapSetup) {
            this.mIsMapSetup = true;
            // 1 is GoogleMap.MAP_TYPE_NORMAL.
            this.mMap.setMapType(1);
            this.mMap.getUiSettings().setZoomControlsEnabled(false);
            this.mMap.getUiSettings().setRotateGesturesEnabled(false);
            this.mMap.setBuildingsEnabled(true);
            enableMyLocation();
            // The marker starts at the current camera centre and then follows it through the
            // camera listeners.
            MarkerOptions markerOptions = new MarkerOptions().position(this.mMap.getCameraPosition().target);
            this.mMarker = this.mMap.addMarker(markerOptions);
        }
    }

    private void enableMyLocation() {
        // 0 is PackageManager.PERMISSION_GRANTED; either fine or coarse location is enough to turn
        // on the my-location layer and the listeners.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0 || ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
            this.mMap.setMyLocationEnabled(true);
            this.mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    Location location = MapsActivity.this.mMap.getMyLocation();
                    if (location != null) {
                        MapsActivity.this.setLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                    // Returning false lets the map also run its own default move to the user's
                    // location.
                    return false;
                }
            });
            this.mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    MapsActivity.this.onCameraStop();
                }
            });
            this.mMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
                @Override
                public void onCameraMoveCanceled() {
                    MapsActivity.this.onCameraStop();
                }
            });
            // Keeps the marker under the screen centre while dragging. mIconSet swaps in the hover
            // pin only once per drag, not on every move frame.
            this.mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    LatLng latLng = MapsActivity.this.mMap.getCameraPosition().target;
                    MapsActivity.this.mMarker.setPosition(latLng);
                    if (!MapsActivity.this.mIconSet) {
                        MapsActivity.this.mIconSet = true;
                        MapsActivity.this.mMarker.setIcon(MapsActivity.this.mBitmapDescriptor);
                    }
                }
            });
            // Auto-centring on the device happens only when no location was passed in, so a
            // preselected point is not overridden.
            if (!this.mIsLocationSelected) {
                showCurrentLocation(this.mMap);
                return;
            }
            return;
        }
        // Without permission no camera listeners are installed; onRequestPermissionsResult calls
        // this method again if the permissions are granted.
        requestPermission();
    }

    /**
     * Runs when the camera goes idle or a move is cancelled. It restores the default marker icon
     * so the next drag can set the hover pin again, snaps the marker to the final centre and
     * starts a geocode.
     */
    private void onCameraStop() {
        if (this.mMap != null) {
            this.mIconSet = false;
            this.mMarker.setIcon(null);
            LatLng latLng = this.mMap.getCameraPosition().target;
            this.mMarker.setPosition(latLng);
            // Skips a repeat lookup when the camera settles at exactly the same coordinates, for
            // example when idle and cancel both fire for one position.
            if (this.mLastLatLng == null || this.mLastLatLng.latitude != latLng.latitude || this.mLastLatLng.longitude != latLng.longitude) {
                this.mLastLatLng = latLng;
                this.mAddressTask = new AddressFetchTask(this);
                this.mAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Double.valueOf(latLng.latitude), Double.valueOf(latLng.longitude));
            }
        }
    }

    private void setLocation(LatLng latLng) {
        if (this.mMap != null) {
            // Zoom 16 is fixed. moveCamera is instant, and the camera idle that follows triggers
            // onCameraStop and an address lookup.
            CameraPosition position = new CameraPosition.Builder().target(latLng).zoom(16.0f).build();
            this.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        }
    }

    // Retries every 100 ms until the map reports a location fix.
    protected void showCurrentLocation(final GoogleMap googleMap) {
        try {
            Location location = googleMap.getMyLocation();
            if (location != null) {
                setLocation(new LatLng(location.getLatitude(), location.getLongitude()));
            } else {
                this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MapsActivity.this.showCurrentLocation(googleMap);
                    }
                }, 100L);
            }
        } catch (Exception e) {
        }
    }

    private void requestPermission() {
        // Request code 0 is not checked in onRequestPermissionsResult, which treats every callback
        // the same way.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both entries must be granted to retry. If only coarse location is granted, the alert
        // shows even though enableMyLocation would accept it.
        if (grantResults.length > 1 && grantResults[0] == 0 && grantResults[1] == 0) {
            enableMyLocation();
        } else {
            Utils.showAlertDialog(this, getString(R.string.app_name), getString(R.string.error_api_permissions_not_granted));
        }
    }

    @Override
    protected void onDestroy() {
        this.mHandler.removeCallbacksAndMessages(null);
        if (this.mAddressTask != null && this.mAddressTask.mDialog.isShowing()) {
            this.mAddressTask.mDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Geocodes a (latitude, longitude) pair off the main thread and shows the first address as the
     * marker's info window title. A modal dialog covers the screen while it runs.
     */
    class AddressFetchTask extends AsyncTask<Double, String, String> {
        Context mContext;
        final ProgressDialog mDialog;

        AddressFetchTask(Context c) {
            this.mContext = c;
            // Built in the constructor so it is created on the main thread, where
            // executeOnExecutor is called.
            this.mDialog = new ProgressDialog(this.mContext);
            this.mDialog.setMessage(MapsActivity.this.getString(R.string.please_wait));
            this.mDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.mDialog.show();
        }

        @Override
        protected String doInBackground(Double... values) {
            Geocoder gcd = new Geocoder(this.mContext, Locale.getDefault());
            int i = 0;
            try {
                // Asks for at most one result. An empty list makes get(0) throw, and the catch
                // turns that, or a network or I/O failure, into null.
                List<Address> addresses = gcd.getFromLocation(values[0].doubleValue(), values[1].doubleValue(), 1);
                Address returnedAddress = addresses.get(0);
                List<String> addressList = new ArrayList<>();
                // Address line indices run from 0 to getMaxAddressLineIndex inclusive. For
                // example, lines "12 Main St" and "Springfield" join to "12 Main St, Springfield".
                while (i <= returnedAddress.getMaxAddressLineIndex()) {
                    addressList.add(returnedAddress.getAddressLine(i));
                    i++;
                }
                return TextUtils.join(", ", addressList);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            this.mDialog.dismiss();
            // A null result leaves the previous title and window unchanged; the dialog is
            // dismissed either way.
            if (MapsActivity.this.mMarker != null && result != null) {
                MapsActivity.this.mMarker.setTitle(result);
                MapsActivity.this.mMarker.showInfoWindow();
            }
        }
    }
}
