/*
 * Shows one tracked device on a Google Map and keeps it current by polling a web service. A
 * background thread sends a tick to countdownHandler every second, and every refreshInterval ticks
 * it calls requestTracking. The reply reaches onResponse, which parses it into deviceInfo and
 * posts updateHandler; that handler redraws the device marker, its trail, the line to the user and
 * the distance text, then moves the camera according to followMode. The map's own location layer
 * feeds myLatLng through onMyLocationChange. Device commands go out with reply code 10, and the
 * answer is then polled with code 11 under a progress dialog and a 50-second timer.
 */
package com.fw.gps.lhyk.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.MapWrapperLayout;
import com.fw.gps.util.DirectionIconHelper;
import com.fw.gps.util.HighlightTouchListener;
import com.fw.gps.util.UnitConverter;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResponseListener;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import model.DeviceInfo2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements the web-service listener and the map callbacks itself, so each
 * WebServiceClient it creates and the map both deliver their events back into this instance.
 */
public class DeviceTrackingG extends BaseFragmentActivity implements
        ResponseListener, OnMyLocationChangeListener, OnCameraChangeListener,
        OnMapReadyCallback, OnMarkerClickListener, OnInfoWindowClickListener {
    /**
     * Stays null until onMapReady hands over the map, and initMapFragment uses that null to
     * request the map only once. updateHandler and the button handlers call it directly, so they
     * rely on onMapReady having run.
     */
    private GoogleMap googleMap;

    /**
     * Initialised in onMapReady with a pixel offset of 29 dp, then told about the marker and view
     * each time getInfoWindow builds the bubble.
     */
    private MapWrapperLayout mapWrapper;

    /**
     * deviceMarker is created on the first drawn update and then only moved and re-iconed.
     * myMarker is drawn only for device models 300 to 302.
     */
    private Marker deviceMarker, myMarker;

    /**
     * The straight green line from the device to the user. It is removed and redrawn on each
     * update and exists only while followMode is 0.
     */
    private Polyline trackLine;

    /**
     * Replaced by a fresh object on every tracking reply whose state is 0, and null until the
     * first one. The mode button and the external-map button check for that null.
     */
    private DeviceInfo2 deviceInfo;

    private TextView addressText, statusText;

    /**
     * Re-read from the settings on every onResume, so the tracked device is whatever is selected
     * when the screen returns.
     */
    private int deviceId = 0;

    /**
     * The number of one-second ticks between tracking requests. countdown is reset to this value
     * after each request.
     */
    private int refreshInterval = 10;

    /**
     * Decremented once per tick. For example, after a request countdown is 10, and ten ticks later
     * it reaches 0, which triggers the next request.
     */
    private int countdown = 10;

    /**
     * The coordinates last sent to the geocoder. Both start at 0.0, so a first fix at exactly 0,0
     * is not geocoded.
     */
    private double lastGeoLat, lastGeoLng;

    /**
     * Inflated afresh on every update, so the bitmap taken from it shows the current icon and
     * name.
     */
    private View markerView;

    /**
     * previousLatLng is the start of the next trail segment. It only advances when the device has
     * actually moved.
     */
    private LatLng deviceLatLng, myLatLng, previousLatLng;

    /**
     * In followMode 0 the first drawn update zooms to the device at level 13 and opens its bubble.
     * Later updates leave the camera alone.
     */
    boolean firstCameraMove = true;

    private Thread refreshThread = null;

    /**
     * While true, the address line shows a loading text before the geocoder answers. It is cleared
     * after the first lookup and set again by the refresh button.
     */
    private boolean geocodePending = true;

    /**
     * 0 keeps the camera fixed and draws the device-to-user line, 1 follows the user, and 2
     * follows the device. The mode button cycles through them.
     */
    private int followMode = 0;

    /**
     * Non-null exactly while a sent command's answer is awaited. The timeout task only shows its
     * toast when it finds the dialog still open.
     */
    private ProgressDialog progressDialog;

    /**
     * retryCount counts the GetResponse polls made for the current commandId. commandId is the
     * numeric reply to SendCommandByAPP.
     */
    private int retryCount, commandId;

    /**
     * Any previous timer is cancelled before a new one is scheduled, so at most one timeout is
     * pending.
     */
    Timer timeoutTimer;

    /**
     * Models 501 to 599 skip the command sent at start-up. Models 300, 301 and 302 get their own
     * rotated marker for the user's position.
     */
    private int deviceModel;

    /**
     * Chooses the car-style icons for the mode button instead of the default ones.
     */
    private boolean isPet;

    Button modeButton;

    ImageView sosIcon;

    private int permissionRequestCode = 1;

    /**
     * When it is 1, the fenceWarning button is shown. That button sends a command with parameter
     * 1.
     */
    private int showDW;

    /**
     * Created with no Looper, this handler runs on the thread that constructs the activity, the
     * main thread. That is why the one-second ticks from refreshThread can safely update
     * statusText here.
     */
    private Handler countdownHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            try {
                super.handleMessage(msg);

                countdown--;

                // Using <= rather than == means a countdown forced to 1 by the refresh button or
                // onResume fires a request on the very next tick. countdown is then reset to the
                // full interval.
                if (countdown <= 0) {
                    requestTracking();
                    countdown = refreshInterval;
                }

                // The resource text carries a #n placeholder that is replaced with the seconds
                // left, for example 7 after three ticks of a 10-second interval.
                statusText.setText(getResources()
                        .getString(R.string.first_refreshTimer1)
                        .replace("#n", String.valueOf(countdown)));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Passed to the WebServiceClient for the first GetTracking call only. The refresh button sets
     * it back to true.
     */
    private boolean firstRequest = true;

    /**
     * Receives the first address line from the geocoding thread and prefixes it with the selected
     * device name, keeping the TextView update on the main thread.
     */
    private Handler addressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            try {
                super.handleMessage(msg);

                String address = (String) msg.obj;
                addressText.setText(AppSettings.getInstance(DeviceTrackingG.this)
                        .getSelectedDeviceName() + ":" + address);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Opens a non-cancelable spinner while a sent command waits for its answer. It is closed by
     * hideProgressHandler, by the timeout task, or by the failure paths in onResponse.
     */
    private Handler showProgressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            try {
                super.handleMessage(msg);

                progressDialog = new ProgressDialog(DeviceTrackingG.this);
                progressDialog.setMessage(getResources().getString(
                        R.string.sending_command));
                progressDialog.setCancelable(false);
                progressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Dismisses the dialog and clears the field. A repeated message finds null and does nothing,
     * so several paths may send it.
     */
    private Handler hideProgressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            try {
                super.handleMessage(msg);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * what 1 arrives when a poll reports a non-zero isResponse; what 0 arrives after three polls
     * that got no answer. Both close the dialog and cancel the pending timeout so its toast does
     * not follow.
     */
    private Handler commandResultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            try {
                super.handleMessage(msg);

                hideProgressHandler.sendEmptyMessage(0);

                if (msg.what == 1) {
                    Toast.makeText(DeviceTrackingG.this,
                            R.string.msg_command_fail2, 3000).show();
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                } else {
                    Toast.makeText(DeviceTrackingG.this,
                            R.string.msg_command_timeout, 3000).show();
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Makes one GetResponse poll for the current commandId. Its reply comes back to onResponse as
     * commandCode 11.
     */
    private Handler requestHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            try {
                super.handleMessage(msg);

                WebServiceClient client = new WebServiceClient(
                        DeviceTrackingG.this, 11, false, "GetResponse");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("CommandID", commandId);
                params.put("TimeZones", AppSettings.getInstance(DeviceTrackingG.this)
                        .getTimeZone());

                client.addListener(DeviceTrackingG.this);
                client.requestWithoutCallback(params);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Rebuilds the device marker, trail, line and distance from deviceInfo. A parse failure on
     * course, isSOS or stopTime throws into the outer catch, which abandons the rest of this
     * update and leaves the map as it was.
     */
    private Handler updateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            try {
                super.handleMessage(msg);

                // The geocode is started before the marker is built, so the address request goes
                // out even if a later parse in this method throws.
                updateAddress(deviceInfo.lat, deviceInfo.lng);

                deviceLatLng = new LatLng(deviceInfo.lat,
                        deviceInfo.lng);

                // Only the first update seeds the trail start. After that, drawMovementTrail moves
                // it forward.
                if (previousLatLng == null) {
                    previousLatLng = new LatLng(deviceInfo.lat,
                            deviceInfo.lng);
                }

                // course must be an integer string. A non-numeric value throws, and the catch
                // below drops the whole update.
                int drawableId = DirectionIconHelper
                        .getDirectionIconForType(
                                Integer.parseInt(deviceInfo.course),
                                deviceInfo.status);
                Drawable d = getResources().getDrawable(
                        drawableId);

                // Inflated with no parent so that viewToBitmap can measure it at its natural size.
                markerView = getLayoutInflater().inflate(
                        R.layout.marker_base2_new, null);

                TextView nameText = (TextView) markerView
                        .findViewById(R.id.name);

                ImageView directionIcon = (ImageView) markerView
                        .findViewById(R.id.direction_icon);

                directionIcon.setImageDrawable(d);

                nameText.setText(deviceInfo.name);

                String statusText = "";

                // A non-empty description goes on a second line under the status word; otherwise
                // only a space follows the word. Other status values leave statusText empty.
                if (deviceInfo.statusText != null
                        && deviceInfo.statusText.length() > 0) {
                    switch (deviceInfo.status) {
                        case 0:
                            statusText = getResources().getString(R.string.run)
                                    + "\n"
                                    + deviceInfo.statusText;
                            break;
                        case 1:
                            statusText = getResources().getString(R.string.stop)
                                    + "\n"
                                    + deviceInfo.statusText;
                            break;
                        case 2:
                            statusText = getResources().getString(
                                    R.string.parking)
                                    + "\n"
                                    + deviceInfo.statusText;
                            break;
                        case 3:
                        case 31:
                            statusText = getResources().getString(
                                    R.string.ignition)
                                    + "\n"
                                    + deviceInfo.statusText;
                            break;
                        case 4:
                            statusText = getResources().getString(
                                    R.string.offline)
                                    + "\n"
                                    + deviceInfo.statusText;
                            break;
                    }

                } else {
                    switch (deviceInfo.status) {
                        case 0:
                            statusText = getResources().getString(R.string.run)
                                    + " "
                                    + deviceInfo.statusText;
                            break;
                        case 1:
                            statusText = getResources().getString(R.string.stop)
                                    + " "
                                    + deviceInfo.statusText;
                            break;
                        case 2:
                            statusText = getResources().getString(
                                    R.string.parking)
                                    + " "
                                    + deviceInfo.statusText;
                            break;
                        case 3:
                        case 31:
                            statusText = getResources().getString(
                                    R.string.ignition)
                                    + " "
                                    + deviceInfo.statusText;
                            break;
                        case 4:
                            statusText = getResources().getString(
                                    R.string.offline)
                                    + " "
                                    + deviceInfo.statusText;
                            break;
                    }
                }

                // Converts the numeric signal source into a label. Values other than 0, 1 and 2
                // leave the label empty.
                String signal = "";
                switch (deviceInfo.isGPS) {
                    case 0:
                        signal = "LBS";
                        break;
                    case 1:
                        signal = "GPS";
                        break;
                    case 2:
                        signal = "WIFI";
                        break;
                }
                // An isSOS of 1 shows the animated SOS icon and hides the fence button. Any other
                // value, or none, hides the SOS icon and shows the fence button only when showDW
                // is 1.
                if (deviceInfo.isSOS != null
                        && deviceInfo.isSOS.length() > 0) {
                    if (Integer.valueOf(deviceInfo.isSOS) == 1) {
                        sosIcon.setVisibility(View.VISIBLE);
                        findViewById(R.id.fenceWarning)
                                .setVisibility(View.GONE);
                    } else {
                        sosIcon.setVisibility(View.GONE);
                        if (showDW == 1) {
                            findViewById(R.id.fenceWarning).setVisibility(
                                    View.VISIBLE);
                        }
                    }
                } else {
                    sosIcon.setVisibility(View.GONE);
                    if (showDW == 1) {
                        findViewById(R.id.fenceWarning).setVisibility(
                                View.VISIBLE);
                    }
                }

                // The bubble text becomes the marker title, which MarkerInfoAdapter later copies
                // into the info window.
                String bubbleLine = signal + " " + statusText + "\n";

                if (deviceInfo.work != null
                        && deviceInfo.work.length() > 0) {
                    bubbleLine += deviceInfo.work + "\n";
                }

                // Unit 0 prints speed in km/h as received. Any other unit converts it with
                // UnitConverter and uses the mile_h label.
                if (AppSettings.getInstance(DeviceTrackingG.this)
                        .getVelocityUnit() == 0) {
                    bubbleLine += deviceInfo.positionTime
                            + "\n"
                            + getResources().getString(R.string.speed)
                            + ":"
                            + deviceInfo.speed
                            + "Km/h  "
                            + getResources().getString(R.string.course)
                            + ":"
                            + getResources().getString(
                            DirectionIconHelper
                                    .getDirectionIcon(Integer
                                            .parseInt(deviceInfo.course)));
                } else {
                    bubbleLine += deviceInfo.positionTime
                            + "\n"
                            + getResources().getString(R.string.speed)
                            + ":"
                            + UnitConverter.toMilesText(deviceInfo.speed)
                            + getResources().getString(R.string.mile_h)
                            + "  "
                            + getResources().getString(R.string.course)
                            + ":"
                            + getResources().getString(
                            DirectionIconHelper
                                    .getDirectionIcon(Integer
                                            .parseInt(deviceInfo.course)));
                }

                // stopTime is in minutes. For example, 1570 gives days 1, hours (1570 - 1440) / 60
                // = 2 and minutes 1570 - 1440 - 120 = 10. Hours are printed whenever days are,
                // even when they are 0.
                if (deviceInfo.isStop
                        && deviceInfo.stopTime != null
                        && deviceInfo.stopTime.length() > 0) {

                    int days = Integer.parseInt(deviceInfo.stopTime)
                            / 1440;

                    int hours = (Integer.parseInt(deviceInfo.stopTime) - days
                            * 1440)
                            / 60;

                    int minutes = Integer.parseInt(deviceInfo.stopTime) - days
                            * 1440 - hours * 60;

                    bubbleLine += "\n"
                            + getResources().getString(R.string.stopTime)
                            + ":"
                            + (days > 0 ? days
                            + getResources().getString(
                            R.string.calendar_day) : "")
                            + (hours > 0 || days > 0 ? hours
                            + getResources().getString(R.string.hour)
                            : "")
                            + minutes
                            + getResources().getString(
                            R.string.timestamp_minute);
                }


                // Taken after the marker view is filled, so the bitmap carries the direction icon
                // and the device name.
                Bitmap locationMarkerBitmap = viewToBitmap(markerView);

                // The anchor is set only when the marker is created. An existing marker keeps its
                // first anchor while its position, icon and title change.
                if (deviceMarker != null) {
                    deviceMarker
                            .setPosition(deviceLatLng);
                    deviceMarker
                            .setIcon(BitmapDescriptorFactory
                                    .fromBitmap(locationMarkerBitmap));
                    deviceMarker.setTitle(bubbleLine);
                } else {
                    // The x anchor is half the icon width divided by the bitmap width. For
                    // example, a 40 px icon in a 200 px bitmap gives 0.1, which puts the position
                    // under the icon's centre rather than the name. The info window is anchored at
                    // the top edge.
                    deviceMarker = googleMap.addMarker(new MarkerOptions()
                            .position(deviceLatLng)
                            .title(bubbleLine)
                            .icon(BitmapDescriptorFactory
                                    .fromBitmap(locationMarkerBitmap))
                            .anchor(
                                    (float) ((float) d
                                            .getIntrinsicWidth()
                                            / 2.0 / (float) locationMarkerBitmap
                                            .getWidth()), 0.5f)
                            .infoWindowAnchor(
                                    (float) ((float) d
                                            .getIntrinsicWidth()
                                            / 2.0 / (float) locationMarkerBitmap
                                            .getWidth()), 0));
                }

                // The order matters here. drawMovementTrail still needs the old previousLatLng,
                // and all three steps read the freshly set deviceLatLng.
                updatePolyline();

                drawMovementTrail();

                updateDistanceText();

                // Mode 2 centres on the device and mode 1 centres on the user once a fix exists.
                // Mode 0 moves the camera only on the first drawn update.
                if (followMode == 2) {
                    googleMap
                            .moveCamera(CameraUpdateFactory.newLatLng(deviceLatLng));
                } else if (followMode == 1 && myLatLng != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(myLatLng));
                } else if (followMode == 0) {
                    if (firstCameraMove) {
                        firstCameraMove = false;
                        googleMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(deviceLatLng, 13));
                        deviceMarker.showInfoWindow();
                    }
                }

                // The info window is drawn as a static image, so it is shown again to pick up the
                // new title.
                if (deviceMarker.isInfoWindowShown()) {
                    deviceMarker.showInfoWindow();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * what 1 comes from the fence button, what 2 from start-up and anything else from the SOS
     * icon. The three calls differ in parameter and reply code.
     */
    private Handler commandHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            try {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 1:
                        sendCommandWithParam(1);
                        break;
                    case 2:
                        sendCommandWithoutParam(1);
                        break;
                    default:
                        sendCommandWithParam(0);
                        break;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Measuring with UNSPECIFIED lets the view take its wrapped size. It is then laid out at the
     * origin, and its drawing cache is returned as the bitmap.
     */
    public static Bitmap viewToBitmap(View view) {

        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();

        return bitmap;
    }

    /**
     * The response arrives in onResponse with commandCode 10, which reads either an error
     * code or the new command id.
     */
    private void sendCommandWithParam(int param) {
        WebServiceClient client = new WebServiceClient(
                DeviceTrackingG.this, 10, true, "SendCommandByAPP");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SN", "");
        params.put("DeviceID", AppSettings.getInstance(this)
                .getSelectedDevice());
        params.put("CommandType", "CR");

        params.put("Model", "0");
        params.put("Paramter", param);

        client.addListener(DeviceTrackingG.this);
        client.requestWithCallback(params);
    }

    /**
     * This variant sends an empty Paramter and uses reply code 20. onResponse has no branch for
     * code 20, so its reply is not read.
     */
    private void sendCommandWithoutParam(int param) {
        WebServiceClient client = new WebServiceClient(
                DeviceTrackingG.this, 20, true, "SendCommandByAPP");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SN", "");
        params.put("DeviceID", AppSettings.getInstance(this)
                .getSelectedDevice());
        params.put("CommandType", "CR");

        params.put("Model", "0");
        params.put("Paramter", "");

        client.addListener(DeviceTrackingG.this);
        client.requestWithCallback(params);
    }

    /**
     * Shown only when both positions are known and neither user coordinate is 0 or -1. Distances
     * of 3000 km or more hide the row.
     */
    private void updateDistanceText() {
        if (deviceLatLng != null && myLatLng != null
                && myLatLng.latitude != 0 && myLatLng.longitude != 0
                && myLatLng.latitude != -1 && myLatLng.longitude != -1) {

            findViewById(R.id.distanceLayout).setVisibility(View.VISIBLE);

            double lat1 = deviceLatLng.latitude;
            double lng1 = deviceLatLng.longitude;

            double lat2 = myLatLng.latitude;
            double lng2 = myLatLng.longitude;

            double distance = distanceMeters(lat1, lng1, lat2, lng2);
            if (distance < 3000 * 1000) {

                if (AppSettings.getInstance(DeviceTrackingG.this).getVelocityUnit() == 0) {
                    // In metric units, below 1000 the value is printed as whole metres, for
                    // example 845.7 shows 845m. Otherwise it is printed as truncated kilometres,
                    // for example 12345 shows 12km.
                    if (distance < 1000) {
                        ((TextView) findViewById(R.id.distanceText)).setText(
                                getResources()
                                        .getString(R.string.distance_from_object)
                                        + " " + (int) distance + "m");
                    } else {
                        ((TextView) findViewById(R.id.distanceText))
                                .setText(getResources().getString(
                                        R.string.distance_from_object)
                                        + " " + (int) (distance / 1000) + "km");
                    }
                } else {
                    ((TextView) findViewById(R.id.distanceText)).setText(
                            getResources()
                                    .getString(R.string.distance_from_object)
                                    + " "
                                    + UnitConverter
                                    .toMilesText((distance / 1000)) + "MILE");
                }
            } else {
                findViewById(R.id.distanceLayout).setVisibility(View.GONE);
            }

        } else {
            findViewById(R.id.distanceLayout).setVisibility(View.GONE);
        }
    }

    /**
     * The my-location layer enabled here is what produces onMyLocationChange. Without the
     * permission, it is enabled later in onRequestPermissionsResult. The built-in buttons are
     * turned off because the layout supplies its own zoom buttons.
     */
    private void setupMap() {

        googleMap.setInfoWindowAdapter(new MarkerInfoAdapter());

        googleMap.setOnMarkerClickListener(DeviceTrackingG.this);
        googleMap.setOnInfoWindowClickListener(DeviceTrackingG.this);
        googleMap.setOnMyLocationChangeListener(DeviceTrackingG.this);
        googleMap.setOnCameraChangeListener(DeviceTrackingG.this);

        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            googleMap.setMyLocationEnabled(true);

        } else {

            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);

        }

    }

    /**
     * The map arrives asynchronously through onMapReady. mapWrapper is found here so it exists by
     * the time that callback runs.
     */
    private void initMapFragment() {
        if (googleMap == null) {

            mapWrapper = (MapWrapperLayout) findViewById(R.id.map_relative_layout);

            ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.the_map)).getMapAsync(this);

        }
    }

    // Great-circle distance in meters (haversine formula)
    public static double distanceMeters(double lat1, double lng1, double lat2,
                                        double lng2) {
        // Degrees are converted to radians; a is the latitude difference and b the longitude
        // difference.
        double radLat1 = lat1 * Math.PI / 180;
        double radLat2 = lat2 * Math.PI / 180;
        double a = radLat1 - radLat2;
        double b = (lng1 - lng2) * Math.PI / 180;
        double sinA = Math.sin(a / 2);
        double sinB = Math.sin(b / 2);
        // The central angle comes from the haversine formula, 2·asin of the square root of the
        // summed squared half-angle sines.
        double s = 2 * Math.asin(Math.sqrt(sinA * sinA
                + Math.cos(radLat1) * Math.cos(radLat2)
                * sinB * sinB));
        // Scaling by the equatorial Earth radius in metres gives the arc length. For example, one
        // degree of latitude is about 0.017453 rad × 6378137 ≈ 111319 m.
        s = s * 6378137.0;

        return s;
    }

    /**
     * Called when the mode button returns to fixed mode. It frames whichever of the two positions
     * are known, with 50 px of padding.
     */
    private void fitCameraToBounds() {
        if (deviceLatLng != null || myLatLng != null) {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            if (myLatLng != null) {
                builder.include(myLatLng);
            }
            if (deviceLatLng != null) {
                builder.include(deviceLatLng);
            }

            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder
                    .build(), 50));
        }
    }

    /**
     * The geocoder runs on a new thread because it is a blocking call. It asks for up to 5
     * matches, keeps the first line of the first one, and hands it to addressHandler. An
     * IOException leaves the shown address unchanged.
     */
    private void updateAddress(final double lat, final double lng) {

        // Only a change of coordinates starts a lookup, so a device that stands still is not
        // geocoded again on each poll.
        if (lastGeoLat != lat || lastGeoLng != lng) {
            lastGeoLat = lat;
            lastGeoLng = lng;

            if (geocodePending) {
                addressText.setText(AppSettings.getInstance(this)
                        .getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
            }

            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        Geocoder coder = new Geocoder(DeviceTrackingG.this);
                        List<Address> addressList;
                        addressList = coder.getFromLocation(lat, lng, 5);
                        if (addressList != null && addressList.size() > 0) {
                            Address address = addressList.get(0);

                            Message msg = new Message();
                            msg.obj = address.getAddressLine(0);
                            addressHandler.sendMessage(msg);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            geocodePending = false;
        }
    }

    /**
     * The choice is saved in the settings, and onCreate restores it. The open and close buttons
     * are shown opposite to each other.
     */
    private void setSharingEnabled(boolean enabled) {
        AppSettings.getInstance(this).setShowTrackingBottom(enabled);
        if (enabled) {
            findViewById(R.id.openMapButton).setVisibility(View.GONE);
            findViewById(R.id.closeMapButton).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.openMapButton).setVisibility(View.VISIBLE);
            findViewById(R.id.closeMapButton).setVisibility(View.GONE);
        }
    }

    /**
     * The reply comes back through onResponse with commandCode 0.
     */
    private void requestTracking() {
        // The reply travels to onResponse, where a state of 0 fills deviceInfo.
        WebServiceClient client = new WebServiceClient(
                DeviceTrackingG.this, 0, firstRequest, "GetTracking");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", deviceId);
        params.put("Model", 0);
        params.put("TimeZones",
                AppSettings.getInstance(DeviceTrackingG.this).getTimeZone());
        params.put("MapType", "Google");
        params.put("Language", getResources().getConfiguration().locale
                .getLanguage());

        client.addListener(DeviceTrackingG.this);
        client.requestWithCallback(params);

        // Cleared after the first call, so only the first request, or the first after a refresh,
        // passes true.
        firstRequest = false;
    }

    /**
     * The old line is removed whenever both positions are known, but a new one is drawn only in
     * mode 0. In the follow modes the line therefore stays gone.
     */
    public void updatePolyline() {
        if (deviceLatLng != null
                && myLatLng != null) {
            if (trackLine != null) {
                trackLine.remove();
                trackLine = null;
            }
            if (followMode == 0) {
                int color = Color.rgb(0, 255, 51);

                PolylineOptions lineOpt = new PolylineOptions();
                lineOpt.add(deviceLatLng);
                lineOpt.add(myLatLng);
                trackLine = googleMap
                        .addPolyline(lineOpt.color(color).width(3));
            }
        }
    }

    /**
     * One content view is inflated once and refilled on every call. Because getInfoWindow returns
     * a view, the map uses it for the whole window and does not call getInfoContents.
     */
    class MarkerInfoAdapter implements InfoWindowAdapter {
        private final View contentView;

        MarkerInfoAdapter() {
            contentView = getLayoutInflater().inflate(
                    R.layout.custom_info_window2, null);
        }

        private void fillInfoView(final Marker marker, View view) {

            TextView nameText = (TextView) view
                    .findViewById(R.id.info_window_text);
            nameText.setText(marker.getTitle());

            ImageButton closeButton = (ImageButton) view
                    .findViewById(R.id.imageButton1);
            // The close listener is attached but the button is hidden right after, so the bubble
            // is closed by clicking the window instead, through onInfoWindowClick.
            closeButton.setOnTouchListener(new HighlightTouchListener(
                    closeButton, android.R.color.transparent,
                    android.R.color.transparent) {

                @Override
                protected void onClickConfirmed(View view, Marker marker) {

                    deviceMarker.hideInfoWindow();

                }
            });

            closeButton.setVisibility(View.GONE);

            final ImageView batteryImage = (ImageView) view
                    .findViewById(R.id.battery_image);
            TextView batteryText = (TextView) view
                    .findViewById(R.id.battery_text);

            // A battery of -1 means the reply had no battery field. Values 1 to 100 pick an icon
            // by band, for example 75 gives bat_80. A value of 0, above 100, or any other negative
            // leaves the reused views as they were.
            if (deviceInfo.battery == -1) {
                batteryImage.setVisibility(View.GONE);
                batteryText.setVisibility(View.GONE);
            } else {
                if (deviceInfo.battery > 0
                        && deviceInfo.battery <= 100) {

                    batteryImage.setVisibility(View.VISIBLE);
                    batteryText.setVisibility(View.VISIBLE);
                    batteryText.setText(deviceInfo.battery + "%");

                    if (deviceInfo.battery > 80) {
                        batteryImage.setImageResource(R.drawable.bat_100);
                    } else if (deviceInfo.battery > 60) {
                        batteryImage.setImageResource(R.drawable.bat_80);
                    } else if (deviceInfo.battery > 40) {
                        batteryImage.setImageResource(R.drawable.bat_60);
                    } else if (deviceInfo.battery > 20) {
                        batteryImage.setImageResource(R.drawable.bat_40);
                    } else if (deviceInfo.battery > 10) {
                        batteryImage.setImageResource(R.drawable.bat_20);
                    } else if (deviceInfo.battery >= 0) {
                        batteryImage.setImageResource(R.drawable.bat_10);
                    }
                }
            }
        }

        @Override
        public View getInfoContents(Marker marker) {
            fillInfoView(marker, contentView);
            return contentView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            fillInfoView(marker, contentView);

            // mapWrapper is given the marker and the view each time, so it always holds the
            // currently displayed window.
            mapWrapper.setMarkerWithInfoWindow(marker, contentView);
            return contentView;
        }
    }

    @Override
    public void onResponse(String url, int commandCode, String result) {

        // Code 0 is the GetTracking reply. A state other than 0 leaves deviceInfo as it was, but
        // the redraw is still posted, so the previous data is drawn again.
        if (commandCode == 0)
        {

            try {
                JSONObject jObject = new JSONObject(result);

                int state = jObject.getInt("state");

                if (state == 0)
                {
                    deviceInfo = new DeviceInfo2();
                    deviceInfo.id = AppSettings.getInstance(DeviceTrackingG.this)
                            .getSelectedDevice();
                    deviceInfo.name = AppSettings.getInstance(DeviceTrackingG.this)
                            .getSelectedDeviceName();
                    deviceInfo.positionTime = jObject.getString("positionTime");

                    // Optional fields are read only when present. An object created for a reply
                    // without them keeps its initial values.
                    if (jObject.has("isSOS")) {
                        deviceInfo.isSOS = jObject.getString("isSOS");
                    }

                    deviceInfo.lng = Double.parseDouble(jObject
                            .getString("lng"));

                    deviceInfo.lat = Double.parseDouble(jObject
                            .getString("lat"));

                    deviceInfo.course = jObject.getString("course");

                    deviceInfo.speed = Double.parseDouble(jObject
                            .getString("speed"));
                    deviceInfo.isStop = jObject.getInt("isStop") == 1 ? true
                            : false;

                    if (jObject.has("stm")) {
                        try {
                            deviceInfo.stopTime = jObject.getString("stm");
                        } catch (Exception ex) {

                        }
                    }
                    deviceInfo.isGPS = jObject.getInt("isGPS");

                    deviceInfo.statusText = "";

                    // The status string may carry a description after a hyphen. For example,
                    // "Stop-2h" gives "2h", and for "a-b-c" only "b" is kept. Without a hyphen the
                    // description stays empty.
                    if (jObject.getString("status").indexOf("-") >= 0) {
                        String[] tmp = jObject.getString("status").split("-");
                        if (tmp.length > 1) {
                            deviceInfo.statusText = tmp[1];
                        }
                    }

                    // status2 is the numeric state that picks the status word in updateHandler.
                    deviceInfo.status = jObject.getInt("status2");

                    if (jObject.has("work")) {
                        deviceInfo.work = jObject.getString("work");
                    }

                    // olat and olng fall back to lat and lng. The external-map button opens these
                    // coordinates.
                    if (jObject.has("olat")) {
                        deviceInfo.olat = Double.parseDouble(jObject
                                .getString("olat"));
                    } else {
                        deviceInfo.olat = Double.parseDouble(jObject
                                .getString("lat"));
                    }

                    if (jObject.has("olng")) {
                        deviceInfo.olng = Double.parseDouble(jObject
                                .getString("olng"));
                    } else {
                        deviceInfo.olng = Double.parseDouble(jObject
                                .getString("lng"));
                    }

                    if (jObject.has("battery")) {
                        deviceInfo.battery = Integer.parseInt(jObject
                                .getString("battery"));
                    } else {
                        deviceInfo.battery = -1;
                    }

                }

                updateHandler.sendEmptyMessage(0);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (commandCode == 10) {
            // Codes -1 to -6 are errors shown as toasts. Any other reply is treated as the numeric
            // command id, and the answer poll starts.
            if (result.equals("-1")) {
                Toast.makeText(DeviceTrackingG.this,
                        R.string.msg_command_no_permission, 3000).show();
            } else if (result.equals("-2")) {
                Toast.makeText(DeviceTrackingG.this,
                        R.string.msg_command_is_expired, 3000).show();
            } else if (result.equals("-3")) {
                Toast.makeText(DeviceTrackingG.this,
                        R.string.msg_command_no_parameter, 3000).show();
            } else if (result.equals("-4")) {
                Toast.makeText(DeviceTrackingG.this,
                        R.string.msg_command_invalid_parameter, 3000).show();
            } else if (result.equals("-5") || result.equals("-6")) {
                Toast.makeText(DeviceTrackingG.this,
                        R.string.msg_command_gg06, 3000).show();
            } else {

                // The dialog is opened before the timer starts, so the timeout task finds it open.
                // The timer is restarted for every accepted command.
                showProgressHandler.sendEmptyMessage(0);

                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                }

                timeoutTimer = new Timer();
                timeoutTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        // The task runs on the Timer thread. Preparing a Looper there lets the
                        // toast be created on that thread.
                        Looper.prepare();
                        if (progressDialog != null) {
                            Toast.makeText(DeviceTrackingG.this,
                                    R.string.msg_command_timeout,
                                    3000).show();

                            hideProgressHandler.sendEmptyMessage(0);
                        }
                        timeoutTimer = null;
                        // the thread ends once the toast is gone
                        WebServiceClient.loopForToasts();
                    }

                }, 50000);

                // Set to 1 before the first poll, so three polls are made in total before giving
                // up.
                retryCount = 1;

                commandId = Integer.parseInt(result);

                requestHandler.sendEmptyMessage(0);
            }
        } else if (commandCode == 11) {

            try {
                JSONObject jObject = new JSONObject(result);

                int state = jObject.getInt("state");

                if (state == 0) {
                    int isResponse = jObject.getInt("isResponse");

                    // A zero isResponse means no answer yet. The reply waits 2 s and polls again.
                    // For example, with retryCount at 1, two more polls follow; a third empty
                    // answer posts what 0, which shows the timeout toast.
                    if (isResponse == 0) {

                        if (retryCount < 3) {

                            try {
                                // The sleep blocks whichever thread delivers this reply for the
                                // whole 2 s.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            retryCount++;
                            requestHandler.sendEmptyMessage(0);
                        } else {
                            commandResultHandler.sendEmptyMessage(0);
                        }
                    } else {
                        commandResultHandler.sendEmptyMessage(1);
                    }
                } else if (state == 2002) {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    hideProgressHandler.sendEmptyMessage(0);
                    Toast.makeText(DeviceTrackingG.this,
                            R.string.msg_command_no_support, 3000)
                            .show();

                } else {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    hideProgressHandler.sendEmptyMessage(0);
                    Toast.makeText(DeviceTrackingG.this,
                            R.string.msg_command_send_fail, 3000)
                            .show();
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs only when the device has moved. It drops a dot at the old spot, draws a blue segment to
     * the new one, and advances previousLatLng. The dots and segments accumulate on the map and
     * are never removed.
     */
    public void drawMovementTrail() {
        if (deviceLatLng != null && previousLatLng != null && (previousLatLng.latitude != deviceLatLng.latitude
                || previousLatLng.longitude != deviceLatLng.longitude)) {
            addStaticMarker(previousLatLng);
            int pastTrailColor = Color.rgb(8, 30, 141);
            PolylineOptions pathOptions = new PolylineOptions().add(
                    deviceLatLng)
                    .add(previousLatLng);
            googleMap.addPolyline(pathOptions.color(pastTrailColor).width(3));
            previousLatLng = new LatLng(deviceInfo.lat,
                    deviceInfo.lng);
        }
    }

    private void addStaticMarker(LatLng position) {
        googleMap.addMarker(new MarkerOptions()
                .position(position)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.dot))
                .anchor(0.5F, 0.5F));
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 29 dp at density 2.75
     * is 79.75, which becomes 80.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5F);
    }

    /**
     * Re-showing an open window after the camera moves keeps its drawn image in step with the
     * marker.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        if (deviceMarker != null && deviceMarker.isInfoWindowShown()) {
            deviceMarker.showInfoWindow();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, or the window rejects
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.device_tracking_g);

        findViewById(R.id.backButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

        findViewById(R.id.refreshButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Setting countdown to 1 and sending a tick makes countdownHandler request
                        // at once. firstRequest and geocodePending are reset so that request
                        // behaves like the first one.
                        firstRequest = true;
                        geocodePending = true;
                        countdown = 1;
                        countdownHandler.sendEmptyMessage(1);
                    }
                });

        sosIcon = (ImageView) findViewById(R.id.sosIcon);
        // The SOS icon is loaded as an animated GIF. Tapping it sends a command with parameter 0.
        Glide.with(this).asGif()
                .load(R.drawable.sos_icon).into(sosIcon);
        sosIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commandHandler.sendEmptyMessage(0);
            }
        });

        findViewById(R.id.zoneButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DeviceTrackingG.this,
                                DeviceZone.class);
                        DeviceTrackingG.this.startActivity(intent);
                    }
                });

        findViewById(R.id.historyButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DeviceTrackingG.this,
                                DeviceHistory.class);
                        DeviceTrackingG.this.startActivity(intent);
                    }
                });

        findViewById(R.id.settingButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DeviceTrackingG.this,
                                Setting.class);
                        DeviceTrackingG.this.startActivity(intent);
                    }
                });

        findViewById(R.id.fenceWarning).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commandHandler.sendEmptyMessage(1);
                    }
                });

        // For login type 0 the device's model, isPet and showDW are read from the entry in the
        // application's JSON array whose id matches the selected device. Other login types read
        // them from the settings.
        Application app = (Application) this.getApplication();
        if (AppSettings.getInstance(this)
                .getLoginType() == 0) {
            for (int i = 0; i < Application.getArray().length(); i++) {
                try {
                    JSONObject object = Application.getArray().getJSONObject(i);
                    if (AppSettings.getInstance(DeviceTrackingG.this)
                            .getSelectedDevice() == object.getInt("id")) {
                        deviceModel = object.getInt("model");
                        isPet = (object.getInt("isPet") == 1 ? true : false);

                        if (object.has("showDW")) {
                            showDW = object.getInt("showDW");
                        }

                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            isPet = AppSettings.getInstance(this).isSelectedDeviceISPet();
            deviceModel = AppSettings.getInstance(DeviceTrackingG.this)
                    .getSelectedDeviceModel();
            showDW = AppSettings.getInstance(DeviceTrackingG.this)
                    .getSelectedDeviceShowDw();
        }

        // This is the initial state of the fence button. updateHandler may later show it, or hide
        // it while SOS is active.
        if (showDW == 1) {
            findViewById(R.id.fenceWarning).setVisibility(View.VISIBLE);
        }

        addressText = (TextView) findViewById(R.id.addressText);
        addressText.setText(AppSettings.getInstance(DeviceTrackingG.this)
                .getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));

        statusText = (TextView) findViewById(R.id.statusText);

        // No position is known yet at this point, so this call just hides the distance row.
        updateDistanceText();

        modeButton = (Button) findViewById(R.id.mode_2);
        if (isPet) {
            modeButton.setBackgroundResource(R.mipmap.map_fixed_car);
        }
        modeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mode 0 goes to 1. Mode 1 goes to 2 only once deviceInfo exists, and otherwise
                // falls back to 0. Mode 2 goes back to 0, which frames both positions and redraws
                // the line.
                if (followMode == 0) {
                    followMode = 1;
                    modeButton.setBackgroundResource(R.drawable.map_follow_me);
                    if (myLatLng != null) {
                        googleMap.moveCamera(CameraUpdateFactory
                                .newLatLng(myLatLng));
                    }
                    if (trackLine != null) {
                        trackLine.remove();
                        trackLine = null;
                    }
                } else if (followMode == 1 && deviceInfo != null) {
                    followMode = 2;
                    if (deviceLatLng != null) {
                        googleMap.moveCamera(CameraUpdateFactory
                                .newLatLng(deviceLatLng));
                    }
                    followMode = 2;
                    if (isPet) {
                        modeButton.setBackgroundResource(R.mipmap.map_follow_car);
                    } else {
                        modeButton.setBackgroundResource(R.drawable.map_follow_object);
                    }
                    if (trackLine != null) {
                        trackLine.remove();
                        trackLine = null;
                    }
                } else {
                    followMode = 0;
                    if (isPet) {
                        modeButton.setBackgroundResource(R.mipmap.map_fixed_car);
                    } else {
                        modeButton.setBackgroundResource(R.mipmap.map_fixed_mode);
                    }
                    fitCameraToBounds();
                    updatePolyline();
                }
            }
        });

        ((CheckBox) findViewById(R.id.defaultMapButton))
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Checked shows satellite imagery and unchecked shows the normal map. The
                        // listener reads the box again rather than using isChecked.
                        if (((CheckBox) findViewById(R.id.defaultMapButton))
                                .isChecked()) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        } else {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        }
                    }
                });

        ((Button) findViewById(R.id.black_button))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            if (deviceInfo == null)
                                return;

                            LatLng pt = new LatLng(
                                    deviceInfo.olat, deviceInfo.olng);

                            // A geo URI with a q query opens a map app with a pin on the device's
                            // coordinates. If no app handles it, the exception is caught.
                            Uri gmmIntentUri = Uri.parse("geo:" + pt.latitude
                                    + "," + pt.longitude + "?q=" + pt.latitude
                                    + "," + pt.longitude);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW,
                                    gmmIntentUri);
                            startActivity(mapIntent);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                });

        findViewById(R.id.zoom_in_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        googleMap.animateCamera(CameraUpdateFactory.zoomIn(),
                                1000, null);
                    }
                });

        findViewById(R.id.zoom_out_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        googleMap.animateCamera(CameraUpdateFactory.zoomOut(),
                                1000, null);
                    }
                });

        // The map is requested only after the views exist, because onMapReady touches mapWrapper.
        initMapFragment();

        // Every model outside 501 to 599 sends the start-up command through what 2.
        if (!(deviceModel > 500 && deviceModel < 600)) {
            commandHandler.sendEmptyMessage(2);
        }

        findViewById(R.id.hide_panel_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setSharingEnabled(false);
                    }
                });

        findViewById(R.id.openMapButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setSharingEnabled(true);
                    }
                });

        // Restores the saved panel state, so the same buttons show as when the user last left.
        setSharingEnabled(AppSettings.getInstance(this).isShowTrackingBottom());

        findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(DeviceTrackingG.this, Share.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        marker.hideInfoWindow();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Setup waits until the map exists. Listeners, the adapter and mapWrapper all need the
        // GoogleMap instance.
        this.googleMap = googleMap;
        setupMap();
        mapWrapper.init(this.googleMap,
                dpToPx(87 / 3f));

    }

    @Override
    public void onMyLocationChange(Location location) {
        // Every fix refreshes the line and the distance row straight away, without waiting for the
        // next tracking poll.
        myLatLng = new LatLng(location.getLatitude(),
                location.getLongitude());

        if (followMode == 1) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(myLatLng));
        }

        updatePolyline();
        updateDistanceText();

        // For these models the user's position gets its own centred marker. It is rotated against
        // the camera bearing so it keeps a fixed screen orientation, and it is updated in place
        // after the first fix.
        if (deviceModel == 300 || deviceModel == 301 || deviceModel == 302) {
            if (myMarker == null) {
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(location.getLatitude(), location
                        .getLongitude()));
                options.icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.rd));
                options.anchor(0.5f, 0.5f);
                options.rotation(-googleMap.getCameraPosition().bearing);
                myMarker = googleMap.addMarker(options);
            } else {
                myMarker.setPosition(new LatLng(location.getLatitude(),
                        location.getLongitude()));
                myMarker.setRotation(-googleMap.getCameraPosition().bearing);
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The interrupt ends the tick loop through its InterruptedException, so no polling happens
        // while the screen is paused.
        if (refreshThread != null) {
            refreshThread.interrupt();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        // Only a single granted result for this request code enables the layer. A denial leaves
        // the map without a user position.
        if(grantResults.length==1&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
            if(requestCode==permissionRequestCode){

                googleMap.setMyLocationEnabled(true);

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting countdown to 1 makes the first tick request tracking immediately. After that a
        // new thread sends one tick per second until onPause interrupts it.
        deviceId = AppSettings.getInstance(this).getSelectedDevice();

        countdown = 1;
        countdownHandler.sendEmptyMessage(0);

        refreshThread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    while (true) {
                        countdownHandler.sendEmptyMessage(0);
                        Thread.sleep(1000);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
            }
        });
        refreshThread.start();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default click behaviour, which centres on the marker and
        // opens its info window.
        return false;
    }
}
