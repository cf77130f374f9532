/*
 * Shows an OBD dashboard for the selected device: a speed needle, speed and rpm text, and four
 * ring gauges for battery voltage, engine load, coolant temperature and fuel. requestOBDIndex asks
 * the web service for readings, and onResponse parses the JSON reply and animates the views found
 * in onCreate. While the screen is resumed, a background thread posts one message per second to
 * handler. The handler counts down from refreshInterval and sends a new request when the count
 * reaches zero. onPause interrupts that thread, and onResume starts a fresh one.
 */
package com.fw.gps.lhyk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.lhyk.widget.CircleBar;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.UnitConverter;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InstrumentDisplay extends BaseActivity implements View.OnClickListener, WebServiceClient.ResponseListener {

    ImageView needle;
    TextView rpmText;
    TextView speedText;

    /**
     * Ring gauges; each gets its colour and unit label in onCreate, and its maximum and value in
     * onResponse.
     */
    CircleBar voltageBar,loadBar,tempBar,fuelBar;

    private TextView countdownText;
    private TextView titleText;

    /**
     * Last reading strings from the service, kept as text and parsed to numbers only where a view
     * needs them.
     */
    String rpm;
    String speed;
    String voltage;
    String engineLoad;
    String waterTemp;
    String fuelLevel;

    /**
     * Seconds between requests; countdown drops by one per handler message and is reset to this
     * value after each request.
     */
    private int refreshInterval = 15;
    private int countdown = refreshInterval;
    private Thread refreshThread = null;

    /**
     * Tags the GetOBDIndex request so onResponse ignores replies that carry any other request
     * code.
     */
    final int obdRequestCode = 1;

    @Override
    public void onResponse(String apiName, int requestCode, String response) {
        if (requestCode == this.obdRequestCode) {
            try {
                // The client can return this marker string instead of JSON; it is dropped silently
                // and the gauges keep their previous values.
                if (response.equals("waring_internet_error")) return;
                JSONObject jsonObject = new JSONObject(response);

                // A reply with a state key is treated as the not-an-OBD-device case in the else
                // branch. A reply without it must hold all six keys, since a missing key makes
                // getString throw and nothing below is updated.
                if (!jsonObject.has("state")) {
                    rpm = jsonObject.getString("fdjzs");//发动机转数
                    speed = jsonObject.getString("cs");//车速
                    voltage = jsonObject.getString("dpdy");//电瓶电压
                    engineLoad = jsonObject.getString("fdjfh");//发动机负荷
                    waterTemp = jsonObject.getString("lqywd");//冷却液温度
                    fuelLevel = jsonObject.getString("yl");//油量

                    // A speed that is not a number leaves the needle where it is.
                    if(!TextUtils.isEmpty(speed)) try {
                        float angle = 0;
                        float sp = Float.valueOf(speed);

                        // Maps 0 to 400 onto -122 to +122 degrees at 0.61 degrees per unit,
                        // centred on 200: speed 0 gives -122, 100 gives -61 and 300 gives 61. A
                        // speed of exactly 200 matches no branch and keeps the angle at 0, the
                        // centre. Values outside the range are pinned to the end stops.
                        if (sp < 200 && sp >= 0) {
                            angle = (float) ((200 - sp) * 0.61 * -1);
                        } else if (sp > 200 && sp <= 400) {
                            angle = (float) ((sp - 200) * 0.61);
                        } else if (sp < 0) {
                            angle = -122;
                        } else if (sp > 400) {
                            angle = 122;
                        }

                        needle.animate().rotation(angle);
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }

                    rpmText.setText(rpm);

                    // Unit 0 shows the reported value as is; any other unit converts it with
                    // UnitConverter, and text that will not parse is shown unchanged.
                    if (AppSettings.getInstance(this).getVelocityUnit() == 0) {
                        speedText.setText(speed);
                    }else{
                        try {
                            double kmSpeed = Double.parseDouble(speed);
                            speedText.setText(UnitConverter.toMilesText(kmSpeed));
                        }catch (NumberFormatException e){
                            speedText.setText(speed);
                        }
                    }

                    // Each ring's maximum is set relative to its own value: 100 above it, or 10
                    // for fuel, so a voltage of 12.5 gets a maximum of 112.5. A value that is not
                    // numeric throws here, and the outer catch then skips this bar and every bar
                    // after it.
                    voltageBar.setMaxNum(100+Float.valueOf(voltage));
                    voltageBar.animateTo(Float.valueOf(voltage),1500);

                    loadBar.setMaxNum(100+Float.valueOf(engineLoad));
                    loadBar.animateTo(Float.valueOf(engineLoad),1500);

                    tempBar.setMaxNum(100+Float.valueOf(waterTemp));
                    tempBar.animateTo(Float.valueOf(waterTemp),1500);

                    fuelBar.setMaxNum(10+Float.valueOf(fuelLevel));
                    fuelBar.animateTo(Float.valueOf(fuelLevel),1500);

                } else {
                    // Resets every gauge to zero and puts the needle on the -122 stop, so a
                    // non-OBD device shows no earlier readings.
                    Toast.makeText(this, R.string.waring_not_obd_device, Toast.LENGTH_LONG).show();

                    needle.animate().rotation(-122);
                    rpmText.setText("0");
                    speedText.setText("0");

                    voltageBar.setMaxNum(100);
                    voltageBar.animateTo(0,1500);

                    loadBar.setMaxNum(100);
                    loadBar.animateTo(0,1500);

                    tempBar.setMaxNum(100);
                    tempBar.animateTo(0,1500);

                    fuelBar.setMaxNum(5);
                    fuelBar.animateTo(0,1500);
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    void requestOBDIndex() {
        // Requests the GetOBDIndex readings for the device currently selected in AppSettings. The
        // result arrives in onResponse under obdRequestCode.
        WebServiceClient client = new WebServiceClient(this, obdRequestCode, false, false, "GetOBDIndex");
        HashMap<String, Object> map = new HashMap<>();
        map.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
        client.addListener(this);
        client.requestWithCallback(map);
    }

    @Override
    public void onClick(View view) {
        // The back button closes this screen; each of the other three buttons starts its own
        // activity on top of it.
        switch (view.getId()) {
            case R.id.backButton: { //返回
                finish();
                break;
            }
            case R.id.routeButton: { //行程
                Intent i = new Intent(this, TravelReport.class);
                startActivity(i);
                break;
            }
            case R.id.obdButton: { //实时车况
                Intent i = new Intent(this, OBD.class);
                startActivity(i);
                break;
            }
            case R.id.dataButton: { //数据流
                Intent i = new Intent(this, DataFlow.class);
                startActivity(i);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_instrument_display);

        findViewById(R.id.backButton).setOnClickListener(this);
        findViewById(R.id.routeButton).setOnClickListener(this);
        findViewById(R.id.obdButton).setOnClickListener(this);
        findViewById(R.id.dataButton).setOnClickListener(this);

        needle = (ImageView) findViewById(R.id.needle);
        rpmText = (TextView) findViewById(R.id.tvSpeed2);
        speedText = (TextView) findViewById(R.id.tvSpeed1);
        voltageBar = (CircleBar) findViewById(R.id.voltageBar);
        loadBar = (CircleBar) findViewById(R.id.loadBar);
        tempBar = (CircleBar) findViewById(R.id.tempBar);
        fuelBar = (CircleBar) findViewById(R.id.fuelBar);

        countdownText = (TextView) findViewById(R.id.countdownText);
        titleText = (TextView) findViewById(R.id.titleText);

        // The header shows the speed unit that matches the setting onResponse uses to choose
        // whether to convert.
        if (AppSettings.getInstance(this).getVelocityUnit() == 0) {
            titleText.setText(getResources().getString(R.string.string_unit_kmh));
        }else{
            titleText.setText(getResources().getString(R.string.string_unit_mph));
        }

        voltageBar.setThemeColor(232,133,58);
        voltageBar.setUnitA("V");

        loadBar.setThemeColor(182,253,239);
        loadBar.setUnitA("%");

        tempBar.setThemeColor(120,163,225);
        tempBar.setUnitA("℃");

        fuelBar.setThemeColor(250,102,102);
        fuelBar.setUnitA("%");

        // This first request fills the gauges at once; onResume's immediate tick also sends one,
        // so opening the screen issues two requests.
        requestOBDIndex();

    }

    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and can
     * update views even though the messages come from refreshThread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);

                // When countdown reaches zero, a request is sent and the count restarts from
                // refreshInterval, giving one request every 15 ticks. The label then shows the
                // seconds left by replacing #n in the string resource.
                countdown--;
                if (countdown <= 0) {
                    requestOBDIndex();

                    countdown = refreshInterval;
                }

                countdownText.setText(getResources().getString(R.string.next_refresh_n).replace("#n", String.valueOf(countdown)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Interrupting makes the sleep in the loop throw, which ends the thread; without this,
        // ticks and requests would keep coming while the screen is paused.
        if (refreshThread != null) {
            refreshThread.interrupt();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting countdown to 1 makes the tick posted next drop it to 0, so a request goes out as
        // soon as the screen resumes and the count restarts at 15.
        countdown = 1;
        handler.sendEmptyMessage(0);

        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loops until interrupted; an interrupt that arrives outside sleep stays
                    // flagged and makes the next sleep throw.
                    while (true) {
                        handler.sendEmptyMessage(0);

                        Thread.sleep(1000);
                    }
                } catch (InterruptedException iex) {
                    iex.printStackTrace();
                }
            }
        });

        refreshThread.start();
    }
}
