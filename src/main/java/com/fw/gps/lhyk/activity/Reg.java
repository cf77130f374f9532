/*
 * Registers a new account by email and then logs in with the same credentials. The check-number
 * button asks the server to send a code. On success it starts a background thread that counts down
 * 60 seconds through countdownHandler, which keeps the button disabled in the meantime. The
 * register button validates the fields, sends Register, and on success calls login, which stores
 * the returned user settings and opens Tips. Both the Register and login requests send the
 * device's UTC offset in the same "hours:minutes" form.
 */
package com.fw.gps.lhyk.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceClient;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Reg extends BaseActivity implements View.OnClickListener {

	private EditText accountEdit;
	private EditText checkNumberEdit;
	private EditText passwordEdit;
	private EditText confirmPassEdit;
	private Button registerButton;
	private Button checkNumberButton;

	/**
	 * Logs in with the email and password just registered; it is called only after Register
	 * reports state 1.
	 */
	private void login() {
		Calendar cal = Calendar.getInstance();
		// offset is the current total UTC offset in minutes, including daylight saving; zone is
		// the whole hours, truncated toward zero.
		int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000);
		int zone = offset / 60;

		WebServiceClient WSC = new WebServiceClient(this, 0, (String) getResources().getText(R.string.app_waiting_login), "LoginByAndroid");
		HashMap params = new HashMap();
		params.put("Name", accountEdit.getText().toString());
		params.put("Pass", passwordEdit.getText().toString());
		params.put("LoginType", 0);
		// For UTC+5:30, offset is 330 and zone is 5, giving "5:30". For UTC−3:30, offset is −210
		// and zone is −3, leaving −30, whose absolute value gives "-3:30".
		params.put("GMT", zone + ":" + String.format("%02d", Math.abs(offset - zone * 60)));
		params.put("LoginAPP", AppSettings.appName);
		params.put("AppID", AppSettings.getInstance(this).getPushId());
		params.put("ChannelType", AppSettings.getInstance(this).getPushType());
		WSC.addListener(new WebServiceClient.ResponseListener() {
			@Override
			public void onResponse(String requestTag, int requestCode, String response) {
				try {
					JSONObject obj = new JSONObject(response);
					int state = obj.getInt("state");
					if (state == 0) {
						AppSettings.getInstance(Reg.this).setUserName(accountEdit.getText().toString());
						AppSettings.getInstance(Reg.this).setUserPass(passwordEdit.getText().toString());
						AppSettings.getInstance(Reg.this).setLoginType(0);
						JSONObject userJson = new JSONObject(obj.getString("userInfo"));

						// An empty warnStr falls back to all ones, so the three alert settings
						// default to on. Only the first three dash-separated fields are read.
						String warnStr = userJson.getString("warnStr");
						if ((warnStr == null) || (warnStr.length() == 0)) {
							warnStr = "1-1-1-1-1-1-1-1-1-1-1-1-1";
						}
						String[] warn = warnStr.split("-");

						AppSettings.getInstance(Reg.this).setAlarmAlert(Integer.parseInt(warn[0]) == 1);
						AppSettings.getInstance(Reg.this).setAlertSound(Integer.parseInt(warn[1]) == 1);
						AppSettings.getInstance(Reg.this).setAlertVibration(Integer.parseInt(warn[2]) == 1);

						int userId = userJson.getInt("userID");
						// This comparison runs before setUserId overwrites the stored ID. When a
						// different user logs in, the previously selected device and its name are
						// cleared so they are not carried over.
						if (AppSettings.getInstance(Reg.this).getUserId() != userId) {
							AppSettings.getInstance(Reg.this).setSelectedDevice(0);
							AppSettings.getInstance(Reg.this).setSelectedDeviceName(null);
						}

						AppSettings.getInstance(Reg.this).setUserId(userId);
						AppSettings.getInstance(Reg.this).setTimeZone(userJson.getString("timeZone"));
						// A missing key2018 stores an empty string, which replaces any value kept
						// from an earlier login.
						if (userJson.has("key2018")) {
							AppSettings.getInstance(Reg.this).setKey2018(userJson.getString("key2018"));
						} else {
							AppSettings.getInstance(Reg.this).setKey2018("");
						}
						startActivity(new Intent(Reg.this, Tips.class));
						finish();
					} else {
						Toast.makeText(Reg.this, R.string.app_login_fail, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		WSC.requestWithCallback(params);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The back and login buttons both just close this screen.
		if (id == R.id.back) {
			finish();
		} else if (id == R.id.login) {
			finish();
		} else if (id == R.id.check_btn) {
			if (accountEdit.getText().toString().length() == 0) {
				Toast.makeText(Reg.this, R.string.app_input_email, Toast.LENGTH_LONG).show();
				return;
			} else {
				WebServiceClient WSC = new WebServiceClient(Reg.this, 0, true, "RegisterCheck");
				HashMap params = new HashMap();
				params.put("Email", accountEdit.getText().toString());
				WSC.addListener(new WebServiceClient.ResponseListener() {
					@Override
					public void onResponse(String requestTag, int requestCode, String response) {
						try {
							JSONObject json = new JSONObject(response);
							int state = json.getInt("state");
							if (state == 1) {
								// A repeated successful request interrupts the running countdown
								// first, so only one thread posts to the button at a time.
								if (countdownThread != null) {
									countdownThread.interrupt();
								}
								countdownThread = new Thread(new Runnable() {
									@Override
									public void run() {
										// The counter is decremented before each post, so the
										// handler receives 59 down to 0, one per second, and the 0
										// message restores the button. An interrupt while sleeping
										// ends the loop early.
										int time = 60;
										while (time > 0) {
											time--;
											try {
												countdownHandler.sendEmptyMessage(time);
												Thread.sleep(1000);
											} catch (InterruptedException e) {
												e.printStackTrace();
												break;
											}
										}
									}
								});
								countdownThread.start();
								Toast.makeText(Reg.this, R.string.app_code_send, Toast.LENGTH_LONG).show();
							} else if (state == -1) {
								Toast.makeText(Reg.this, R.string.app_input_email, Toast.LENGTH_LONG).show();
							} else if (state == -2) {
								Toast.makeText(Reg.this, R.string.app_email_regged, Toast.LENGTH_LONG).show();
							} else if (state == -3) {
								Toast.makeText(Reg.this, R.string.app_code_fail, Toast.LENGTH_LONG).show();
							} else {
								// Any state not listed above posts -1, which the handler treats
								// like the end of a countdown and uses to re-enable the button.
								countdownHandler.sendEmptyMessage(-1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				WSC.requestWithCallback(params);
			}
		} else if (id == R.id.register) {
			// The emptiness checks use the raw text, while the length and simple-password checks
			// use the trimmed password; the request itself sends the untrimmed text.
			if (accountEdit.getText().toString().length() == 0) {
				Toast.makeText(Reg.this, R.string.app_input_email, Toast.LENGTH_LONG).show();
				return;
			}
			if (checkNumberEdit.getText().toString().length() == 0) {
				Toast.makeText(Reg.this, R.string.app_input_code, Toast.LENGTH_LONG).show();
				return;
			}
			if (passwordEdit.getText().toString().length() == 0) {
				Toast.makeText(Reg.this, R.string.app_input_password, Toast.LENGTH_LONG).show();
				return;
			}

			String pass = passwordEdit.getText().toString().trim();
			if (pass.length() < 6) {
				Toast.makeText(Reg.this, R.string.app_input_pass_len, Toast.LENGTH_SHORT).show();
				return;
			}
			// The listed simple passwords are rejected only when the app is not debuggable.
			if (!Application.isDebuggable) {
				if (pass.trim().equals("123")
						|| pass.trim().equals("111")
						|| pass.trim().equals("888888")
						|| pass.trim().equals("666666")
						|| pass.trim().equals("123123")
						|| pass
						.trim().equals("123456")) {
					Toast.makeText(Reg.this, getResources().getString(R.string.app_simple_pwd), Toast.LENGTH_LONG).show();
					return;
				}
			}
			// Compared untrimmed, so different leading or trailing spaces count as a mismatch.
			if (!passwordEdit.getText().toString().equals(confirmPassEdit.getText().toString())) {
				Toast.makeText(Reg.this, R.string.app_pass_unmatch, Toast.LENGTH_LONG).show();
				return;
			}

			Calendar cal = Calendar.getInstance();
			int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000);
			int zone = offset / 60;

			WebServiceClient WSC = new WebServiceClient(Reg.this, 0, true, "Register");
			HashMap params = new HashMap();
			params.put("LoginName", accountEdit.getText().toString());
			params.put("checkNumber", checkNumberEdit.getText().toString());
			params.put("Pass", passwordEdit.getText().toString());
			params.put("GMT", zone + ":" + String.format("%02d", Math.abs(offset - zone * 60)));
			WSC.addListener(new WebServiceClient.ResponseListener() {
				@Override
				public void onResponse(String requestTag, int requestCode, String response) {
					try {
						JSONObject json = new JSONObject(response);
						int state = json.getInt("state");
						// State 1 leads straight into login; states not listed here show no
						// message.
						if (state == 1) {
							login();
						} else if (state == -1) {
							Toast.makeText(Reg.this, R.string.app_code_fail_2, Toast.LENGTH_LONG).show();
						} else if (state == -2) {
							Toast.makeText(Reg.this, R.string.app_email_regged, Toast.LENGTH_LONG).show();
						} else if (state == -3) {
							Toast.makeText(Reg.this, R.string.app_email_from_baidu, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			WSC.requestWithCallback(params);
		}
	}

	private CheckBox passwordVisibleBox;
	private CheckBox confirmVisibleBox;

	private Thread countdownThread = null;
	/**
	 * Created during construction on the main thread, so its messages run there and can update
	 * checkNumberButton, which the countdown thread does not touch directly. msg.what carries the
	 * seconds left: 0 or -1 restores the normal button, and for example 42 shows "42" plus the
	 * seconds label, greyed out and disabled.
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if ((msg.what == -1) || (msg.what == 0)) {
				checkNumberButton.setText(R.string.btn_get_check_number);
				checkNumberButton.setBackgroundResource(R.drawable.login_btn_selector);
				checkNumberButton.setEnabled(true);
			} else {
				checkNumberButton.setText(msg.what + getResources().getString(R.string.app_seconds));
				checkNumberButton.setTextColor(Color.rgb(155, 155, 155));
				checkNumberButton.setBackgroundResource(R.drawable.shap_coutdown);
				checkNumberButton.setEnabled(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.reg);
		accountEdit = (EditText) findViewById(R.id.account);
		checkNumberEdit = (EditText) findViewById(R.id.check_number);
		passwordEdit = (EditText) findViewById(R.id.password);
		passwordVisibleBox = (CheckBox) findViewById(R.id.show_password);
		confirmPassEdit = (EditText) findViewById(R.id.confirm_password);
		confirmVisibleBox = (CheckBox) findViewById(R.id.show_confirm_password);
		passwordEdit.setTypeface(Typeface.DEFAULT);
		confirmPassEdit.setTypeface(Typeface.DEFAULT);

		registerButton = (Button) findViewById(R.id.register);
		checkNumberButton = (Button) findViewById(R.id.check_btn);
		registerButton.setOnClickListener(this);
		checkNumberButton.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.login).setOnClickListener(this);

		// Checking the box shows the password as plain text and unchecking it masks the text
		// again; the confirm box below works the same way for its own field.
		passwordVisibleBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});

		confirmVisibleBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					confirmPassEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					confirmPassEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ends a running countdown, whose loop breaks on the interrupt
		if (countdownThread != null) {
			countdownThread.interrupt();
		}
	}
}
