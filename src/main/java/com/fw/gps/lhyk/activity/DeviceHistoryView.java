/*
 * Replays a device's recorded track on a map fragment. Once the map reports it has loaded, the
 * track JSON is taken either from AppSettings.brand or from a web-service query. loadDevices
 * parses it into points, each carrying a cumulative mileage, and then calls drawRoute and
 * addMarkers to lay out the overlays. From then on, trackSeekBar's progress is the point index,
 * and every progress change redraws that point through showPoint. During playback, a background
 * thread posts timed messages to playHandler, which steps the seek bar forward one point at a
 * time. The shared pendingFocus flag makes the next showPoint call zoom in and open the info
 * window.
 */
package com.fw.gps.lhyk.activity;

import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.DirectionIconHelper;
import com.fw.gps.util.UnitConverter;
import com.fw.gps.util.WebServiceClient;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.DeviceInfo2;

import t1.CoordinateConverter;
import t1.LatLng;
import t1.MapStatus;
import t1.MapListeners;
import t1.MapPolyline;
import t1.PointOverlay;
import t1.PointStyle;

public class DeviceHistoryView extends BaseActivity implements
		PointOverlay.MarkerClickListener {

	private Button backButton;
	private CheckBox playCheckBox;
	private SeekBar trackSeekBar;
	private SeekBar speedSeekBar;
	private CoordinateConverter mapFragment = null;
	private List<DeviceInfo2> points;
	boolean pendingFocus = false;
	private Thread playThread = null;
	private boolean showStay;
	private boolean showAll;
	MapPolyline routeLine;
	PointOverlay startMarker;
	PointOverlay endMarker;
	PointOverlay waypointMarker;
	PointOverlay positionMarker;

	/**
	 * 计算距离
	 **/
	public static double distance(double lat1, double lng1, double lat2,
			double lng2) {
		// Haversine great-circle distance on a sphere of radius 6378137, returned in metres.
		// Example: two points 0.001 degrees of latitude apart give a = 1.745e-5 rad, so s ≈
		// 1.745e-5 × 6378137 ≈ 111.3 m.
		double radLat1 = lat1 * Math.PI / 180;
		double radLat2 = lat2 * Math.PI / 180;
		double a = radLat1 - radLat2;
		double b = (lng1 - lng2) * Math.PI / 180;
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));

		s *= 6378137.0;
		return s;
	}

	private void loadDevices(String json) {
		try {
			JSONObject jso = new JSONObject(json);
            // Clearing first makes a second reply replace the track instead of appending to it.
            points.clear();
			// A state other than 0 leaves the list empty, so the activity shows a toast and closes
			// below.
			if (jso.getInt("state") == 0) {
				JSONArray deviceList = jso.getJSONArray("devices");
				int len = deviceList.length();
				for (int i = 0; i < len; i++) {
					JSONObject pointJson = deviceList.getJSONObject(i);
					DeviceInfo2 p = new DeviceInfo2();
                    p.id = AppSettings.getInstance(this).getSelectedDevice();
                    p.name = AppSettings.getInstance(this).getSelectedDeviceName();
					p.positionTime = pointJson.getString("pt");
					p.lng = Double.parseDouble(pointJson.getString("lng"));
					p.lat = Double.parseDouble(pointJson.getString("lat"));

					p.course = pointJson.getString("c");
					p.speed = Double.parseDouble(pointJson.getString("s"));
					p.isStop = (pointJson.getInt("stop") == 1);
					p.isGPS = pointJson.getInt("g");
					p.stopTime = pointJson.getString("stm");
					if (p.isStop) {
						// markerType is passed to DirectionIconHelper in showPoint: 2 for a stop,
						// 1 for a moving point.
						p.markerType = 2;
					} else {
						p.markerType = 1;
					}
					// Mileage accumulates in metres from the first point. Example: if point 1 is
					// 111.3 m from point 0, its mileage is 111.3, and point 2 adds its own
					// distance from point 1 on top of that.
					if (i > 0) {
						p.mileage = points.get(i - 1).mileage
								+ distance(p.lat, p.lng, points.get(i - 1).lat,
										points.get(i - 1).lng);
					} else {
						p.mileage = 0;
					}
					points.add(p);
				}
			}
			if (points.size() == 0) {
				Toast.makeText(this, R.string.msg_device_no_tracks, 3000)
						.show();
				finish();
			} else {
				drawRoute();
				addMarkers();
				// Set so that the first point shown zooms to level 16 and opens its info window.
				pendingFocus = true;
				trackSeekBar.setProgress(0);
				// A maximum of size - 1 makes each progress value a valid index into points.
				trackSeekBar.setMax(points.size() - 1);
				// setMax calls showPoint only when it changes the maximum, so the first point is
				// shown here if it did not.
				if (pendingFocus) {
					showPoint(0);
				}
			}

		} catch (JSONException e) {
			// A malformed reply can leave points partly filled, with nothing drawn and no toast
			// shown.
			e.printStackTrace();
		}
	}

	private void addMarkers() {
		// A single point gets no start, end or stop markers, only the position marker from
		// showPoint.
		if (points.size() < 2) {
			return;
		}
		for (int i = 0; i < points.size(); i++) {
			// A stop shown as a parking marker takes precedence over the start and end markers, so
			// a first or last point that is a stop gets no start or end marker when showStay is
			// set.
			if (points.get(i).isStop && showStay) {
				PointOverlay waypointMarker = new PointOverlay();
				// The index string is parsed back in onMarkerClick to jump the seek bar to this
				// point.
				waypointMarker.setId("parking_" + i);
				waypointMarker.setIndex(String.valueOf(i));
				waypointMarker.setStyle(PointStyle.PRIMARY);
				waypointMarker.setOnMarkerClickListener(this);
				waypointMarker.setPosition(CoordinateConverter.toLatLng(
						points.get(i).lat, points.get(i).lng));
				waypointMarker.setIcon(R.drawable.carwifi2);
				mapFragment.addOverlay(waypointMarker);
			} else {
				if (i == 0) {
					// Any earlier start marker is removed before being replaced, so a reload does
					// not leave two of them.
					if (startMarker != null) {
						mapFragment.removeOverlay(startMarker);
					}
					startMarker = new PointOverlay();
					startMarker.setId("start");
					startMarker.setIndex(String.valueOf(i));
					startMarker.setStyle(PointStyle.PRIMARY);
					startMarker.setOnMarkerClickListener(this);
					startMarker.setPosition(CoordinateConverter.toLatLng(points
							.get(i).lat, points.get(i).lng));
					startMarker.setIcon(R.drawable.s);
					mapFragment.addOverlay(startMarker);
				} else if (i == points.size() - 1) {
					if (endMarker != null) {
						mapFragment.removeOverlay(endMarker);
					}
					endMarker = new PointOverlay();
					endMarker.setId("end");
					endMarker.setIndex(String.valueOf(i));
					endMarker.setStyle(PointStyle.PRIMARY);
					endMarker.setOnMarkerClickListener(this);
					endMarker.setPosition(CoordinateConverter.toLatLng(
							points.get(i).lat, points.get(i).lng));
					endMarker.setIcon(R.drawable.e);
					mapFragment.addOverlay(endMarker);
				} else {
					// Intermediate moving points get markers only when the showALL extra was set.
					if (showAll) {
						waypointMarker = new PointOverlay();
						waypointMarker.setId("marker_" + i);
						waypointMarker.setIndex(String.valueOf(i));
						waypointMarker.setStyle(PointStyle.SECONDARY);
						waypointMarker.setOnMarkerClickListener(this);
						waypointMarker.setPosition(CoordinateConverter.toLatLng(
								points.get(i).lat, points.get(i).lng));
						waypointMarker.setIcon(R.drawable.pointer);
						mapFragment.addOverlay(waypointMarker);
					}
				}
			}
		}
	}

	/**
	 * Created as a field of the activity, so messages are handled on the thread that built the
	 * activity. Each message advances one point while play is checked. At the last index it
	 * unchecks the box, whose listener then stops the thread.
	 */
	private Handler playHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {
				if (playCheckBox.isChecked()) {
					if (trackSeekBar.getProgress() < trackSeekBar.getMax()) {
						trackSeekBar.setProgress(trackSeekBar.getProgress() + 1);
					} else {
						playCheckBox.setChecked(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	private void showPoint(int index) {

		// Indexes outside the track, and an empty track, are ignored.
		if (points.size() <= 0 || index < 0 || index >= points.size()) {
			return;
		}
		LatLng p = CoordinateConverter.toLatLng(points.get(index).lat,
				points.get(index).lng);
		// One position marker is created and then moved. Its index is set only once, and its id
		// "marker" makes a click on it open its info window instead of jumping.
		if (positionMarker == null) {
			positionMarker = new PointOverlay();
			positionMarker.setId("marker");
			positionMarker.setIndex(String.valueOf(index));
			positionMarker.setStyle(PointStyle.SECONDARY);
			positionMarker.setOnMarkerClickListener(this);
		}
		positionMarker.setPosition(p);
		positionMarker.setIcon(DirectionIconHelper.getDirectionIconForType(
				Integer.parseInt( points.get(index).course), points.get(index).markerType));
		String via = "";
		// Values with no case here leave the source label empty.
		switch (points.get(index).isGPS) {
		case 0:
			via = "LBS";
			break;
		case 1:
			via = "GPS";
			break;
		case 2:
			via = "WIFI";
			break;
		case 4:
			via = "北斗";
			break;
		case 5:
			via = "GLONASS";
			break;
		}
		String s = points.get(index).name + " " + via + "\n"
				+ points.get(index).positionTime;
		if (points.get(index).isStop && showStay) {
			// stopTime is in minutes. Example: stopTime 1565 gives 1 day, 2 hours and 5 minutes.
			int days = Integer.parseInt(points.get(index).stopTime) / (60 * 24);
			int hours = (Integer.parseInt(points.get(index).stopTime) - days
					* 24 * 60)
					/ 60;
			int minutes = Integer.parseInt(points.get(index).stopTime) - days
					* 24 * 60 - hours * 60;
			s = s
					+ "\n"
					+ getResources().getString(R.string.st_stay_time)
					+ ":"
					+ ((days > 0) ? (days + getResources().getString(R.string.text_day))
							: "")
					+ ((hours > 0 || days > 0) ? (hours + getResources()
							.getString(R.string.text_hour)) : "") + minutes
					+ getResources().getString(R.string.text_minute);
		} else {
			// Velocity unit 0 shows the stored speed as km/h. Any other value converts it with
			// UnitConverter.
			if (AppSettings.getInstance(DeviceHistoryView.this).getVelocityUnit() == 0) {
				s = s
						+ "\n"
						+ getResources().getString(R.string.st_live_speed)
						+ ":"
						+ points.get(index).speed
						+ "Km/h  "
						+ getResources().getString(R.string.st_live_direction)
						+ ":"
						+ getResources().getString(
								DirectionIconHelper.getDirectionIcon(Integer.parseInt(points.get(index).course)));
			} else {
				s = s
						+ "\n"
						+ getResources().getString(R.string.st_live_speed)
						+ ":"
						+ UnitConverter.toMilesText(
								points.get(index).speed)
						+ getResources()
								.getString(R.string.st_speed_unit_miles)
						+ "  "
						+ getResources().getString(R.string.st_live_direction)
						+ ":"
						+ getResources().getString(
								DirectionIconHelper.getDirectionIcon(Integer.parseInt(points.get(index).course)));
			}
		}
		// Mileage is in metres and is divided by 1000. Example: 1234.5 m formats as "1.23" km.
		NumberFormat nf = new DecimalFormat("0.00");
		if (AppSettings.getInstance(DeviceHistoryView.this).getVelocityUnit() == 0) {
			s = s
					+ "\n"
					+ getResources().getString(R.string.st_total_mileage)
					+ ":"
					+ nf.format(points.get(index).mileage / 1000)
					+ "km";
		} else {
			s = s
					+ "\n"
					+ getResources().getString(R.string.st_total_mileage)
					+ ":"
					+ UnitConverter.toMilesText(
							points.get(index).mileage / 1000)
					+ getResources().getString(
							R.string.st_speed_mileage_unit_miles);
		}
		positionMarker.setDescription(s);
		MapStatus update = new MapStatus();
		update.setCenter(p);
		// Zoom is set only for a pending focus, so ordinary playback steps just pan the map and
		// keep the user's zoom.
		if (pendingFocus) {
			update.setZoom(16.0F);
		}
		mapFragment.setMapStatus(update);
		mapFragment.addOverlay(positionMarker);
		if (pendingFocus) {
			mapFragment.showInfoWindow(positionMarker);
		}
		// Cleared here so only the first point shown after a load or a marker click zooms in and
		// opens the info window.
		pendingFocus = false;
	}

	// 开始回放
	private void startPlayback() {
		
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// The loop has no exit condition. It ends only when an interrupt makes sleep
					// throw InterruptedException.
					while (true) {
						long delay;
						// The next point being a stop holds the current point for a fixed 1500 ms.
						if (points.size() > trackSeekBar.getProgress() + 1
								&& points.get(trackSeekBar.getProgress() + 1).isStop) {
							delay = 1500;
						} else {
							// Higher speed progress gives a shorter delay. Progress 100 gives 2^0
							// × 20 = 20 ms, and progress 0 gives 2^5 × 20 = 640 ms.
							delay = (long) (Math.pow(
									2,
									(100 - speedSeekBar.getProgress()) / 100.0 * 5.0) * 20);
						}
						playHandler.sendEmptyMessage(0);
						Thread.sleep(delay);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		playThread.start();

	}

	private void stopPlayback() {
		if (playThread != null) {
			// The interrupt ends the playback loop. Clearing the field below lets startPlayback
			// create a fresh thread next time.
			playThread.interrupt();
		}
		playThread = null;
	}

	@Override
	public void onMarkerClick(PointOverlay marker) {
		// The moving position marker only shows its details. Any other marker moves playback to
		// the point it was created for.
		if(marker.getId().equals("marker"))
		{
           mapFragment.showInfoWindow(marker);
		}
		else{
		// Set before the jump so the showPoint triggered by the progress change zooms in and opens
		// the info window. If the progress already equals that index, no change is reported and
		// the flag waits for the next showPoint.
		pendingFocus = true;
		trackSeekBar.setProgress(Integer.parseInt(marker.getIndex()));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		points = new LinkedList<DeviceInfo2>();
		setContentView(R.layout.activity_device_history);
		// The two extras, keyed "showStay" and "showALL", decide which markers addMarkers creates.
		showStay = getIntent().getBooleanExtra("showStay", false);
		showAll = getIntent().getBooleanExtra("showALL", false);
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceHistoryView.this.finish();

			}
		});
		mapFragment = CoordinateConverter.getInstance();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.json_map_frame, mapFragment); 
		transaction.commit();
		// Points are loaded only after the map has loaded, because loadDevices immediately adds
		// overlays to it.
		mapFragment.setOnFMapLoadedListener(new MapListeners.OnMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				// A trip opened from TravelReport carries its span as extras and is queried here.
				if (AppSettings.getInstance(DeviceHistoryView.this).brand == null && getIntent().hasExtra("start")) {
					requestHistory();
					return;
				}
				DeviceHistoryView.this.loadDevices( AppSettings.getInstance(DeviceHistoryView.this).brand);
				// Cleared so the same track text is not loaded again when the map reports loading
				// a second time.
				AppSettings.getInstance(DeviceHistoryView.this).brand = null;
			}
		});
		playCheckBox = (CheckBox) findViewById(R.id.cb_play);
		playCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (playCheckBox.isChecked()) {
					// Pressing play at the end of the track restarts it from the first point.
					if (trackSeekBar.getProgress() >= trackSeekBar.getMax()) {
						trackSeekBar.setProgress(0);
					}
					// The track bar is locked while playing so dragging cannot compete with the
					// playback thread's steps.
					trackSeekBar.setEnabled(false);
					startPlayback();
				} else {
					trackSeekBar.setEnabled(true);
					stopPlayback();
				}

			}
		});
		trackSeekBar = (SeekBar) findViewById(R.id.sk_track_history);
		speedSeekBar = (SeekBar) findViewById(R.id.sk_speed_history);
		trackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Fires for code-driven changes as well as user drags, so playback, marker jumps
				// and loading all display points through this path.
				showPoint(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

		});
		findViewById(R.id.img_track_zoomin).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				mapFragment.setZoom(mapFragment.getMapStatus().getZoom() + 1.0F);
				// Zoom in is disabled at the map's maximum level, and zoom out is re-enabled
				// because one step out is always possible again.
				if (mapFragment.getMapStatus().getZoom() >= mapFragment.getMaxZoomLevel()) {
					findViewById(R.id.img_track_zoomin).setEnabled(false);
				}
				findViewById(R.id.img_track_zoomout).setEnabled(true);
			}
		});
		findViewById(R.id.img_track_zoomout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				mapFragment.setZoom(mapFragment.getMapStatus().getZoom() - 1.0F);
				// Mirrors the zoom-in handler: zoom out is disabled at the minimum level, and zoom
				// in is re-enabled.
				if (mapFragment.getMapStatus().getZoom() <= mapFragment.getMinZoomLevel()) {
					findViewById(R.id.img_track_zoomout).setEnabled(false);
				}
				findViewById(R.id.img_track_zoomin).setEnabled(true);
			}
		});
		((CheckBox) findViewById(R.id.chb_de_history_headstate)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                    mapFragment.getMapStatus();
                    if (((CheckBox) findViewById(R.id.chb_de_history_headstate)).isChecked()) {
						// The second argument to setLayer is 2 while the box is checked and 1
						// otherwise.
						mapFragment.setLayer(mapFragment.getLayer(), 2);
					}
					else {
						mapFragment.setLayer(mapFragment.getLayer(), 1);
					}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Unchecking play runs its listener, which stops the playback thread before the activity
		// pauses.
		playCheckBox.setChecked(false);
		if (playThread != null) {
			playThread.interrupt();
		}
		mapFragment.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapFragment.onResume();
		super.onResume();
	}

	/**
	 * Queries the span given by the "start" and "end" extras, as DeviceHistory does, and loads the
	 * reply.
	 */
	private void requestHistory() {
		// The service method name depends on whether AppSettings reports the newer API.
		WebServiceClient client = new WebServiceClient(this, 0, true,
				AppSettings.getInstance(this).isNewAPI() ? "GetDevicesHistory2018" : "GetDevicesHistory");
		HashMap<String, Object> paras = new HashMap<>();
		paras.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
		paras.put("StartTime", getIntent().getStringExtra("start"));
		paras.put("EndTime", getIntent().getStringExtra("end"));
		paras.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		paras.put("ShowLBS", getIntent().getBooleanExtra("showlbs", false) ? "1" : "0");
		// A map type of 1 asks for Google coordinates, and any other value asks for Baidu
		// coordinates.
		paras.put("MapType", AppSettings.getInstance(this).getMapType() == 1 ? "Google" : "Baidu");
		paras.put("SelectCount", 10000);
		client.addListener(new WebServiceClient.ResponseListener() {
			@Override
			public void onResponse(String methodName, int requestCode, String results) {
				// An empty or failed reply reaches loadDevices, which shows the no-tracks toast
				// and closes the activity when no points are parsed.
				loadDevices(results);
			}
		});
		client.requestWithCallback(paras);
	}

	public void drawRoute() {

		if (points.size() < 2) {
			return;
		}
		// The polyline is built once and reused, and only its point list is replaced on each load.
		if ( routeLine == null) {
			 routeLine = new MapPolyline();
			routeLine.setColor(Color.rgb(0, 255, 51));
			routeLine.setWidth(5);
		}
		List<LatLng> pl = new ArrayList<LatLng>();
		for (int i = 0; i < points.size(); i++) {
			LatLng p = CoordinateConverter.toLatLng(
					points.get(i).lat,
					points.get(i).lng);
			// Consecutive identical coordinates are skipped. Example: points A, A, B give the line
			// [A, B].
			if (pl.size() > 0
					&& pl.get(pl.size() - 1).getLatitude() == p
							.getLatitude()
					&& pl.get(pl.size() - 1).getLongitude() == p
							.getLongitude()) {
				continue;
			}
			pl.add(p);
		}
		// A track whose points all share one coordinate collapses to a single point and draws no
		// line.
		if (pl.size() < 2) {
			return;
		}
		routeLine.setPoints(pl);
		mapFragment.addPolyline( routeLine);
	}

}
