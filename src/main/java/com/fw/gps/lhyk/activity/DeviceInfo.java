/*
 * Shows the selected device's details, fetched from a web service, and lets the user edit, save or
 * delete that device. onCreate wires the buttons, sets what is visible from AppSettings (login
 * type and the new-API flag), then sends GetDeviceDetail with request code 0. Every reply comes
 * back to onResponse, which branches on the request code: 0 fills the screen, 5 reports a delete,
 * and any other code handles the save sent with code 1. The editing flag links the ok and back
 * buttons. The first ok click switches to edit fields, the second sends the update, and a state
 * 2005 reply switches back and clears the flag.
 */
package com.fw.gps.lhyk.activity;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener on each of its three requests, so all replies arrive in
 * onResponse and are told apart only by request code.
 */
public class DeviceInfo extends BaseActivity implements WebServiceClient.ResponseListener {
	/**
	 * True from the first ok click until a save reply with state 2005; back reads it to decide
	 * whether to offer saving first.
	 */
	private boolean editing;
	/**
	 * Null until a detail reply with state 0 sets it from "sn"; the pay link is built from it.
	 */
	private String deviceSn;
	/**
	 * Read-only except in edit mode with the new API; onCreate locks them and the save reply locks
	 * them again.
	 */
	CheckBox lbsCheckBox, wifiCheckBox;
	private RadioButton kmRadio, milesRadio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_info);
		
		lbsCheckBox = (CheckBox) findViewById(R.id.lbs);
		wifiCheckBox = (CheckBox) findViewById(R.id.wifi);
		RadioGroup group = (RadioGroup) findViewById(R.id.radiogroup);
		kmRadio = (RadioButton) findViewById(R.id.km);
		milesRadio = (RadioButton) findViewById(R.id.miles);
		// A stored unit of 0 selects km; any other value selects miles. This runs before the group
		// listener is attached, so it does not write the setting back.
		if(AppSettings.getInstance(DeviceInfo.this).getVelocityUnit()==0) {
			kmRadio.setChecked(true);
		} else {
			milesRadio.setChecked(true);
		}
		
		// The choice is stored locally only for login type 1; for other types it reaches the
		// server only as IsKM on save. onResponse also checks these radios from the server's isKM,
		// which fires this listener, so for login type 1 the server value overwrites the local
		// unit.
		group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(AppSettings.getInstance(DeviceInfo.this).getLoginType()==1) {
					if(kmRadio.getId()==checkedId) {
						AppSettings.getInstance(DeviceInfo.this).setVelocityUnit(0);
					} else {
						AppSettings.getInstance(DeviceInfo.this).setVelocityUnit(1);
					}
					return;
				}
			}
		});
		
		// Delete is offered only for login type 0; the settings, about, terms and policy buttons
		// are hidden for that same type at the end of onCreate.
		if(AppSettings.getInstance(this).getLoginType()==0) {
			findViewById(R.id.delDevice).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.delDevice).setVisibility(View.GONE);
		}

		
		findViewById(R.id.delDevice).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DeviceInfo.this);
				builder.setMessage(getResources().getString(R.string.del_dev));
				builder.setTitle(getResources().getString(R.string.warning));
				builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Request code 5 is what makes onResponse treat the reply as a delete
						// result; the stored user id and password go with it.
						WebServiceClient client = new WebServiceClient(DeviceInfo.this, 5, (String) getResources().getText(R.string.URL), "DelDevice");
						HashMap<String, String> args = new HashMap<String, String>();
						args.put("DeviceID", String.valueOf(AppSettings.getInstance(DeviceInfo.this).getSelectedDevice()));
						args.put("UserID", String.valueOf(AppSettings.getInstance(DeviceInfo.this).getUserId()));
						args.put("UserPass", AppSettings.getInstance(DeviceInfo.this).getUserPass());
						client.addListener(DeviceInfo.this);
						client.requestWithCallback(args);
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});

		findViewById(R.id.iccid).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// iccid is filled only by a successful detail reply, so before that, or when the
				// server sends an empty value, a tap copies nothing.
				if (((TextView) findViewById(R.id.iccid)).getText().toString().length() > 0) {
					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(((TextView) findViewById(R.id.iccid)).getText().toString());
					Toast.makeText(DeviceInfo.this, getResources().getString(R.string.copy_device_sn_done), Toast.LENGTH_LONG).show();
				}
			}
		});

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While editing, yes on this dialog clicks ok, which sends the update instead of
				// leaving. The activity then stays open to show the save result; only no or a
				// non-editing back calls finish.
				if (editing) {
					AlertDialog.Builder builder = new AlertDialog.Builder(DeviceInfo.this);
					builder.setMessage(getResources().getString(R.string.save_changes));
					builder.setTitle(getResources().getString(R.string.information));
					builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							findViewById(R.id.ok).performClick();
						}
					});
					builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
					builder.create().show();
				} else {
					finish();
				}
			}
		});

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first click only switches to editing: the TextViews are hidden and their
				// EditText copies are shown. These copies already hold the values from the detail
				// reply.
				if (!editing) {
					((TextView) findViewById(R.id.carNum)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.name)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.phone)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.userName)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.cellPhone)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.carNum1)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.name1)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.phone1)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.userName1)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.cellPhone1)).setVisibility(View.VISIBLE);

					// The extra controls are unlocked only with the new API, matching the block
					// further down that shows them only in that mode.
					if(AppSettings.getInstance(DeviceInfo.this).isNewAPI()) {
						lbsCheckBox.setClickable(true);
						wifiCheckBox.setClickable(true);
						kmRadio.setClickable(true);
						milesRadio.setClickable(true);
					}
					
					editing = true;
					findViewById(R.id.ok).setBackgroundResource(R.drawable.ok_press);
				} else {
					WebServiceClient client;
					// The new API selects UpdateDevice3 and adds three flags; both variants use
					// request code 1, so the same branch of onResponse handles either reply.
					if(AppSettings.getInstance(DeviceInfo.this).isNewAPI()) {
						client = new WebServiceClient(DeviceInfo.this, 1, (String) getResources().getText(R.string.URL), "UpdateDevice3");
					} else {
						client = new WebServiceClient(DeviceInfo.this, 1, (String) getResources().getText(R.string.URL), "UpdateDevice");
					}
					HashMap<String, String> args = new HashMap<String, String>();
					args.put("DeviceID", String.valueOf(AppSettings.getInstance(DeviceInfo.this).getSelectedDevice()));
					args.put("DeviceName", ((EditText) findViewById(R.id.name1)).getText().toString().trim());
					args.put("CarNum", ((EditText) findViewById(R.id.carNum1)).getText().toString().trim());
					args.put("PhoneNumbe", ((EditText) findViewById(R.id.phone1)).getText().toString().trim());
					args.put("CarUserName", ((EditText) findViewById(R.id.userName1)).getText().toString().trim());
					args.put("CellPhone", ((EditText) findViewById(R.id.cellPhone1)).getText().toString().trim());

					if(AppSettings.getInstance(DeviceInfo.this).isNewAPI()) {
						// Flags are sent as "1" or "0". Miles is not sent separately: IsKM "0"
						// stands for it.
						args.put("IsLBS", lbsCheckBox.isChecked()?"1":"0");
						args.put("IsWifi", wifiCheckBox.isChecked()?"1":"0");
						args.put("IsKM", kmRadio.isChecked()?"1":"0");
					}

					client.addListener(DeviceInfo.this);
					client.requestWithCallback(args);
				}
			}
		});
		((EditText) findViewById(R.id.carNum1)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.name1)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.phone1)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.userName1)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.cellPhone1)).setVisibility(View.GONE);

		// With the new API the LBS/WiFi and unit controls are shown but not clickable until ok
		// starts editing; the IO-port settings also need login type 1.
		if(AppSettings.getInstance(this).isNewAPI()) {
			lbsCheckBox.setClickable(false);
			wifiCheckBox.setClickable(false);
			kmRadio.setClickable(false);
			milesRadio.setClickable(false);
			findViewById(R.id.lbsgchlayout).setVisibility(View.VISIBLE);
			findViewById(R.id.camerasettings).setVisibility(View.VISIBLE);
			if(AppSettings.getInstance(this).getLoginType()==1) {
				findViewById(R.id.ioPortSettings).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.ioPortSettings).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.lbsgchlayout).setVisibility(View.GONE);
			findViewById(R.id.camerasettings).setVisibility(View.GONE);
			findViewById(R.id.ioPortSettings).setVisibility(View.GONE);
		}
		
		
		findViewById(R.id.pay).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent= new Intent();      
				// deviceSn comes from the detail reply. onResponse hides this button unless that
				// reply carries isPay equal to 1.
				intent.setData(Uri.parse("https://www.gpsportal.example/paypal.aspx?id="+deviceSn));
		        intent.setAction("android.intent.action.VIEW");    
		        startActivity(intent);    
			}
		});

		// Sent while onCreate runs, with the selected device and the stored time zone. The screen
		// shows layout defaults until the code 0 reply arrives.
		WebServiceClient client = new WebServiceClient(this, 0, (String) getResources().getText(R.string.URL), "GetDeviceDetail");
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("DeviceID", String.valueOf(AppSettings.getInstance(this).getSelectedDevice()));
		args.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		client.addListener(this);
		client.requestWithCallback(args);
		
		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DeviceInfo.this, Password.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = AppSettings.getInstance(DeviceInfo.this).getFaq();
				// With no stored FAQ address, or an empty one, the click does nothing.
				if(url!=null&&url.length()>0) {
					Intent intent = new Intent();
					intent.putExtra("url", url);
					intent.putExtra("title", getResources().getString(R.string.faq));
					intent.setClass(DeviceInfo.this, Web.class);
					startActivity(intent);
				}
			}
		});
		
		findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.gpsportal.example/TermsConditions.htm")));
			}
		});
		
		findViewById(R.id.policy).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.gpsportal.example/PrivacyPolicy.htm")));
			}
		});
		
		// Login type 0 loses these four entries and gains delete (shown above), so the two login
		// types see different sets of actions.
		if(AppSettings.getInstance(DeviceInfo.this).getLoginType()==0) {
			findViewById(R.id.settings).setVisibility(View.GONE);
			findViewById(R.id.about).setVisibility(View.GONE);
			findViewById(R.id.terms).setVisibility(View.GONE);
			findViewById(R.id.policy).setVisibility(View.GONE);
		}
	}

	/**
	 * Parses every reply as JSON and reads "state" first, so a body without that key, or one that
	 * is not JSON, fails with JSONException before any branch runs. The branch is then chosen by
	 * request code: 0 detail, 5 delete, anything else save.
	 */
	@Override
	public void onResponse(String url, int requestCode, String data) {
		try {
			JSONObject jo = new JSONObject(data);
			int state = jo.getInt("state");
			if (requestCode == 0) {
				if (state == 0) {
					((TextView) findViewById(R.id.name)).setText(jo.getString("name"));
					// Kept in a field because the pay click handler needs it later.
					deviceSn = jo.getString("sn");
					((TextView) findViewById(R.id.sn1)).setText(jo.getString("sn"));
					((TextView) findViewById(R.id.hireExpireTime)).setText(jo.getString("hireExpireTime"));
					((TextView) findViewById(R.id.carNum)).setText(jo.getString("carNum"));
					((TextView) findViewById(R.id.type)).setText(jo.getString("type"));
					((TextView) findViewById(R.id.phone)).setText(jo.getString("phone"));
					((TextView) findViewById(R.id.userName)).setText(jo.getString("userName"));
					((TextView) findViewById(R.id.cellPhone)).setText(jo.getString("cellPhone"));
					((TextView) findViewById(R.id.iccid)).setText(jo.getString("iccid"));

					((EditText) findViewById(R.id.name1)).setText(jo.getString("name"));
					((EditText) findViewById(R.id.carNum1)).setText(jo.getString("carNum"));
					((EditText) findViewById(R.id.phone1)).setText(jo.getString("phone"));
					((EditText) findViewById(R.id.userName1)).setText(jo.getString("userName"));
					((EditText) findViewById(R.id.cellPhone1)).setText(jo.getString("cellPhone"));

					if(AppSettings.getInstance(DeviceInfo.this).isNewAPI()) {
						// Key case differs between fields: "IsLBS" and "IsWifi" but "isKM". Both
						// radios are set explicitly, so for example isKM "1" checks km and
						// unchecks miles.
						lbsCheckBox.setChecked(jo.getString("IsLBS").equals("1"));
						wifiCheckBox.setChecked(jo.getString("IsWifi").equals("1"));
						kmRadio.setChecked(jo.getString("isKM").equals("1"));
						milesRadio.setChecked(jo.getString("isKM").equals("0"));
					}
					
					// The expiry row appears only when the key is present and non-empty; otherwise
					// the whole traffic layout is hidden.
					if (jo.has("ICCIDExpireDate") && jo.getString("ICCIDExpireDate").length() > 0) {
						((TextView) findViewById(R.id.iccidexpire)).setText(jo.getString("ICCIDExpireDate"));
						findViewById(R.id.trafficlayout).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.trafficlayout).setVisibility(View.GONE);
					}

					// The pay button stays visible only when isPay exists and equals 1; a missing
					// key counts the same as any other value.
					if (jo.has("isPay") && jo.getInt("isPay")==1) {
					} else {
						findViewById(R.id.pay).setVisibility(View.GONE);
					}
				} else {
					// On a non-zero state only a generic message is shown; the fields and deviceSn
					// stay unset.
					Toast.makeText(this, getResources().getString(R.string.err99), Toast.LENGTH_LONG).show();
				}
			} else if (requestCode == 5) {
				// Each known delete state maps to its own message and any other state falls
				// through to err23; this activity does not close on any of them.
				if (state == 0) {
					Toast.makeText(this, getResources().getString(R.string.err24), Toast.LENGTH_LONG).show();
				} else if (state == 1002) {
					Toast.makeText(this, getResources().getString(R.string.err49), Toast.LENGTH_LONG).show();
				} else if (state == 5001) {
					Toast.makeText(this, getResources().getString(R.string.err1005), Toast.LENGTH_LONG).show();
				} else if (state == 5002) {
					Toast.makeText(this, getResources().getString(R.string.err25), Toast.LENGTH_LONG).show();
				} else if (state == 5003) {
					Toast.makeText(this, getResources().getString(R.string.err60), Toast.LENGTH_LONG).show();
				} else if (state == 5005) {
					Toast.makeText(this, getResources().getString(R.string.err5), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, getResources().getString(R.string.err23), Toast.LENGTH_LONG).show();
				}
			} else {
				// For a save, 2005 is success and 2003 has its own message. On any failure editing
				// stays true and the edit fields stay open, so the user can correct them and press
				// ok again.
				if (state == 2003) {
					Toast.makeText(this, getResources().getString(R.string.err216), Toast.LENGTH_LONG).show();
				} else if (state == 2005) {
					((TextView) findViewById(R.id.carNum)).setText(((EditText) findViewById(R.id.carNum1)).getText().toString().trim());
					((TextView) findViewById(R.id.name)).setText(((EditText) findViewById(R.id.name1)).getText().toString().trim());
					((TextView) findViewById(R.id.phone)).setText(((EditText) findViewById(R.id.phone1)).getText().toString().trim());
					((TextView) findViewById(R.id.userName)).setText(((EditText) findViewById(R.id.userName1)).getText().toString().trim());
					((TextView) findViewById(R.id.cellPhone)).setText(((EditText) findViewById(R.id.cellPhone1)).getText().toString().trim());

					((TextView) findViewById(R.id.carNum)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.name)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.phone)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.userName)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.cellPhone)).setVisibility(View.VISIBLE);

					((EditText) findViewById(R.id.carNum1)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.name1)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.phone1)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.userName1)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.cellPhone1)).setVisibility(View.GONE);
					
					// Locks the new-API controls again so they are editable only between the two
					// ok clicks.
					if(AppSettings.getInstance(DeviceInfo.this).isNewAPI()) {
						lbsCheckBox.setClickable(false);
						wifiCheckBox.setClickable(false);
						kmRadio.setClickable(false);
						milesRadio.setClickable(false);
					}
					
					Toast.makeText(this, getResources().getString(R.string.save_success), Toast.LENGTH_LONG).show();
					findViewById(R.id.ok).setBackgroundResource(R.drawable.ok);
					// The only place editing is cleared, so back stops offering to save only after
					// a confirmed save.
					editing = false;
				} else {
					Toast.makeText(this, getResources().getString(R.string.err26), Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			// Parse failures are only printed; the user sees no message and the screen keeps its
			// current state.
			e.printStackTrace();
		}
	}
}
