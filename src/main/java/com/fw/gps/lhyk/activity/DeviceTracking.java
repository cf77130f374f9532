/*
 * Shows one selected tracking device on a Baidu map, polls the server for its latest position and
 * draws it beside the phone's own location. A background thread posts a tick each second to
 * countdownHandler, which calls requestTracking when the countdown runs out. The reply reaches
 * onResponse, which fills deviceInfo and posts to updateHandler; that handler moves the marker and
 * refreshes the popup, trail, route line and distance. LocationReceiver updates myLatLng in
 * parallel and redraws the route line and distance. The mode field, cycled by the track button,
 * decides whether the map follows the phone, follows the device, or shows both joined by a line.
 */
package com.fw.gps.lhyk.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.DirectionIconHelper;
import com.fw.gps.util.UnitConverter;
import com.fw.gps.util.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.Glide;
import model.DeviceInfo2;
import t1.CoordinateConverter;
import t1.PointOverlay;
import t1.PointStyle;

public class DeviceTracking extends BaseActivity implements WebServiceClient.ResponseListener {

	/**
	 * Selected device ID sent with every GetTracking request; it is reread from AppSettings in
	 * onCreate and again in onResume, so a device chosen elsewhere takes effect on return.
	 */
	private int deviceId = 0;
	/**
	 * Latest parsed tracking reply, replaced as a whole on each reply with state 0 and read by
	 * updateHandler, showInfoWindow and the navigation button; it stays null until the first such
	 * reply.
	 */
	private DeviceInfo2 deviceInfo;
	private BaiduMap baiduMap = null;

	/**
	 * Device position at the time the last trail segment was drawn; drawTrail compares it with
	 * deviceLatLng and moves it forward after each segment.
	 */
	private LatLng previousLatLng;

	private InfoWindow infoWindow; 

	/**
	 * Model number read from the device list or from settings in onCreate; it decides whether
	 * LocationReceiver draws its own phone marker and whether the startup cancel command is sent.
	 */
	private int deviceModel;
	private MapView mapView = null;
	private Marker deviceMarker; // 标注
	/**
	 * Seconds between tracking requests; countdown counts down from this value once per tick of
	 * the refresh thread.
	 */
	private int refreshInterval = 10;
	private int countdown = refreshInterval;


	/**
	 * Number of GetResponse polls made for the current command; it is set to 1 when the command ID
	 * arrives.
	 */
	private int responseRetries;
	private int commandId; // 命令ID，返回结果可知
	/**
	 * Non-null from the moment showProgressHandler runs until hideProgressHandler runs; the
	 * timeout task checks it to know whether a command is still waiting.
	 */
	private ProgressDialog progressDialog;

	public LocationReceiver locationListener = new LocationReceiver();
	LocationClient locationClient;

	private LatLng myLatLng;

	boolean needCenter = true; // 第一次收到数据时，把地图中心定在设备位置上

	ImageView statusIcon; // 状态图标

	boolean firstLocation = true;

	// 计算发送请求的线程
	private Thread refreshThread = null;
	/**
	 * Current device position, rebuilt from deviceInfo on each update; it is null until the first
	 * one and is checked before any route, distance or bounds work.
	 */
	private LatLng deviceLatLng;

	private TextView addressText;
	private TextView popupText = null;
	private TextView batteryText = null;
	private ImageView batteryIcon = null;
	private View popupView = null;

	/**
	 * Phone-position marker, used only for the device models listed in LocationReceiver; it is
	 * removed and added again on each fix.
	 */
	private Overlay locationMarker;
	// 0: 显示设备与本机及连线, 1: 跟随本机位置, 2: 跟随设备位置
	private int mode = 0;
	Button trackButton;

	private boolean isPet = false;

	/**
	 * When 1, the device info bar is shown whenever the device is not in SOS; any other value
	 * leaves the bar as the layout sets it.
	 */
	private int showDeviceWindow = 0;

	/**
	 * Popup text built by updateHandler and copied into the popup by showInfoWindow, so it has to
	 * be built before showInfoWindow runs.
	 */
	String infoText;
	private CoordinateConverter historyRoute = null;
	/**
	 * Fires once, 50 seconds after a command is accepted; each path that ends the wait cancels it,
	 * and its own task clears the field.
	 */
	Timer timeoutTimer;

	/**
	 * Runs on the main thread for each tick. A tick that brings countdown to zero or below sends a
	 * tracking request and reloads the interval, then the label shows the seconds left by
	 * replacing "#n". Example: with countdown at 1, as onResume and the refresh button set it, the
	 * next tick drops it to 0, requests at once and shows 10.
	 */
	private Handler countdownHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				countdown--;

				if (countdown <= 0) {
					requestTracking();
					countdown = refreshInterval;
				}

				timerText
						.setText(getResources()
								.getString(R.string.tracking_jiange)
								.replace("#n", countdown + ""));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private TextView timerText;

	/**
	 * Both flags are true at start and after the refresh button. firstRequest becomes the third
	 * WebServiceClient argument of the next tracking request, and firstAddressRequest brings back
	 * the waiting text.
	 */
	private boolean firstRequest = true;
	private boolean firstAddressRequest = true;

	/**
	 * Creates a new non-cancellable spinner on each message; the dialog reference it stores is
	 * what the timeout task and hideProgressHandler test.
	 */
	private Handler showProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(DeviceTracking.this);
				progressDialog.setMessage(getResources().getString(
						R.string.progress_send_command));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Dismisses and clears the dialog; posting it again when no dialog is showing does nothing.
	 */
	private Handler hideProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Ends a command wait. A what of 1 means the device answered and shows success; any other
	 * value shows failure. Either way the dialog is hidden and the timeout timer cancelled, so the
	 * timer cannot show a second failure later.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				hideProgressHandler.sendEmptyMessage(0);
				if (msg.what == 1) {
					Toast.makeText(DeviceTracking.this,
							R.string.send_command_success, 3000).show();
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
				} else {
					Toast.makeText(DeviceTracking.this,
							R.string.send_command_failed, 3000).show();
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sends one GetResponse poll for commandId with request number 11. Its reply arrives in the
	 * status 11 branch of onResponse, which decides whether to post this handler again.
	 */
	private Handler commandRetryHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebServiceClient mClient = new WebServiceClient(
						DeviceTracking.this, 11,
						false, "GetResponse");
				HashMap<String, Object> hPost = new HashMap<String, Object>();
				hPost.put("CommandID", commandId);
				hPost.put("TimeZones", AppSettings
						.getInstance(DeviceTracking.this).getTimeZone());
				mClient.addListener(DeviceTracking.this);
				mClient.requestWithoutCallback(hPost);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Coordinates of the last address lookup; requestAddress skips a lookup when both match
	 * exactly. Both start at 0.0.
	 */
	double lastLat;
	double lastLng;
	/**
	 * Redraws everything that depends on deviceInfo. It is posted after each tracking reply,
	 * including replies whose state is non-zero, and after the popup close button. A non-zero
	 * state reuses the previous deviceInfo; if none has arrived yet, the exception this raises is
	 * caught below.
	 */
	private Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// The address lookup goes first; requestAddress ignores it when the position has
				// not changed since the last lookup.
				requestAddress(deviceInfo.lat, deviceInfo.lng);

				deviceLatLng = new LatLng(deviceInfo.lat, deviceInfo.lng);
				// On the first update previousLatLng equals the current position, so drawTrail
				// draws nothing until the device moves.
				if (previousLatLng == null) {
					previousLatLng = new LatLng(deviceInfo.lat, deviceInfo.lng);
				}
				// The marker is created once and afterwards only moved and given a new icon, so
				// repeated updates do not stack markers; the icon depends on course and status.
				if (deviceMarker != null) {
					deviceMarker.setPosition(deviceLatLng);
					deviceMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(DirectionIconHelper
											.getDirectionIconForType(Integer
													.parseInt(deviceInfo.course),
													deviceInfo.status)));
				} else {
					deviceMarker = (Marker) baiduMap
							.addOverlay(new MarkerOptions()
									.position(deviceLatLng)
									.icon(BitmapDescriptorFactory
											.fromResource(DirectionIconHelper
													.getDirectionIconForType(
															Integer.parseInt(deviceInfo.course),
															deviceInfo.status)))
									.zIndex(9).anchor(0.5f, 0.5f));
				}

				// An isSOS of "1" shows the status icon and hides the info bar. Anything else,
				// including a missing or empty value, hides the icon and shows the bar only when
				// showDeviceWindow is 1. A non-numeric isSOS throws, and the catch below ends this
				// update.
				if (deviceInfo.isSOS != null && deviceInfo.isSOS.length() > 0) {
					if (Integer.valueOf(deviceInfo.isSOS) == 1) { // SOS 状态时显示状态图标，隐藏设备信息栏
						statusIcon.setVisibility(View.VISIBLE);
						findViewById(R.id.deviceInfo).setVisibility(View.GONE);
					} else {
						statusIcon.setVisibility(View.GONE);

						if (showDeviceWindow == 1) {
							findViewById(R.id.deviceInfo).setVisibility(
									View.VISIBLE);
						}
					}
				} else {
					statusIcon.setVisibility(View.GONE);
					if (showDeviceWindow == 1) {
						findViewById(R.id.deviceInfo).setVisibility(
								View.VISIBLE);
					}
				}
				// showPopup is cleared by the popup close button and set again by a marker tap;
				// while it is false, every update hides the info window.
				if (showPopup) {
					String statusText = "";

					// With a non-empty status detail, the detail goes on its own line under the
					// state word; otherwise a space is used. Status values 3 and 31 both give the
					// stop text, and values other than 0 to 4 and 31 leave statusText empty.
					if (deviceInfo.statusText != null && deviceInfo.statusText.length() > 0) {
						switch (deviceInfo.status) {
						case 0:
							statusText = getResources().getString(
									R.string.device_online)
									+ "\n" + deviceInfo.statusText;
							break;
						case 1:
							statusText = getResources().getString(
									R.string.device_offline)
									+ "\n" + deviceInfo.statusText;
							break;
						case 3:
						case 31:
							statusText = getResources().getString(
									R.string.device_stop)
									+ "\n" + deviceInfo.statusText;
							break;
						case 2:
							statusText = getResources().getString(
									R.string.device_alarm)
									+ "\n" + deviceInfo.statusText;
							break;
						case 4:
							statusText = getResources().getString(
									R.string.device_noactive)
									+ "\n" + deviceInfo.statusText;
							break;
						}
					} else {
						switch (deviceInfo.status) {
						case 0:
							statusText = getResources().getString(
									R.string.device_online)
									+ " " + deviceInfo.statusText;
							break;
						case 1:
							statusText = getResources().getString(
									R.string.device_offline)
									+ " " + deviceInfo.statusText;
							break;
						case 3:
						case 31:
							statusText = getResources().getString(
									R.string.device_stop)
									+ " " + deviceInfo.statusText;
							break;
						case 2:
							statusText = getResources().getString(
									R.string.device_alarm)
									+ " " + deviceInfo.statusText;
							break;
						case 4:
							statusText = getResources().getString(
									R.string.device_noactive)
									+ " " + deviceInfo.statusText;
							break;
						}
					}

					String gpsText = "";
					// isGPS values 0, 1 and 2 give the fix-source label; any other value leaves it
					// empty.
					switch (deviceInfo.isGPS) {
					case 0:
						gpsText = "LBS";
						break;
					case 1:
						gpsText = "GPS";
						break;
					case 2:
						gpsText = "WIFI";
						break;
					}

					infoText = gpsText + " " + statusText + "\n";
					if (deviceInfo.work != null && deviceInfo.work.length() > 0) {
						infoText += deviceInfo.work + "\n";
					}
					// Velocity unit 0 prints the speed as km/h straight from the reply; any other
					// unit converts it with UnitConverter and appends the mph label.
					if (AppSettings.getInstance(DeviceTracking.this)
							.getVelocityUnit() == 0) {
						infoText += deviceInfo.positionTime
								+ "\n"
								+ getResources().getString(
										R.string.tracking_sudu)
								+ ":"
								+ deviceInfo.speed
								+ "Km/h"
								+ "  "
								+ getResources().getString(
										R.string.tracking_fangxiang)
								+ ":"
								+ getResources()
										.getString(
												DirectionIconHelper
														.getDirectionIcon(Integer
																.parseInt(deviceInfo.course)));
					} else {
						infoText += deviceInfo.positionTime
								+ "\n"
								+ getResources().getString(
										R.string.tracking_sudu)
								+ ":"
								+ UnitConverter
										.toMilesText(deviceInfo.speed)
								+ getResources().getString(R.string.unit_mph)
								+ "  "
								+ getResources().getString(
										R.string.tracking_fangxiang)
								+ ":"
								+ getResources()
										.getString(
												DirectionIconHelper
														.getDirectionIcon(Integer
																.parseInt(deviceInfo.course)));
					}

					// stopTime is read as whole minutes and split into days, hours and minutes.
					// Example: "1530" gives days 1530/1440 = 1, hours (1530 − 1440)/60 = 1 and
					// minutes 1530 − 1440 − 60 = 30. Days print only when non-zero, hours when
					// they or the days are non-zero, and minutes always.
					if (deviceInfo.isStop && deviceInfo.stopTime != null
							&& deviceInfo.stopTime.length() > 0) {
						int days = Integer.parseInt(deviceInfo.stopTime) / (60 * 24); // 共天数
						int hours = (Integer.parseInt(deviceInfo.stopTime) - days
								* 60 * 24) / 60; // 小时
						int minutes = Integer.parseInt(deviceInfo.stopTime) - days
								* 60 * 24 - hours * 60; // 分钟
						infoText += "\n"
								+ getResources()
										.getString(
												R.string.deviceinfo_tingzhishijian)
								+ ":"
								+ (days > 0 ? (days + getResources()
										.getString(R.string.day)) : "")
								+ ((hours > 0 || days > 0) ? (hours + getResources()
										.getString(R.string.hour))
										: "") + (minutes)
								+ getResources().getString(R.string.minute);
					}
					// The same text is stored as the marker's title and is also used in the popup.
					deviceMarker.setTitle(infoText);

					// 显示 气泡窗口
					showInfoWindow(deviceMarker);
				} else {
					hidePopup();
				}

				// 把地图中心定在设备位置
				if (mode == 2) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(deviceLatLng);
					baiduMap.setMapStatus(MapStatusUpdateFactory
							.newMapStatus(builder.build()));
				} else if (mode == 0) {
					if (needCenter) {
						needCenter = false;

						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(deviceLatLng);
						builder.zoom(15f);
						baiduMap.setMapStatus(MapStatusUpdateFactory
								.newMapStatus(builder.build()));
					}
				}

				// All three read deviceLatLng, which is set above, so they have to run after it.
				drawRoute();
				drawTrail();
				updateDistance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Maps message codes to commands. 1 sends a locate with parameter 1 (info bar tap), 2 sends
	 * the cancel command (once at startup for some models), and any other code sends a locate with
	 * parameter 0 (status icon tap).
	 */
	private Handler commandHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {

				super.handleMessage(msg);
				if (msg.what == 1) {
					sendLocateCommand(1);
				} else if (msg.what == 2) {
					sendCancelCommand(1);
				} else {
					sendLocateCommand(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	PointOverlay trackPoint; // 设备的点

	/**
	 * Adds a small marker at a past trail point, using the direction icon for the current course
	 * with type 11. trackPoint is rebuilt on each call, so it only holds the latest point.
	 */
	private void addPointMarker(com.baidu.mapapi.model.LatLng point) {

		trackPoint = new PointOverlay();
		trackPoint.setStyle(PointStyle.TRAIL);

		trackPoint.setPosition(CoordinateConverter.toLatLng(point.latitude,	point.longitude));

		baiduMap.addOverlay(new MarkerOptions()
				.position(point)
				.icon(BitmapDescriptorFactory
						.fromResource(DirectionIconHelper
								.getDirectionIconForType(
										Integer.parseInt(deviceInfo.course),
										11))).zIndex(9)
				.anchor(0.5f, 0.5f));
	}

	/**
	 * Sends a "CR" command for the selected device with the given parameter as request 10.
	 * onResponse treats a numeric reply as a command ID and starts polling for the device's
	 * answer.
	 */
	private void sendLocateCommand(int type) {
		WebServiceClient mClient = new WebServiceClient(this,
				10, true,
				"SendCommandByAPP");
		HashMap<String, Object> hPost = new HashMap<String, Object>();
		hPost.put("SN", "");
		hPost.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
		hPost.put("CommandType", "CR");
		hPost.put("Model", "0");
		hPost.put("Paramter", type);
		mClient.addListener(this);
		mClient.requestWithCallback(hPost);
	}

	/**
	 * Sends the same command as sendLocateCommand but with an empty parameter and request number
	 * 20; onResponse takes no action on that reply.
	 */
	private void sendCancelCommand(int type) {
		WebServiceClient mClient = new WebServiceClient(this,
				20, true,
				"SendCommandByAPP");
		HashMap<String, Object> hPost = new HashMap<String, Object>();
		hPost.put("SN", "");
		hPost.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
		hPost.put("CommandType", "CR");
		hPost.put("Model", "0");
		hPost.put("Paramter", "");
		mClient.addListener(this);
		mClient.requestWithCallback(hPost);
	}

	/**
	 * Shows the phone-to-device distance, or hides the row when either position is missing, when
	 * the phone has a coordinate of exactly 0.0 or -1.0, or when the distance exceeds 3,000 km.
	 * Metric shows whole metres below 1 km and truncated kilometres above it, so 2,750 m shows
	 * "2km". Otherwise the metres are divided by 1000 and passed to UnitConverter.toMilesText.
	 */
	private void updateDistance() {
		if (deviceLatLng == null || myLatLng == null) {
			findViewById(R.id.distanceInfo).setVisibility(View.GONE);
			return;
		}

		if (myLatLng.latitude == 0.0 || myLatLng.longitude == 0.0
				|| myLatLng.latitude == -1.0
				|| myLatLng.longitude == -1.0) {
			findViewById(R.id.distanceInfo).setVisibility(View.GONE);
			return;
		}
		findViewById(R.id.distanceInfo).setVisibility(View.VISIBLE);
		double distance = DistanceUtil.getDistance(deviceLatLng, myLatLng);
		if (distance > 3000000) {
			findViewById(R.id.distanceInfo).setVisibility(View.GONE);
			return;
		}

		if (AppSettings.getInstance(this).getVelocityUnit() == 0) {
			if (distance < 1000)
				((TextView) findViewById(R.id.distance)).setText(getResources()
						.getString(R.string.juli_jili)
						+ " " + (int) distance + "m");
			else
				((TextView) findViewById(R.id.distance)).setText(getResources()
						.getString(R.string.juli_jili)
						+ " "
						+ (int) (distance / 1000) + "km");
		} else {
			((TextView) findViewById(R.id.distance)).setText(getResources()
					.getString(R.string.juli_jili)
					+ " "
					+ UnitConverter.toMilesText(distance / 1000)
					+ "MILE");
		}
	}

	// 通过 经纬度 得到位置描述
	private void requestAddress(double lat, double lng) {
		// Repeated fixes at the same spot skip the network call, so address requests follow
		// position changes rather than every 10-second poll.
		if (lastLat == lat && lastLng == lng) {
			return;
		}
		lastLat = lat;
		lastLng = lng;
		// The waiting text appears only for the first lookup after start or after a manual
		// refresh; later lookups keep the old address visible until the new one arrives.
		if (firstAddressRequest) {
			addressText.setText(AppSettings.getInstance(this)
					.getSelectedDeviceName()
					+ ":"
					+ getResources().getString(R.string.waiting_address));
		}
		// Request number 1 sends the reply to the status 1 branch of onResponse, which writes it
		// into addressText.
		WebServiceClient mClient = new WebServiceClient(this,
				1, false,
				"GetAddressByLatlng");
		HashMap<String, Object> hPost = new HashMap<String, Object>();
		hPost.put("Lat", String.valueOf(lat));
		hPost.put("Lng", String.valueOf(lng));
		hPost.put("MapType", "Baidu");

		hPost.put("Language", getResources().getConfiguration().locale.getLanguage());

		mClient.addListener(DeviceTracking.this);
		mClient.requestWithCallback(hPost);
		firstAddressRequest = false;
	}

	// 确保地图能显示所有的点在视野范围之内
	private void fitBounds() {
		// The bounds include whichever of the two positions is known; with only one, they hold
		// that single point.
		if (deviceLatLng == null && myLatLng == null) {
			return;
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (myLatLng != null) {
			builder.include(myLatLng);
		}
		if (deviceLatLng != null) {
			builder.include(deviceLatLng);
		}

		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder
				.build()));
	}

	/**
	 * True between onResume and onPause; LocationReceiver reads it and stops the location client
	 * when a fix arrives while the activity is in the background.
	 */
	private boolean isResumed;

	public class LocationReceiver implements BDLocationListener {

		/**
		 * Each fix updates the map's my-location layer and myLatLng. For device models 300, 301,
		 * 302 and 303 it also replaces the flat direction marker, turned to the current map
		 * rotation. While resumed it follows the phone in mode 1 and redraws the route line and
		 * distance; otherwise it stops the client.
		 */
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			baiduMap.setMyLocationData(locData);

			myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			if (deviceModel == 300 || deviceModel == 301 || deviceModel == 302
					|| deviceModel == 303) {
				if (locationMarker == null) {
					MarkerOptions options = new MarkerOptions();
					options.position(new LatLng(location.getLatitude(),
							location.getLongitude()));
					options.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.loc_direction));
					options.anchor(0.5f, 0.5f);
					options.draggable(true).flat(true)
							.rotate(baiduMap.getMapStatus().rotate);
					locationMarker = baiduMap.addOverlay(options);
				} else {
					// The old marker is removed before the new one is added, so only one phone
					// marker exists at a time.
					locationMarker.remove();
					MarkerOptions options = new MarkerOptions();
					options.position(new LatLng(location.getLatitude(),
							location.getLongitude()));
					options.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.loc_direction));
					options.anchor(0.5f, 0.5f);
					options.draggable(true).flat(true)
							.rotate(baiduMap.getMapStatus().rotate);
					locationMarker = baiduMap.addOverlay(options);
				}
			}
			if (isResumed) {
				if (mode == 1) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(myLatLng);
					baiduMap.setMapStatus(MapStatusUpdateFactory
							.newMapStatus(builder.build()));
				}
				drawRoute(); // 画到设备的路线
				updateDistance();
			} else {
				if (locationClient != null) {
					locationClient.stop();
				}
			}

		}
	}

	/**
	 * Converts dp to pixels by adding 0.5 before truncating, which rounds to the nearest pixel: 10
	 * dp at density 2.75 gives 27.5 + 0.5, which is 28.
	 */
	public int dpToPx(float dp) {
		return (int) (dp
				* getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The single green line between device and phone; drawRoute and the track button remove it
	 * before it is redrawn or when the map leaves mode 0.
	 */
	Overlay routeLine;

	/**
	 * When either position is missing it returns before touching the old line. Otherwise it
	 * removes the old line and draws a new one only in mode 0, so a call in modes 1 or 2 just
	 * clears it.
	 */
	public void drawRoute() {
		if (deviceLatLng == null || myLatLng == null) {
			return;
		}

		if (routeLine != null) {
			routeLine.remove();
			routeLine = null;
		}

		if (mode != 0) {
			return;
		}

		List<LatLng> points = new ArrayList<LatLng>();
		points.add(deviceLatLng);
		points.add(myLatLng);
		OverlayOptions ooPolyline = new PolylineOptions().points(points)
				.zIndex(8).color(Color.rgb(0, 255, 51)).width(3);
		routeLine = baiduMap.addOverlay(ooPolyline);
	}

	/**
	 * Draws a blue segment from the last trail point to the current position whenever the device
	 * has moved, marks the old point, and moves previousLatLng forward. Segments are never
	 * removed, so the trail grows while the activity lives. Example: fixes A, A, B, C give
	 * segments A–B and B–C, with point markers at A and B.
	 */
	public void drawTrail() {
		if (deviceLatLng != null && previousLatLng != null) {
			if (previousLatLng.latitude != deviceLatLng.latitude
					|| previousLatLng.longitude != deviceLatLng.longitude) {
				List<LatLng> points = new ArrayList<LatLng>();
				points.add(deviceLatLng);
				points.add(previousLatLng);
				OverlayOptions ooPolyline = new PolylineOptions().points(points)
						.color(Color.rgb(8, 30, 141)).width(3);
				addPointMarker(previousLatLng);
				baiduMap.addOverlay(ooPolyline);
				previousLatLng = new LatLng(deviceInfo.lat, deviceInfo.lng);

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.devicemap);

		statusIcon = (ImageView) findViewById(R.id.statusIcon);
		Glide.with(this).asGif()
				.load(R.drawable.status_icon_loading).into(statusIcon);

		// Tapping the status icon sends a locate with parameter 0 through commandHandler.
		statusIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				commandHandler.sendEmptyMessage(0);
			}
		});
		findViewById(R.id.backButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.refreshButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Resets both first-request flags and sets countdown to 1 before posting a
						// tick, so a tracking request goes out on this tick.
						firstRequest = true;
						firstAddressRequest = true;
						countdown = 1;
						countdownHandler.sendEmptyMessage(1);
					}
				});

		findViewById(R.id.fenceButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(DeviceTracking.this,
								DeviceZone.class));
					}
				});

		findViewById(R.id.historyButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(DeviceTracking.this,
								DeviceHistory.class));
					}
				});

		findViewById(R.id.settingButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(DeviceTracking.this,
								Setting.class));
					}
				});

		findViewById(R.id.deviceInfo)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						commandHandler.sendEmptyMessage(1);
					}
				});
		Application mApp = (Application) getApplication();

		// Login type 0 searches the application's device array for the selected ID to read model,
		// pet flag and the optional showDW; a JSON error on one entry is printed and the loop
		// moves on. Other login types read the same three values from AppSettings.
		if (AppSettings.getInstance(this).getLoginType() == 0) {
			for (int j = 0; j < Application.getArray().length(); j++) {
				JSONObject cDevice;
				try {
					cDevice = Application.getArray().getJSONObject(
							j);
					int tmpid = cDevice.getInt("id");
					if (AppSettings.getInstance(this).getSelectedDevice() == tmpid) {
						deviceModel = cDevice.getInt("model");
						isPet = (cDevice.getInt("isPet") == 1) ? true : false;

						if (cDevice.has("showDW")) {
							showDeviceWindow = cDevice.getInt("showDW");
						}
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppSettings.getInstance(this).getSelectedDeviceModel();
			showDeviceWindow = AppSettings.getInstance(this).getSelectedDeviceShowDw();
			isPet = AppSettings.getInstance(this).isSelectedDeviceISPet();
		}

		if (showDeviceWindow == 1) {
			findViewById(R.id.deviceInfo).setVisibility(View.VISIBLE);
		}

		addressText = (TextView) findViewById(R.id.addressTextView);
		addressText.setText(AppSettings.getInstance(this).getSelectedDeviceName() + ":"
				+ getResources().getString(R.string.waiting_address));
		timerText = (TextView) this.findViewById(R.id.timer);

		mapView = (MapView) findViewById(R.id.mapView);
		baiduMap = mapView.getMap();
		mapView.showScaleControl(true); // 设置是否显示比例尺控件
		mapView.showZoomControls(false); // 设置是否显示缩放控件
		// The map starts at a fixed centre at zoom 5 until the first device update recentres it.
		MapStatus.Builder builder = new MapStatus.Builder();
		builder.target(new LatLng(35.915, 112.4035)).zoom(5f);
		baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder
				.build()));

		deviceId = AppSettings.getInstance(this).getSelectedDevice();

		try {
			// The privacy flag is set before the LocationClient is built. A failure during
			// construction is printed and leaves locationClient null, which onPause, onResume and
			// LocationReceiver all check.
			LocationClient.setAgreePrivacy(true);
			locationClient = new LocationClient(getApplicationContext());
			// 定位
			locationClient.registerLocationListener(locationListener);
			// 设置 定位配置
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true); // 打开GPS
			option.setCoorType("bd09ll"); // 设置坐标类型
			option.setScanSpan(10000); // 每10秒更新一次....(值为10000...毫秒)
			locationClient.setLocOption(option);
			// 设定地图显示 定位 图层
			baiduMap.setMyLocationEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus) {
			}

			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus, int i) {
			}

			@Override
			public void onMapStatusChange(MapStatus mapStatus) {
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus mapStatus) {
				// The centre is taken as the midpoint of the visible bounds. In modes 1 and 2, any
				// drag or zoom that moves it off the followed position snaps the map back, using
				// exact double comparison; in mode 0 the user can pan freely.
				LatLng latlng = new LatLng(
						(mapStatus.bound.northeast.latitude + mapStatus.bound.southwest.latitude) / 2,
						(mapStatus.bound.northeast.longitude + mapStatus.bound.southwest.longitude) / 2);
				// 判断地图的中心位置有无改变（地图状态是否改变）
				if (mode == 1) {
					if (myLatLng == null) {
						return;
					}
					if (latlng.latitude == myLatLng.latitude
							&& latlng.longitude == myLatLng.longitude) {
						return;
					}
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(myLatLng);
					baiduMap.setMapStatus(MapStatusUpdateFactory
							.newMapStatus(builder.build()));
					
				} else if (mode == 2) {
					if (deviceLatLng == null) {
						return;
					}
					if (latlng.latitude == deviceLatLng.latitude
							&& latlng.longitude == deviceLatLng.longitude) {
						return;
					}
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(deviceLatLng);
					baiduMap.setMapStatus(MapStatusUpdateFactory
							.newMapStatus(builder.build()));
				}
			}
		});

		// 放大
		findViewById(R.id.zoomInButton).setOnClickListener(
				new View.OnClickListener() {
					// Zooms in one level and disables this button once the maximum level is
					// reached, then re-enables zoom out; the zoom-out button mirrors this at the
					// minimum level.
					public void onClick(View v) {
						baiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(baiduMap.getMapStatus().zoom + 1.0f));
						if (baiduMap.getMapStatus().zoom >= baiduMap
								.getMaxZoomLevel()) {
							findViewById(R.id.zoomInButton).setEnabled(false);
						}
						findViewById(R.id.zoomOutButton)
								.setEnabled(true);
					}
				});

		findViewById(R.id.zoomOutButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						baiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(baiduMap.getMapStatus().zoom - 1.0f));
						if (baiduMap.getMapStatus().zoom <= baiduMap
								.getMinZoomLevel()) {
							findViewById(R.id.zoomOutButton).setEnabled(false);
						}
						findViewById(R.id.zoomInButton)
								.setEnabled(true);
					}
				});

		
		baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			public void onMapClick(LatLng point) {
			}

			public void onMapPoiClick(MapPoi poi) {
			}
		});

		// A tap on any marker reopens the popup on the device marker and returns false, leaving
		// the event unconsumed.
		baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				showPopup = true;
				showInfoWindow(deviceMarker);
				return false;
			}
		});
		// No position is known yet at this point, so this call only hides the distance row.
		updateDistance();

		trackButton = (Button) findViewById(R.id.trackButton);
		if (isPet) {
			trackButton.setBackgroundResource(R.mipmap.map_pet_off_icon);
		}
		// Cycles mode 0 → 1 → 2 → 0. Going to 1 centres on the phone at zoom 15, and going to 2
		// centres on the device at zoom 15; both remove the route line. Going back to 0 fits both
		// points in view and redraws the line. The button image shows the new mode, using pet
		// images when isPet is set.
		trackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mode == 0) {
					// 显示自己的位置
					if (myLatLng != null) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(myLatLng).zoom(15.0f);
						baiduMap.setMapStatus(MapStatusUpdateFactory
								.newMapStatus(builder.build()));
					}

					mode = 1;
					trackButton
							.setBackgroundResource(R.drawable.map_my_icon);
					if (routeLine != null) {
						routeLine.remove();
						routeLine = null;
					}
				} else if (mode == 1) {
					// 显示设备的位置
					if (deviceLatLng != null) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(deviceLatLng).zoom(15.0f);
						baiduMap.setMapStatus(MapStatusUpdateFactory
								.newMapStatus(builder.build()));
					}

					mode = 2;
					if (isPet) {
						trackButton
								.setBackgroundResource(R.mipmap.map_pet_icon);
					} else {
						trackButton
								.setBackgroundResource(R.drawable.map_car_icon);
					}

					if (routeLine != null) {
						routeLine.remove();
						routeLine = null;
					}
				} else if (mode == 2) {
					mode = 0;
					if (isPet) {
						trackButton
								.setBackgroundResource(R.mipmap.map_pet_off_icon);
					} else {
						trackButton
								.setBackgroundResource(R.mipmap.map_car_off_icon);
					}

					// 显示路径
					fitBounds();
					drawRoute();
				}
			}
		});

		CheckBox mapTypeCheckBox = (CheckBox) findViewById(R.id.ratation);
		mapTypeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows satellite imagery; unchecked shows the normal map.
				if (((CheckBox) findViewById(R.id.ratation)).isChecked()) {
					baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
				} else {
					baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
				}
			}
		});

		((Button) findViewById(R.id.navButton)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
                        try {
                            // Navigation needs a reply first. It opens an app that handles a geo:
                            // URI at olat/olng, which onResponse fills from the reply or from
                            // lat/lng. With no such app, the ActivityNotFoundException is printed
                            // and nothing else happens.
                            if(deviceInfo == null){
                                return;
                            }

                            LatLng latlng = new LatLng(
                                    deviceInfo.olat,
                                    deviceInfo.olng);

                            // 通过Intent调用地图
                            Uri uri = Uri.parse("geo:" + latlng.latitude
                                    + "," + latlng.longitude
                            );
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
					}
				});

		// Models 501 to 599 skip this; every other model sends the cancel command once at start.
		if (deviceModel <= 500 || deviceModel >= 600) {
			commandHandler.sendEmptyMessage(2);
		}

		findViewById(R.id.hideOverivewButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						setTrackingEnabled(false);
					}
				});
		findViewById(R.id.showOverivewButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						setTrackingEnabled(true);
					}
				});

		// The bottom overview panel starts in the state saved last time.
		setTrackingEnabled(AppSettings.getInstance(this).isShowTrackingBottom());

		findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(DeviceTracking.this, Share.class);
						startActivity(intent);
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops a pending 50-second timeout from firing after the activity is gone.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		mapView.clearAnimation();
		mapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * Saves the choice to AppSettings, then shows either the panel or the button that reopens it.
	 */
	private void setTrackingEnabled(boolean enabled) {
		AppSettings.getInstance(this).setShowTrackingBottom(enabled);
		if (enabled) {
			findViewById(R.id.showOverivewButton).setVisibility(View.GONE);
			findViewById(R.id.show_overview).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.showOverivewButton).setVisibility(View.VISIBLE);
			findViewById(R.id.show_overview).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() { // 当这个activity 退居到后台时，暂停更新内容
		isResumed = false;
		// Interrupting ends the tick thread: its sleep throws InterruptedException, which leaves
		// the loop. The next onResume starts a new thread.
		if (refreshThread != null)
			refreshThread.interrupt();

		mapView.onPause();
		if (locationClient != null) {
			locationClient.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		isResumed = true;
		deviceId = AppSettings.getInstance(this).getSelectedDevice();
		// With countdown at 1, the direct tick below requests tracking at once instead of after 10
		// seconds; the thread's first tick follows right after and counts down from the reloaded
		// interval.
		countdown = 1;

		countdownHandler.sendEmptyMessage(0);
		// Posts one tick per second while resumed; the thread only posts messages, and
		// countdownHandler makes all state changes on the main thread.
		refreshThread = new Thread(new Runnable() {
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

		if (locationClient != null) {
			locationClient.start();
		}
	}

	/**
	 * 请求设备跟踪数据
	 */
	private void requestTracking() {
		// Request number 0 sends the reply to the status 0 branch of onResponse.
		WebServiceClient mClient = new WebServiceClient(this,
				0, firstRequest, "GetTracking");
		HashMap<String, Object> hPost = new HashMap<String, Object>();
		hPost.put("DeviceID", deviceId);

		hPost.put("Model", 0);
		hPost.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		hPost.put("MapType", "Baidu");
		hPost.put("Language", getResources().getConfiguration().locale.getLanguage());

		mClient.addListener(DeviceTracking.this);
		mClient.requestWithoutCallback(hPost);
		firstRequest = false;
	}

	@Override
	public void onResponse(String cmd, int status, String content) {
		// The status values tested here are the request numbers passed to each WebServiceClient: 0
		// tracking, 1 address, 10 command send, 20 cancel and 11 response poll.
		if (status == 0) {
			try {
				JSONObject ret = new JSONObject(content);
				int state = ret.getInt("state");
				if (state == 0) {
					// A missing required field (positionTime, lat, lng, course, speed, isStop,
					// isGPS, status or status2) throws JSONException, which is caught below, so
					// updateHandler is not posted; optional fields are checked with has(). Numbers
					// arrive as strings and are parsed here.
					deviceInfo = new DeviceInfo2();
					deviceInfo.id = AppSettings.getInstance(this).getSelectedDevice();
					deviceInfo.name = AppSettings.getInstance(this)
							.getSelectedDeviceName();

					deviceInfo.positionTime = ret.getString("positionTime");

					if (ret.has("isSOS")) {
						deviceInfo.isSOS = ret.getString("isSOS");
					}

					deviceInfo.lng = Double.parseDouble(ret.getString("lng"));
					deviceInfo.lat = Double.parseDouble(ret.getString("lat"));
					deviceInfo.course = ret.getString("course");

					deviceInfo.speed = Double.parseDouble(ret.getString("speed"));

					deviceInfo.isStop = (ret.getInt("isStop") == 1) ? true : false;

					if (ret.has("stm")) {
						try {
							deviceInfo.stopTime = ret.getString("stm");
						} catch (Exception e) {
						}
					}

					deviceInfo.isGPS = ret.getInt("isGPS");

					deviceInfo.statusText = "";
					// Only the second "-"-separated piece of status is kept as detail: "A-B" and
					// "A-B-C" both give "B", and a value without "-" leaves it empty.
					if (ret.getString("status").indexOf("-") >= 0) {
						String[] statustext = ret.getString("status").split("-");
						if (statustext.length > 1) {
							deviceInfo.statusText = statustext[1];
						}
					}

					// status2 is the numeric state that updateHandler maps to the online, offline,
					// alarm, stop or not-active text.
					deviceInfo.status = ret.getInt("status2");
					if (ret.has("work")) {
						deviceInfo.work = ret.getString("work");
					}
					// olat and olng fall back to lat and lng when absent, so the navigation button
					// has coordinates whenever the reply was parsed.
					if (ret.has("olat")) {
						deviceInfo.olat = Double.parseDouble(ret.getString("olat"));
					} else {
						deviceInfo.olat = Double.parseDouble(ret.getString("lat"));
					}
					if (ret.has("olng")) {
						deviceInfo.olng = Double.parseDouble(ret.getString("olng"));
					} else {
						deviceInfo.olng = Double.parseDouble(ret.getString("lng"));
					}

					// A battery of -1 means no reading; showInfoWindow then hides the battery
					// views.
					if (ret.has("battery")) {
						deviceInfo.battery = Integer.parseInt(ret.getString("battery"));
					} else {
						deviceInfo.battery = -1;
					}
				}
				// state 非 0 时也刷新界面
				updateHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (status == 1) {
			if (content.length() > 0) {
				addressText.setText(AppSettings.getInstance(this)
						.getSelectedDeviceName() + ":" + content);
			}
		} else if (status == 10) {
			// Codes -1 to -6 are rejections shown as toasts; any other reply is taken as the new
			// command ID.
			if (content.equals("-1")) {
				Toast.makeText(this, R.string.send_command_lbs_not_support,
						3000).show();
			} else if (content.equals("-2")) {
				Toast.makeText(this, R.string.send_command_mileage_not_enough,
						3000).show();
			} else if (content.equals("-3")) {
				Toast.makeText(this, R.string.send_command_too_much, 3000)
						.show();
			} else if (content.equals("-4")) {
				Toast.makeText(this, R.string.send_command_model_not_support,
						3000).show();
			} else if (content.equals("-5") || content.equals("-6")) {
				Toast.makeText(this, R.string.send_command_no_sim, 3000).show();
			} else {
				// Shows the spinner, replaces any earlier timeout with a new 50-second one, then
				// starts polling with the first GetResponse.
				showProgressHandler.sendEmptyMessage(0);

				if (timeoutTimer != null) {
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				timeoutTimer = new Timer();
				timeoutTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The TimerTask runs on the Timer's own thread, which has no Looper, so
						// one is prepared before a Toast is shown there. Failure is shown only if
						// the dialog is still up, meaning no other path has ended the wait.
						Looper.prepare();
						if (progressDialog != null) {
							Toast.makeText(DeviceTracking.this,
									R.string.send_command_failed, 3000).show();
							hideProgressHandler.sendEmptyMessage(0);
						}
						timeoutTimer = null;
						// the thread ends once the toast is gone
						WebServiceClient.loopForToasts();
					}
				}, 50 * 1000); // 50秒无返回，弹出超时，并隐藏进度条

				responseRetries = 1;
				// The reply text becomes the command ID that every later GetResponse poll sends.
				commandId = Integer.parseInt(content);
				commandRetryHandler.sendEmptyMessage(0);
			}
		} else if (status == 20) {

		} else if (status == 11) {
			try {
				JSONObject ret = new JSONObject(content);
				int state = ret.getInt("state");
				if (state == 0) {
					// An isResponse of 0 means no answer yet: the poll is repeated after 2 seconds
					// until responseRetries reaches 3, and the wait then ends as a failure. Polls
					// go out at counts 1, 2 and 3, so three polls in all.
					int isResponse = ret.getInt("isResponse");
					if (isResponse == 0) {
						if (responseRetries < 3)
						{
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							responseRetries++;
							commandRetryHandler.sendEmptyMessage(0);
						} else {
							resultHandler.sendEmptyMessage(0);
						}
					} else {
						resultHandler.sendEmptyMessage(1);
					}
				} else if (state == 2002) {
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					hideProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.failed, 3000).show();
				} else {
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					hideProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.get_response_failed, 3000)
							.show();

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hides the info window if one was ever made; the popup view is kept, and showInfoWindow
	 * builds a new one only after the close button has cleared it.
	 */
	public void hidePopup() {
		if (infoWindow != null) {
			baiduMap.hideInfoWindow(infoWindow);
		}
	}

	private boolean showPopup = true;

	ImageButton popupCloseButton;

	/**
	 * The first call inflates the popup, binds its text, battery and close button, and shows a new
	 * InfoWindow 10 dp above the marker. Later calls reuse the view, update text and battery, and
	 * move the same window to the marker. The layout params in lp0 are applied only when the view
	 * is reused.
	 */
	public void showInfoWindow(Marker marker) {
		MapViewLayoutParams.Builder lp0 = new MapViewLayoutParams.Builder();
		lp0.position(deviceLatLng);
		lp0.yOffset(-dpToPx(10.0f));
		lp0.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_BOTTOM);
		lp0.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);

		if (popupView == null) {
			popupView = this.getLayoutInflater().inflate(
					R.layout.popup_tracking, null);
			popupText = (TextView) popupView.findViewById(R.id.popupText);
			popupText.setText(infoText);

			batteryIcon = (ImageView) popupView.findViewById(R.id.battery_icon);
			batteryText = (TextView) popupView
					.findViewById(R.id.battery_percent);

			// A battery of -1 hides the icon and percent. Values from 1 to 100 show them with one
			// of six icons by range, for example 75 gives power_5 and 15 gives power_2. A value of
			// 0 or above 100 leaves the views as they were.
			if (deviceInfo.battery == -1) {
				batteryIcon.setVisibility(View.GONE);
				batteryText.setVisibility(View.GONE);
			} else if (deviceInfo.battery > 0 && deviceInfo.battery <= 100) {
				batteryIcon.setVisibility(View.VISIBLE);
				batteryText.setVisibility(View.VISIBLE);
				batteryText.setText(deviceInfo.battery + "%");
				if (deviceInfo.battery > 80) {
					batteryIcon.setImageResource(R.drawable.power_6);
				} else if (deviceInfo.battery > 60) {
					batteryIcon.setImageResource(R.drawable.power_5);
				} else if (deviceInfo.battery > 40) {
					batteryIcon.setImageResource(R.drawable.power_4);
				} else if (deviceInfo.battery > 20) {
					batteryIcon.setImageResource(R.drawable.power_3);
				} else if (deviceInfo.battery > 10) {
					batteryIcon.setImageResource(R.drawable.power_2);
				} else if (deviceInfo.battery > 0) {
					batteryIcon.setImageResource(R.drawable.power_1);
				}
			}

			popupCloseButton = (ImageButton) popupView
					.findViewById(R.id.popupCloseButton);
			popupCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing sets showPopup to false and posts updateHandler, which hides the
					// window. Because the handler runs later, popupView is already cleared by
					// then, so the next showInfoWindow builds a new view.
					System.out.println("isShowPop:  " + showPopup);

					showPopup = false;
					updateHandler.sendEmptyMessage(0);
					popupView = null;
				}
			});
			infoWindow = new InfoWindow(popupView, marker.getPosition(),
					-dpToPx(10.0f));
			// 显示信息窗口
			baiduMap.showInfoWindow(infoWindow);
		} else {
			popupText.setText(infoText);
			mapView.updateViewLayout(popupView, lp0.build());

			if (deviceInfo.battery == -1) {
				batteryIcon.setVisibility(View.GONE);
				batteryText.setVisibility(View.GONE);
			} else if (deviceInfo.battery > 0 && deviceInfo.battery <= 100) {
				batteryIcon.setVisibility(View.VISIBLE);
				batteryText.setVisibility(View.VISIBLE);
				batteryText.setText(deviceInfo.battery + "%");
				if (deviceInfo.battery > 80) {
					batteryIcon.setImageResource(R.drawable.power_6);
				} else if (deviceInfo.battery > 60) {
					batteryIcon.setImageResource(R.drawable.power_5);
				} else if (deviceInfo.battery > 40) {
					batteryIcon.setImageResource(R.drawable.power_4);
				} else if (deviceInfo.battery > 20) {
					batteryIcon.setImageResource(R.drawable.power_3);
				} else if (deviceInfo.battery > 10) {
					batteryIcon.setImageResource(R.drawable.power_2);
				} else if (deviceInfo.battery > 0) {
					batteryIcon.setImageResource(R.drawable.power_1);
				}
			}

			// Repositioning keeps the window on the marker after the device moves.
			infoWindow.setPosition(marker.getPosition());
			baiduMap.showInfoWindow(infoWindow);
		}
	}
}
