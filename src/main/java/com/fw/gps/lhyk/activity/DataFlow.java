/*
 * Shows live OBD readings for the selected device: two animated gauges for engine speed and
 * vehicle speed, plus text rows for voltage, temperatures, pressures, VIN, mileage and fuel level.
 * fetchObdData sends a GetOBDData request, and the reply comes back through onResponse, which
 * fills the views. onCreate does the first load. After that, a background thread posts one message
 * per second while the screen is resumed, and refreshHandler counts these ticks down to trigger
 * the next fetch. The unit setting (0 for kilometres, anything else for miles) picks the labels
 * and conversions in onCreate and onResponse alike.
 */
package com.fw.gps.lhyk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.lhyk.widget.CircleBar;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.UnitConverter;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResponseListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DataFlow extends BaseActivity implements View.OnClickListener, ResponseListener {
    /**
     * Tags this screen's requests, so onResponse ignores replies carrying any other code.
     */
    final int obdRequestCode = 1;

    CircleBar rpmGauge;
    CircleBar speedGauge;

    TextView voltageText;
    TextView engineLoadText;
    TextView coolantTempText;
    TextView fuelRateText;
    TextView intakeTempText;
    TextView airFlowText;

    TextView intakePressureText;
    TextView throttleText;

    TextView fuelPressureText;
    TextView vinText;

    TextView totalMileageText;
    TextView tripMileageText;
    TextView fuelLevelText;

    TextView statusText;

    private LinearLayout tripLayout;
    private LinearLayout fuelLayout;

    /**
     * The latest raw strings from the server. They persist between responses, so the "state"
     * branch can reuse vin and check the previous tripMileage and fuelLevel.
     */
    String engineSpeed;
    String vehicleSpeed;

    String voltage;
    String engineLoad;
    String coolantTemp;
    String fuelRate;
    String intakeTemp;

    String airFlow;
    String intakePressure;
    String throttlePosition;
    String fuelPressure;

    String vin;
    String totalMileage;
    String tripMileage;
    String fuelLevel;

    /**
     * The number of one-second ticks between automatic fetches.
     */
    private int refreshInterval = 15;

    /**
     * Shared between onResume, which primes it, and refreshHandler, which decrements and resets
     * it. Both run on the main thread, so they do not interleave.
     */
    private int refreshCountdown = refreshInterval;
    private Thread refreshThread = null;
    // Ticked once per second; reloads the OBD data whenever the countdown runs out
    private Handler refreshHandler = new Handler() {
        public void handleMessage(Message message) {
            try {
                super.handleMessage(message);
                refreshCountdown--;
                if (refreshCountdown <= 0) {
                    // After a fetch the countdown resets to refreshInterval, so another fetch
                    // follows about 15 ticks later.
                    fetchObdData();
                    refreshCountdown = refreshInterval;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_back) {
            finish();
        }
    }

    @Override
    public void onResponse(String methodName, int requestCode, String results) {
        if (requestCode == obdRequestCode) {
            try {
                // This literal is handled as a no-data reply: the method returns early and every
                // view keeps its current value.
                if (results.equals("waring_internet_error")) {
                    return;
                }
                JSONObject jObj = new JSONObject(results);
                // A reply containing a "state" key is handled as having no readings. A toast is
                // shown, the gauges animate to zero and each text row is set to a zero value with
                // its unit.
                if (jObj.has("state")) {
                    Toast.makeText(DataFlow.this, R.string.waring_dtc_clear, Toast.LENGTH_LONG).show();
                    rpmGauge.animateTo(0, 1500);
                    speedGauge.animateTo(0, 1500);
                    voltageText.setText("0V");
                    engineLoadText.setText("0%");
                    coolantTempText.setText("0℃");
                    fuelRateText.setText("0L/H");
                    intakeTempText.setText("0℃");
                    airFlowText.setText("0g/s");
                    intakePressureText.setText("0kpa");
                    throttleText.setText("0%");
                    fuelPressureText.setText("0kpa");
                    // The VIN is not cleared; it keeps the value from the last successful reply,
                    // or stays null if no reply has come yet.
                    vinText.setText(vin);
                    if (AppSettings.getInstance(DataFlow.this).getVelocityUnit() == 0)
                        totalMileageText.setText("0km");
                    else
                        totalMileageText.setText("0" + getResources().getString(R.string.miles));

                    // Once hidden, the trip and fuel rows are never shown again by this screen,
                    // even if later values are non-zero. Before any load they stay shown.
                    if (tripMileage != null && Integer.parseInt(tripMileage) == 0) {
                        tripLayout.setVisibility(View.GONE);
                    }
                    if (AppSettings.getInstance(DataFlow.this).getVelocityUnit() == 0)
                        tripMileageText.setText("0km");
                    else
                        tripMileageText.setText("0" + getResources().getString(R.string.miles));

                    if (fuelLevel != null && Integer.parseInt(fuelLevel) == 0) {
                        fuelLayout.setVisibility(View.GONE);
                    }
                    fuelLevelText.setText("0%");
                } else {
                    // getString throws JSONException for any missing key. The catch below then
                    // ends the update, so the fields already read keep their new values while no
                    // view changes.
                    engineSpeed = jObj.getString("fdjzs");
                    vehicleSpeed = jObj.getString("cs");
                    voltage = jObj.getString("dpdy");
                    engineLoad = jObj.getString("fdjfh");
                    coolantTemp = jObj.getString("lqywd");
                    fuelRate = jObj.getString("sjyh");
                    intakeTemp = jObj.getString("jqwd");
                    airFlow = jObj.getString("kqll");
                    intakePressure = jObj.getString("jqgjdyl");
                    throttlePosition = jObj.getString("jqmwz");
                    fuelPressure = jObj.getString("ryyljl");
                    vin = jObj.getString("vin");
                    totalMileage = jObj.getString("zlc");
                    tripMileage = jObj.getString("xhlc");
                    fuelLevel = jObj.getString("yl");
                    // Float.valueOf throws NumberFormatException on text that is not numeric; that
                    // case is caught below as well.
                    rpmGauge.animateTo(Float.valueOf(engineSpeed), 1500);

                    // With a miles setting, the speed is converted to text by UnitConverter and
                    // parsed back to a float for the gauge. The mileage rows below follow the same
                    // conversion, with the localized miles suffix added.
                    if (AppSettings.getInstance(DataFlow.this).getVelocityUnit() == 0)
                        speedGauge.animateTo(Float.valueOf(vehicleSpeed), 1500);
                    else
                        speedGauge.animateTo(Float.valueOf(UnitConverter.toMilesText(Double.parseDouble(vehicleSpeed))), 1500);

                    voltageText.setText(voltage + "V");
                    engineLoadText.setText(engineLoad + "%");
                    coolantTempText.setText(coolantTemp + "℃");
                    fuelRateText.setText(fuelRate + "L/H");
                    intakeTempText.setText(intakeTemp + "℃");
                    airFlowText.setText(airFlow + "g/s");
                    intakePressureText.setText(intakePressure + "kpa");

                    throttleText.setText(throttlePosition + "%");
                    fuelPressureText.setText(fuelPressure + "kpa");
                    vinText.setText(vin);
                    if (AppSettings.getInstance(DataFlow.this).getVelocityUnit() == 0) {
                        totalMileageText.setText(totalMileage + "km");
                        tripMileageText.setText(tripMileage + "km");
                    } else {
                        totalMileageText
                                .setText(UnitConverter.toMilesText(Double.parseDouble(totalMileage))
                                        + getResources().getString(R.string.miles));
                        tripMileageText
                                .setText(UnitConverter.toMilesText(Double.parseDouble(tripMileage))
                                        + getResources().getString(R.string.miles));
                    }

                    // Integer.parseInt accepts only whole numbers, so a value such as "12.5"
                    // throws. The catch then ends the update here, and the fuel row below is not
                    // refreshed.
                    if (Integer.parseInt(tripMileage) == 0) {
                        tripLayout.setVisibility(View.GONE);
                    }

                    if (Integer.parseInt(fuelLevel) == 0) {
                        fuelLayout.setVisibility(View.GONE);
                    }
                    // The fuel text is set even when its row has just been hidden.
                    fuelLevelText.setText(fuelLevel + "%");
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The request runs asynchronously; its result is delivered through onResponse, which is
     * registered here as the listener before the call is made.
     */
    void fetchObdData() {
        WebServiceClient client;
        client = new WebServiceClient(this, obdRequestCode, true, false, "GetOBDData");

        HashMap paras = new HashMap();
        // The only parameter sent is the device currently selected in the shared settings.
        paras.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());

        client.addListener(DataFlow.this);
        client.requestWithCallback(paras);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature is called after super.onCreate but before setContentView, which is
        // the order Android requires for window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.obd_data_flow);

        findViewById(R.id.button_back).setOnClickListener(this);
        rpmGauge = (CircleBar) findViewById(R.id.rpmGauge);
        speedGauge = (CircleBar) findViewById(R.id.speedGauge);

        voltageText = (TextView) findViewById(R.id.voltageText);
        engineLoadText = (TextView) findViewById(R.id.engineLoadText);
        coolantTempText = (TextView) findViewById(R.id.coolantTempText);
        fuelRateText = (TextView) findViewById(R.id.fuelRateText);
        intakeTempText = (TextView) findViewById(R.id.intakeTempText);
        airFlowText = (TextView) findViewById(R.id.airFlowText);

        intakePressureText = (TextView) findViewById(R.id.intakePressureText);
        throttleText = (TextView) findViewById(R.id.throttleText);

        fuelPressureText = (TextView) findViewById(R.id.fuelPressureText);
        vinText = (TextView) findViewById(R.id.vinText);

        totalMileageText = (TextView) findViewById(R.id.totalMileageText);
        tripMileageText = (TextView) findViewById(R.id.tripMileageText);
        fuelLevelText = (TextView) findViewById(R.id.fuelLevelText);

        tripLayout = (LinearLayout) findViewById(R.id.tripLayout);
        fuelLayout = (LinearLayout) findViewById(R.id.fuelLayout);

        statusText = (TextView) findViewById(R.id.statusText);

        // Scale limits and colours for the gauges; with a miles setting the speed gauge keeps the
        // same 400 maximum.
        rpmGauge.setMaxNum(8000);
        rpmGauge.setThemeColor(61, 185, 216);
        rpmGauge.setUnitB("RPM");

        speedGauge.setMaxNum(400);
        speedGauge.setThemeColor(248, 112, 26);
        // Before any data arrives, the mileage rows show only their unit so that the layout is
        // filled in.
        if (AppSettings.getInstance(DataFlow.this).getVelocityUnit() == 0) {
            speedGauge.setUnitB(getResources().getString(R.string.speed_unit_kmph));
            totalMileageText.setText("km");
            tripMileageText.setText("km");
        } else {
            speedGauge.setUnitB(getResources().getString(R.string.speed_unit_mph));
            totalMileageText.setText(getResources().getString(R.string.miles));
            tripMileageText.setText(getResources().getString(R.string.miles));
        }

        // Loads the data once right away; onResume will load it again straight after.
        fetchObdData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Interrupting the thread breaks its sleep, and the loop ends through the
        // InterruptedException. Ticks already posted to the handler may still be delivered.
        if (refreshThread != null) {
            refreshThread.interrupt();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Priming the countdown to 1 makes the message sent next fetch at once: 1 drops to 0,
        // triggers the fetch, and resets to 15. The thread's first tick then brings it to 14, so
        // the next fetch comes about 14 seconds later.
        refreshCountdown = 1;
        refreshHandler.sendEmptyMessage(0);
        // A new thread starts on every resume, and onPause stops the previous one, so only one
        // ticker runs at a time.
        refreshThread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        refreshHandler.sendEmptyMessage(0);
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        refreshThread.start();
    }
}
