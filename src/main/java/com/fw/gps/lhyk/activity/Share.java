/*
 * Screen that lets the user create, list, copy, share and revoke share links for the device
 * currently selected in AppSettings. On start it wires the buttons and loads the list through
 * refreshShareList. Every server call goes through a WebServiceClient with a listener that parses
 * the JSON reply and treats a "state" of 0 as success. shareList holds the reply's JSONObjects and
 * is the only data ShareAdapter reads, so each successful create or clear runs a refresh that
 * empties and refills it. Generating a link turns the spinner position into a term value and then
 * opens the system share chooser with the URL the server returns.
 */
package com.fw.gps.lhyk.activity;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the device id and name once in onCreate and sends that id with every request, so it acts
 * on whatever device was selected before this screen opened.
 */
public class Share extends BaseActivity {
    //设备id
    private int deviceId;
    //账号
    private String deviceName;
    private TextView titleView;

    //节点集合
    private List shareList;

    //共享链接期限
    private Spinner termSpinner;

    /**
     * Reads shareList directly by position rather than keeping its own copy, so any change to the
     * list must be followed by notifyDataSetChanged.
     */
    private ShareAdapter adapter;

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share);

        // Must exist before the adapter is attached and before refreshShareList runs, because
        // getCount returns this list's size.
        shareList = new LinkedList();

        listView = (ListView) findViewById(R.id.node_lv);
        adapter = new ShareAdapter(this);
        listView.setAdapter(adapter);
        // A cache color hint of 0 makes the list's scrolling cache transparent, so the layout
        // background shows through while scrolling.
        listView.setCacheColorHint(0);
        listView.setTextFilterEnabled(true);

        // 左边按钮设置
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //标题设置
        titleView = (TextView) findViewById(R.id.tvHead);
        termSpinner = (Spinner) findViewById(R.id.period_sp);

        //设备id
        deviceId = AppSettings.getInstance(this).getSelectedDevice();
        // The name is shown only as the title; deviceId is the value sent to the server.
        deviceName = AppSettings.getInstance(this).getSelectedDeviceName();
        titleView.setText(deviceName);

        //显示到期时间
        String[] content = new String[]{
                getResources().getString(R.string.share_expire_0),
                getResources().getString(R.string.share_expire_1),
                getResources().getString(R.string.share_expire_2),
                getResources().getString(R.string.share_expire_3),
                getResources().getString(R.string.share_expire_4),
                getResources().getString(R.string.share_expire_5)
        };

        // The order of these six labels must match the cases in the generate handler, which maps
        // spinner position to a term.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(Share.this, R.layout.share_expire, content);
        termSpinner.setAdapter(arrayAdapter);

        //生成链接
        findViewById(R.id.btnGenerateURL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The factors read as minutes: position 0 gives 30, position 1 gives 1*60 = 60,
                // position 3 gives 24*60 = 1440, and position 5 gives 24*30*60 = 43200. A position
                // outside 0 to 5 matches no case, and 0 is sent.
                int expire = 0;
                final int position = termSpinner.getSelectedItemPosition();
                switch (position) {
                    case 0:
                        expire = 30;
                        break;
                    case 1:
                        expire = 1 * 60;
                        break;
                    case 2:
                        expire = 2 * 60;
                        break;
                    case 3:
                        expire = 24 * 60;
                        break;
                    case 4:
                        expire = 24 * 7 * 60;
                        break;
                    case 5:
                        expire = 24 * 30 * 60;
                        break;
                }
                createShareUrl(expire);
            }
        });


        // Clears all links for the device, but only after confirmation. Cancel just dismisses the
        // dialog, and only the positive button calls clearShareUrl.
        findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Share.this);
                alertDialog.setTitle(R.string.warning);
                alertDialog.setMessage(R.string.share_sure_clear);
                alertDialog.setNegativeButton(Share.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(Share.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        clearShareUrl("");
                    }
                });
                alertDialog.create();
                alertDialog.show();
            }
        });

        // First load of the list; the page starts empty until the reply arrives.
        refreshShareList();
    }

    /**
     * Builds one row per entry in shareList. Every click handler captures the row's position and
     * looks up the JSONObject again when it is clicked.
     */
    private class ShareAdapter extends BaseAdapter {
        private Context context;

        public ShareAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return shareList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the JSONObject, so anything calling getItem gets an
            // index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RelativeLayout view;
            // Rows are recycled, so every listener below is set again on each bind and replaces
            // the one captured for an earlier position.
            if (convertView == null) {
                view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.share_item, parent, false);
            } else {
                view = (RelativeLayout) convertView;
            }

            // This tvHead is inside the row layout and shows the link, not the screen title.
            TextView textView = (TextView) view.findViewById(R.id.tvHead);
            //点击复制到剪切板
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the row's "url" field. The toast is outside both try blocks, so it is
                    // shown even when the lookup throws.
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                    try {
                        JSONObject object = (JSONObject) shareList.get(position);
                        try {
                            clipboardManager.setText(object.getString("url"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(Share.this, R.string.share_copy_to_clipboard, Toast.LENGTH_LONG).show();
                }
            });


            //时间
            TextView timeView = (TextView) view.findViewById(R.id.time);
            //清除
            View clearView = view.findViewById(R.id.clear_share);
            // Revokes a single link. ShareID comes from the row's "id" field, read when the button
            // is clicked.
            clearView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //根据id清除
                    WebServiceClient client = new WebServiceClient(Share.this,
                            0, true, "ClearShareURLByID");
                    HashMap parameter = new HashMap();

                    parameter.put("DeviceID", deviceId);

                    try {
                        JSONObject object = (JSONObject) shareList.get(position);
                        parameter.put("ShareID", object.getString("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Handles the reply the same way as clearShareUrl: state 0 refreshes the list
                    // and shows the success toast, and anything else shows the error toast.
                    client.addListener(new WebServiceClient.ResponseListener() {
                        @Override
                        public void onResponse(String url, int responseCode, String response) {
                            try {
                                JSONObject object = new JSONObject(response);
                                int state = object.getInt("state");
                                if (state == 0) {
                                    refreshShareList();
                                    Toast.makeText(Share.this, R.string.share_clear_ok, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(Share.this, R.string.share_clear_error, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // send request
                    client.requestWithCallback(parameter);
                }
            });


            //共享
            View shareNode = view.findViewById(R.id.share_node);
            // Sends the row's URL as plain text through the system chooser, the same way a newly
            // generated link is shared.
            shareNode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    try {
                        JSONObject object = (JSONObject) shareList.get(position);
                        try {
                            intent.putExtra(Intent.EXTRA_TEXT, object.getString("url"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startActivity(Intent.createChooser(intent, getString(R.string.share_btn)));
                }
            });

            // Each entry is expected to carry "url" and "hireTime" for display, and "id" for the
            // per-row clear.
            try {
                JSONObject object = (JSONObject) shareList.get(position);
                textView.setText(object.getString("url"));
                timeView.setText(object.getString("hireTime"));
            } catch (Exception e) {
                e.printStackTrace();
            }


            return view;
        }
    }

    // 清空网站链接
    private void clearShareUrl(final String url) {
        // Clears every link for the device with TypeID 0. The argument goes out as the Pass
        // parameter, and the clear-all dialog passes an empty string.
        WebServiceClient client = new WebServiceClient(this,
                0, true, "ClearShareURL");
        HashMap parameter = new HashMap();
        parameter.put("DeviceID", deviceId);
        parameter.put("TypeID", 0);
        parameter.put("Pass", url);


        client.addListener(new WebServiceClient.ResponseListener() {
            @Override
            public void onResponse(String url, int responseCode, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int state = object.getInt("state");
                    if (state == 0) {
                        refreshShareList();
                        Toast.makeText(Share.this, R.string.share_clear_ok, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(Share.this, R.string.share_clear_error, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // send request
        client.requestWithCallback(parameter);
    }

    //刷新服务器共享链接
    private void refreshShareList() {
        // Empties the list and notifies at once, so the view shows no rows until the reply
        // arrives. If the reply is not state 0 or fails to parse, the list stays empty.
        shareList.clear();
        adapter.notifyDataSetChanged();
        WebServiceClient client = new WebServiceClient(this,
                0, false, "GetShareURLList");
        HashMap parameter = new HashMap();
        parameter.put("DeviceID", deviceId);
        parameter.put("TypeID", 0);
        parameter.put("TimeZones", AppSettings.getInstance(this).getTimeZone());

        client.addListener(new WebServiceClient.ResponseListener() {
            @Override
            public void onResponse(String url, int responseCode, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int state = object.getInt("state");
                    if (state == 0) {
                        // an overlapping refresh may have filled the list meanwhile
                        shareList.clear();
                        // Each element of "arr" is stored as-is, in server order.
                        JSONArray array = object.getJSONArray("arr");
                        int size = array.length();
                        for (int i = 0; i < size; i++) {
                            object = array.getJSONObject(i);
                            shareList.add(object);
                        }
                        // Must follow the refill so that getCount and getView see the new entries.
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // send request
        client.requestWithCallback(parameter);
    }


    // 获取连接
    private void createShareUrl(int expire) {
        // Creates a link with TypeID 0 and empty start and end times; its lifetime comes only from
        // Term.
        WebServiceClient client = new WebServiceClient(this,
                0, true, "SaveShareURL");
        HashMap parameter = new HashMap();
        parameter.put("DeviceID", deviceId);
        parameter.put("TypeID", 0);
        parameter.put("StartTime", "");
        parameter.put("EndTime", "");
        parameter.put("Term", expire);
        parameter.put("LoginAPP", AppSettings.appName);
        // Builds a language tag from the default locale. For example, language "en" and country
        // "us" give "en" + "-" + "US" = "en-US". An empty country would give "en-".
        parameter.put("Language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry().toUpperCase());
        parameter.put("TimeZones", AppSettings.getInstance(this).getTimeZone());

        client.addListener(new WebServiceClient.ResponseListener() {
            @Override
            public void onResponse(String url, int responseCode, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int state = object.getInt("state");
                    // On success it refreshes the list and opens the chooser with the returned
                    // URL. The refresh is asynchronous, so the chooser can appear before the list
                    // updates. A non-zero state shows nothing.
                    if (state == 0) {
                        refreshShareList();
                        String urlText = object.getString("url");

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, urlText);
                        startActivity(Intent.createChooser(intent, getString(R.string.share_btn)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Returns right away; the listener above handles the reply when it arrives.
        client.requestWithCallback(parameter);
    }

}
