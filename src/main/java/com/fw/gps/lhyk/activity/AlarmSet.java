/*
 * Screen for the account's alarm filters and the local alert options. It loads both from
 * AppSettings, sends them to the SetWarn service and saves them again once the server accepts.
 * Both the saved alarmset2 and the WarnStr sent are 13 values of "1" or "0" joined by "-".
 * Positions 0–2 are master, sound and vibration alert; positions 3–12 are overspeed, acc, fatigue,
 * move, park, low voltage, sos, vibration, fence and pulse. onCheckedChanged keeps the sound and
 * vibration options unchecked and disabled while the master switch is off.
 */
package com.fw.gps.lhyk.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSet extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener, WebServiceClient.ResponseListener {

    
    /**
     * The ten boxes below each map to one fixed position, 3 to 12, in the dash-separated alarm
     * string.
     */
    CheckBox vibrationBox;
    CheckBox accBox;
    CheckBox overspeedBox;
    CheckBox fatigueBox;
    CheckBox lowVoltageBox;
    CheckBox moveBox;
    CheckBox parkBox;
    CheckBox sosBox;
    CheckBox fenceBox;
    CheckBox pulseBox;
    

    /**
     * These three are device-local alert options at positions 0–2 of the string, also kept as
     * separate AppSettings flags.
     */
    CheckBox alarmMasterBox;
    CheckBox alertSoundBox;
    CheckBox alertVibrationBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.alarm_set);

        findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSettings();
            }
        });

        vibrationBox = (CheckBox) findViewById(R.id.ve);
        accBox = (CheckBox) findViewById(R.id.dou);
        overspeedBox = (CheckBox) findViewById(R.id.yu);
        fatigueBox = (CheckBox) findViewById(R.id.fa);
        lowVoltageBox = (CheckBox) findViewById(R.id.lv);
        moveBox = (CheckBox) findViewById(R.id.yi);
        parkBox = (CheckBox) findViewById(R.id.tin);
        sosBox = (CheckBox) findViewById(R.id.sos);
        fenceBox = (CheckBox) findViewById(R.id.fence);
        pulseBox = (CheckBox) findViewById(R.id.pulse);



        String alarmSet = AppSettings.getInstance(this).getAlarmset2();
        // Split on "-", so "1-1-0-1-0-0-0-0-0-0-1-0-0" checks overspeed (index 3) and vibration
        // (index 10).
        String[] alarm = alarmSet.split("-");
        // A saved string that is too short or not numeric throws partway through. The exception is
        // caught, so boxes set before the failing index keep their values and the rest stay
        // unchecked.
        try {
            overspeedBox.setChecked(Integer.parseInt(alarm[3]) == 1);
            accBox.setChecked(Integer.parseInt(alarm[4]) == 1);
            fatigueBox.setChecked(Integer.parseInt(alarm[5]) == 1);
            moveBox.setChecked(Integer.parseInt(alarm[6]) == 1);
            parkBox.setChecked(Integer.parseInt(alarm[7]) == 1);
            lowVoltageBox.setChecked(Integer.parseInt(alarm[8]) == 1);
            sosBox.setChecked(Integer.parseInt(alarm[9]) == 1);
            vibrationBox.setChecked(Integer.parseInt(alarm[10]) == 1);
            vibrationBox.setChecked(Integer.parseInt(alarm[10]) == 1);
            vibrationBox.setChecked(Integer.parseInt(alarm[10]) == 1);
            fenceBox.setChecked(Integer.parseInt(alarm[11]) == 1);
            pulseBox.setChecked(Integer.parseInt(alarm[12]) == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }



        alarmMasterBox = (CheckBox) findViewById(R.id.master);
        alertSoundBox = (CheckBox) findViewById(R.id.sound);
        alertVibrationBox = (CheckBox) findViewById(R.id.vibration);

        // The master, sound and vibration alert boxes are loaded from their own AppSettings flags,
        // not from positions 0–2 of the string.
        alarmMasterBox.setChecked(AppSettings.getInstance(this).isAlarmAlert());

        alertSoundBox.setChecked(AppSettings.getInstance(this).isAlertSound());
        alertVibrationBox.setChecked(AppSettings.getInstance(this).isAlertVibration());

        // Applies the same rule as onCheckedChanged at start-up, before the listeners are attached
        // below, so loading does not fire them.
        if (!alarmMasterBox.isChecked()) {
            alertSoundBox.setChecked(false);
            alertVibrationBox.setChecked(false);
            alertSoundBox.setEnabled(false);
            alertVibrationBox.setEnabled(false);
        }

        alarmMasterBox.setOnCheckedChangeListener(this);
        alertSoundBox.setOnCheckedChangeListener(this);
        alertVibrationBox.setOnCheckedChangeListener(this);
    }

    private void submitSettings() {
        WebServiceClient client = new WebServiceClient(this, 1,
                (String) getResources().getText(R.string.please_wait), "SetWarn");
        HashMap<String, Object> params = new HashMap<String, Object>();

        // Login type 0 sends the user id; any other type sends the selected device id. Either way
        // the type itself goes as TypeID.
        if (AppSettings.getInstance(this).getLoginType() == 0) {
            params.put("ID", AppSettings.getInstance(this).getUserId());
        } else {
            params.put("ID", AppSettings.getInstance(this).getSelectedDevice());
        }
        params.put("TypeID", AppSettings.getInstance(this).getLoginType());

        // Builds the same order that onCreate reads back: positions 0–2 from the alert boxes, 3–12
        // from the alarm boxes.
        params.put("WarnStr", (alarmMasterBox.isChecked() ? "1" : "0")
                + "-" + (alertSoundBox.isChecked() ? "1" : "0")
                + "-" + (alertVibrationBox.isChecked() ? "1" : "0")
                + "-" + (overspeedBox.isChecked() ? "1" : "0")
                + "-" + (accBox.isChecked() ? "1" : "0")
                + "-" + (fatigueBox.isChecked() ? "1" : "0")
                + "-" + (moveBox.isChecked() ? "1" : "0")
                + "-" + (parkBox.isChecked() ? "1" : "0")
                + "-" + (lowVoltageBox.isChecked() ? "1" : "0")
                + "-" + (sosBox.isChecked() ? "1" : "0")
                + "-" + (vibrationBox.isChecked() ? "1" : "0")
                + "-" + (fenceBox.isChecked() ? "1" : "0")
                + "-" + (pulseBox.isChecked() ? "1" : "0"));

        client.addListener(this);
        client.requestWithCallback(params);
    }

    @Override
    public void onResponse(String method, int id, String response) {
        try {
            JSONObject json = new JSONObject(response);
            int state = json.getInt("state");

            // Settings are stored only after state 0. They are rebuilt from the boxes as they are
            // when the reply arrives, in the same order as WarnStr.
            if (state == 0) {
                AppSettings.getInstance(AlarmSet.this).setAlarmset2(
                        (alarmMasterBox.isChecked() ? "1" : "0") +
                                "-" + (alertSoundBox.isChecked() ? "1" : "0") +
                                "-" + (alertVibrationBox.isChecked() ? "1" : "0") +
                                "-" + (overspeedBox.isChecked() ? "1" : "0") +
                                "-" + (accBox.isChecked() ? "1" : "0") +
                                "-" + (fatigueBox.isChecked() ? "1" : "0") +
                                "-" + (moveBox.isChecked() ? "1" : "0") +
                                "-" + (parkBox.isChecked() ? "1" : "0") +
                                "-" + (lowVoltageBox.isChecked() ? "1" : "0") +
                                "-" + (sosBox.isChecked() ? "1" : "0") +
                                "-" + (vibrationBox.isChecked() ? "1" : "0") +
                                "-" + (fenceBox.isChecked() ? "1" : "0") +
                                "-" + (pulseBox.isChecked() ? "1" : "0"));

                // A four-character string in which a checked box gives "0": vibration checked and
                // acc unchecked gives "0111". The last two characters are always "11".
                AppSettings.getInstance(AlarmSet.this).setAlarmset(
                        (vibrationBox.isChecked() ? "0" : "1") +
                                (accBox.isChecked() ? "0" : "1") + "11");

                AppSettings.getInstance(AlarmSet.this).setAlarmAlert(alarmMasterBox.isChecked());
                AppSettings.getInstance(AlarmSet.this).setAlertSound(alertSoundBox.isChecked());
                AppSettings.getInstance(AlarmSet.this).setAlertVibration(alertVibrationBox.isChecked());

                Toast.makeText(AlarmSet.this, R.string.success_submit_settings, 3000).show();
            } else {
                Toast.makeText(AlarmSet.this,
                        R.string.invalid_operation, 3000).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!alarmMasterBox.isChecked()) {
            alertSoundBox.setChecked(false);
            alertVibrationBox.setChecked(false);
            alertSoundBox.setEnabled(false);
            alertVibrationBox.setEnabled(false);
        } else {
            alertSoundBox.setEnabled(true);
            alertVibrationBox.setEnabled(true);
        }
    }
}
