/*
 * Shows one alarm's position on a map. onCreate parses lat and lng strings from the intent, puts
 * the CoordinateConverter singleton into listContainer as a fragment, and centers it at zoom 12
 * when both coordinates are nonzero. It then queues a handler message that places a car marker at
 * that point. Zoom buttons step the map one level and disable themselves at its limits, and
 * touches outside a focused EditText hide the keyboard.
 */
package com.fw.gps.lhyk.activity;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;

import t1.CoordinateConverter;
import t1.LatLng;
import t1.MapStatus;
import t1.PointOverlay;
import t1.PointStyle;

public class DeviceMessagePoint extends BaseActivity implements View.OnClickListener {
    private CoordinateConverter mapView = null;
    private PointOverlay marker;
    private double lat;
    private double lng;
    private LatLng point;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a press start is checked; the keyboard hides when focus sits in an EditText and the
        // touch falls outside it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService
                        (Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }

        // Other actions go to the window first, and to onTouchEvent only when no view consumes
        // them.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }


    /**
     * Returns true only when v is an EditText and the touch lies outside its window bounds; points
     * on the edge count as outside, and a null or non-EditText view returns false.
     */
    public boolean isTouchOutsideEditText(View v, MotionEvent ev) {
        if (v != null && v instanceof EditText) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right =
                    left + v.getWidth();
            boolean isInEt = ev.getX() > left && ev.getX() < right
                    && ev.getY() > top && ev.getY() < bottom;

            return !isInEt;
        }

        return false;
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.zoomIn) {
            // Each tap moves one level; reaching the maximum disables zoomIn, and any zoom in
            // re-enables zoomOut.
            mapView.setZoom(mapView.getMapStatus().getZoom() + 1);
            //如果已经放大到地图支持的最高级别，所以"＋"控制按钮为灰色
            if (mapView.getMapStatus().getZoom() >= mapView.getMaxZoomLevel()) {
                findViewById(R.id.zoomIn).setEnabled(false);
            }
            findViewById(R.id.zoomOut).setEnabled(true);
        } else if (id == R.id.zoomOut) {
            mapView.setZoom(mapView.getMapStatus().getZoom() - 1);
            //如果已经缩小到地图支持的最小级别，所以"-"控制按钮为灰色
            if (mapView.getMapStatus().getZoom() <= mapView.getMinZoomLevel()) {
                findViewById(R.id.zoomOut).setEnabled(false);
            }
            findViewById(R.id.zoomIn).setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.messer_point);

        TextView infoName = (TextView) findViewById(R.id.infoName);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.zoomIn).setOnClickListener(this);
        findViewById(R.id.zoomOut).setOnClickListener(this);

        Intent intent = getIntent();
        // A missing or empty extra leaves the coordinate at 0.0; a non-numeric one makes
        // parseDouble throw.
        if (intent.getStringExtra("lat") != null && intent.getStringExtra("lat").length() > 0) {
            lat = Double.parseDouble(intent.getStringExtra("lat"));
        }

        if (intent.getStringExtra("lng") != null && intent.getStringExtra("lng").length() > 0) {
            lng = Double.parseDouble(intent.getStringExtra("lng"));
        }
        mapView = CoordinateConverter.getInstance();
        mapView.setMyLocationEnabled(false);
        infoName.setText(intent.getStringExtra("name") + "\n" + intent.getStringExtra("alarmType") + " " + intent.getStringExtra("time"));

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.listContainer, mapView);
        transaction.commit();
        // A zero in either coordinate skips centering and leaves the map's own state.
        if (lat != 0.0 && lng != 0.0) {
            LatLng center = CoordinateConverter.toLatLng(lat, lng);
            MapStatus update = new MapStatus();
            update.setCenter(center);
            update.setZoom(12);
            mapView.setMapStatus(update);
        }
        // The marker is placed on a later main-thread turn instead of inside onCreate.
        pointHandler.sendEmptyMessage(0);
    }


    /**
     * Reuses one marker, created on the first message, and adds it at the current lat and lng; any
     * exception is printed and ignored. With a coordinate of 0 the marker still goes to that
     * point.
     */
    private Handler pointHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                point = CoordinateConverter.toLatLng(lat, lng);

                if (marker == null) {
                    marker = new PointOverlay();
                    marker.setId("marker");
                    marker.setStyle(PointStyle.MARKER);
                }
                marker.setPosition(point);
                marker.setIcon(R.drawable.car2);
                mapView.addOverlay(marker);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Forwards lifecycle to the map: it pauses before the activity and resumes after it.
        mapView.onPause();
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }
}
