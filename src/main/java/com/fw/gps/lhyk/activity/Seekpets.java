/*
 * Screen for switching a device's light and sound on or off. On creation it wires the back and
 * operation views and four views each for sound and light, then requests the device settings with
 * request ID 0. That reply fills ledSwitch and soundSwitch. The two dialogs preselect those values
 * in a spinner, and confirming sends the chosen position through sendCommand with request ID 1.
 * onResponse tells the two replies apart by request ID, and both requests use the device currently
 * selected in AppSettings.
 */
package com.fw.gps.lhyk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Seekpets extends BaseActivity implements WebServiceClient.ResponseListener{

    /**
     * Last fetched LED state, used directly as the spinner index (0 is "off", 1 is "on"); it stays
     * 0 until the settings reply sets it.
     */
    private int ledSwitch;
    /**
     * Same role as ledSwitch for sound, filled from the SOUDSWITCH field of the settings reply.
     */
    private int soundSwitch;
    /**
     * Name of the most recently sent command, written by sendCommand.
     */
    private String commandType;

    /**
     * Builds a one-spinner dialog in code whose items are ordered off, on, so the selected
     * position equals the value sent: picking "on" sends "1".
     */
    private void showLedDialog(){
        LinearLayout layout=new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        String[] args={getResources().getString(R.string.off),getResources().getString(R.string.on)};
        ArrayAdapter<String> adapter=new ArrayAdapter(this,android.R.layout.simple_spinner_item,args);
        final Spinner spinner=new Spinner(this);
        spinner.setAdapter(adapter);
        spinner.setSelection(ledSwitch);
        layout.addView(spinner);
        AlertDialog.Builder dialog=new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.light)).setView(layout).setNegativeButton(getString(R.string.cancel) ,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int position=spinner.getSelectedItemPosition();
                sendCommand("LEDSWITCH",String.valueOf(position),1);
            }
        });
        dialog.create();
        dialog.show();
    }

    /**
     * Mirror of showLedDialog for sound: it reads soundSwitch and sends the SOUDSWITCH command.
     */
    private void showSoundDialog(){
        LinearLayout layout=new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        String[] args={getResources().getString(R.string.off),getResources().getString(R.string.on)};
        ArrayAdapter<String> adapter=new ArrayAdapter(this,android.R.layout.simple_spinner_item,args);
        final Spinner spinner=new Spinner(this);
        spinner.setAdapter(adapter);
        spinner.setSelection(soundSwitch);
        layout.addView(spinner);
        AlertDialog.Builder dialog=new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.voice)).setView(layout).setNegativeButton(getString(R.string.cancel) ,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int position=spinner.getSelectedItemPosition();
                sendCommand("SOUDSWITCH",String.valueOf(position),1);
            }
        });
        dialog.create();
        dialog.show();
    }

    /**
     * Uses request ID 0 so that onResponse parses the reply as settings JSON rather than as a
     * command result.
     */
    private void requestDeviceSettings() {
        final WebServiceClient request = new WebServiceClient(this,
                0, (String)getResources().getText(R.string.webUrl), "GetDeviceSetInfo");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
        request.addListener(this);
        request.requestWithCallback(params);
    }

    /**
     * Uses request ID 1, so every reply lands in the command-result branch of onResponse; value
     * carries the spinner position as text.
     */
    private void sendCommand(String name,String value,int model){
        commandType=name;
        WebServiceClient request=new WebServiceClient
                (this,1,true,"SendCommandByAPP");
        HashMap<String,Object> param=new HashMap<String, Object>();
        param.put("SN","");
        param.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
        param.put("CommandType", name);
        param.put("Model", 0);
        param.put("Paramter", value);
        request.addListener(this);
        request.requestWithCallback(param);
    }

    @Override
    public void onResponse(String requestUrl, int requestID, String response) {
        if (requestID == 0) {
            try {
                JSONObject jsonObject=new JSONObject(response);
                // Fields are read only when state is 0; otherwise both switches keep their earlier
                // values.
                if(jsonObject.getInt("state")==0){
                    // Each field is applied only when present and non-empty; for example
                    // "SOUDSWITCH":"1" sets soundSwitch to 1, so the sound dialog then opens on
                    // "on".
                    if(jsonObject.has("SOUDSWITCH")&&jsonObject.getString("SOUDSWITCH").length()>0){
                        soundSwitch=Integer.parseInt(jsonObject.getString("SOUDSWITCH"));
                    }
                    if(jsonObject.has("LEDSWITCH")&&jsonObject.getString("LEDSWITCH").length()>0){
                        ledSwitch=Integer.parseInt(jsonObject.getString("LEDSWITCH"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // Codes -1 to -5 each map to a specific message. A non-negative number is the id of the
            // accepted command. Any other response string gets the generic modify_failed message.
            if (response.equals("-1")) {
                Toast.makeText(this, R.string.nomessage, Toast.LENGTH_LONG).show();
            } else if (response.equals("-2")) {
                Toast.makeText(this, R.string.please_choose_device, Toast.LENGTH_LONG).show();
            } else if (response.equals("-3")) {
                Toast.makeText(this, R.string.search_failed, Toast.LENGTH_LONG).show();
            } else if (response.equals("-4")) {
                Toast.makeText(this, R.string.retrieve_error, Toast.LENGTH_LONG).show();
            } else if (response.equals("-5")) {
                Toast.makeText(this, R.string.device_offline, Toast.LENGTH_LONG).show();
            } else if (response.matches("\\d+")) {
                Toast.makeText(this, R.string.set_command_sent, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.modify_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView; Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_seek);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.operation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(Seekpets.this, Setting.class);
                startActivity(intent);
            }
        });
        // All four voice views open the same sound dialog, and the four light views below all open
        // the LED dialog.
        findViewById(R.id.voice1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoundDialog();
            }
        });
        findViewById(R.id.voice2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoundDialog();
            }
        });
        findViewById(R.id.voice3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoundDialog();
            }
        });
        findViewById(R.id.voice4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoundDialog();
            }
        });
        findViewById(R.id.light1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLedDialog();
            }
        });
        findViewById(R.id.light2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLedDialog();
            }
        });
        findViewById(R.id.light3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLedDialog();
            }
        });
        findViewById(R.id.light4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLedDialog();
            }
        });
        // Runs last, after every listener is set. The reply arrives later through onResponse, so a
        // dialog opened before then preselects "off".
        requestDeviceSettings();
    }
}
