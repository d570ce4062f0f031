/*
 * Pick-up and drop settings of the van (tracker menu "Set pickup / drop location", title in the
 * extra "PARAM_TTILE"): loads the parent's saved points, lets the parent choose each point on the
 * map (MapsActivity), its time and how near the van must be to notify, and posts the settings
 * (PickDropModel) to the server.
 */
package co.in.midarix.tps.activity;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.APIConstant;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.PickDropModel;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the two points in fields that every click handler reads at tap time. Points loaded from
 * the server therefore replace the placeholders set in onCreate without any listener being set
 * again.
 */
public class TrackLocationActivity extends BaseActivity {

    // The key is spelt as TrackerFragment puts it.
    private static final String PARAM_TITLE = "PARAM_TTILE";

    /**
     * Both requests open the same MapsActivity, and the code tells onActivityResult which point
     * the answer belongs to.
     */
    private static final int REQUEST_PICKUP_LOCATION = 1;
    private static final int REQUEST_DROP_LOCATION = 2;

    /**
     * Kept apart from a PickDropModel, whose getters hand out a fresh unsaved model for a missing
     * point; these two are what gets posted.
     */
    private PickDropModel.LocationTimeModel mPickup;
    private PickDropModel.LocationTimeModel mDrop;

    /**
     * Each point has a location label, a time label and a notify field, and showPoint fills each
     * set from a LocationTimeModel.
     */
    private TextView mTxtPickupLocation;
    private TextView mTxtPickupTime;
    private EditText mEdtPickupNotify;
    private TextView mTxtDropLocation;
    private TextView mTxtDropTime;
    private EditText mEdtDropNotify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_location);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // When the extra is absent, the activity keeps its default title.
        CharSequence title = getIntent().getCharSequenceExtra(PARAM_TITLE);
        if (title != null) {
            setTitle(title);
        }

        mTxtPickupLocation = (TextView) findViewById(R.id.txt_pickup_location);
        mTxtPickupTime = (TextView) findViewById(R.id.txt_pickup_time);
        mEdtPickupNotify = (EditText) findViewById(R.id.edt_pickup_notify);
        mTxtDropLocation = (TextView) findViewById(R.id.txt_drop_location);
        mTxtDropTime = (TextView) findViewById(R.id.txt_drop_time);
        mEdtDropNotify = (EditText) findViewById(R.id.edt_drop_notify);

        // mPickup and mDrop are read when the button is tapped, not when the listener is set.
        // After getPickDropFromServer swaps the fields, the buttons act on the loaded points.
        findViewById(R.id.btn_pickup_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseLocation(mPickup, REQUEST_PICKUP_LOCATION);
            }
        });
        findViewById(R.id.btn_drop_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseLocation(mDrop, REQUEST_DROP_LOCATION);
            }
        });
        // Times can't be typed. They are set only through the dialog opened by tapping the label.
        mTxtPickupTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTime(mPickup, mTxtPickupTime);
            }
        });
        mTxtDropTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTime(mDrop, mTxtDropTime);
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePickDrop();
            }
        });

        // An empty model's placeholders fill both fields before any click or server answer, so
        // handlers and showPoints never meet null. The form shows unset points until the load
        // finishes.
        PickDropModel model = new PickDropModel();
        mPickup = model.getPickup();
        mDrop = model.getDrop();
        showPoints();
        // The load starts after the placeholders are on screen. If the parent has saved points,
        // they replace the placeholders when the answer arrives.
        getPickDropFromServer();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void showPoints() {
        showPoint(mPickup, mTxtPickupLocation, mTxtPickupTime, mEdtPickupNotify);
        showPoint(mDrop, mTxtDropLocation, mTxtDropTime, mEdtDropNotify);
    }

    /**
     * Fills one point's location, time and notify distance. A point without a time gets an empty
     * time label.
     */
    private void showPoint(PickDropModel.LocationTimeModel point, TextView locationView, TextView timeView, EditText notifyView) {
        showLocation(point, locationView);
        PickDropModel.LocationTimeModel.Time time = point.getTime();
        timeView.setText(time == null ? "" : DateTimeHelper.getDisplayTime(time.getHours(), time.getMinutes()));
        // The distance is written into the editable field, and savePickDrop reads it back from
        // there. Whatever the parent leaves in the field is what gets saved.
        notifyView.setText(String.valueOf(point.getNotify_around()));
    }

    private void showLocation(PickDropModel.LocationTimeModel point, TextView locationView) {
        // An empty latitude string marks a point never chosen. showLocation, chooseLocation and
        // savePickDrop all use this same test for "set".
        if (TextUtils.isEmpty(point.getLatString())) {
            locationView.setText(getString(R.string.track_location_not_set));
        } else {
            locationView.setText(getString(R.string.track_location_lat_lng, point.getLat(), point.getLng()));
        }
    }

    /**
     * Opens the map picker, centred on the point already chosen if there is one.
     */
    private void chooseLocation(PickDropModel.LocationTimeModel point, int requestCode) {
        Intent intent = new Intent(this, MapsActivity.class);
        // Without a chosen point these extras are left out, and MapsActivity starts with no
        // selected location.
        if (!TextUtils.isEmpty(point.getLatString())) {
            intent.putExtra(MapsActivity.PARAM_LOCATION_SELECTED, true);
            intent.putExtra(MapsActivity.PARAM_LAT, point.getLat());
            intent.putExtra(MapsActivity.PARAM_LONG, point.getLng());
        }
        // The request code comes back to onActivityResult to route the answer to the right point.
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MapsActivity answers OK even when its map never loaded; only a result carrying
        // PARAM_LOCATION_SELECTED has a point.
        if (resultCode != RESULT_OK || data == null
                || !data.getBooleanExtra(MapsActivity.PARAM_LOCATION_SELECTED, false)) {
            return;
        }
        // The coordinates go into the point matching the request code. Any other code is ignored.
        double lat = data.getDoubleExtra(MapsActivity.PARAM_LAT, 0.0d);
        double lng = data.getDoubleExtra(MapsActivity.PARAM_LONG, 0.0d);
        if (requestCode == REQUEST_PICKUP_LOCATION) {
            mPickup.setLat(lat);
            mPickup.setLng(lng);
            // Only the location label is refreshed, so unsaved text in the time and notify fields
            // stays as it is.
            showLocation(mPickup, mTxtPickupLocation);
        } else if (requestCode == REQUEST_DROP_LOCATION) {
            mDrop.setLat(lat);
            mDrop.setLng(lng);
            showLocation(mDrop, mTxtDropLocation);
        }
    }

    /**
     * Opens the picker on the point's saved time, or on the current time if the point has none.
     * For example, an unset point at 14:05 opens at 2:05 PM, because the last argument asks for a
     * 12-hour picker.
     */
    private void chooseTime(final PickDropModel.LocationTimeModel point, final TextView timeView) {
        PickDropModel.LocationTimeModel.Time time = point.getTime();
        Calendar now = Calendar.getInstance();
        int hours = time == null ? now.get(Calendar.HOUR_OF_DAY) : time.getHours();
        int minutes = time == null ? now.get(Calendar.MINUTE) : time.getMinutes();
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // A new Time replaces the old one instead of being edited in place, so a point
                // whose time was null gets one.
                PickDropModel.LocationTimeModel.Time picked = new PickDropModel.LocationTimeModel.Time();
                picked.setHours(hourOfDay);
                picked.setMinutes(minute);
                point.setTime(picked);
                // Clears the error that savePickDrop put on the label when this point's time was
                // missing.
                timeView.setError(null);
                timeView.setText(DateTimeHelper.getDisplayTime(hourOfDay, minute));
            }
        }, hours, minutes, false).show();
    }

    private void getPickDropFromServer() {
        // The dialog can't be cancelled, so the form stays blocked until the load answers or
        // fails.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                APIConstant.URL_TRACKER_PICK_DROP, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                try {
                    // A parent who never saved the points gets a null result.
                    PickDropModel model = new Gson().fromJson(response.optString("result", null), PickDropModel.class);
                    // A missing or null result gives a null model, and the placeholders stay on
                    // screen. A result Gson can't read ends in the generic error instead.
                    if (model != null) {
                        mPickup = model.getPickup();
                        mDrop = model.getDrop();
                        showPoints();
                    }
                } catch (Exception e) {
                    Utils.showUnknownError(TrackLocationActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(TrackLocationActivity.this, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The token is read from the session when Volley sends the request.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        // Timeout is 60 s with one retry. With a backoff multiplier of 1.0, the retry's timeout
        // grows to 60 + 60 × 1.0 = 120 s.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * A point needs its time; at least one point must be chosen. The notify distance falls back to
     * the default when left empty.
     */
    private void savePickDrop() {
        // A point counts as chosen only when its latitude string is non-empty.
        boolean hasPickup = !TextUtils.isEmpty(mPickup.getLatString());
        boolean hasDrop = !TextUtils.isEmpty(mDrop.getLatString());
        // The checks run in order: at least one point, then the pickup time, then the drop time.
        // Each failing check shows an alert and stops the save, and the time checks also mark the
        // time label.
        if (!hasPickup && !hasDrop) {
            Utils.showAlertDialog(this, getString(R.string.app_name), getString(R.string.error_track_location_required));
            return;
        }
        // A chosen point without a time is refused. A point that wasn't chosen may have no time.
        if (hasPickup && mPickup.getTime() == null) {
            mTxtPickupTime.setError(getString(R.string.error_validation_time_required));
            Utils.showAlertDialog(this, getString(R.string.app_name), getString(R.string.error_validation_time_required));
            return;
        }
        if (hasDrop && mDrop.getTime() == null) {
            mTxtDropTime.setError(getString(R.string.error_validation_time_required));
            Utils.showAlertDialog(this, getString(R.string.app_name), getString(R.string.error_validation_time_required));
            return;
        }
        // Distances are read from the fields only at save time. For example, an empty pickup field
        // stores DEFAULT_DISTANCE.
        mPickup.setNotifyAround(Utils.parseInt(mEdtPickupNotify.getText().toString().trim(), PickDropModel.DEFAULT_DISTANCE));
        mDrop.setNotifyAround(Utils.parseInt(mEdtDropNotify.getText().toString().trim(), PickDropModel.DEFAULT_DISTANCE));

        // Both points are posted under "pick_up" and "drop" even when one is unset. An unset point
        // then carries its placeholder values.
        JSONObject jsonBody = new JSONObject();
        try {
            Gson gson = new Gson();
            // Gson's output is parsed back into a JSONObject, so each point is nested as an object
            // rather than as a quoted string.
            jsonBody.put("pick_up", new JSONObject(gson.toJson(mPickup)));
            jsonBody.put("drop", new JSONObject(gson.toJson(mDrop)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog appears only after validation passes, so a refused save never blocks the
        // screen.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                APIConstant.URL_TRACKER_PICK_DROP, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                // Success shows a toast and closes the screen. The response body isn't read.
                Toast.makeText(TrackLocationActivity.this, R.string.message_pick_drop_saved, Toast.LENGTH_SHORT).show();
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                // On failure the screen stays open with the entered values, so saving can be tried
                // again.
                Utils.showNetworkError(TrackLocationActivity.this, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        // Same retry policy as the load: 60 s, then 120 s for the single retry.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
