/*
 * Form for adding or editing a device kept in the local DeviceStore. When the launching intent
 * carries a "device" extra, the form is prefilled and the IMEI is locked; saving then updates that
 * record and returns it as the activity result. Without the extra, saving inserts a new record,
 * after rejecting an IMEI that is already stored. Every saved device gets type 5. The type spinner
 * is hidden but preset, so its check passes.
 */
package com.fw.gps.lhyk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import db.DeviceStore;
import model.DeviceInfo;

public class SMSDeviceAdd extends BaseActivity {
    Spinner deviceTypeSpinner;
    DeviceInfo deviceInfo;
    DeviceStore deviceStore;
    EditText imeiField;
    EditText mobileField;
    EditText nameField;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.device_add);

        deviceStore = new DeviceStore(this);


        // 返回
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        // The save handler reads fields that are bound further down in onCreate. This works
        // because a click can only be handled after onCreate has returned.
        this.findViewById(R.id.btn2)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Required fields are checked in the order name, IMEI, mobile, then device
                        // type, each after trimming. The first empty one shows its prompt and
                        // stops the save.
                        if (nameField.getText().toString().trim().length() == 0) {
                            Toast.makeText(SMSDeviceAdd.this,
                                    R.string.prompt_name, 3000)
                                    .show();
                            return;
                        }
                        if (imeiField.getText().toString().trim().length() == 0) {
                            Toast.makeText(SMSDeviceAdd.this,
                                    R.string.prompt_imei_register,
                                    3000).show();
                            return;
                        }
                        if (mobileField.getText().toString().trim().length() == 0) {
                            Toast.makeText(SMSDeviceAdd.this,
                                    R.string.prompt_sms, 3000)
                                    .show();
                            return;
                        }
                        // Position 0 is the placeholder entry in deviceTypes, so it counts as no
                        // type chosen.
                        if (deviceTypeSpinner.getSelectedItemPosition() == 0) {
                            Toast.makeText(SMSDeviceAdd.this,
                                    R.string.prompt_select_device_type,
                                    3000).show();
                            return;
                        }

                        // The duplicate-IMEI check runs only for a new device. In edit mode the
                        // IMEI field is disabled and keeps the stored value.
                        if (deviceInfo == null) {
                            if (deviceStore.containsImei(imeiField
                                    .getText().toString().trim())) {
                                Toast.makeText(SMSDeviceAdd.this,
                                        R.string.exist_imei,
                                        3000).show();
                                return;
                            }
                        }

                        if (deviceInfo == null) {
                            // The new record is wrapped in a one-element list for addDevices. No
                            // result is set in this branch, so a caller that asked for one gets
                            // RESULT_CANCELED.
                            DeviceInfo device = new DeviceInfo(nameField
                                    .getText().toString().trim(), imeiField
                                    .getText().toString().trim(), mobileField
                                    .getText().toString().trim(), 5);
                            List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
                            devices.add(device);
                            deviceStore.addDevices(devices);
                        } else {
                            // Edit mode changes the name, mobile and type on the object received
                            // in the intent, leaving its IMEI as it was. It then passes that same
                            // object back with RESULT_OK.
                            deviceInfo.name = nameField.getText().toString()
                                    .trim();
                            deviceInfo.mobile = mobileField.getText()
                                    .toString().trim();
                            deviceInfo.devicetype = 5;
                            deviceStore.updateDevice(deviceInfo);

                            Intent intent = new Intent();
                            intent.putExtra("device", deviceInfo);
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    }
                });


        nameField = ((EditText) findViewById(R.id.name));
        imeiField = ((EditText) findViewById(R.id.imei));
        mobileField = ((EditText) findViewById(R.id.mobile));
        deviceTypeSpinner = (Spinner) findViewById(R.id.device_type);

        deviceTypeSpinner.setVisibility(View.GONE);

        // Index 0 is the placeholder and index 5 is the type that every save stores. Stored
        // devicetype values are used directly as positions in this array.
        String[] deviceTypes = new String[6];
        deviceTypes[0] = getResources().getString(R.string.select);
        deviceTypes[1] = getResources().getString(R.string.combin);
        deviceTypes[2] = getResources().getString(R.string.model1);
        deviceTypes[3] = "OBD";
        deviceTypes[4] = getResources().getString(R.string.idlebox);
        deviceTypes[5] = "WINNES";

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                deviceTypes);

        deviceTypeSpinner.setAdapter(adapter);
        // The spinner is hidden and new devices are stored with type 5, so it starts on type 5
        // and the type check passes when adding.
        deviceTypeSpinner.setSelection(5);
        // A "device" extra switches the screen to edit mode. Without it, deviceInfo stays null,
        // which the save handler reads as add mode.
        deviceInfo = (DeviceInfo) getIntent().getSerializableExtra(
                "device");

        if (deviceInfo != null) {
            ((TextView) findViewById(R.id.title))
                    .setText(getResources().getString(R.string.edit_device));
            nameField.setText(deviceInfo.name);
            imeiField.setText(deviceInfo.imei);
            imeiField.setEnabled(false);
            mobileField.setText(deviceInfo.mobile);
            // The stored devicetype is used as the spinner position, replacing the preset 5.
            deviceTypeSpinner.setSelection(deviceInfo.devicetype);
        }
    }
}
