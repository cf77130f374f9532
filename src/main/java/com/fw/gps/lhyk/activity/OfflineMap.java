/*
 * Lets the user browse cities with downloadable offline maps and manage their downloads through
 * the map SDK's offline module. onCreate creates the MKOfflineMap and initializes it with this
 * activity as its listener. initViews then fills two lists: the city catalogue, where a tap asks
 * for confirmation and starts a download, and the local downloads, backed by updateInfoList. The
 * SDK reports progress through onGetOfflineMapState, which calls refreshUpdateInfo to reload
 * updateInfoList and redraw the download rows. Two tab-style buttons switch which of the two
 * frames is visible.
 */
package com.fw.gps.lhyk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class OfflineMap extends BaseActivity implements MKOfflineMapListener {

    /**
     * Created and initialized in onCreate before initViews, which queries it, and released in
     * onDestroy; every download action in the adapters goes through it.
     */
    private MKOfflineMap offlineMap = null;
    /**
     * Download records from getAllUpdateInfo, replaced by an empty list when the SDK returns null
     * so DownloadAdapter.getCount can always call size; refreshUpdateInfo replaces it wholesale.
     */
    private ArrayList updateInfoList = null;
    /**
     * Maps the decimal string of each record's cityID to that record; it is cleared and refilled
     * whenever updateInfoList is reloaded.
     */
    private HashMap updateInfoMap = null;
    /**
     * Cities offered for download, read once in initViews and replaced by an empty list when the
     * SDK returns null, so CityListAdapter can call size safely.
     */
    private ArrayList cityList = null;
    private DownloadAdapter downloadAdapter = null;
    private CityListAdapter cityListAdapter;

    /**
     * Must run after offlineMap.init, since it reads both lists from the SDK. It must also run
     * before any refreshUpdateInfo call, because it creates updateInfoMap and downloadAdapter,
     * which refreshUpdateInfo uses.
     */
    private void initViews() {
        ListView cityListView = (ListView) findViewById(R.id.city_list);
        cityList = offlineMap.getOfflineCityList();
        if (cityList == null) {
            cityList = new ArrayList();
        }

        cityListAdapter = new CityListAdapter(this);
        cityListView.setAdapter(cityListAdapter);
        // The confirm handler captures the final position, so it starts the city that was tapped.
        // The new download shows up in the local list once a progress callback runs
        // refreshUpdateInfo.
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OfflineMap.this);
                builder.setMessage("确定要下载" + (((MKOLSearchRecord)cityList.get(position)).cityName) + "的离线地图吗");
                builder.setTitle("提示");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        offlineMap.start(((MKOLSearchRecord) cityList.get(position)).cityID);
                    }
                });
                builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        // Builds the same list-and-map pair that refreshUpdateInfo rebuilds later, so both start
        // out consistent with the SDK's records.
        updateInfoMap = new HashMap();
        updateInfoList = offlineMap.getAllUpdateInfo();
        if (updateInfoList == null) {
            updateInfoList = new ArrayList();
        }
        for (Iterator iterator = updateInfoList.iterator(); iterator.hasNext();) {
            MKOLUpdateElement element = (MKOLUpdateElement) iterator.next();
            updateInfoMap.put(String.valueOf(element.cityID), element);
        }

        ListView downloadListView = (ListView) findViewById(R.id.download_list);
        downloadAdapter = new DownloadAdapter();
        downloadListView.setAdapter(downloadAdapter);
        // Only frame visibility is set here, showing the catalogue first; button backgrounds and
        // text colours are changed only by the two click handlers.
        LinearLayout listFrame = (LinearLayout) findViewById(R.id.list_frame);
        LinearLayout localFrame = (LinearLayout) findViewById(R.id.local_frame);
        localFrame.setVisibility(View.GONE);
        listFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the catalogue frame and marks the all-maps button active with the active drawable and
     * white text, while the local button goes back to the plain drawable and black text;
     * clickLocalMapListButton does the mirror image.
     */
    public void clickCityListButton(View view) {
        LinearLayout listFrame = (LinearLayout) findViewById(R.id.list_frame);
        LinearLayout localFrame = (LinearLayout) findViewById(R.id.local_frame);
        localFrame.setVisibility(View.GONE);
        listFrame.setVisibility(View.VISIBLE);
        Button allMaps = (Button) findViewById(R.id.all_maps);
        Button localMaps = (Button) findViewById(R.id.local_maps);
        allMaps.setBackgroundResource(R.drawable.ribbonbuttonleft_active);
        localMaps.setBackgroundResource(R.drawable.ribbonbuttonleft);
        allMaps.setTextColor(Color.rgb(255, 255, 255));
        localMaps.setTextColor(Color.rgb(0, 0, 0));
    }

    public void clickLocalMapListButton(View view) {
        LinearLayout listFrame = (LinearLayout) findViewById(R.id.list_frame);
        LinearLayout localFrame = (LinearLayout) findViewById(R.id.local_frame);
        localFrame.setVisibility(View.VISIBLE);
        listFrame.setVisibility(View.GONE);
        Button allMaps = (Button) findViewById(R.id.all_maps);
        Button localMaps = (Button) findViewById(R.id.local_maps);
        allMaps.setBackgroundResource(R.drawable.ribbonbuttonleft);
        localMaps.setBackgroundResource(R.drawable.ribbonbuttonleft_active);
        allMaps.setTextColor(Color.rgb(0, 0, 0));
        localMaps.setTextColor(Color.rgb(255, 255, 255));
    }

    /**
     * Sizes below 1 MiB are shown in whole kilobytes using integer division, and larger ones in
     * megabytes with one decimal. For example, 512000 gives "500K", 1000 gives "0K" and 2621440
     * gives "2.5M".
     */
    public String formatSize(int bytes) {
        if (bytes < 1048576) {
            return String.format("%dK", bytes / 1024);
        } else {
            return String.format("%.1fM", bytes / 1048576.0D);
        }
    }

    /**
     * Reloads the records from the SDK, rebuilds the map and redraws the download list. It relies
     * on updateInfoMap and downloadAdapter having already been created by initViews. It is called
     * from the progress callback and after a removal.
     */
    public void refreshUpdateInfo() {
        updateInfoList = offlineMap.getAllUpdateInfo();
        if (updateInfoList == null) {
            updateInfoList = new ArrayList();
        }
        updateInfoMap.clear();
        for (Iterator iterator = updateInfoList.iterator(); iterator
                .hasNext();) {
            MKOLUpdateElement element = (MKOLUpdateElement) iterator
                    .next();
            updateInfoMap.put(String.valueOf(element.cityID),
                    element);
        }
        downloadAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.offl);

        // Passing the activity as the listener is how onGetOfflineMapState receives SDK events.
        offlineMap = new MKOfflineMap();
        offlineMap.init(this);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Releases the SDK object created in onCreate before the activity itself is torn down.
        offlineMap.destroy();
        super.onDestroy();
    }

    @Override
    public void onGetOfflineMapState(int type, int state) {
        // Only two event types are handled and all others are ignored. For type 0, state is passed
        // as a city ID to getUpdateInfo, and the whole list is reloaded only when that city has a
        // record.
        switch (type) {
            case 0: {
                // 下载进度更新
                MKOLUpdateElement update = offlineMap.getUpdateInfo(state);
                if (update != null) {
                    refreshUpdateInfo();
                }
            }
            break;
            case 6: {
                // 有新离线地图安装
                Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
            }
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows one row per entry of updateInfoList; getItem returns the record itself, which getView
     * casts back to MKOLUpdateElement.
     */
    public class DownloadAdapter extends BaseAdapter {

        public int getCount() {
            return updateInfoList.size();
        }

        public Object getItem(int position) {
            return updateInfoList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through convertView, so bindItem resets every text, enabled state and
         * listener on each call. This keeps a recycled row from acting on the city it showed
         * before.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            MKOLUpdateElement item = (MKOLUpdateElement) getItem(position);
            if (convertView == null) {
                convertView = View.inflate(OfflineMap.this, R.layout.offl_download_item, null);
            }
            bindItem(convertView, item);
            return convertView;
        }

        void bindItem(View parent, final MKOLUpdateElement item) {
            Button start = (Button) parent.findViewById(R.id.start);
            View remove = (Button) parent.findViewById(R.id.remove);
            TextView title = (TextView) parent.findViewById(R.id.title);
            TextView status = (TextView) parent.findViewById(R.id.status);
            TextView ratio = (TextView) parent.findViewById(R.id.ratio);
            // The ratio is shown as a percentage. The status text depends only on the update flag,
            // regardless of the download state.
            ratio.setText(item.ratio + "%");
            title.setText(item.cityName);
            if (item.update) {
                status.setText("可更新");
            } else {
                status.setText("最新");
            }

            // Button label rules. A suspended map shows start and a downloading one shows pause. Otherwise an
            // available update shows update, an incomplete download (ratio below 100) shows start,
            // and a complete current map shows a disabled update button.
            int downloadStatus = item.status;
            if (downloadStatus == MKOLUpdateElement.SUSPENDED) {
                start.setText("开始");
                start.setEnabled(true);
            } else if (downloadStatus == MKOLUpdateElement.DOWNLOADING) {
                start.setText("暂停");
                start.setEnabled(true);
            } else {
                if (item.update) {
                    start.setText("更新");
                    start.setEnabled(true);
                } else {
                    if (item.ratio < 100) {
                        start.setText("开始");
                        start.setEnabled(true);
                    } else {
                        start.setText("更新");
                        start.setEnabled(false);
                    }
                }
            }
            // Reloads the list from the SDK right after the removal, instead of only re-binding
            // the existing rows.
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    offlineMap.remove(item.cityID);
                    refreshUpdateInfo();
                }
            });

            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A suspended map starts and a downloading one pauses. Otherwise ratio is checked before the
                    // update flag: an incomplete download resumes with start even when an update
                    // is flagged. Only a complete one with an update is removed and then started
                    // again.
                    int status = item.status;
                    if (status == MKOLUpdateElement.SUSPENDED) {
                        offlineMap.start(item.cityID);
                    } else if (status == MKOLUpdateElement.DOWNLOADING) {
                        offlineMap.pause(item.cityID);
                    } else if (item.ratio < 100) {
                        offlineMap.start(item.cityID);
                    } else if (item.update) {
                        offlineMap.remove(item.cityID);
                        offlineMap.start(item.cityID);
                    }
                    // Only re-binds the rows from the current updateInfoList without reloading it;
                    // fresh records come in when a progress event calls refreshUpdateInfo.
                    downloadAdapter.notifyDataSetChanged();
                }
            });
        }

    }

    /**
     * Backs the catalogue list from cityList. getItem returns the index rather than the record,
     * and getView reads cityList directly, showing each city's name and its size formatted by
     * formatSize.
     */
    private class CityListAdapter extends BaseAdapter {

        private Context context;

        public CityListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return cityList.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated against the parent with attachToRoot false, so it gets the
            // ListView's layout parameters while the ListView still adds it itself.
            RelativeLayout layout;
            if (view == null) {
                layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.offl_local_item, viewGroup, false);
            } else {
                layout = (RelativeLayout) view;
            }
            ((TextView) layout.findViewById(R.id.city_name)).setText(((MKOLSearchRecord)cityList.get(i)).cityName);
            ((TextView) layout.findViewById(R.id.city_tag)).setText(formatSize(((MKOLSearchRecord)cityList.get(i)).size));
            return layout;
        }
    }
}
