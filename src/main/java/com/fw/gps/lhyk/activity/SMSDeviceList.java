/*
 * Lists the locally stored SMS devices and routes taps to their command screen, long presses to
 * the edit screen, and the add button to an empty edit screen. onResume reloads the list from
 * DeviceStore every time the screen shows, including the first time, so changes made in
 * SMSDeviceAdd appear on return.
 */
package com.fw.gps.lhyk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import db.DeviceStore;
import model.DeviceInfo;

/**
 * The SMS devices kept on the phone, reached from SMSLogin. A tap opens the device's SMS commands,
 * a long press edits it, and the add button adds one. The list is reloaded on every resume, so a
 * device added or edited shows up on return.
 */
public class SMSDeviceList extends BaseActivity {
    private DeviceStore deviceStore;
    /**
     * Replaced as a whole on each resume. The adapter reads this field on every call, so
     * reassigning it and then notifying is enough.
     */
    private List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    private DeviceAdapter adapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sms_device_list);

        // Each DeviceStore call opens and closes its own database, so holding this helper keeps
        // nothing open.
        deviceStore = new DeviceStore(this);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SMSDeviceList.this, SMSDeviceAdd.class));
            }
        });

        ListView listView = (ListView) findViewById(R.id.list);
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Devices of this list are commanded by SMS to their own number (sendtype 0).
                DeviceInfo device = devices.get(position);
                // sendtype is not a DeviceStore column, so it is set on the loaded object before
                // the object is serialized into the extra.
                device.sendtype = 0;
                Intent intent = new Intent(SMSDeviceList.this, SMSDevice.class);
                intent.putExtra("device", device);
                startActivity(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SMSDeviceList.this, SMSDeviceAdd.class);
                // Passing the device makes SMSDeviceAdd edit this entry instead of adding a new
                // one.
                intent.putExtra("device", devices.get(position));
                startActivity(intent);
                // Returning true consumes the long press, so the plain-tap listener does not also
                // open the command screen.
                return true;
            }
        });
    }

    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate, so the first load happens here, not in onCreate.
        devices = deviceStore.getDevices();
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the outer devices field rather than a copy, which is why onResume only has to notify
     * it.
     */
    private class DeviceAdapter extends BaseAdapter {
        public int getCount() {
            return devices.size();
        }

        public Object getItem(int position) {
            return devices.get(position);
        }

        public long getItemId(int position) {
            // Uses the position as the id, since rows are identified by index only.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused and only refilled, so the two-line layout is inflated just
            // for new rows.
            if (row == null) {
                row = LayoutInflater.from(SMSDeviceList.this).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            ((TextView) row.findViewById(android.R.id.text1)).setText(devices.get(position).name);
            ((TextView) row.findViewById(android.R.id.text2)).setText(devices.get(position).imei + "  " + devices.get(position).mobile);
            return row;
        }
    }
}
