/*
 * Wraps a Baidu MapView in a Fragment and gives the rest of the app a map interface built from the
 * t1 types LatLng, MapStatus, PointOverlay and MapPolyline. Every drawing call passes through
 * apply(), which runs it at once when onCreateView has made the BaiduMap and otherwise queues it
 * until then. Shown overlays and lines live in maps keyed by the caller's own object, so adding
 * the same object again updates what is drawn instead of drawing it twice. Fixes of the phone's
 * position come from a LocationClient that runs only while the fragment is resumed and my-location
 * is enabled.
 */
package t1;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's map: a fragment holding a map view, used the same way whichever map type (Baidu or
 * Google) was chosen at login. The statics name that map type and turn server points into map
 * points. Calls made before the fragment has created its map are kept and applied, in order, when
 * it does; reads made before then give an empty status.
 */
public class CoordinateConverter extends Fragment {

	private static final int BAIDU = 1;
	private static final int GOOGLE = 2;

	/** The frame the map shows: 1 Baidu, 2 Google. */
	private static int mapFrame = BAIDU;

	/**
	 * Login: (1, 1) for the Baidu map, (2, 1) for the Google map. The first value is the map's
	 * frame; the second, 1, says the server answers in that same frame (every request names it
	 * through getMapType()), so its points are shown as they come.
	 */
	public static void setConversion(int map, int source) {
		// Static, so the frame chosen at login holds for every fragment made afterwards and every
		// getMapType call until the next setConversion.
		mapFrame = map;
	}

	/** The MapType sent to the server: "Google" for the Google map, "Baidu" otherwise. */
	public static String getMapType() {
		return mapFrame == GOOGLE ? "Google" : "Baidu";
	}

	/** A server point (in getMapType()'s frame) as a map point; getRaw* gives it back unchanged. */
	public static LatLng toLatLng(double lat, double lng) {
		// No shift is applied: (22.5, 114.0) is drawn at 22.5, 114.0 and sent back as 22.5, 114.0.
		return new LatLng(lat, lng, lat, lng);
	}

	public static CoordinateConverter getInstance() {
		return new CoordinateConverter();
	}

	private MapView mapView;
	private BaiduMap baiduMap;
	/**
	 * Set only by the map's loaded callback, so a listener registered afterwards can be told at
	 * once.
	 */
	private boolean loaded;
	/**
	 * Calls made before onCreateView; they run there once, in order, and are then cleared.
	 */
	private final List<Runnable> pending = new ArrayList<Runnable>();
	/**
	 * PointOverlay has no equals or hashCode, so lookups are by identity: the same object finds
	 * its marker, and an equal-looking new one does not.
	 */
	private final Map<PointOverlay, Marker> markers = new HashMap<PointOverlay, Marker>();
	private final Map<MapPolyline, Polyline> polylines = new HashMap<MapPolyline, Polyline>();
	/**
	 * The overlay whose bubble is open, and that bubble; both are null when none is open, so at
	 * most one bubble exists.
	 */
	private PointOverlay infoOverlay;
	private InfoWindow infoWindow;
	private int layer;
	/**
	 * Remembered so onResume can restart fixes after onPause stopped them.
	 */
	private boolean myLocationEnabled;
	private LocationClient locationClient;

	private MapListeners.OnMapLoadedListener onMapLoadedListener;
	private MapListeners.OnMapStatusChangedListener onMapStatusChangedListener;
	private MapListeners.OnMyLocationListener onMyLocationListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mapView = new MapView(getActivity());
		baiduMap = mapView.getMap();
		baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				loaded = true;
				if (onMapLoadedListener != null)
					onMapLoadedListener.onMapLoaded();
			}
		});
		baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChangeStart(com.baidu.mapapi.map.MapStatus status) {
			}

			@Override
			public void onMapStatusChangeStart(com.baidu.mapapi.map.MapStatus status, int reason) {
			}

			@Override
			public void onMapStatusChange(com.baidu.mapapi.map.MapStatus status) {
			}

			@Override
			public void onMapStatusChangeFinish(com.baidu.mapapi.map.MapStatus status) {
				// Only the end of a move is reported, so one drag or zoom gives one status rather
				// than one per frame.
				if (onMapStatusChangedListener != null)
					onMapStatusChangedListener.onMapStatusChanged(toStatus(status));
			}
		});
		baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				for (Map.Entry<PointOverlay, Marker> e : markers.entrySet()) {
					if (e.getValue() == marker) {
						if (e.getKey().getOnMarkerClickListener() != null)
							e.getKey().getOnMarkerClickListener().onMarkerClick(e.getKey());
						// True for any marker added here, with or without a listener; false only
						// for a marker this fragment does not track.
						return true;
					}
				}
				return false;
			}
		});
		// Runs after the listeners above are attached; queued calls replay in call order, so a
		// later setMapStatus still wins over an earlier one.
		for (Runnable r : pending)
			r.run();
		pending.clear();
		return mapView;
	}

	/** Runs now if the map exists, else when it is created. */
	private void apply(Runnable r) {
		// Tests baiduMap, not loaded: once the view exists, calls go straight to it even before
		// its tiles finish loading.
		if (baiduMap != null)
			r.run();
		else
			pending.add(r);
	}

	private static com.baidu.mapapi.model.LatLng toMap(LatLng p) {
		return new com.baidu.mapapi.model.LatLng(p.getLatitude(), p.getLongitude());
	}

	/** A map point back as a LatLng; its raw value is the same (see toLatLng). */
	private static LatLng fromMap(com.baidu.mapapi.model.LatLng p) {
		return new LatLng(p.latitude, p.longitude, p.latitude, p.longitude);
	}

	/**
	 * Marks the zoom as set and takes the visible bound's north-east and south-west corners as the
	 * status corners.
	 */
	private static MapStatus toStatus(com.baidu.mapapi.map.MapStatus status) {
		return new MapStatus(fromMap(status.target), status.zoom,
				fromMap(status.bound.northeast), fromMap(status.bound.southwest));
	}

	private static com.baidu.mapapi.map.MapStatusUpdate toUpdate(MapStatus status) {
		com.baidu.mapapi.map.MapStatus.Builder builder = new com.baidu.mapapi.map.MapStatus.Builder();
		// An unset centre or zoom is simply left out of the builder, which is how the map keeps
		// its current value.
		if (status.getCenter() != null)
			builder.target(toMap(status.getCenter()));
		if (status.hasZoom())
			builder.zoom(status.getZoom());
		return MapStatusUpdateFactory.newMapStatus(builder.build());
	}

	/** The camera now, with the corners of the visible region; empty before the map exists. */
	public MapStatus getMapStatus() {
		// Before onCreateView: null centre and corners, zoom 0 and marked unset.
		if (baiduMap == null)
			return new MapStatus();
		return toStatus(baiduMap.getMapStatus());
	}

	/** Moves the camera at once; an unset centre or zoom keeps the current one. */
	public void setMapStatus(final MapStatus status) {
		apply(new Runnable() {
			public void run() {
				baiduMap.setMapStatus(toUpdate(status));
			}
		});
	}

	/** Moves the camera, animated where the map animates; an unset centre or zoom keeps the current one. */
	public void animateMapStatus(final MapStatus status) {
		apply(new Runnable() {
			public void run() {
				baiduMap.animateMapStatus(toUpdate(status));
			}
		});
	}

	public void setZoom(final float zoom) {
		apply(new Runnable() {
			public void run() {
				baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(zoom));
			}
		});
	}

	public float getMaxZoomLevel() {
		// NaN before the map exists, and any comparison with NaN is false.
		return baiduMap == null ? Float.NaN : baiduMap.getMaxZoomLevel();
	}

	public float getMinZoomLevel() {
		return baiduMap == null ? Float.NaN : baiduMap.getMinZoomLevel();
	}

	/** Centres and zooms the camera so that all the points are just in view. */
	public void zoomToPoints(final List<LatLng> points) {
		// points is read when the queued call runs, not when this is called, so a list changed in
		// between is used in its later state.
		apply(new Runnable() {
			public void run() {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (LatLng p : points)
					builder.include(toMap(p));
				baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
			}
		});
	}

	public int getLayer() {
		return layer;
	}

	/** Keeps the layer; mode 1 shows the normal map, 2 the satellite map. */
	public void setLayer(int layer, final int mode) {
		// Stored at once, so getLayer answers before the map exists; any mode but 2 gives the
		// normal map.
		this.layer = layer;
		apply(new Runnable() {
			public void run() {
				baiduMap.setMapType(mode == 2 ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
			}
		});
	}

	/**
	 * Shows the overlay, or moves and re-icons it if it is already shown, from its current values;
	 * its open bubble follows with its description.
	 */
	public void addOverlay(final PointOverlay overlay) {
		apply(new Runnable() {
			public void run() {
				// An overlay with no position is skipped, not kept: it stays off the map until it
				// is added again with one.
				if (overlay.getPosition() == null)
					return;
				Marker marker = markers.get(overlay);
				// The first add sets anchor and zIndex from the style; later adds update only
				// position and icon.
				if (marker == null) {
					marker = (Marker) baiduMap.addOverlay(new MarkerOptions()
							.position(toMap(overlay.getPosition()))
							.icon(BitmapDescriptorFactory.fromResource(overlay.getIcon()))
							.anchor(overlay.getStyle().anchorX, overlay.getStyle().anchorY)
							.zIndex(overlay.getStyle().zIndex));
					markers.put(overlay, marker);
				} else {
					marker.setPosition(toMap(overlay.getPosition()));
					marker.setIcon(BitmapDescriptorFactory.fromResource(overlay.getIcon()));
				}
				// Rebuilds an open bubble at the new position with the current description.
				if (overlay == infoOverlay)
					showInfoWindow(overlay);
			}
		});
	}

	public void removeOverlay(final PointOverlay overlay) {
		apply(new Runnable() {
			public void run() {
				// An overlay never added, or already removed, finds no marker and leaves the map
				// unchanged.
				Marker marker = markers.remove(overlay);
				if (marker != null)
					marker.remove();
				if (overlay == infoOverlay) {
					baiduMap.hideInfoWindow(infoWindow);
					infoOverlay = null;
					infoWindow = null;
				}
			}
		});
	}

	/** Shows the overlay's description in a bubble above it (one bubble at a time). */
	public void showInfoWindow(final PointOverlay overlay) {
		apply(new Runnable() {
			public void run() {
				if (overlay.getPosition() == null)
					return;
				// Closes the previous bubble first, keeping to one at a time.
				if (infoWindow != null)
					baiduMap.hideInfoWindow(infoWindow);
				TextView text = new TextView(getActivity());
				text.setText(overlay.getDescription());
				text.setTextColor(Color.BLACK);
				text.setBackgroundColor(Color.WHITE);
				// 6 dp of padding: at density 2.0 that is 12 px, and the bubble's y offset is -4 ×
				// 12 = -48 px, above the point.
				int pad = (int) (6 * getResources().getDisplayMetrics().density);
				text.setPadding(pad, pad, pad, pad);
				infoOverlay = overlay;
				infoWindow = new InfoWindow(text, toMap(overlay.getPosition()), -4 * pad);
				baiduMap.showInfoWindow(infoWindow);
			}
		});
	}

	/** Draws the line, or redraws it from its current values if it is already drawn. */
	public void addPolyline(final MapPolyline line) {
		apply(new Runnable() {
			public void run() {
				List<com.baidu.mapapi.model.LatLng> points = new ArrayList<com.baidu.mapapi.model.LatLng>();
				for (LatLng p : line.getPoints())
					points.add(toMap(p));
				// The old line is removed before anything is drawn, so a redraw never leaves two
				// copies.
				Polyline polyline = polylines.remove(line);
				if (polyline != null)
					polyline.remove();
				// With fewer than two points nothing is drawn, and the old line is already gone,
				// so one point or none clears the line.
				if (points.size() < 2)
					return;
				polylines.put(line, (Polyline) baiduMap.addOverlay(new PolylineOptions()
						.points(points).color(line.getColor()).width(line.getWidth())));
			}
		});
	}

	/** Shows this phone's position and reports its fixes to the my-location listener. */
	public void setMyLocationEnabled(final boolean enabled) {
		// Kept even before the map exists, for onResume to act on.
		myLocationEnabled = enabled;
		apply(new Runnable() {
			public void run() {
				baiduMap.setMyLocationEnabled(enabled);
			}
		});
		// Starts or stops fixes now only when resumed; otherwise onResume starts them later and
		// onPause has already stopped them.
		if (isResumed()) {
			if (enabled)
				startLocation();
			else
				stopLocation();
		}
	}

	public void setOnFMapLoadedListener(MapListeners.OnMapLoadedListener listener) {
		onMapLoadedListener = listener;
		// A listener set after the map has loaded is called at once, so the load is never missed.
		if (loaded && listener != null)
			listener.onMapLoaded();
	}

	public void setOnFMapStatusChangedListener(MapListeners.OnMapStatusChangedListener listener) {
		onMapStatusChangedListener = listener;
	}

	public void setOnFMyLocationListener(MapListeners.OnMyLocationListener listener) {
		onMyLocationListener = listener;
	}

	private void startLocation() {
		// The client is made once and reused; later starts only call start() again.
		if (locationClient == null) {
			try {
				LocationClient.setAgreePrivacy(true);
				locationClient = new LocationClient(getActivity().getApplicationContext());
				LocationClientOption option = new LocationClientOption();
				option.setOpenGps(true);
				// Fix coordinates are asked for in the frame getMapType names: wgs84 with Google,
				// bd09ll otherwise.
				option.setCoorType(mapFrame == GOOGLE ? "wgs84" : "bd09ll");
				option.setScanSpan(10000);
				locationClient.setLocOption(option);
				locationClient.registerLocationListener(new BDLocationListener() {
					@Override
					public void onReceiveLocation(BDLocation location) {
						if (baiduMap != null)
							baiduMap.setMyLocationData(new MyLocationData.Builder()
									.accuracy(location.getRadius())
									.latitude(location.getLatitude())
									.longitude(location.getLongitude()).build());
						if (onMyLocationListener != null)
							onMyLocationListener.onMyLocationChanged(toLatLng(
									location.getLatitude(), location.getLongitude()));
					}
				});
			} catch (Exception e) {
				// Any setup failure is printed, and this call returns without starting the client.
				e.printStackTrace();
				return;
			}
		}
		locationClient.start();
	}

	private void stopLocation() {
		if (locationClient != null)
			locationClient.stop();
	}

	/** Also called by the activities themselves, so a second call changes nothing. */
	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null)
			mapView.onResume();
		// Restarts fixes that onPause stopped, only while my-location is enabled.
		if (myLocationEnabled)
			startLocation();
	}

	@Override
	public void onPause() {
		if (mapView != null)
			mapView.onPause();
		// Fixes stop whenever the fragment pauses, whatever myLocationEnabled holds.
		stopLocation();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		stopLocation();
		if (mapView != null)
			mapView.onDestroy();
		super.onDestroy();
	}
}
