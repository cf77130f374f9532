/*
 * Lets the user place or edit a circular geofence for the selected device on a map. The fence
 * center is whatever point sits under the map center. A seek bar sets the radius in 100 m steps,
 * and a RingView drawn over the map shows that radius scaled to the map's current visible width.
 * On start, a "GetTracking" request (callback index 1) loads the device's last position into a
 * DeviceInfo2, and updateHandler then draws the device marker and may move the camera. Save sends
 * "SaveGeofence2" (callback index 0); a positive reply closes the screen with result 1.
 */
package com.fw.gps.lhyk.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.model.RingView;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.DirectionIconHelper;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import model.DeviceInfo2;
import t1.CoordinateConverter;
import t1.LatLng;
import t1.MapListeners.OnMapLoadedListener;
import t1.MapListeners.OnMapStatusChangedListener;
import t1.MapListeners.OnMyLocationListener;
import t1.MapStatus;
import t1.PointOverlay;
import t1.PointStyle;

public class DeviceZonePoint extends BaseActivity implements
		WebServiceClient.ResponseListener, View.OnClickListener {

	private DeviceInfo2 deviceInfo;
	private EditText nameEdit;
	private TextView radiusText;
	private SeekBar radiusSeekBar;

	/**
	 * Rebuilt from deviceInfo on every handler run and null until the first tracking reply is
	 * handled; centerOnPoints and the device button skip it while null.
	 */
	private LatLng devicePoint;

	/**
	 * Stays 0 for a new fence and takes the "id" extra when editing; it is sent as GeofenceID on
	 * save.
	 */
	private int geofenceId;

	private PointOverlay deviceOverlay;

	private RingView ringView;
	private RelativeLayout ringContainer;
	/**
	 * Zoom seen by the last updateRadius call; the map status listener compares against it so
	 * panning alone does not resize the ring.
	 */
	private float lastZoom;

	/**
	 * Read from the "lat"/"lng" extras when editing; only when both are non-zero does onCreate
	 * open the map there at zoom 12 and turn off automatic fitting.
	 */
	private double initialLng;
	private double initialLat;

	private CheckBox alarmCheckBox;
	private boolean isPet;

	/**
	 * Map fragment from CoordinateConverter.getInstance(); onCreate places it into R.id.map, and
	 * all camera, overlay and zoom calls go through it.
	 */
	private CoordinateConverter map = null;

	/**
	 * fitOnFirstLocation is cleared after the first accepted own-location fix, and
	 * zoomOnNextUpdate after the first handled device update; both start false when initial
	 * coordinates were passed in.
	 */
	boolean fitOnFirstLocation = true;
	boolean zoomOnNextUpdate = true;

	private int pointMode = 0; // 0 all 1 me 2 device

	private LatLng myLocation;
	/**
	 * Created during activity construction, so messages run on the main thread, where map and view
	 * calls are made. If a tracking reply had a non-zero state, deviceInfo keeps its earlier
	 * value; if there is none yet, the null access throws and the catch below absorbs it.
	 */
	private Handler updateHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				devicePoint = CoordinateConverter.toLatLng(deviceInfo.lat,
						deviceInfo.lng);

				// The overlay is created once and then only moved and re-iconed on later updates.
				if (deviceOverlay == null) {
					deviceOverlay = new PointOverlay();
					deviceOverlay.setId("marker");
					deviceOverlay.setStyle(PointStyle.defaultStyle);
				}
				deviceOverlay.setPosition(devicePoint);
				// The course string is parsed as an int; a non-numeric course throws and is caught
				// below, so the marker is left unchanged.
				deviceOverlay.setIcon(DirectionIconHelper
						.getDirectionIconForType(
								Integer.parseInt(deviceInfo.course),
								deviceInfo.status));
				map.addOverlay(deviceOverlay);

				// Mode 2 recenters on the device on every update and zooms to 16 only the first
				// time; mode 0 fits the points only on the first update.
				if (pointMode == 2) {
					MapStatus mapStatus = new MapStatus();
					mapStatus.setCenter(devicePoint);
					if (zoomOnNextUpdate)
						mapStatus.setZoom(16.0f);
					map.animateMapStatus(mapStatus);
				} else if (pointMode == 0 && zoomOnNextUpdate) {
					centerOnPoints();
				}

				zoomOnNextUpdate = false;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Callback index 1 routes the reply to the tracking branch of onResponse; the reply is then
	 * handed to updateHandler.
	 */
	private void requestTracking() {
		WebServiceClient webServiceClient = new WebServiceClient(
				DeviceZonePoint.this, 1, false, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(DeviceZonePoint.this)
				.getSelectedDevice());
		params.put("Model", 0);
		params.put("TimeZones",
				AppSettings.getInstance(DeviceZonePoint.this).getTimeZone());
		params.put("MapType", CoordinateConverter.getMapType());
		params.put("Language", Locale.getDefault().toString());
		
        webServiceClient.addListener(DeviceZonePoint.this);
        webServiceClient
                .requestWithCallback(params);
	}

	/**
	 * The radius is (progress + 1) * 100 m, so progress 4 gives 500 m. It is scaled by container
	 * width over visible map width: for 500 m, a 2000 m wide view and a 1000 px container,
	 * ringRadius = 500 / 2000 * 1000 = 250 px. The ring becomes 500 px square with 250 px margins
	 * on each side.
	 */
	private void updateRadius() {
		lastZoom = map.getMapStatus().getZoom();

		int radius = ((radiusSeekBar.getProgress() + 1) * 100);
		radiusText.setText(getResources().getString(R.string.radius) + " "
				+ radius + " m");
		// Horizontal span of the visible map, measured at one latitude between the longitudes of
		// the bounds corner and the opposite corner.
		double visibleWidthMeters = DeviceHistoryView
				.distance(map.getMapStatus().getBounds().getLatitude(), map
						.getMapStatus().getBounds().getLongitude(), map
						.getMapStatus().getBounds().getLatitude(), map
						.getMapStatus().getOppositeCorner().getLongitude());
		double ringRadius = radius / visibleWidthMeters
				* ringContainer.getWidth();

		ringView.radius = ringRadius;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ringView.getLayoutParams();
		// The cast binds to ringRadius before doubling, so 250.7 px gives a 500 px box.
		lp.height = lp.width = ((int) ringRadius * 2);
		// Equal margins on opposite sides keep the ring centered over the map center, which is the
		// point saved as the fence center.
		lp.setMargins((ringContainer.getWidth() - lp.width) / 2,
				(ringContainer.getHeight() - lp.height) / 2,
				(ringContainer.getWidth() - lp.width) / 2,
				(ringContainer.getHeight() - lp.height) / 2);
		ringView.requestLayout();
	}

	/**
	 * With both points known, the map fits both. With only one known, it centers on it at zoom 16.
	 * With neither, the camera stays put.
	 */
	private void centerOnPoints() {

		if (myLocation != null && devicePoint != null) {
			List<LatLng> points = new LinkedList<LatLng>();
			points.add(devicePoint);
			points.add(myLocation);
			map.zoomToPoints(points);
		} else if (devicePoint != null) {
			MapStatus mapStatus = new MapStatus();
			mapStatus.setZoom(16.0f);
			mapStatus.setCenter(devicePoint);
			map.animateMapStatus(mapStatus);
		} else if (myLocation != null) {
			MapStatus mapStatus = new MapStatus();
			mapStatus.setZoom(16.0f);
			mapStatus.setCenter(myLocation);
			map.animateMapStatus(mapStatus);
		}
	}

	@Override
	public void onResponse(String methodName, int callbackIndex, String jsonData) {

		// The save reply body is a bare integer; a non-numeric body throws NumberFormatException,
		// which is not caught here.
		if (callbackIndex == 0) {
			int state = Integer.parseInt(jsonData);
			if (state > 0) {
				Toast.makeText(DeviceZonePoint.this,
						R.string.geofence_updated, 3000).show();
				// Result 1 tells the caller the fence was saved; the back button returns RESULT_CANCELED.
				setResult(1);
				finish();
			} else {
				Toast.makeText(DeviceZonePoint.this,
						R.string.geofence_update_fail, 3000).show();
			}
		} else if (callbackIndex == 1) {

			try {
				JSONObject jsonRoot = new JSONObject(jsonData);
				int reqState = jsonRoot.getInt("state");
				if (reqState == 0) {
					deviceInfo = new DeviceInfo2();
					deviceInfo.id = AppSettings.getInstance(
							DeviceZonePoint.this).getSelectedDevice();
					deviceInfo.name = AppSettings
							.getInstance(DeviceZonePoint.this)
							.getSelectedDeviceName();
					deviceInfo.positionTime = jsonRoot.getString("positionTime");
					deviceInfo.lng = Double
							.parseDouble(jsonRoot.getString("lng"));
					deviceInfo.lat = Double
							.parseDouble(jsonRoot.getString("lat"));
					deviceInfo.course = jsonRoot.getString("course");
					deviceInfo.speed = Double.parseDouble(jsonRoot.getString("speed"));
					// isStop is true only for the value 1.
					deviceInfo.isStop = jsonRoot.getInt("isStop") == 1 ? true
							: false;
					deviceInfo.statusText = "";
					// The part after the first dash becomes statusText, so "a-b-c" gives "b"; with
					// no dash it stays empty.
					if (jsonRoot.getString("status").indexOf("-") >= 0) {
						String[] temp = jsonRoot.getString("status")
								.split("-");
						if (temp.length > 1)
							deviceInfo.statusText = temp[1];
					}
					deviceInfo.status = jsonRoot.getInt("status2");
				}
				// Sent for every parsed reply, including a non-zero state, so the marker is
				// redrawn from whatever deviceInfo holds.
				updateHandler.sendEmptyMessage(0);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}
	
	/**
	 * On a press, this hides the keyboard when the touch lands outside the focused EditText and
	 * then dispatches normally. Other actions go to the window first and fall back to
	 * onTouchEvent.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN) 
		{
			View v = getCurrentFocus();
			if (isTouchOutside(v, ev)) 
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) 
				{
					// v is non-null here because isTouchOutside returns false for null.
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Handles the back, save, zoom and locate buttons wired in onCreate.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.back_btn:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.save_geofence_btn: {

			// check valid values
			if (nameEdit.getText().toString().trim() == null
					|| nameEdit.getText().toString().trim().length() == 0) {
				Toast.makeText(DeviceZonePoint.this, R.string.enter_name, 3000)
						.show();
				return;
			}

			// The current map center becomes the fence center, so the fence matches the point
			// under the ring.
			double lat = map.getMapStatus().getCenter().getRawLatitude();
			double lng = map.getMapStatus().getCenter().getRawLongitude();
			double radius;

			try {
				// Progress 0 already maps to 100 m, the smallest radius the seek bar can produce.
				radius = ((radiusSeekBar.getProgress() + 1) * 100);
				if (radius < 100.0) {
					Toast.makeText(DeviceZonePoint.this,
							R.string.radius_less_than_100, 3000).show();
					return;
				}
			} catch (Exception e) {
				Toast.makeText(DeviceZonePoint.this,
						R.string.radius_value_not_valid, 3000).show();
				return;
			}

			// Callback index 0 routes the reply to the save branch of onResponse, which finishes
			// on success.
			WebServiceClient webServiceClient = new WebServiceClient(
					DeviceZonePoint.this, 0, true, "SaveGeofence2");
			HashMap<String, Object> params = new HashMap<String, Object>();
			// Login type 0 sends the stored user id; any other login type sends -1.
			if (AppSettings.getInstance(DeviceZonePoint.this).getLoginType() == 0) {
				params.put("UserID",
						AppSettings.getInstance(DeviceZonePoint.this)
								.getUserId());
			} else {
				params.put("UserID", -1);
			}
			params.put("DeviceID", AppSettings
					.getInstance(DeviceZonePoint.this).getSelectedDevice());
			params.put("GeofenceName", nameEdit.getText().toString().trim());
			params.put("Remark", "");
			params.put("Lat", String.valueOf(lat));
			params.put("Lng", String.valueOf(lng));
			params.put("Radius", String.valueOf(radius));
			params.put("GeofenceID", geofenceId);
			params.put("MapType",
					CoordinateConverter.getMapType());
			params.put("IsAlarm", alarmCheckBox.isChecked() ? "1" : "0");
			webServiceClient.addListener(DeviceZonePoint.this);
			webServiceClient
					.requestWithCallback(params);

		}
			break;
		// After each step, the pressed zoom button is disabled at the map's limit and the opposite
		// one re-enabled.
		case R.id.zoom_in_btn: {
			map.setZoom(this.map.getMapStatus().getZoom()+1);
			if (map.getMapStatus().getZoom() >= (map
					.getMaxZoomLevel())) {
				findViewById(R.id.zoom_in_btn).setEnabled(false);
			}
			
			findViewById(R.id.zoom_out_btn).setEnabled(true);
		}
			break;
		case R.id.zoom_out_btn: {
			map.setZoom(map.getMapStatus().getZoom() - 1.0f);
			if (map.getMapStatus().getZoom() <= (map
					.getMinZoomLevel())) {
				findViewById(R.id.zoom_out_btn).setEnabled(false);
			}
			
			findViewById(R.id.zoom_in_btn).setEnabled(true);
		}
			break;
		// Does nothing until an own-location fix has passed the filter in onMyLocationChanged.
		case R.id.my_location_btn: {
			if (myLocation != null) {
				MapStatus mapStatus = new MapStatus();
				mapStatus.setZoom(16.0f);
				mapStatus.setCenter(myLocation);
				map.animateMapStatus(mapStatus);
			}
		} 
			break;
		case R.id.device_location_btn: {
			if (devicePoint != null) {
				MapStatus mapStatus = new MapStatus();
				mapStatus.setZoom(16.0f);
				mapStatus.setCenter(devicePoint);
				map.animateMapStatus(mapStatus);
			}
		} 
			break;
		default:
			break;
		}
	}

	/**
	 * Setup order: pet flag, views, intent extras, map fragment and listeners, ring overlay, and
	 * finally the tracking request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_zone_geofence_point);

		Application application = (Application) getApplication();

		// For login type 0, the selected device's isPet flag is looked up by id in the
		// application's device array. A missing device leaves it false, and an entry that fails to
		// parse is skipped.
		if (AppSettings.getInstance(DeviceZonePoint.this).getLoginType() == 0) {
			for (int i = 0; i < Application.getArray().length(); i++) {
				try {
					JSONObject o = Application.getArray()
							.getJSONObject(i);
					if (AppSettings.getInstance(DeviceZonePoint.this)
							.getSelectedDevice() == o.getInt("id")) {
						isPet = o.getInt("isPet") == 1;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			isPet = AppSettings.getInstance(DeviceZonePoint.this)
					.isSelectedDeviceISPet();
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		nameEdit = (EditText) findViewById(R.id.name_edt);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.save_geofence_btn).setOnClickListener(this);
		findViewById(R.id.zoom_out_btn).setOnClickListener(this);
		findViewById(R.id.zoom_in_btn).setOnClickListener(this);
		alarmCheckBox = (CheckBox) findViewById(R.id.alarm_checkbox);

		if (isPet) {
			Button deviceBtn = (Button) findViewById(R.id.device_location_btn);
			deviceBtn.setBackgroundResource(R.drawable.btn_my_pet);
		}

		findViewById(R.id.device_location_btn).setOnClickListener(this);
		findViewById(R.id.my_location_btn).setOnClickListener(this);

		// get bundle extra values (view only or editing)
		Intent i = getIntent();
		geofenceId = 0;
		// A missing "New" extra counts as a new fence.
		if (!i.getBooleanExtra("New", true)) {

			if (i.getStringExtra("lat") != null
					&& i.getStringExtra("lat").length() > 0)
				initialLat = Double.parseDouble(i.getStringExtra("lat"));
			if (i.getStringExtra("lng") != null
					&& i.getStringExtra("lng").length() > 0)
				initialLng = Double.parseDouble(i.getStringExtra("lng"));

			geofenceId = i.getIntExtra("id", 0);
			nameEdit.setText(i.getStringExtra("name"));
			alarmCheckBox.setChecked(i.getIntExtra("isAlarm", 0) == 1);
			titleText.setText(getResources().getString(R.string.edit));
		} else {
			titleText.setText(getResources().getString(R.string.new_title));
			alarmCheckBox.setChecked(true);
		}

		radiusText = (TextView) findViewById(R.id.radius_text);
		radiusSeekBar = (SeekBar) findViewById(R.id.seekBar1);

		// Converts the radius extra back to a seek bar step: "500" gives 500 / 100 - 1 = 4. This
		// runs whenever the extra is present, even for a new fence.
		if (i.getStringExtra("radius") != null
				&& i.getStringExtra("radius").length() > 0)
			radiusSeekBar
					.setProgress((int) ((Double.parseDouble(i
							.getStringExtra("radius")) / 100.0) - 1));

		map = CoordinateConverter.getInstance();
		map.setMyLocationEnabled(true);

		map.setOnFMapLoadedListener(new OnMapLoadedListener() {

			@Override
			public void onMapLoaded() {
				// The ring is first sized once the map has loaded and its bounds exist.
				updateRadius();
			}
		});

		// The layer toggle is shown only for map type 1; checking it switches to layer 2 and
		// unchecking it to layer 1.
		if (AppSettings.getInstance(DeviceZonePoint.this).getMapType() == 1) {
			((CheckBox) findViewById(R.id.google_normal))
					.setVisibility(View.VISIBLE);
		} else {
			((CheckBox) findViewById(R.id.google_normal))
					.setVisibility(View.GONE);
		}
		((CheckBox) findViewById(R.id.google_normal))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						MapStatus mapStatus = map.getMapStatus();
						if (((CheckBox) findViewById(R.id.google_normal))
								.isChecked()) {
							map.setLayer(map.getLayer(), 2);
						} else {
							map.setLayer(map.getLayer(), 1);
						}

					}
				});

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.map, map);
		ft.commit();

		// Editing with a stored center opens there and disables auto-fit, so later location and
		// device updates do not move the camera.
		if (initialLat != 0 && initialLng != 0) {
			fitOnFirstLocation = false;
			zoomOnNextUpdate = false;
			LatLng pt = CoordinateConverter.toLatLng(initialLat, initialLng);
			MapStatus mapStatus = new MapStatus();
			mapStatus.setCenter(pt);
			mapStatus.setZoom(12.0f);
			map.animateMapStatus(mapStatus);
		}

		// In modes 1 and 2, the camera is pulled back to the followed point whenever the center
		// drifts more than 0.00001 degrees in either axis. A zoom change resizes the ring.
		map.setOnFMapStatusChangedListener(new OnMapStatusChangedListener() {

			@Override
			public void onMapStatusChanged(MapStatus mapStatus) {

				// center on select location mode
				LatLng line_center = null;
				if (pointMode == 1)
					line_center = myLocation;
				else if (pointMode == 2)
					line_center = devicePoint;

				if (line_center != null
						&& (Math.abs(line_center.getLatitude()
								- mapStatus.getCenter().getLatitude()) > 0.00001 || Math
								.abs(line_center.getLongitude()
										- mapStatus.getCenter().getLongitude()) > 0.00001)) {
					mapStatus = new MapStatus();
					mapStatus.setCenter(line_center);
					map.animateMapStatus(mapStatus);
				}
				if (lastZoom != mapStatus.getZoom())
					updateRadius();
			}
		});

		// Fixes that are null or within 1e-8 degrees of (0, 0) are ignored and do not clear
		// fitOnFirstLocation.
		map.setOnFMyLocationListener(new OnMyLocationListener() {

			@Override
			public void onMyLocationChanged(LatLng location) {

				if (location == null
						|| (location.getLatitude() == 0 && location
								.getLongitude() == 0)
						|| (location.getLatitude() < 0.00000001
								&& location.getLongitude() < 0.00000001
								&& location.getLatitude() > -0.00000001 && location
								.getLongitude() > -0.00000001))
					return;

				myLocation = location;

				// In mode 0, the first valid fix fits both points; in mode 1, every fix recenters
				// on the user.
				if (pointMode == 0 && fitOnFirstLocation)
					centerOnPoints();
				else if (pointMode == 1) {
					MapStatus mapStatus = new MapStatus();
					mapStatus.setCenter(myLocation);
					map.animateMapStatus(mapStatus);
				}

				fitOnFirstLocation = false;
			}
		});

		/** Adding Ring view on top of map **/
		ringView = new RingView(this);
		ringContainer = (RelativeLayout) findViewById(R.id.ring_container);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		ringContainer.addView(ringView, params);

		/** Setting up radius seekBar listeners **/
		findViewById(R.id.show_radius_down_text).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (radiusSeekBar.getProgress() < radiusSeekBar
								.getMax()) {
							radiusSeekBar
									.setProgress(radiusSeekBar.getProgress() + 1);
							updateRadius();
						}
					}
				});

		// Lowers the radius by one step, never below step 0 (100 m).
		findViewById(R.id.show_radius_up_text).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (radiusSeekBar.getProgress() > 0) {
							radiusSeekBar
									.setProgress(radiusSeekBar.getProgress() - 1);
							updateRadius();
						}
					}
				});

		// Every progress change, whether from the user or from setProgress, resizes the ring and
		// updates the radius label.
		radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				updateRadius();
			}
		});

		requestTracking();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The map fragment is paused and resumed alongside the activity.
	 */
	@Override
	protected void onPause() {
		map.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		map.onResume();
	}
	
	/**
	 * Returns true only when the view is an EditText and the event point lies outside its window
	 * rectangle. The comparisons are strict, so a touch exactly on an edge counts as outside; null
	 * or non-EditText views give false.
	 */
	public boolean isTouchOutside(View view, MotionEvent event) 
	{
		if ((view != null) && (view instanceof EditText)) 
		{
			int[] position = { 0, 0 };
			view.getLocationInWindow(position);
			
			int left = position[0];
			int top = position[1];
			int bottom = view.getHeight() + top;
			int right = view.getWidth() + left;
			return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
		}
		return false;
	}
}
