/*
 * Lists the SMS commands recorded for one device, read from SmsRecordStore by the IMEI of the
 * "device" extra. Each row shows a localized description and the record's time; the description is
 * found by looking up the record's command text in the descriptions map. The list is reloaded in
 * onResume, so records added while the screen was in the background appear when it returns.
 * RecordAdapter reads the outer records field each time it is asked for a count or a row.
 */
package com.fw.gps.lhyk.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import db.SmsRecordStore;

import model.DeviceInfo;
import model.SmsRecord;

public class SMSDeviceRecords extends BaseActivity {
    private RecordAdapter adapter;
    /**
     * Maps a raw command string, such as "pwr1" or "SLP,", to its display text. Keys are matched
     * exactly, so "SLP" and "SLP," are separate entries, as are "sos," and "SOS".
     */
    private HashMap<String, String> descriptions;
    private DeviceInfo device;
    private ListView listView;
    /**
     * Raw list of SmsRecord objects, cast to SmsRecord when a row is drawn.
     */
    private List records;
    SmsRecordStore recordStore;

    /**
     * Resolves the resource when called and stores the text rather than the id. A second call with
     * the same command replaces the earlier text.
     */
    private void putDescription(int resId, String command) {
        descriptions.put(command, getResources().getString(resId));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.device_command_list);


        recordStore = new SmsRecordStore(this);

        /*
					返回
				 */
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        // The map is filled before the adapter is created, so every row that gets drawn can
        // already look up its text.
        this.descriptions = new HashMap<String, String>();
        putDescription(R.string.monitor_phone, "adm");
        putDescription(R.string.instruction_adm, "adm%@,");
        putDescription(R.string.instruction_sos, "sos,");
        putDescription(R.string.instruction_sos_cancel, "sos,,");
        putDescription(R.string.alarms_sos, "SOS");
        putDescription(R.string.query_instruction, "pwd");
        putDescription(R.string.arming_instruction, "111");
        putDescription(R.string.aisarming_command, "000");
        putDescription(R.string.shock_alarm_instruction_on, "666");
        putDescription(R.string.shock_alarm_instruction_off, "555");
        putDescription(R.string.apn_command, "apn");
        putDescription(R.string.gsm_geo_location_command_on, "auto1");
        putDescription(R.string.gsm_geo_location_command_off, "auto0");
        putDescription(R.string.instruction_pwr1, "pwr1");
        putDescription(R.string.instruction_pwr0, "pwr0");
        putDescription(R.string.active_upload_interval_command, "tim");
        putDescription(R.string.instruction_vib, "vib");
        putDescription(R.string.alarm_sos_description, "sos%@");
        putDescription(R.string.with_vibration_alarm_commnad, "move");
        putDescription(R.string.disable_vibration_alarm_command, "move0");
        putDescription(R.string.with_gps_speedalarm_command, "spd");
        putDescription(R.string.disable_gps_speedalarm_command, "spd0");
        putDescription(R.string.gprs_mode_command, "gprs");
        putDescription(R.string.with_the_power_rogramming_such_command,
                "123");
        putDescription(R.string.query_terminal_position_command, "where");
        putDescription(R.string.reset_terminal_instruction, "t");
        putDescription(R.string.not_positioning_alarm_command, "notn");
        putDescription(R.string.enable_fence, "stockade");
        putDescription(R.string.disable_fence, "nostockade");
        putDescription(R.string.password_change_instruction, "222");
        putDescription(R.string.injection_domain_name_commnad, "DOMAIN");
        putDescription(R.string.recovery_factory_setting, "RST");
        putDescription(R.string.formatted_the_flash_data, "format");
        putDescription(R.string.stay_out_alarm_command, "LAG");
        putDescription(R.string.restore_terminal_time_command, "time");
        putDescription(R.string.terminal_countdown_reboot_command, "SLP");
        putDescription(R.string.under_the_terminal_crash_detection_nested,
                "SLP,");
        putDescription(R.string.power_seizure_phone_alarm_command,
                "almcall");
        putDescription(R.string.setup_data_communications_model, "201");
        putDescription(R.string.setting_data_monitor_platform, "301");
        putDescription(R.string.query_status, "STATUS");
        putDescription(R.string.query_vehicle_parameter, "PARAM1");
        putDescription(R.string.query_other_parameter, "PARAM2");
        putDescription(R.string.setting_acc_upload_interval, "acclt");
        putDescription(R.string.instruction_acc_rt, "accrt");
        putDescription(R.string.information_system_on, "run");
        putDescription(R.string.simple_system_off, "stop");
        putDescription(R.string.initiative_under_the_over_speed_value,
                "accon");
        putDescription(R.string.initiative_falling_speed_value_alarm,
                "accoff");


        // The "device" extra is a precondition: onResume reads device.imei without a null check.
        device = ((DeviceInfo) getIntent().getSerializableExtra("device"));

        listView = ((ListView) findViewById(R.id.list));
        // An empty list here lets the adapter report 0 rows until onResume swaps in the stored
        // records.
        records = new ArrayList();


        adapter = new RecordAdapter(this);

        listView.setAdapter(adapter);
        // A cache colour hint of 0 (transparent) keeps the list from painting a solid colour
        // behind rows while scrolling.
        listView.setCacheColorHint(0);
        listView.setTextFilterEnabled(true);
    }


    protected void onResume() {
        super.onResume();
        // Replaces the list on every resume. The adapter reads the field directly, so it shows the
        // fresh records once notifyDataSetChanged is called.
        records = this.recordStore.getRecords(device.imei);
        adapter.notifyDataSetChanged();
    }


    private class RecordAdapter extends BaseAdapter {

        private Context mContext;

        public RecordAdapter(Context context) {
            mContext = context;
        }


        public int getCount() {
            return records.size();
        }

        /**
         * Returns the position itself, not the record. getView reads records directly instead of
         * going through getItem.
         */
        public Object getItem(int position) {
            return Integer.valueOf(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row when one is passed in and inflates device_command_item otherwise.
         * The message text comes from descriptions for the record's command, and the map lookup
         * gives null for a command that has no entry.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            RelativeLayout itemView = null;

            if (convertView == null) {
                itemView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.device_command_item, parent, false);
            } else {
                itemView = (RelativeLayout) convertView;
            }
            ((TextView)itemView.findViewById(R.id.message)).setText(descriptions.get(((SmsRecord) records.get(position)).command));
            ((TextView)itemView.findViewById(R.id.time)).setText(((SmsRecord) records.get(position)).time);

            return itemView;
        }

    }
}
