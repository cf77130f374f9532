/*
 * Lets the user pick a time range for the selected device's track (today, yesterday or a custom
 * range) and ask the server for its history. Range state lives in two places: startTime and
 * endTime are what get sent, while startCalendar and endCalendar seed the pickers and carry edits.
 * The radio handler and the picker listeners keep each pair in step. The query handler rejects
 * ranges that are reversed or longer than one day. It then builds the request, choosing the API
 * name and LBS flag encoding from the settings. onResponse opens DeviceHistoryView only when the
 * server returns at least one device; the response text itself is handed over through AppSettings.
 */
package com.fw.gps.lhyk.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResponseListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistory extends BaseActivity implements OnClickListener, ResponseListener {
	private RadioButton todayRadio;
	private RadioButton yesterdayRadio;
	private RadioButton customRadio;
	private CheckBox lbsCheckBox;
	private CheckBox lbsOtherCheckBox;
	private CheckBox stayCheckBox;
	private CheckBox allCheckBox;
	private Button queryButton;
	private EditText startDateText;
	private EditText startTimeText;
	private EditText endDateText;
	private EditText endTimeText;

	/**
	 * The bounds that are sent to the server. They are never null once onCreate has run, because
	 * onCreate ends by applying the "today" range.
	 */
	private Date startTime;
	private Date endTime;
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Stays 0 if no device in the list matches the selected id.
	 */
	private int deviceModel = 0;

	@Override
	public void onResponse(String methodName, int requestCode,
			String results) {
		try {
			JSONObject jObj = new JSONObject(results);

			// Every failure path shows the same no-data toast: a non-zero state, an empty
			// "devices" array, or a reply that cannot be parsed.
			if (jObj.getInt("state") == 0) {
				if (jObj.getJSONArray("devices").length() == 0) {
					Toast.makeText(DeviceHistory.this, R.string.waring_null_date, 3000).show();
				} else {
					Intent intent;
					// Both map types open DeviceHistoryView.
					if (AppSettings.getInstance(DeviceHistory.this).getMapType() == 1) {
						intent = new Intent();
						intent.setClass(DeviceHistory.this, DeviceHistoryView.class);
					} else {
						intent = new Intent();
						intent.setClass(DeviceHistory.this, DeviceHistoryView.class);
					}
					intent.putExtra("showStay", stayCheckBox.isChecked());
					intent.putExtra("showALL", allCheckBox.isChecked());

					// The full response is stored on the shared AppSettings instance rather than
					// put in the intent; only the two display flags travel as extras.
					AppSettings.getInstance(DeviceHistory.this).brand = results;
					startActivity(intent);

				}
			} else {
				Toast.makeText(DeviceHistory.this, R.string.waring_null_date, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(DeviceHistory.this, R.string.waring_null_date, 3000).show();
		}
	}

	@Override
	public void onClick(View v) {
		// The three radios are kept exclusive by hand, since each branch sets all three checked
		// states itself.
		if (v == todayRadio) {
			todayRadio.setChecked(true);
			yesterdayRadio.setChecked(false);
			customRadio.setChecked(false);

			startDateText.setEnabled(false);
			startTimeText.setEnabled(false);
			endDateText.setEnabled(false);
			endTimeText.setEnabled(false);

			// Today runs from midnight to the current minute; for example, at 14:37:12 the range
			// is 00:00:00 to 14:37:59.
			startTime = new Date();
			startTime.setHours(0);
			startTime.setMinutes(0);
			startTime.setSeconds(0);

			endTime = new Date();
			endTime.setSeconds(59);

			startDateText.setText(dateFormat.format(startTime));
			startTimeText.setText(timeFormat.format(startTime));
			endDateText.setText(dateFormat.format(endTime));
			endTimeText.setText(timeFormat.format(endTime));
			// The calendars are synced so that the pickers, if switched to custom mode, open at
			// these values.
			startCalendar.setTime(startTime);
			endCalendar.setTime(endTime);

		} else if (v == yesterdayRadio) {
			todayRadio.setChecked(false);
			yesterdayRadio.setChecked(true);
			customRadio.setChecked(false);

			startDateText.setEnabled(false);
			startTimeText.setEnabled(false);
			endDateText.setEnabled(false);
			endTimeText.setEnabled(false);

			startTime = new Date();
			startTime.setHours(0);
			startTime.setMinutes(0);
			startTime.setSeconds(0);

			// Both bounds are built on today's date and then moved back one day through the
			// calendars. This gives yesterday from 00:00:00 to 23:59:59, which is just under one
			// day and passes the one-day check.
			endTime = new Date();
			endTime.setHours(23);
			endTime.setMinutes(59);
			endTime.setSeconds(59);

			startCalendar.setTime(startTime);
			startCalendar.add(Calendar.DAY_OF_YEAR, -1);
			endCalendar.setTime(endTime);
			endCalendar.add(Calendar.DAY_OF_YEAR, -1);

			startTime = startCalendar.getTime();
			endTime = endCalendar.getTime();

			startDateText.setText(dateFormat.format(startTime));
			startTimeText.setText(timeFormat.format(startTime));
			endDateText.setText(dateFormat.format(endTime));
			endTimeText.setText(timeFormat.format(endTime));
		} else if (v == customRadio) {
			todayRadio.setChecked(false);
			yesterdayRadio.setChecked(false);
			customRadio.setChecked(true);

			// The fields only respond to taps in custom mode, because a disabled view does not
			// receive clicks.
			startDateText.setEnabled(true);
			startTimeText.setEnabled(true);
			endDateText.setEnabled(true);
			endTimeText.setEnabled(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_history_top);
		Application a = (Application) getApplication();

		// For login type 0, the model is found by matching the selected device id against the
		// application's device array. A malformed entry is logged and skipped, and the search
		// continues.
		if (AppSettings.getInstance(DeviceHistory.this).getLoginType() == 0) {
			for (int i = 0; i < a.getArray().length(); i++) {
				try {
					JSONObject o = a.getArray().getJSONObject(i);
					if (AppSettings.getInstance(DeviceHistory.this).getSelectedDevice() == o
							.getInt("id")) {
						deviceModel = o.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppSettings.getInstance(DeviceHistory.this)
					.getSelectedDeviceModel();
		}

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceHistory.this.finish();
			}
		});
		todayRadio = (RadioButton) findViewById(R.id.radioToday);
		yesterdayRadio = (RadioButton) findViewById(R.id.radioYesterday);
		customRadio = (RadioButton) findViewById(R.id.radioCustomer);
		todayRadio.setOnClickListener(this);
		yesterdayRadio.setOnClickListener(this);
		customRadio.setOnClickListener(this);

		lbsCheckBox = (CheckBox) findViewById(R.id.checkBoxLbs);
		lbsOtherCheckBox = (CheckBox) findViewById(R.id.checkBoxLbsOther);
		// Model 700 pre-selects the second LBS box; that box is shown only for the new API, as set
		// at the end of onCreate.
		if (deviceModel == 700) {
			lbsOtherCheckBox.setChecked(true);
		}

		stayCheckBox = (CheckBox) findViewById(R.id.checkBoxStay);
		allCheckBox = (CheckBox) findViewById(R.id.checkBoxAll);

		queryButton = (Button) findViewById(R.id.buttonQuery);
		queryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A reversed range is rejected before the length check is made.
				if (startTime.after(endTime)) {
					AlertDialog errorDialog = new AlertDialog.Builder(DeviceHistory.this)
							.setTitle(R.string.error)
							.setMessage(R.string.error_time_range)
							.setOnCancelListener(new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							}).create();
					errorDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					errorDialog.show();
				} else {
					long timeDiff = endTime.getTime() - startTime.getTime();

					// The divisor is 86,400,000 ms. Midnight to the next midnight gives exactly
					// 1.0 and is accepted, while one more minute gives about 1.0007 and is
					// rejected.
					double dayDiff = (double) timeDiff / (1000 * 60 * 60 * 24);

					if (dayDiff > 1.0) {
						AlertDialog errorDialog = new AlertDialog.Builder(DeviceHistory.this)
								.setTitle(R.string.error)
								.setMessage(R.string.error_time_range1)
								.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
									}
								}).create();
						errorDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						errorDialog.show();
					} else {
						WebServiceClient client;
						if (AppSettings.getInstance(DeviceHistory.this).isNewAPI()) {
							// This uses request code 0, and onResponse does not check the
							// code.
							client = new WebServiceClient(DeviceHistory.this, 0, true, "GetDevicesHistory2018");
						} else {
							client = new WebServiceClient(DeviceHistory.this, 0, true, "GetDevicesHistory");
						}
						// The start and end times are sent as yyyy/MM/dd HH:mm:ss strings, along
						// with the time zone from the settings.
						HashMap<String, Object> paras = new HashMap<>();
						paras.put("DeviceID", AppSettings.getInstance(DeviceHistory.this).getSelectedDevice());
						paras.put("StartTime", dateTimeFormat.format(startTime));
						paras.put("EndTime", dateTimeFormat.format(endTime));
						paras.put("TimeZones", AppSettings.getInstance(DeviceHistory.this).getTimeZone());
						if (AppSettings.getInstance(DeviceHistory.this).isNewAPI()) {
							// 0: none, 1: first LBS box only, 2: second LBS box only, 3: both
							String ShowLBS = "1";
							// Both boxes are combined into one code. The old API below sends only
							// the first box as "1" or "0".
							if (lbsCheckBox.isChecked() || lbsOtherCheckBox.isChecked()) {
								if (lbsCheckBox.isChecked() && !lbsOtherCheckBox.isChecked()) {
									ShowLBS = "1";
								} else if (!lbsCheckBox.isChecked() && lbsOtherCheckBox.isChecked()) {
									ShowLBS = "2";
								} else if (lbsCheckBox.isChecked() && lbsOtherCheckBox.isChecked()) {
									ShowLBS = "3";
								}
							} else {
								ShowLBS = "0";
							}
							paras.put("ShowLBS", ShowLBS);
						} else {
							paras.put("ShowLBS", lbsCheckBox.isChecked() ? "1" : "0");
						}
						// Map type 1 is sent as "Google" and any other value as "Baidu";
						// SelectCount asks for up to 10000 records.
						paras.put("MapType", AppSettings.getInstance(DeviceHistory.this).getMapType() == 1 ? "Google" : "Baidu");
						paras.put("SelectCount", 10000);
						client.addListener(DeviceHistory.this);
						client.requestWithCallback(paras);
					}
				}
			}
		});
		startDateText = (EditText) findViewById(R.id.editStartDate);
		startTimeText = (EditText) findViewById(R.id.editStartTime);
		endDateText = (EditText) findViewById(R.id.editEndDate);
		endTimeText = (EditText) findViewById(R.id.editEndTime);
		// Making the fields non-focusable stops the keyboard from opening, so a tap only reaches
		// the click listener, which opens a picker.
		startDateText.setCursorVisible(false);
		startDateText.setFocusable(false);
		startDateText.setFocusableInTouchMode(false);

		startTimeText.setCursorVisible(false);
		startTimeText.setFocusable(false);
		startTimeText.setFocusableInTouchMode(false);

		endDateText.setCursorVisible(false);
		endDateText.setFocusable(false);
		endDateText.setFocusableInTouchMode(false);

		endTimeText.setCursorVisible(false);
		endTimeText.setFocusable(false);
		endTimeText.setFocusableInTouchMode(false);

		startDateText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(DeviceHistory.this, new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// startCalendar keeps its hour and minute, so only the start date changes.
						startCalendar.set(Calendar.YEAR, year);
						startCalendar.set(Calendar.MONTH, monthOfYear);
						startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						startTime = startCalendar.getTime();
						startDateText.setText(dateFormat.format(startTime));

						// Picking a start date also moves the end to that same day at 23:59, so
						// the default result is a single-day range. The end's seconds stay as they
						// were.
						endCalendar.set(Calendar.YEAR, year);
						endCalendar.set(Calendar.MONTH, monthOfYear);
						endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						endCalendar.set(Calendar.HOUR_OF_DAY, 23);
						endCalendar.set(Calendar.MINUTE, 59);

						endTime = endCalendar.getTime();
						endDateText.setText(dateFormat.format(endTime));
						endTimeText.setText(timeFormat.format(endTime));
					}
				}, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		startTimeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimePickerDialog(DeviceHistory.this, new OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// Only the hour and minute change here; the seconds stay as the "today" or
						// "yesterday" setup left them.
						startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						startCalendar.set(Calendar.MINUTE, minute);

						startTime = startCalendar.getTime();
						startTimeText.setText(timeFormat.format(startTime));
					}
				}, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), true).show();
			}
		});

		endDateText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(DeviceHistory.this, new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Only the end date changes, so picking a date after the start can produce
						// a range of more than one day, which the query check rejects.
						endCalendar.set(Calendar.YEAR, year);
						endCalendar.set(Calendar.MONTH, monthOfYear);
						endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						endTime = endCalendar.getTime();
						endDateText.setText(dateFormat.format(endTime));
					}
				}, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		endTimeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimePickerDialog(DeviceHistory.this, new OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						endCalendar.set(Calendar.MINUTE, minute);

						endTime = endCalendar.getTime();
						endTimeText.setText(timeFormat.format(endTime));
					}
				}, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), true).show();
			}
		});
		// Applying the "today" range here fills startTime, endTime, the calendars and the four
		// fields. It has to run after the fields are looked up, because it writes to them.
		onClick(todayRadio);

		// The second LBS box is shown only for the new API, which is the only API that sends its
		// state.
		lbsOtherCheckBox.setVisibility(AppSettings.getInstance(DeviceHistory.this).isNewAPI() ? View.VISIBLE : View.GONE);
	}

}
