/*
 * Lists one device's alarm messages from the GetWarnList2022 service in pages of 30. A spinner
 * filters by alarm type, a search button reloads from page 1, and scrolling to the bottom loads
 * the next page while pageNo is below pageCount. Every list and clear request goes through
 * WebServiceClient with this activity as listener, and onResponse appends the parsed rows to the
 * shared messages list that MessageAdapter draws. A long press offers clearing one message or all
 * of them, and a tap on a row with a nonzero latitude opens DeviceMessagePoint with that row's
 * position and text.
 */
package com.fw.gps.lhyk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.SoundPlayer;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import t1.CoordinateConverter;
import model.WarnInfo;

/**
 * Shows one device's alarm messages, fetched 30 per page. requestId 1 marks a clear request and
 * each list page request takes the next number from 2 up; onResponse tells them apart by that number.
 */
public class DeviceMessage extends BaseActivity implements WebServiceClient.ResponseListener {
    private ListView listView;
    private MessageAdapter adapter;
    private List<WarnInfo> messages;
    /**
     * Starts as the device selected in AppSettings; onCreate may replace it from the launching
     * intent, and every request sends it as ID.
     */
    private int deviceId;
    /**
     * 1-based page number sent as PageNo; reset to 1 by search and by a warn type change, raised
     * by one per scroll load.
     */
    private int pageNo = 1;
    /**
     * Total pages from the latest page reply's resSize; it stays 0 until a reply arrives, which
     * blocks scroll loading.
     */
    private int pageCount;
    private Spinner deviceSpinner;
    private Spinner warnSpinner;
    ArrayAdapter deviceAdapter;
    private List deviceItems;
    /**
     * Row chosen by long press. -1 means "all".
     */
    private int selectedIndex = -1;
    /**
     * The message the pending clear request removes when its reply arrives, or null when it
     * clears them all; a list requested since then does not hold it.
     */
    private WarnInfo clearedMessage;
    /**
     * requestId of the latest page request. A reply to an older one is dropped, so a search or a
     * new warn type lists only its own rows.
     */
    private int pageRequestId = 1;
    /**
     * Index one past the last visible row, updated on every scroll callback and compared with the
     * adapter count to detect the end of the list.
     */
    private int lastVisibleIndex;
    /**
     * True from requestMessages until any reply arrives, so a scroll to the end cannot start a
     * second page load meanwhile.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.device_message);
        deviceId = AppSettings.getInstance(this).getSelectedDevice();
        deviceSpinner = (Spinner) findViewById(R.id.device_spinner);
        warnSpinner = (Spinner) findViewById(R.id.warn_spinner);

        deviceItems = new LinkedList();
        deviceItems.add(getResources().getString(R.string.default_value));
        deviceAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, deviceItems);
        // 将适配器加入spinner中
        deviceSpinner.setAdapter(deviceAdapter);

        // The order of these labels fixes the positions that selectedWarnId turns into SelWarnID
        // values.
        String[] types = new String[]{
                getResources().getString(R.string.all),
                getResources().getString(R.string.emergency_alarm),
                getResources().getString(R.string.speeding_alarm),
                getResources().getString(R.string.turn_out_alarm),
                getResources().getString(R.string.turn_in_alarm),
                getResources().getString(R.string.fence_in_alarm),
                getResources().getString(R.string.arrive_alarm),
                getResources().getString(R.string.fence_out_alarm),
                getResources().getString(R.string.start_alarm),
                getResources().getString(R.string.device_offline)};
        ArrayAdapter warnAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, types);
        // 将适配器加入spinner中
        warnSpinner.setAdapter(warnAdapter);
        //获取Intent
        Intent intent = getIntent();
        //获取intent中的数据
        Uri data = intent.getData();

        if (data != null) {
            data.toString();
            // A link that opens this screen must carry objId as a decimal integer;
            // Integer.parseInt throws on a missing or non-numeric value and onCreate fails.
            deviceId = Integer.parseInt(data.getQueryParameter("objId"));
        } else {
            // An extra of 0 counts as absent, so the device from AppSettings stays.
            if (getIntent().getIntExtra("deviceId", 0) != 0) {
                deviceId = getIntent().getIntExtra("deviceId", 0);
            }
        }
        // MessageAdapter reads this list through getCount and getView, so it must exist before
        // listView gets the adapter.
        messages = new LinkedList<WarnInfo>();

        listView = (ListView) findViewById(R.id.listView);
        adapter = new MessageAdapter(this);


        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DeviceMessage.this.finish();
            }
        });
        listView.setAdapter(adapter);

        listView.setCacheColorHint(0);

        // 开启过滤功能
        listView.setTextFilterEnabled(true);


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Example: with first visible row 22 and 8 rows visible, lastVisibleIndex is 30,
                // equal to the count after one full page, so the idle check below loads page 2.
                lastVisibleIndex = firstVisibleItem + visibleItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
                if (arg1 == SCROLL_STATE_IDLE
                        && lastVisibleIndex == adapter.getCount()) {
                    // With resSize 61 the reply sets pageCount to 3, so scroll loads stop once
                    // page 3 has been requested.
                    if (pageNo < pageCount && !loading) {
                        pageNo++;
                        requestMessages();

                    }
                }
            }
        });

        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Clearing before the request empties the screen at once; a reply still pending
                // for the previous query is dropped because requestMessages moves pageRequestId
                // on.
                messages.clear();
                adapter.notifyDataSetChanged();
                pageNo = 1;
                requestMessages();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> arg0,
                                           View arg1, int position, long id) {
                // Kept in a field because the dialog callbacks run later and read it.
                selectedIndex = position;
                final String[] stringItems = {getResources().getString(R.string.set_offline), getResources().getString(R.string.read_message)};
                final AlertDialog dlg = new AlertDialog.Builder(DeviceMessage.this)
                        .setTitle(R.string.warn_title)
                        .setItems(stringItems, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                switch (arg1) {
                                    case 0:
                                        // The message object is kept, not its index, so the reply
                                        // removes that row even if a reload has changed positions
                                        // since.
                                        clearedMessage = messages.get(selectedIndex);
                                        WebServiceClient client = new WebServiceClient(DeviceMessage.this, 1, true,
                                                "ClearExceptionMessageByID");
                                        HashMap<String, Object> values = new HashMap<String, Object>();
                                        values.put("ID", deviceId);
                                        values.put("TypeID", "1");
                                        values.put("ExceptionID", messages.get(selectedIndex).id);
                                        client.addListener(DeviceMessage.this);
                                        client.requestWithCallback(values);
                                        break;
                                    case 1:
                                        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceMessage.this);
                                        builder.setMessage(R.string.set_read_all_message)
                                                .setTitle(R.string.warn_title);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dlg, int which) {
                                                // With no message kept, the response drops every
                                                // row. ExceptionID 0 is sent in place of a message
                                                // id.
                                                selectedIndex = -1;
                                                clearedMessage = null;
                                                WebServiceClient client = new WebServiceClient(DeviceMessage.this, 1, true,
                                                        "ClearExceptionMessageByID");
                                                HashMap<String, Object> values = new HashMap<String, Object>();
                                                values.put("ID", deviceId);
                                                values.put("TypeID", "1");
                                                values.put("ExceptionID", 0);
                                                client.addListener(DeviceMessage.this);
                                                client.requestWithCallback(values);
                                            }
                                        });

                                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dlg, int which) {
                                                dlg.dismiss();
                                            }
                                        });
                                        builder.create().show();
                                        break;
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                dlg.dismiss();
                            }
                        }).create();
                // Adds a Cancel button below the two action items of the same dialog.
                dlg.setButton2(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dlg.show();
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int position, long id) {
                // Only rows whose lat string parses to a nonzero number open the map; a
                // non-numeric lat makes parseDouble throw. lng is passed on unchecked.
                if (messages.get(position).lat != null && messages.get(position).lat.length() > 0 && Double.parseDouble(messages.get(position).lat) != 0) {
                    Intent intent = new Intent();
                    intent.setClass(DeviceMessage.this,
                            DeviceMessagePoint.class);
                    // Coordinates and text travel as strings; DeviceMessagePoint parses lat and
                    // lng back to doubles.
                    intent.putExtra("lat", messages.get(position).lat);
                    intent.putExtra("lng", messages.get(position).lng);
                    intent.putExtra("name", messages.get(position).name);
                    intent.putExtra("alarmType", messages.get(position).warn);
                    intent.putExtra("time", messages.get(position).createDate);
                    startActivity(intent);
                }
            }
        });
        // The first page is requested before the warn listener is attached, with the spinner at
        // position 0, so SelWarnID is 0.
        requestMessages();
        warnSpinner.setSelection(0, false);
        warnSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {

                // Same reset as the search button: rows of the previous type go, and a reply still
                // in flight for it is discarded by the newer pageRequestId.
                messages.clear();
                adapter.notifyDataSetChanged();
                //清空原list的值，再进行查找操作即可。
                pageNo = 1;
                requestMessages();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Sends the next pageRequestId. The page size 30 here must match the divisor in onResponse.
     */
    private void requestMessages() {
        loading = true;
        // Pre-increment gives each page request a fresh id starting at 2, so it never equals the
        // clear id 1 used by the long-press actions.
        WebServiceClient client = new WebServiceClient(this, ++pageRequestId, true,
                "GetWarnList2022");
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("ID", deviceId);
        values.put("PageNo", pageNo);
        values.put("PageCount", 30);//分页
        values.put("TypeID", 1);
        values.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
        // Language code of the current locale, such as "en".
        values.put("Language", getResources().getConfiguration().locale.getLanguage());
        values.put("SelDeviceID", "0");
        values.put("SelWarnID", selectedWarnId());
        values.put("MapType", CoordinateConverter.getMapType());
        client.addListener(this);
        client.requestWithCallback(values);
    }

    /**
     * Maps the warn spinner position to the SelWarnID value: positions 0 to 3 map to themselves, 4
     * to 7 map to 5 to 8, 8 maps to 31 and 9 maps to 4. Any other position, including
     * INVALID_POSITION when nothing is selected, yields 0. The cases must follow the order of the
     * types array in onCreate.
     */
    private int selectedWarnId() {
        int selWarnId = 0;
        switch (warnSpinner.getSelectedItemPosition()) {
            case 0:
                selWarnId = 0;
                break;
            case 1:
                selWarnId = 1;
                break;
            case 2:
                selWarnId = 2;
                break;
            case 3:
                selWarnId = 3;
                break;
            case 4:
                selWarnId = 5;
                break;
            case 5:
                selWarnId = 6;
                break;
            case 6:
                selWarnId = 7;
                break;
            case 7:
                selWarnId = 8;
                break;
            case 8:
                selWarnId = 31;
                break;
            case 9:
                selWarnId = 4;
                break;
        }
        return selWarnId;
    }

    /**
     * Draws rows straight from the outer messages list, so every change to messages must be
     * followed by notifyDataSetChanged. getItem and getItemId both return the position, not the
     * WarnInfo.
     */
    private class MessageAdapter extends BaseAdapter {
        private Context context;

        public MessageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            RelativeLayout layout;
            // Reuses a recycled row when the list offers one and inflates device_message_row only
            // otherwise; every field is set again below, so nothing carries over from the row's
            // previous message.
            if (convertView == null) {
                layout = (RelativeLayout) LayoutInflater.from(context).inflate(
                        R.layout.device_message_row, arg2, false);
            } else {
                layout = (RelativeLayout) convertView;
            }
            TextView name = (TextView) layout.findViewById(R.id.name);
            name.setText(messages.get(position).name);
            // Read messages are drawn in gray (96, 96, 96) on name, message and date, unread ones
            // in black.
            if (messages.get(position).read) {
                name.setTextColor(Color.rgb(96, 96, 96));
            } else {
                name.setTextColor(Color.rgb(0, 0, 0));
            }


            TextView warn = (TextView) layout.findViewById(R.id.message);
            warn.setText(messages.get(position).warn);
            if (messages.get(position).read) {
                warn.setTextColor(Color.rgb(96, 96, 96));
            } else {
                warn.setTextColor(Color.rgb(0, 0, 0));
            }

            TextView date = (TextView) layout.findViewById(R.id.date);
            date.setText(messages.get(position).createDate);

            TextView point = (TextView) layout.findViewById(R.id.point);

            // Same nonzero-latitude test as the tap handler, so the point marker appears exactly
            // on the rows that open the map.
            if (messages.get(position).lat != null && messages.get(position).lat.length() > 0 && Double.parseDouble(messages.get(position).lat) != 0) {
                point.setVisibility(View.VISIBLE);
            } else {
                point.setVisibility(View.GONE);
            }

            if (messages.get(position).read) {
                date.setTextColor(Color.rgb(96, 96, 96));
            } else {
                date.setTextColor(Color.rgb(0, 0, 0));
            }

            return layout;
        }
    }

    @Override
    public void onResponse(String method, int requestId, String result) {
        // Reset for every reply, a stale or clear one included.
        loading = false;
        // Replies whose id is neither the latest page id nor 1 fall through both branches and
        // change nothing.
        if (requestId == pageRequestId) {
            try {
                JSONObject json = new JSONObject(result);
                int state = json.getInt("state");
                if (state == 0) {
                    JSONArray arr = json.getJSONArray("arr");
                    // Rounds up: resSize 61 gives (61 + 29) / 30 = 3 pages, 60 gives 2, and 0
                    // gives 0, which stops scroll loading.
                    pageCount = (json.getInt("resSize") + 30 - 1) / 30;
                    for (int i = 0, count = arr.length(); i < count; i++) {
                        JSONObject item = arr.getJSONObject(i);
                        WarnInfo info = new WarnInfo();
                        // A missing key throws JSONException and ends the loop. Items already
                        // added stay in messages, and the catch below shows them.
                        info.id = item.getInt("id");
                        info.createDate = item.getString("createDate");
                        info.deviceDate = item.getString("deviceDate");
                        info.lat = item.getString("olat");
                        info.lng = item.getString("olng");
                        info.name = item.getString("name");
                        info.warn = item.getString("warn");
                        messages.add(info);
                    }


                    adapter.notifyDataSetChanged();
                } else if (state == 2002) {
                    Toast.makeText(this, R.string.invalid_userid, Toast.LENGTH_LONG).show();
                } else {

                    Toast.makeText(this, R.string.server_exception, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                adapter.notifyDataSetChanged();
            }
        } else if (requestId == 1) {
            // A clear reply changes the list locally without parsing result: the kept message is
            // removed, or with none kept every row goes. pageNo and pageCount stay as they were.
            if (clearedMessage != null) {
                messages.remove(clearedMessage);
            } else {
                messages.clear();
            }
            selectedIndex = -1;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stops a playing alert sound each time the screen comes to the front.
        SoundPlayer.getInstance(this).stop();
    }
}
