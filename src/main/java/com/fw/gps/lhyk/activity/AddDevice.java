/*
 * Screen for binding a device to the logged-in user by IMEI, with a name and a password. The IMEI
 * is typed in or filled from a QR scan started with request code 1. Submit sends an AddDevice call
 * and maps the returned state to a message. On success, a screen opened from the device list just
 * returns RESULT_OK to it. Otherwise fetchDeviceList reloads every device into the Application,
 * picks a selected device in AppSettings and opens Main, so AddDevice works as an entry step
 * before Main.
 */
package com.fw.gps.lhyk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceClient;
import com.fw.zxinglib.CaptureActivity;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 激活添加设备的activity, 通过设备的IMEI号和用户名更改设备名,通过IMEI号设置设备的密码，通过IMEI号跟用户绑定在一起，
 * 激活设备的方式有：手工输入IMEI激活和扫描二维码
 */
public class AddDevice extends BaseActivity implements View.OnClickListener {

    private EditText nameEdit;
    private EditText passwordEdit;
    private EditText imeiEdit;

    private Button submitButton;

    /**
     * Read from the "fromList" extra, false by default; it decides whether success ends with
     * setResult or with a device reload and a jump to Main.
     */
    private boolean fromList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must run before setContentView, or requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.add_device);

        fromList = getIntent().getBooleanExtra("fromList", false);

        nameEdit = (EditText) findViewById(R.id.name);
        passwordEdit = (EditText) findViewById(R.id.password);
        imeiEdit = (EditText) findViewById(R.id.imei);

        submitButton = (Button) findViewById(R.id.button_submit);
        submitButton.setOnClickListener(this);

        findViewById(R.id.backbutton).setOnClickListener(this);
        findViewById(R.id.scanqrbutton).setOnClickListener(this);

    }

    /**
     * 通过设备的IMEI号和用户名更改设备名,通过IMEI号设置设备的密码，通过IMEI号跟用户绑定在一起，激活设备的方式有：手工输入IMEI激活和扫描二维码
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backbutton) {
            // 返回
            setResult(RESULT_CANCELED);
            finish();

        } else if (id == R.id.scanqrbutton) {
            // 通过二维码激活设备    进入到二维码扫描页面
            startActivityForResult(new Intent(this, CaptureActivity.class), 1);

        } else if (id == R.id.button_submit) {
            // Only password and IMEI are required; an empty name is sent as "".
            if (passwordEdit.getText().toString().length() == 0) {
                Toast.makeText(this, R.string.invalid_password, Toast.LENGTH_LONG).show();
                return;
            }

            if (imeiEdit.getText().toString().length() == 0) {
                Toast.makeText(this, R.string.invalid_imei, Toast.LENGTH_LONG).show();
                return;
            }


            // The reply comes back through the listener added below, so nothing after
            // requestWithCallback can rely on its result.
            WebServiceClient client = new WebServiceClient(this, 0, true, "AddDevice");
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("UserID", AppSettings.getInstance(this).getUserId());
            params.put("IMEI", imeiEdit.getText().toString());
            params.put("DeviceName", nameEdit.getText().toString());
            params.put("DevicePass", passwordEdit.getText().toString());

            client.addListener(new WebServiceClient.ResponseListener() {
                @Override
                public void onResponse(String method, int id, String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        int status = json.getInt("state");
                        // State 0 means the bind succeeded. The listed nonzero codes each get
                        // their own message, and any other code gets the generic failure text.
                        if (status == 0) {
                            Toast.makeText(AddDevice.this, R.string.success_add_device, Toast.LENGTH_LONG).show();
                            // 如果从设备列表添加，直接返回设备列表
                            if (fromList) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                fetchDeviceList();
                            }

                        } else if (status == 1002) {
                            Toast.makeText(AddDevice.this, R.string.length_err, Toast.LENGTH_LONG).show();
                        } else if (status == 5001) {
                            Toast.makeText(AddDevice.this, R.string.device_not_bing, Toast.LENGTH_LONG).show();
                        } else if (status == 5002) {
                            Toast.makeText(AddDevice.this, R.string.device_not_exist, Toast.LENGTH_LONG).show();
                        } else if (status == 5003) {
                            Toast.makeText(AddDevice.this, R.string.invalid_device, Toast.LENGTH_LONG).show();
                        } else if (status == 5004) {
                            Toast.makeText(AddDevice.this, R.string.device_already_exist, Toast.LENGTH_LONG).show();
                        } else if (status == 5006) {
                            Toast.makeText(AddDevice.this, R.string.device_deleted, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(AddDevice.this, R.string.failed_add_device, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            client.requestWithCallback(params);
        }
    }

    /**
     * Loads the user's whole device list and fixes which device is selected before opening Main.
     */
    private void fetchDeviceList() {
        WebServiceClient client = new WebServiceClient(this, 1, true, "GetDeviceList");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ID", AppSettings.getInstance(this).getUserId());
        // Asks for page 1 with 10000 items per page so that, in practice, the whole list comes
        // back in one reply.
        params.put("PageNo", 1);
        params.put("PageCount", 10000);
        params.put("TypeID", 0);
        params.put("IsAll", true);
        Locale locale = getResources().getConfiguration().locale;
        params.put("Language", locale.getLanguage());

        client.addListener(new WebServiceClient.ResponseListener() {
            @Override
            public void onResponse(String method, int id, String response) {
                try {
                    final JSONObject json = new JSONObject(response);
                    int status = json.getInt("state");
                    if (status == 0) {
                        Application myApp = (Application) getApplication();
                        // Stores both the parsed "arr" array and the raw reply in the Application;
                        // the loops below read them back through Application.getArray().
                        myApp.setArray(json.getJSONArray("arr"), response);

                        // The old selection is saved, then cleared to 0. It is only restored if
                        // its id is still in the new list, along with its name and command.
                        int previousDeviceId = AppSettings.getInstance(AddDevice.this).getSelectedDevice();
                        AppSettings.getInstance(AddDevice.this).setSelectedDevice(0);
                        for (int i = 0; i < Application.getArray().length(); i++) {
                            JSONObject object = Application.getArray().getJSONObject(i);
                            if (previousDeviceId == object.getInt("id")) {
                                AppSettings.getInstance(AddDevice.this).setSelectedDevice(object.getInt("id"));
                                AppSettings.getInstance(AddDevice.this).setSelectedDeviceName(object.getString("name"));
                                AppSettings.getInstance(AddDevice.this).setCommand(object.getString("sendCommand"));
                                break;
                            }
                        }

                        // If the old device is gone, the first entry is chosen. With an empty list
                        // the selection stays 0, and Main still opens.
                        if (AppSettings.getInstance(AddDevice.this).getSelectedDevice() == 0 && Application.getArray().length() > 0) {
                            JSONObject object = Application.getArray().getJSONObject(0);
                            AppSettings.getInstance(AddDevice.this).setSelectedDevice(object.getInt("id"));
                            AppSettings.getInstance(AddDevice.this).setSelectedDeviceName(object.getString("name"));
                            AppSettings.getInstance(AddDevice.this).setCommand(object.getString("sendCommand"));
                        }

                        Intent intent = new Intent();
                        intent.setClass(AddDevice.this, Main.class);
                        startActivity(intent);
                        finish();
                    } else if (status == 2002) {
                        Toast.makeText(AddDevice.this, R.string.no_device_found, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(AddDevice.this, R.string.invalid_operation, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        client.requestWithCallback(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a finished scan for request code 1 counts. A cancelled scan leaves the typed IMEI
        // alone, and the scanned text replaces the field as it is.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("result");

            imeiEdit.setText(scanResult);
        }
    }

}
