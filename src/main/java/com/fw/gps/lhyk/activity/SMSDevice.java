/*
 * Shows one device's commands by their text descriptions, prompts for a value when a command has a
 * placeholder, and then sends it. The command is sent either straight to the device's number or
 * through the phone's SMS app. Every send logs the command template under the device's IMEI.
 * COMMANDS and DESCRIPTIONS are parallel arrays, and a list position indexes both. The device
 * extra must be read in onCreate before any click can reach send().
 */
package com.fw.gps.lhyk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;

import db.SmsRecordStore;
import model.DeviceInfo;

/**
 * The SMS commands of one device (extra "device"), as SMSDeviceRecords describes them. A tap sends
 * the command: sendtype 0 through SmsManager to the device's mobile, 1 through the phone's SMS
 * app. Each command sent is recorded in SmsRecordStore; the records button lists them.
 */
public class SMSDevice extends BaseActivity {
    /** Command texts; "%@" is replaced by the value the user types. Same texts as SMSDeviceRecords. */
    private static final String[] COMMANDS = {"adm", "adm%@,", "sos,", "sos,,", "SOS", "pwd", "111",
            "000", "666", "555", "apn", "auto1", "auto0", "pwr1", "pwr0", "tim", "vib", "sos%@",
            "move", "move0", "spd", "spd0", "gprs", "123", "where", "t", "notn", "stockade",
            "nostockade", "222", "DOMAIN", "RST", "format", "LAG", "time", "SLP", "SLP,", "almcall",
            "201", "301", "STATUS", "PARAM1", "PARAM2", "acclt", "accrt", "run", "stop", "accon",
            "accoff"};
    /**
     * DESCRIPTIONS[i] describes COMMANDS[i]. A command is added by putting its text and its
     * description at the same index. The list is sized from COMMANDS, so a shorter DESCRIPTIONS
     * throws in onCreate.
     */
    private static final int[] DESCRIPTIONS = {R.string.monitor_phone, R.string.instruction_adm,
            R.string.instruction_sos, R.string.instruction_sos_cancel, R.string.alarms_sos,
            R.string.query_instruction, R.string.arming_instruction, R.string.aisarming_command,
            R.string.shock_alarm_instruction_on, R.string.shock_alarm_instruction_off,
            R.string.apn_command, R.string.gsm_geo_location_command_on,
            R.string.gsm_geo_location_command_off, R.string.instruction_pwr1,
            R.string.instruction_pwr0, R.string.active_upload_interval_command,
            R.string.instruction_vib, R.string.alarm_sos_description,
            R.string.with_vibration_alarm_commnad, R.string.disable_vibration_alarm_command,
            R.string.with_gps_speedalarm_command, R.string.disable_gps_speedalarm_command,
            R.string.gprs_mode_command, R.string.with_the_power_rogramming_such_command,
            R.string.query_terminal_position_command, R.string.reset_terminal_instruction,
            R.string.not_positioning_alarm_command, R.string.enable_fence, R.string.disable_fence,
            R.string.password_change_instruction, R.string.injection_domain_name_commnad,
            R.string.recovery_factory_setting, R.string.formatted_the_flash_data,
            R.string.stay_out_alarm_command, R.string.restore_terminal_time_command,
            R.string.terminal_countdown_reboot_command,
            R.string.under_the_terminal_crash_detection_nested,
            R.string.power_seizure_phone_alarm_command, R.string.setup_data_communications_model,
            R.string.setting_data_monitor_platform, R.string.query_status,
            R.string.query_vehicle_parameter, R.string.query_other_parameter,
            R.string.setting_acc_upload_interval, R.string.instruction_acc_rt,
            R.string.information_system_on, R.string.simple_system_off,
            R.string.initiative_under_the_over_speed_value,
            R.string.initiative_falling_speed_value_alarm};

    /**
     * A deserialized copy of the caller's device. Its sendtype picks the send route, and its imei
     * keys the records.
     */
    private DeviceInfo device;
    private SmsRecordStore recordStore;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sms_device);

        recordStore = new SmsRecordStore(this);
        // The extra is required: without it device is null and the title line throws.
        device = (DeviceInfo) getIntent().getSerializableExtra("device");
        ((TextView) findViewById(R.id.title)).setText(device.name);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.records).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SMSDevice.this, SMSDeviceRecords.class);
                intent.putExtra("device", device);
                startActivity(intent);
            }
        });

        // Built in COMMANDS order, so the row a user taps has the same index as the command it
        // describes.
        String[] names = new String[COMMANDS.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = getResources().getString(DESCRIPTIONS[i]);
        }
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: position 0, "adm", is sent at once, while position 1, "adm%@,", first
                // asks for a value.
                final String command = COMMANDS[position];
                if (command.indexOf("%@") < 0) {
                    send(command, command);
                    return;
                }
                final EditText valueField = new EditText(SMSDevice.this);
                new AlertDialog.Builder(SMSDevice.this)
                        .setTitle(DESCRIPTIONS[position])
                        .setView(valueField)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Every "%@" is replaced by the trimmed input, so typing " 123 "
                                // turns "adm%@," into "adm123,". An empty input sends "adm,". The
                                // template, not the filled text, is what gets recorded.
                                send(command, command.replace("%@", valueField.getText().toString().trim()));
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });
    }

    /** Sends text to the device and records command, the entry SMSDeviceRecords describes. */
    private void send(String command, String text) {
        // Any sendtype other than 0 takes the SMS-app route.
        if (device.sendtype == 0) {
            // Sending needs the SMS permission; once it is granted the user taps again.
            if (checkSelfPermission(android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.SEND_SMS}, 1);
                // Nothing is sent or recorded on this tap. The user has to tap the command again
                // once permission is granted.
                return;
            }
            // No sent or delivery intents are passed, so the toast only confirms that the message
            // was handed to the system.
            SmsManager.getDefault().sendTextMessage(device.mobile, null, text, null, null);
            Toast.makeText(this, R.string.sms_command_sent, Toast.LENGTH_SHORT).show();
        } else {
            // Opens the SMS app with the number and the body filled in. The record below is
            // written whether or not the user then sends it.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + device.mobile));
            intent.putExtra("sms_body", text);
            startActivity(intent);
        }
        // Both routes reach this line, while the permission branch returns before it.
        recordStore.addRecord(device.imei, command);
    }
}
