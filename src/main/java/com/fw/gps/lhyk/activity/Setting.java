/*
 * Presents a list of device settings and sends each change to the server as a command. onCreate
 * reads the selected device's model numbers, fills itemIds with the string ids of the rows that
 * model supports, and binds them to SettingAdapter, which draws each row from fields parsed out of
 * the GetDeviceSetInfo reply. A row tap goes through showSettingDialog to a dialog whose OK calls
 * sendCommand, while checkbox rows call it from listeners set in getView. Every reply returns to
 * onResponse, which branches on the number each WebServiceClient was built with; a sent command
 * yields an id that requestHandler polls through GetResponse up to three times under a 50-second
 * timer, and resultHandler reports the outcome and reloads the settings on success.
 */
package com.fw.gps.lhyk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.UnitConverter;
import com.fw.gps.util.WebServiceClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends BaseActivity implements WebServiceClient.ResponseListener
{

	/**
	 * Row adapter for the list. onResponse calls notifyDataSetChanged on it after a settings reply
	 * is parsed, which is how new field values reach the visible rows.
	 */
	private SettingAdapter adapter;
	/**
	 * Ordered row list built once in onCreate. Each entry is a string resource id that serves as
	 * the row title, as the key into iconMap, and as the selector in both showSettingDialog and
	 * getView. A row's index here is exactly the position the ListView reports on click, so the
	 * list must not change order while the screen is shown.
	 */
	private List itemIds;
	/**
	 * Maps a row's string id to the drawable or mipmap id of its icon. getView sets an icon only
	 * when the row's id is a key here; otherwise the image view keeps whatever it already shows.
	 */
	private Map iconMap;
	private ListView listView;
	/**
	 * Spinner shown while a command waits for its device response. A non-null value means a
	 * command is still pending; the timeout task checks it before reporting failure, and
	 * dismissProgressHandler sets it back to null.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Command id parsed from the SendCommandByAPP reply in the commandTimes 1 branch; every
	 * GetResponse poll sends it as CommandID, so it must be set before requestHandler runs.
	 */
	private int commandId;
	/**
	 * Primary model number of the selected device, set once in onCreate. It decides which rows are
	 * added, which dialog each row opens, and which command name is sent for the same row. It
	 * stays 0 when no device entry matches.
	 */
	private int modelCode = 0;
	/**
	 * Secondary model number, also set in onCreate; only the value 5103 is tested, to add the LED
	 * mode row instead of the LED checkbox row.
	 */
	private int modelCode2 = 0;
	/**
	 * Device details passed to the SMS and records screens; assigned only from a state-0
	 * GetDeviceDetail reply in onResponse.
	 */
	model.DeviceInfo device;
	/**
	 * Model number from the GetDeviceDetail reply, used only to choose device.devicetype there.
	 */
	private int deviceModel;
	/**
	 * Shared by every time picker: the listener loads the tapped field's time into it, and the
	 * picker callback writes the chosen hour and minute back before formatting.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * 24-hour hour:minute format, used both to parse the tapped field and to write the picked
	 * time, e.g. 7:05 pm is written 19:05.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Sleep time range as two HH:mm texts joined by a comma. It prefills the sleep time dialog and
	 * is replaced with the new range when that dialog is confirmed, before the command result is
	 * known.
	 */
	private String timeRange;
	/**
	 * Number of GetResponse polls sent for the current command id. It is reset to 1 when a new id
	 * arrives and compared with 3 in the commandTimes 2 branch.
	 */
	private int responseRetryCount;

	/**
	 * Setting flags parsed from the GetDeviceSetInfo reply. For each checkbox row getView checks
	 * the box when its flag equals 1, so these fields decide what the user sees as on.
	 */
	private int vibration;
	private int removeAlarm;
	private int moveAlarm;
	private int lowBattery;
	/**
	 * Current upload interval in seconds. Defaults to 30 until a reply's uploadTime arrives; it
	 * preselects the interval spinners, prefills custom fields, and picks the row text.
	 */
	private int uploadInterval = 30;
	/**
	 * Interval chosen in a dialog. It first holds the spinner position and is then replaced by the
	 * matching seconds value before sending.
	 */
	private int pendingUploadInterval = 30;
	/**
	 * Current work mode number, 1 until a reply's work field arrives; it preselects the work mode
	 * spinners and picks the work mode row text.
	 */
	private int workMode = 1;
	/**
	 * Work mode chosen in a dialog. Like pendingUploadInterval it first holds a spinner position,
	 * then the mode number that is sent.
	 */
	private int pendingWorkMode = 1;
	/**
	 * State of the last vibration checkbox click, 1 for checked and 0 for unchecked, sent as the
	 * command parameter.
	 */
	private int toggleState;
	private int motor;
	/**
	 * Value of the reply's led field. It doubles as the LED mode spinner index (0 off, 1 on, 2
	 * flash) and, for models other than 72 and 73, as the LED checkbox state.
	 */
	private int ledMode;
	/**
	 * Value of the reply's led2 field; a value of 1 checks the set_led2 row's checkbox.
	 */
	private int ledSecondary;
	/**
	 * LED mode chosen in the dialog; the spinner position itself is sent.
	 */
	private int pendingLedMode;
	private String commandType;
	/**
	 * SOS numbers from the reply. They prefill the SOS dialog, and the SOS row shows them once the
	 * first one is non-null.
	 */
	private String sosNumber1;
	private String sosNumber2;
	private String sosNumber3;
	/**
	 * Values typed in the SOS dialog, kept here as they are sent.
	 */
	private String pendingSosNumber1;
	private String pendingSosNumber2;
	private String pendingSosNumber3;
	/**
	 * Center number from the reply's centerPhone, used for the row text and as the dialog prefill.
	 */
	private String centerPhone;
	/**
	 * Center number typed in the dialog and sent unchanged.
	 */
	private String pendingCenterPhone;
	/**
	 * Overspeed threshold text from the reply. It is in the unit used when the velocity unit is 0
	 * (km/h), since other units show it through UnitConverter.toMilesTextRounded; getView may
	 * rewrite it as a whole number.
	 */
	private String overspeed;
	/**
	 * Overspeed entry as sent, converted to km text first when the velocity unit is not 0.
	 */
	private String pendingOverspeed;

	/**
	 * Raw OBD values from the reply, one per OBD00xx key. obdField55 is shown and edited as a
	 * speed with the same unit rules as overspeed; obdField22, 57, 30 and 32 are shown and
	 * prefilled as stored text.
	 */
	private String obdField22;
	private String obdField33;
	private String obdField32;
	private String obdField31;
	private String obdField55;
	private String obdField57;
	private String obdField59;
	private String obdField30;
	private String obdField27;
	/**
	 * Reply's OBD0071 flag, used as the vibration checkbox state for model 93.
	 */
	private int obdField71;
	/**
	 * Reply's lz text. The part after its first comma is shown after UTC on the language zone row
	 * and prefills that dialog's zone field.
	 */
	private String lzValue;
	/**
	 * Reply's TEMPEUNIT text. "0" makes temperatures show and be entered in Fahrenheit with
	 * conversion both ways; any other value passes them through as stored.
	 */
	String tempUnit;
	/**
	 * Reply's DEEPSLP flag; 1 checks the deep sleep row.
	 */
	int deepSleep;
	/**
	 * Reply's DIDI flag; 1 checks the set_didi row.
	 */
	private int didiFlag;
	/**
	 * Reply's UPBUTTON and DOWNBUTTON texts, shown on their rows and used as dialog prefills.
	 */
	String upButton;
	String downButton;
	/**
	 * Reply's TEMPERATURE text, expected as two values separated by a comma.
	 */
	String temperatureRaw;
	/**
	 * Display and prefill values for the two temperatures, already converted to Fahrenheit when
	 * tempUnit is "0".
	 */
	String temperatureFirst;
	String temperatureSecond;

	/**
	 * Reply's SPD value. 0 means the limit is off: the row shows Off and the dialog hides its
	 * speed field.
	 */
	int speedLimit;
	/**
	 * Reply's SCF2 flag, the vibration checkbox state for models 72 and 73.
	 */
	int scf2Flag;
	/**
	 * Reply's S7115 text. It is matched against timeZoneNames to preselect the spinner and shown
	 * after UTC on the time zone row.
	 */
	String timeZone;
	/**
	 * Reply's LED flag, the LED checkbox state for models 72 and 73.
	 */
	int ledFlag;
	/**
	 * Reply's RMV flag, the remove alarm checkbox state for models 72 and 73.
	 */
	int removeFlag;

	/**
	 * Offsets from -12 to +12 in steps of one. The time zone spinner shows this array, so a
	 * selected index maps directly to the text sent with S7115, e.g. index 12 sends 0 and index 20
	 * sends +8.
	 */
	String[] timeZoneNames =
	{ "-12", "-11", "-10", "-9", "-8", "-7", "-6", "-5", "-4", "-3", "-2",
			"-1", "0", "+1", "+2", "+3", "+4", "+5", "+6", "+7", "+8", "+9",
			"+10", "+11", "+12" };

	/**
	 * Backstop for a command whose response polling stalls. onResponse creates a new one for each
	 * command id and cancels any earlier one; every final outcome cancels it so it cannot report
	 * failure afterwards.
	 */
	Timer timeoutTimer;

	/**
	 * Shows a new non-cancelable spinner. A Handler built with no arguments runs handleMessage on
	 * the Looper of the thread that created it; field initializers run while the activity is
	 * constructed, so that is the main thread.
	 */
	private Handler showProgressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);

				// Assigns the field that dismissProgressHandler and the timeout task read to
				// decide whether a command is still pending.
				progressDialog = new ProgressDialog(Setting.this);
				progressDialog.setMessage(getResources().getString(R.string.sending_command));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

	};

	/**
	 * Dismisses the spinner and clears the field. Clearing it tells the timeout task that the
	 * command already has an outcome, so the task shows no failure toast.
	 */
	private Handler dismissProgressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);

				// A null field means nothing is shown, so repeated dismiss messages from several
				// outcome paths are harmless.
				if (progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Reports the outcome of response polling: what 1 means the device answered, any other value
	 * is treated as failure. Both paths dismiss the spinner and cancel the timeout timer so the
	 * timer cannot report a second result later.
	 */
	private Handler resultHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				dismissProgressHandler.sendEmptyMessage(0);

				if (msg.what == 1)
				{
					Toast.makeText(Setting.this, R.string.set_command_success, Toast.LENGTH_LONG).show();
					if (timeoutTimer != null)
					{
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					// A confirmed command reloads the setting values, so rows reflect what the
					// device now reports rather than what was typed.
					requestDeviceInfo();

				}
				else
				{
					Toast.makeText(Setting.this, R.string.set_command_failed, Toast.LENGTH_LONG).show();
					if (timeoutTimer != null)
					{
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

	};

	/**
	 * Sends one GetResponse poll for commandId. It runs once right after a command id arrives and
	 * again, two seconds later, for each retry decided in the commandTimes 2 branch.
	 */
	private Handler requestHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);

				// The 2 routes the reply to onResponse's commandTimes 2 branch, where isResponse
				// decides between success, retry and failure.
				WebServiceClient client = new WebServiceClient(Setting.this,
						2, false, "GetResponse");
				HashMap map = new HashMap();
				map.put("CommandID", commandId);
				// The app's stored time zone goes with each poll, as it does with the
				// GetDeviceDetail request.
				map.put("TimeZones", AppSettings.getInstance(Setting.this)
						.getTimeZone());
				client.addListener(Setting.this);
				client.requestWithoutCallback(map);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}

	};

	/**
	 * Fills iconMap. It must run before the adapter draws its first row, which is why onCreate
	 * calls it before creating SettingAdapter. A key put twice keeps the later value.
	 */
	private void initIconMap()
	{
		iconMap = new HashMap();
		iconMap.put(R.string.set_vibration_off, R.drawable.set_ic_vibration);
		iconMap.put(R.string.set_timed_report, R.drawable.set_ic_clock);
		iconMap.put(R.string.set_sleep_time, R.drawable.set_ic_clock);
		iconMap.put(R.string.set_sleep_cancel, R.drawable.set_ic_clock);
		iconMap.put(R.string.set_monitor_mode, R.drawable.set_ic_light2);
		iconMap.put(R.string.set_find_device, R.drawable.set_ic_off);
		iconMap.put(R.string.set_power_off, R.drawable.set_ic_lock);
		iconMap.put(R.string.set_led_mode, R.drawable.set_ic_led);
		iconMap.put(R.string.set_led, R.drawable.set_ic_led);
		iconMap.put(R.string.set_cut_power, R.drawable.set_ic_cut_power);
		iconMap.put(R.string.set_restore_power, R.drawable.set_ic_restore_power);
		iconMap.put(R.string.set_arm, R.drawable.set_ic_arm);
		iconMap.put(R.string.set_disarm, R.drawable.set_ic_alarm);
		iconMap.put(R.string.set_device_info, R.drawable.set_ic_device_info);
		iconMap.put(R.string.set_report_interval_minutes, R.drawable.set_ic_interval);
		iconMap.put(R.string.set_alarm_on, R.drawable.set_ic_on);
		iconMap.put(R.string.set_alarm_off, R.drawable.set_ic_off);
		iconMap.put(R.string.set_geofence_off, R.drawable.set_ic_on);
		iconMap.put(R.string.set_geofence_on, R.drawable.set_ic_off);
		iconMap.put(R.string.set_sms_center_number, R.drawable.set_ic_phone);
		iconMap.put(R.string.set_report_count, R.drawable.set_ic_upload);
		iconMap.put(R.string.set_upload_interval, R.drawable.set_ic_clock);
		iconMap.put(R.string.set_protected_command, R.drawable.set_ic_lock);
		iconMap.put(R.string.set_center_number, R.drawable.set_ic_phone);
		iconMap.put(R.string.set_vibration_alarm, R.drawable.set_ic_vibration);
		iconMap.put(R.string.set_sos_numbers, R.drawable.set_ic_sos);
		iconMap.put(R.string.set_upload_interval_2, R.drawable.set_ic_upload);
		iconMap.put(R.string.set_work_mode, R.drawable.set_ic_upload);
		iconMap.put(R.string.set_language_zone, R.drawable.set_ic_interval);
		iconMap.put(R.string.set_monitor, R.drawable.set_ic_monitor);
		iconMap.put(R.string.set_low_battery_alarm, R.drawable.set_ic_battery);
		iconMap.put(R.string.set_cr, R.drawable.set_ic_on);
		iconMap.put(R.string.set_overspeed_alarm, R.drawable.set_ic_alarm);
		iconMap.put(R.string.set_remove_alarm, R.drawable.set_ic_remove);
		iconMap.put(R.string.set_remove_alarm_2, R.drawable.set_ic_remove);
		iconMap.put(R.string.set_remove_alarm_3, R.drawable.set_ic_remove2);
		iconMap.put(R.string.set_stop0, R.drawable.set_ic_stop0);
		iconMap.put(R.string.set_stop1, R.drawable.set_ic_stop1);
		iconMap.put(R.string.set_led2, R.drawable.set_ic_light2);
		iconMap.put(R.string.set_obd0055, R.drawable.set_ic_speed);
		iconMap.put(R.string.set_obd0022, R.drawable.set_ic_fuel_tank);
		iconMap.put(R.string.set_obd0057, R.drawable.set_ic_engine);
		iconMap.put(R.string.set_obd0030, R.drawable.set_ic_mileage);
		iconMap.put(R.string.set_obd0032, R.drawable.set_ic_fuel);
		iconMap.put(R.string.set_restart, R.drawable.set_ic_command);
		iconMap.put(R.string.set_motor, R.drawable.set_ic_motor);
		iconMap.put(R.string.set_motor, R.drawable.set_ic_motor);
		iconMap.put(R.string.set_time_zone, R.drawable.set_ic_interval);
		iconMap.put(R.string.set_pass_through, R.drawable.set_ic_command);
		iconMap.put(R.string.set_upload_interval_d1, R.drawable.set_ic_upload);
		iconMap.put(R.string.set_third_login, R.drawable.set_ic_command);
		iconMap.put(R.string.set_temperature_unit, R.mipmap.set_ic_temp_unit);
		iconMap.put(R.string.set_move_alarm, R.mipmap.set_ic_move);
		iconMap.put(R.string.set_deep_sleep, R.mipmap.set_ic_deep_sleep);
		iconMap.put(R.string.set_didi, R.mipmap.set_ic_didi);
		iconMap.put(R.string.set_up_button, R.mipmap.set_ic_up_button);
		iconMap.put(R.string.set_down_button, R.mipmap.set_ic_down_button);
		iconMap.put(R.string.set_temperature, R.mipmap.set_ic_temperature);
	}

	/**
	 * Fetches the current setting values for the selected device. The reply comes back as
	 * commandTimes 0, where the fields are parsed and the list is redrawn. It runs from onCreate,
	 * after a confirmed command, and after a -5 or -6 send reply.
	 */
	private void requestDeviceInfo()
	{
		WebServiceClient client = new WebServiceClient(Setting.this,
				0, (String) getResources().getText(R.string.loading_message), "GetDeviceSetInfo");
		HashMap map = new HashMap();
		map.put("DeviceID", AppSettings.getInstance(Setting.this)
				.getSelectedDevice());
		client.addListener(Setting.this);

		client.requestWithCallback(map);
	}

	/**
	 * Sends one command for the selected device and records its type. commandTimes picks the reply
	 * branch: 1 starts the spinner, timeout and response polling, 10 only shows a toast for the
	 * send result. SN is sent empty and Model as 0 for every command, and paramter is passed
	 * through unchanged, empty for commands that take no value.
	 */
	final void sendCommand(String commandType, String paramter, int commandTimes)
	{
		this.commandType = commandType;
		WebServiceClient client = new WebServiceClient(Setting.this,
				commandTimes, true, "SendCommandByAPP");
		HashMap map = new HashMap();
		map.put("SN", "");
		map.put("DeviceID", AppSettings.getInstance(Setting.this)
				.getSelectedDevice());
		map.put("CommandType", commandType);
		map.put("Model", 0);
		map.put("Paramter", paramter);
		client.addListener(Setting.this);

		client.requestWithCallback(map);
	}

	/**
	 * Text confirmation used for the cut power, restore power, arm and disarm rows; OK sends the
	 * given command with an empty parameter.
	 */
	private void showConfirmDialog(final int position, final String command, final int commandTimes)
	{
		AlertDialog.Builder ad1 = new AlertDialog.Builder(Setting.this);
		// The title is the row's string id, so position must be a valid index into itemIds.
		ad1.setTitle(((Integer) itemIds.get(position)).intValue())
				.setMessage(R.string.set_confirm_send)
				.setNegativeButton(getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								sendCommand(command, "", commandTimes);
							}
						});
		ad1.create();
		ad1.show();
	}

	// Shows a dialog with an empty view that sends a parameterless command on confirm
	private void showEmptyViewDialog(final int position, final String command, final int commandTimes)
	{
		// The empty vertical layout gives the dialog a content area without any input, so only the
		// title and the two buttons matter.
		LinearLayout dialogLayout = new LinearLayout(Setting.this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		AlertDialog.Builder ad1 = new AlertDialog.Builder(Setting.this);
		ad1.setTitle(((Integer) itemIds.get(position)).intValue())
				.setView(dialogLayout)
				.setNegativeButton(getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								sendCommand(command, "", commandTimes);
							}
						});
		ad1.create();
		ad1.show();
	}

	/**
	 * Returns one click listener for read-only time fields; it serves several fields because it
	 * reads the clicked view rather than capturing one. It loads the field's HH:mm text into the
	 * shared calendar, opens a 24-hour picker at that time, and writes the picked time back in the
	 * same format.
	 */
	private View.OnClickListener createTimePickerListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The listener is attached only to EditText fields, which the cast needs.
				final EditText editText = (EditText) v;

				try
				{
					// An empty or malformed field makes parse throw, which drops to the catch and
					// starts the picker at 00:00 instead.
					calendar.setTime(timeFormat.parse(editText.getText()
							.toString()));
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					// Builds today's date with hour, minute and second set to 0, so the picker
					// opens at 00:00.
					Date date = new Date();
					date.setHours(0);
					date.setMinutes(0);
					date.setSeconds(0);
					calendar.setTime(date);
				}
				new TimePickerDialog(Setting.this,
						new TimePickerDialog.OnTimeSetListener()
						{
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute)
							{
								// Only hour and minute change on the shared calendar; the field
								// shows nothing but those two, formatted by timeFormat.
								calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
								calendar.set(Calendar.MINUTE, minute);
								editText.setText(timeFormat.format(calendar
										.getTime()));
							}
						},
						calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE),
						true).show();
			}
		};
	}

	/**
	 * Standard settings dialog: the row's string id as title, the given layout, a Cancel that only
	 * dismisses, and the given OK action. AlertDialog closes itself on either button, so
	 * validation in an OK action can only toast or reopen the row's dialog through
	 * showSettingDialog.
	 */
	private void showDialog(int position, LinearLayout dialogLayout, DialogInterface.OnClickListener positive)
	{
		AlertDialog.Builder ad1 = new AlertDialog.Builder(Setting.this);
		ad1.setTitle(((Integer) itemIds.get(position)).intValue())
				.setView(dialogLayout)
				.setNegativeButton(getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.dialog_ok), positive);
		ad1.create();
		ad1.show();
	}

	/**
	 * Same as showDialog except Cancel has no listener; the platform still closes the dialog when
	 * it is pressed.
	 */
	private void showDialogNoCancelAction(int position, LinearLayout dialogLayout, DialogInterface.OnClickListener positive)
	{
		AlertDialog.Builder ad1 = new AlertDialog.Builder(Setting.this);
		ad1.setTitle(((Integer) itemIds.get(position)).intValue())
				.setView(dialogLayout)
				.setNegativeButton(getString(R.string.dialog_cancel), null)
				.setPositiveButton(getString(R.string.dialog_ok), positive);
		ad1.create();
		ad1.show();
	}

	/**
	 * Opens the action for the row at position. Checks run in a fixed order: third login and the
	 * four command-flag rows first, then a block only for models outside a long list, then per-row
	 * branches for the remaining models, with work mode and the D1 interval row last. Because
	 * modelCode is tested before itemId, the same row can open different dialogs or send different
	 * commands on different models, and an empty or invalid entry usually calls this method again
	 * for the same position.
	 */
	private void showSettingDialog(final int position)
	{
		// itemIds holds Integer objects, so the id is unboxed once and compared by value below.
		int itemId = ((Integer) itemIds.get(position)).intValue();

		// The only row here that opens another screen instead of sending a command.
		if (itemId == R.string.set_third_login)
		{
			Intent intent = new Intent();
			intent.setClass(Setting.this, ThirdLogin.class);
			startActivity(intent);
		}
		else if (itemId == R.string.set_cut_power)
		{
			// These four rows come from the stored command flags in onCreate, so they are handled
			// ahead of every model check and work the same on all models.
			showConfirmDialog(position, "DY", 1);
		}
		else if (itemId == R.string.set_restore_power)
		{
			showConfirmDialog(position, "HFY", 1);
		}
		else if (itemId == R.string.set_arm)
		{
			showConfirmDialog(position, "SF", 1);
		}
		else if (itemId == R.string.set_disarm)
		{
			showConfirmDialog(position, "CF", 1);
		}
		else if (modelCode != 150 && modelCode != 154 && modelCode != 155
				&& modelCode != 156 && modelCode != 151 && modelCode != 152
				&& modelCode != 153 && modelCode != 304 && modelCode != 305
				&& modelCode != 180 && modelCode != 181 && modelCode != 182
				&& modelCode != 183 && modelCode != 184 && modelCode != 189
				&& modelCode != 188 && modelCode != 185 && modelCode != 502
				&& modelCode != 186 && modelCode != 187 && modelCode != 93
				&& modelCode != 72 && modelCode != 73 && modelCode != 300
				&& modelCode != 303 && modelCode != 195 && modelCode != 190
				&& modelCode != 196 && modelCode != 193 && modelCode != 194
				&& modelCode != 302 && modelCode != 301)
		{
			// Only models absent from the preceding long list reach this block; its rows are the
			// ones onCreate adds for models 104, 123, 126 and 127. Listed models skip it, so a row
			// id handled here does nothing for them unless a later branch handles it.
			if (itemId == R.string.set_vibration_off)
			{
				showEmptyViewDialog(position, "S71S", 1);
			}
			else if (itemId == R.string.set_report_interval_minutes)
			{
				// Report interval in minutes: one numeric field checked against 5 to 4320
				// inclusive.
				LinearLayout dialogLayout = new LinearLayout(Setting.this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText edit = new EditText(Setting.this);
				edit.setHint(R.string.set_hint_range_5_4320);
				edit.setFocusable(true);
				edit.setInputType(InputType.TYPE_CLASS_NUMBER);
				dialogLayout.addView(edit);
				showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// An empty field reopens the same dialog instead of sending anything.
						String str = edit.getText().toString();
						if (str.length() == 0)
						{
							showSettingDialog(position);
							return;
						}
						int value = Integer.valueOf(str);
						// Inclusive range, e.g. 4 toasts out of range while 5 and 4320 are sent;
						// the typed text is sent rather than the parsed number.
						if (value >= 5 && value <= 4320)
						{
							sendCommand("330S711", edit.getText().toString(), 1);
							return;
						}
						Toast.makeText(Setting.this, R.string.set_value_out_of_range, Toast.LENGTH_LONG).show();
					}
				});
			}
			else if (itemId == R.string.set_report_count)
			{
				LinearLayout dialogLayout = new LinearLayout(Setting.this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText edit = new EditText(Setting.this);
				// Model 127 accepts 1 to 240 and every other model reaching here 2 to 48; the hint
				// and the check use the same split so the user sees the range that will be
				// enforced.
				if (modelCode == 127)
				{
					edit.setHint(R.string.set_hint_range_1_240);
				}
				else
				{
					edit.setHint(R.string.set_hint_range_2_48);
				}
				edit.setFocusable(true);
				edit.setInputType(InputType.TYPE_CLASS_NUMBER);
				dialogLayout.addView(edit);
				showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						String str = edit.getText().toString();
						if (str.length() == 0)
						{
							showSettingDialog(position);
							return;
						}
						int value = Integer.valueOf(str);
						if (modelCode == 127)
						{
							if (value < 1 || value > 240)
							{
								Toast.makeText(Setting.this, R.string.set_value_out_of_range, Toast.LENGTH_LONG).show();
								return;
							}
						}
						else if (value < 2 || value > 48)
						{
							Toast.makeText(Setting.this, R.string.set_value_out_of_range, Toast.LENGTH_LONG).show();
							return;
						}
						// Sends the typed text rather than the parsed value, so an entry like 05
						// passes the range check as 5 and is sent as 05.
						sendCommand("330S714", edit.getText().toString(), 1);
					}
				});
			}
			else if (itemId == R.string.set_sms_center_number)
			{
				LinearLayout dialogLayout = new LinearLayout(Setting.this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText edit = new EditText(Setting.this);
				edit.setHint(R.string.set_hint_phone);
				edit.setFocusable(true);
				edit.setInputType(InputType.TYPE_CLASS_PHONE);
				dialogLayout.addView(edit);
				showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The number is sent without any check, so an empty field sends an empty
						// parameter.
						sendCommand("S7101", edit.getText().toString(), 1);
					}
				});
			}
			else if (itemId == R.string.set_protected_command)
			{
				LinearLayout dialogLayout = new LinearLayout(Setting.this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText edit = new EditText(Setting.this);
				edit.setHint(R.string.set_hint_password);
				edit.setFocusable(true);
				dialogLayout.addView(edit);
				showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						String str = edit.getText().toString();
						// Read when OK is pressed, so the comparison uses the password stored at
						// that moment.
						String password = AppSettings.getInstance(Setting.this).getSmsPass();
						// Without a stored password only the default one is accepted
						if (str.length() != 0 && ((password == null || password.length() == 0)
								? str.equals("123456") : str.equals(password)))
						{
							// A matching password sends S7113 with no parameter; any other entry,
							// empty included, reopens this dialog and sends nothing.
							sendCommand("S7113", "", 1);
							return;
						}
						showSettingDialog(position);
					}
				});
			}
			else if (itemId == R.string.set_alarm_on)
			{
				showEmptyViewDialog(position, "330S712", 1);
			}
			else if (itemId == R.string.set_alarm_off)
			{
				showEmptyViewDialog(position, "330S713", 1);
			}
			else if (itemId == R.string.set_geofence_off)
			{
				showEmptyViewDialog(position, "S71330K", 1);
			}
			else if (itemId == R.string.set_geofence_on)
			{
				showEmptyViewDialog(position, "S71330G", 1);
			}
			else if (itemId == R.string.set_timed_report)
			{
				// Timed report takes a count and a time. The time field is made non-focusable so a
				// tap opens the picker instead of the keyboard.
				final View.OnClickListener listener = createTimePickerListener();

				LinearLayout dialogLayout = new LinearLayout(Setting.this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);

				final EditText edit1 = new EditText(Setting.this);
				edit1.setHint(R.string.set_hint_number);
				edit1.setFocusable(true);
				edit1.setInputType(InputType.TYPE_CLASS_NUMBER);
				dialogLayout.addView(edit1);

				final EditText edit2 = new EditText(Setting.this);
				edit2.setHint(R.string.set_timed_report);
				edit2.setCursorVisible(false);
				edit2.setFocusable(false);
				edit2.setFocusableInTouchMode(false);
				dialogLayout.addView(edit2);
				edit2.setOnClickListener(listener);

				showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Both parts are joined with a dash, e.g. count 3 and time 08:00 send
						// 3-08:00; either part may be empty because nothing is checked.
						sendCommand("330S715", edit1.getText().toString()
								+ "-" + edit2.getText().toString(), 1);
					}
				});
			}
			else if (itemId == R.string.set_sleep_time)
			{
				// Models 63, 114 and 123 to 127 edit a start and end time; the other models in
				// this block only confirm S71D without a time.
				if (modelCode != 63 && modelCode != 123 && modelCode != 124
						&& modelCode != 125 && modelCode != 126 && modelCode != 127
						&& modelCode != 114)
				{
					showEmptyViewDialog(position, "S71D", 1);
				}
				else
				{
					String tempArray[] = null;
					// Prefill needs more than one character in timeRange; splitting 22:00,06:00 on
					// the comma fills start with 22:00 and end with 06:00, and a single value
					// fills only the start.
					if (timeRange != null && timeRange.length() > 1)
					{
						tempArray = timeRange.split(",");
					}

					final View.OnClickListener listener = createTimePickerListener();

					LinearLayout dialogLayout = new LinearLayout(Setting.this);
					dialogLayout.setOrientation(LinearLayout.VERTICAL);

					final EditText edit1 = new EditText(Setting.this);
					edit1.setCursorVisible(false);
					edit1.setFocusable(false);
					edit1.setFocusableInTouchMode(false);
					if (tempArray != null && tempArray.length >= 1)
					{
						edit1.setText(tempArray[0]);
					}
					dialogLayout.addView(edit1);

					final EditText edit2 = new EditText(Setting.this);
					edit2.setCursorVisible(false);
					edit2.setFocusable(false);
					edit2.setFocusableInTouchMode(false);
					if (tempArray != null && tempArray.length >= 2)
					{
						edit2.setText(tempArray[1]);
					}
					dialogLayout.addView(edit2);

					edit1.setOnClickListener(listener);
					edit2.setOnClickListener(listener);
					showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Stored before sending, so the next opening of this dialog shows the
							// new range even if the command later fails.
							timeRange = edit1.getText().toString() + ","
									+ edit2.getText().toString();

							sendCommand("330S7133", timeRange, 1);
						}
					});
				}
			}
			else if (itemId == R.string.set_sleep_cancel)
			{
				showEmptyViewDialog(position, "S71330DDG", 1);
			}
			else if (itemId == R.string.set_monitor_mode)
			{
				showEmptyViewDialog(position, "S71DM", 1);
			}
			else if (itemId == R.string.set_find_device)
			{
				showEmptyViewDialog(position, "S71G", 1);
			}
			else if (itemId == R.string.set_power_off)
			{
				showEmptyViewDialog(position, "S71GJ", 10);
			}
			else if (itemId != R.string.set_led_mode && itemId == R.string.set_device_info)
			{
				// Only the device info row acts in this last check; it opens the device info
				// screen instead of sending a command.
				Intent intent = new Intent();
				intent.setClass(Setting.this, DeviceInfo.class);
				startActivity(intent);
			}
		}
		else if (itemId == R.string.set_speed_limit)
		{
			// Speed limit: an Off/On spinner plus a speed field that is visible only for On. The
			// field's hint and prefill follow the app's velocity unit, 0 being km/h.
			LinearLayout dialogLayout = new LinearLayout(Setting.this);
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			String item[] =
			{ getResources().getString(R.string.set_off),
					getResources().getString(R.string.set_on) };
			ArrayAdapter adapter = new ArrayAdapter(Setting.this,
					android.R.layout.simple_spinner_item, item);
			final Spinner spinner = new Spinner(Setting.this);
			spinner.setAdapter(adapter);
			dialogLayout.addView(spinner);
			final EditText edit = new EditText(Setting.this);
			if (AppSettings.getInstance(this).getVelocityUnit() == 0)
			{
				edit.setHint(R.string.set_hint_speed_kmh);
			}
			else
			{
				edit.setHint(R.string.set_hint_speed_mph);
			}
			edit.setFocusable(true);
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			dialogLayout.addView(edit);

			// Initial state follows the stored SPD value: 0 selects Off and hides the field,
			// anything else selects On and shows the value.
			if (speedLimit == 0)
			{
				spinner.setSelection(0);
				edit.setVisibility(View.GONE);
			}
			else
			{
				spinner.setSelection(1);
				edit.setVisibility(View.VISIBLE);
				if (AppSettings.getInstance(this).getVelocityUnit() == 0)
				{
					edit.setText("" + speedLimit);
				}
				else
				{
					// UnitConverter returns text, which is parsed back and cut to an int so the
					// field holds a whole number.
					edit.setText("" + (int) Double.parseDouble(UnitConverter.toMilesTextRounded(speedLimit)));
				}
			}

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int selectedPosition, long id)
				{
					// Position 0 is Off, the only choice that hides the speed field.
					if (selectedPosition == 0)
					{
						edit.setVisibility(View.GONE);
					}
					else
					{
						edit.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
			showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// The spinner position is reused as the value: Off sends SPD 0. For On, the
					// typed speed goes through UnitConverter.toKmRounded when the velocity unit is
					// not 0, and the result must be 15 to 200 inclusive; with unit 0, typing 14
					// toasts and 15 is sent as SPD 15.
					int value = spinner.getSelectedItemPosition();
					if (value == 1)
					{
						// An empty field with On selected reopens the dialog instead of sending.
						if (edit.getText().toString().length() == 0)
						{
							showSettingDialog(position);
							return;
						}
						value = Integer.valueOf(edit.getText().toString());
						if (AppSettings.getInstance(Setting.this).getVelocityUnit() != 0)
						{
							value = (int) UnitConverter.toKmRounded(value);
						}
						if (value < 15 || value > 200)
						{
							Toast.makeText(Setting.this, R.string.set_out_of_range, Toast.LENGTH_LONG).show();
							return;
						}
					}
					sendCommand("SPD", String.valueOf(value), 1);
				}
			});
		}
		else if (itemId == R.string.set_time_zone)
		{
			// Time zone spinner over timeZoneNames. The stored S7115 text preselects an entry only
			// on an exact match such as +8; otherwise the spinner keeps its first entry, -12.
			LinearLayout dialogLayout = new LinearLayout(Setting.this);
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			ArrayAdapter adapter = new ArrayAdapter(Setting.this,
					android.R.layout.simple_spinner_item, timeZoneNames);
			final Spinner spinner = new Spinner(Setting.this);
			spinner.setAdapter(adapter);
			dialogLayout.addView(spinner);

			if (timeZone != null && timeZone.length() > 0)
			{
				for (int i = 0; i < timeZoneNames.length; i++)
				{
					if (timeZoneNames[i].equals(timeZone))
					{
						spinner.setSelection(i);
						break;
					}
				}
			}
			showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Sends the offset text at the selected index, not the index.
					sendCommand("S7115",
							timeZoneNames[spinner.getSelectedItemPosition()], 1);
				}
			});
		}
		else if (itemId == R.string.set_pass_through)
		{
			// Pass-through: free text sent under TOUCHUAN; an empty field reopens the dialog.
			LinearLayout dialogLayout = new LinearLayout(Setting.this);
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			final EditText edit = new EditText(Setting.this);
			edit.setFocusable(true);
			dialogLayout.addView(edit);
			showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					if (edit.getText().toString().length() == 0)
					{
						showSettingDialog(position);
						return;
					}
					sendCommand("TOUCHUAN", edit.getText().toString(), 1);
				}
			});
		}
		else if (itemId != R.string.set_work_mode && itemId != R.string.set_upload_interval_d1)
		{
			// Every remaining row except work mode and the D1 interval row is handled from here;
			// those two fall to the final else, which chooses its dialog by model.
			if (itemId == R.string.set_upload_interval)
			{
				// Upload interval: models 180, 182 and 183 choose 30, 60 or 180 seconds, model 181
				// chooses 30, 600 or 3600, and model 155 types 10 to 180. onCreate adds this row
				// only for models 155 and 180 to 183.
				if (modelCode != 180 && modelCode != 182 && modelCode != 183)
				{
					if (modelCode == 181)
					{
						LinearLayout dialogLayout = new LinearLayout(Setting.this);
						dialogLayout.setOrientation(LinearLayout.VERTICAL);
						String item[] =
						{ getResources().getString(R.string.set_interval_30s_b),
								getResources().getString(R.string.set_interval_600s),
								getResources().getString(R.string.set_interval_3600s) };
						ArrayAdapter adapter = new ArrayAdapter(Setting.this,
								android.R.layout.simple_spinner_item, item);
						final Spinner spinner = new Spinner(Setting.this);
						spinner.setAdapter(adapter);
						// Only the three preset values preselect an entry; any other stored
						// interval leaves the spinner on its first item.
						switch (uploadInterval)
						{
						case 30:
							spinner.setSelection(0);
							break;
						case 600:
							spinner.setSelection(1);
							break;
						case 3600:
							spinner.setSelection(2);
							break;
						}
						dialogLayout.addView(spinner);
						showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// The spinner position is stored first and then replaced by its
								// seconds: 0 becomes 30, 1 becomes 600, 2 becomes 3600.
								pendingUploadInterval = spinner.getSelectedItemPosition();
								switch (pendingUploadInterval)
								{
								case 0:
									pendingUploadInterval = 30;
									break;
								case 1:
									pendingUploadInterval = 600;
									break;
								case 2:
									pendingUploadInterval = 3600;
									break;
								}
								sendCommand("UPLOAD", String.valueOf(pendingUploadInterval), 1);
							}
						});
					}
					else if (modelCode == 155)
					{
						LinearLayout dialogLayout = new LinearLayout(Setting.this);
						dialogLayout.setOrientation(LinearLayout.VERTICAL);
						final EditText edit = new EditText(Setting.this);
						edit.setHint(R.string.set_hint_interval_10_180);
						edit.setFocusable(true);
						edit.setInputType(InputType.TYPE_CLASS_NUMBER);
						dialogLayout.addView(edit);
						showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Model 155 types the interval; empty reopens the dialog, 10 to
								// 180 inclusive is sent as typed, anything else toasts.
								String str = edit.getText().toString();
								if (str.length() == 0)
								{
									showSettingDialog(position);
									return;
								}
								int value = Integer.valueOf(str);
								if (value >= 10 && value <= 180)
								{
									sendCommand("UPLOAD", edit.getText().toString(), 1);
									return;
								}
								Toast.makeText(Setting.this, R.string.set_value_out_of_range, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				else
				{
					LinearLayout dialogLayout = new LinearLayout(Setting.this);
					dialogLayout.setOrientation(LinearLayout.VERTICAL);
					String item[] =
					{ getResources().getString(R.string.set_interval_30s_c),
							getResources().getString(R.string.set_interval_60s),
							getResources().getString(R.string.set_interval_180s) };
					ArrayAdapter adapter = new ArrayAdapter(Setting.this,
							android.R.layout.simple_spinner_item, item);
					final Spinner spinner = new Spinner(Setting.this);
					spinner.setAdapter(adapter);
					// Same preset rule as model 181, with 30, 60 and 180 seconds.
					switch (uploadInterval)
					{
					case 30:
						spinner.setSelection(0);
						break;
					case 60:
						spinner.setSelection(1);
						break;
					case 180:
						spinner.setSelection(2);
						break;
					}
					dialogLayout.addView(spinner);
					showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Positions 0, 1 and 2 become 30, 60 and 180 seconds before sending.
							pendingUploadInterval = spinner.getSelectedItemPosition();
							switch (pendingUploadInterval)
							{
							case 0:
								pendingUploadInterval = 30;
								break;
							case 1:
								pendingUploadInterval = 60;
								break;
							case 2:
								pendingUploadInterval = 180;
								break;
							}
							sendCommand("UPLOAD", String.valueOf(pendingUploadInterval), 1);
						}
					});
				}
			}
			else if (itemId == R.string.set_upload_interval_2)
			{
				// Models 154 and 156 show the two work modes here instead of an interval. Model
				// 302 gets five presets plus Custom, the models in the next long list four presets
				// plus Custom, and the rest three presets plus Custom.
				if (modelCode != 154 && modelCode != 156)
				{
					if (modelCode == 302)
					{
						LinearLayout dialogLayout = new LinearLayout(Setting.this);
						dialogLayout.setOrientation(LinearLayout.VERTICAL);
						String item[] =
						{ getResources().getString(R.string.set_interval_10s),
								getResources().getString(R.string.set_interval_30s_d),
								getResources().getString(R.string.set_interval_10min),
								getResources().getString(R.string.set_interval_1h_b),
								getResources().getString(R.string.set_interval_24h_b),
								getResources().getString(R.string.set_interval_custom) };
						final EditText edit = new EditText(Setting.this);
						edit.setHint(R.string.set_hint_custom_interval);
						edit.setFocusable(true);
						// The custom field starts hidden and is shown only when the preselection
						// or a later choice is the Custom entry.
						edit.setVisibility(View.INVISIBLE);
						edit.setInputType(InputType.TYPE_CLASS_NUMBER);
						ArrayAdapter adapter = new ArrayAdapter(Setting.this,
								android.R.layout.simple_spinner_item, item);
						final Spinner spinner = new Spinner(Setting.this);
						spinner.setAdapter(adapter);
						// A stored preset value selects its entry; any other value selects Custom
						// and prefills the field, e.g. 120 selects position 5 with 120 in the
						// field.
						switch (uploadInterval)
						{
						case 10:
							spinner.setSelection(0);
							edit.setVisibility(View.INVISIBLE);
							break;
						case 30:
							spinner.setSelection(1);
							edit.setVisibility(View.INVISIBLE);
							break;
						case 600:
							spinner.setSelection(2);
							edit.setVisibility(View.INVISIBLE);
							break;
						case 3600:
							spinner.setSelection(3);
							edit.setVisibility(View.INVISIBLE);
							break;
						case 86400:
							spinner.setSelection(4);
							edit.setVisibility(View.INVISIBLE);
							break;
						default:
							spinner.setSelection(5);
							edit.setVisibility(View.VISIBLE);
							edit.setText(String.valueOf(uploadInterval));
							break;
						}
						spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
						{
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int selectedPosition, long id)
							{
								// Position 5 is Custom, the only entry that shows the typed field.
								if (selectedPosition == 5)
								{
									edit.setVisibility(View.VISIBLE);
								}
								else
								{
									edit.setVisibility(View.INVISIBLE);
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent)
							{
							}
						});
						dialogLayout.addView(spinner);
						dialogLayout.addView(edit);
						showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Positions 0 to 4 become 10, 30, 600, 3600 and 86400 seconds.
								// Custom must be 10 to 3600 inclusive or a toast shows the hint
								// and nothing is sent.
								pendingUploadInterval = spinner.getSelectedItemPosition();
								switch (pendingUploadInterval)
								{
								case 0:
									pendingUploadInterval = 10;
									break;
								case 1:
									pendingUploadInterval = 30;
									break;
								case 2:
									pendingUploadInterval = 600;
									break;
								case 3:
									pendingUploadInterval = 3600;
									break;
								case 4:
									pendingUploadInterval = 86400;
									break;
								case 5:
									String customInterval = edit.getText().toString();
									if (customInterval.length() == 0)
									{
										Toast.makeText(Setting.this, R.string.set_hint_custom_interval, Toast.LENGTH_LONG).show();
										return;
									}
									// e.g. 5 or 4000 toast and return, while 120 is sent as UPLOAD
									// 120.
									if (Integer.valueOf(customInterval) < 10 || Integer.valueOf(customInterval) > 3600)
									{
										Toast.makeText(Setting.this, R.string.set_hint_custom_interval, Toast.LENGTH_LONG).show();
										return;
									}
									pendingUploadInterval = Integer.valueOf(customInterval);
									break;
								}
								sendCommand("UPLOAD", String.valueOf(pendingUploadInterval), 1);
							}
						});
					}
					else if (modelCode != 184 && modelCode != 300 && modelCode != 303
							&& modelCode != 301 && modelCode != 189 && modelCode != 304
							&& modelCode != 305 && modelCode != 195 && modelCode != 190
							&& modelCode != 196 && modelCode != 193 && modelCode != 194
							&& modelCode != 188 && modelCode != 185 && modelCode != 186
							&& modelCode != 187)
					{
						// Models not in the preceding list use three presets with Custom at index
						// 3; listed models fall to the last branch with four presets and Custom at
						// index 4.
						LinearLayout dialogLayout = new LinearLayout(Setting.this);
						dialogLayout.setOrientation(LinearLayout.VERTICAL);
						String item[] =
						{ getResources().getString(R.string.set_interval_30s),
								getResources().getString(R.string.set_interval_1h),
								getResources().getString(R.string.set_interval_24h),
								getResources().getString(R.string.set_interval_custom) };
						final EditText edit = new EditText(Setting.this);
						edit.setHint(R.string.set_hint_custom_interval);
						edit.setFocusable(true);
						edit.setVisibility(View.INVISIBLE);
						edit.setInputType(InputType.TYPE_CLASS_NUMBER);
						ArrayAdapter adapter = new ArrayAdapter(Setting.this,
								android.R.layout.simple_spinner_item, item);
						final Spinner spinner = new Spinner(Setting.this);
						spinner.setAdapter(adapter);
						// 30, 3600 and 86400 select their presets; any other stored value selects
						// Custom and prefills it.
						switch (uploadInterval)
						{
						case 30:
							spinner.setSelection(0);
							edit.setVisibility(View.INVISIBLE);
							break;
						case 3600:
							spinner.setSelection(1);
							edit.setVisibility(View.INVISIBLE);
							break;
						case 86400:
							spinner.setSelection(2);
							edit.setVisibility(View.INVISIBLE);
							break;
						default:
							spinner.setSelection(3);
							edit.setVisibility(View.VISIBLE);
							edit.setText(String.valueOf(uploadInterval));
							break;
						}
						dialogLayout.addView(spinner);
						dialogLayout.addView(edit);
						spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
						{
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int selectedPosition, long id)
							{
								// Index 3 is Custom in this layout.
								if (selectedPosition == 3)
								{
									edit.setVisibility(View.VISIBLE);
								}
								else
								{
									edit.setVisibility(View.INVISIBLE);
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent)
							{
							}
						});
						showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Positions 0, 1 and 2 become 30, 3600 and 86400 seconds; Custom
								// takes the typed value within the same 10 to 3600 limit.
								pendingUploadInterval = spinner.getSelectedItemPosition();
								switch (pendingUploadInterval)
								{
								case 0:
									pendingUploadInterval = 30;
									break;
								case 1:
									pendingUploadInterval = 3600;
									break;
								case 2:
									pendingUploadInterval = 86400;
									break;
								case 3:
									String customInterval = edit.getText().toString();
									if (customInterval.length() == 0)
									{
										Toast.makeText(Setting.this, R.string.set_hint_custom_interval, Toast.LENGTH_LONG).show();
										return;
									}
									if (Integer.valueOf(customInterval) < 10 || Integer.valueOf(customInterval) > 3600)
									{
										Toast.makeText(Setting.this, R.string.set_hint_custom_interval, Toast.LENGTH_LONG).show();
										return;
									}
									pendingUploadInterval = Integer.valueOf(customInterval);
									break;
								}
								sendCommand("UPLOAD", String.valueOf(pendingUploadInterval), 1);
							}
						});
					}
					else
					{
						// Four presets plus Custom for the models listed above.
						LinearLayout dialogLayout = new LinearLayout(Setting.this);
						dialogLayout.setOrientation(LinearLayout.VERTICAL);
						String item[] =
						{ getResources().getString(R.string.set_interval_30s_d),
								getResources().getString(R.string.set_interval_10min),
								getResources().getString(R.string.set_interval_1h_b),
								getResources().getString(R.string.set_interval_24h_b),
								getResources().getString(R.string.set_interval_custom) };
						final EditText edit = new EditText(Setting.this);
						edit.setHint(R.string.set_hint_custom_interval);
						edit.setFocusable(true);
						edit.setVisibility(View.INVISIBLE);
						edit.setInputType(InputType.TYPE_CLASS_NUMBER);
						ArrayAdapter adapter = new ArrayAdapter(Setting.this,
								android.R.layout.simple_spinner_item, item);
						final Spinner spinner = new Spinner(Setting.this);
						spinner.setAdapter(adapter);
						// 30, 600, 3600 and 86400 select their presets; any other value selects
						// Custom at index 4 and prefills it.
						switch (uploadInterval)
						{
						case 30:
							spinner.setSelection(0);
							edit.setVisibility(View.INVISIBLE);
							break;
						case 600:
							spinner.setSelection(1);
							edit.setVisibility(View.INVISIBLE);
							break;
						case 3600:
							spinner.setSelection(2);
							edit.setVisibility(View.INVISIBLE);
							break;
						case 86400:
							spinner.setSelection(3);
							edit.setVisibility(View.INVISIBLE);
							break;
						default:
							spinner.setSelection(4);
							edit.setVisibility(View.VISIBLE);
							edit.setText(String.valueOf(uploadInterval));
							break;
						}
						dialogLayout.addView(spinner);
						dialogLayout.addView(edit);
						spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
						{
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int selectedPosition, long id)
							{
								// Index 4 is Custom in this layout.
								if (selectedPosition == 4)
								{
									edit.setVisibility(View.VISIBLE);
								}
								else
								{
									edit.setVisibility(View.INVISIBLE);
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent)
							{
							}
						});
						showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Positions 0 to 3 become 30, 600, 3600 and 86400 seconds; Custom
								// keeps the 10 to 3600 limit.
								pendingUploadInterval = spinner.getSelectedItemPosition();
								switch (pendingUploadInterval)
								{
								case 0:
									pendingUploadInterval = 30;
									break;
								case 1:
									pendingUploadInterval = 600;
									break;
								case 2:
									pendingUploadInterval = 3600;
									break;
								case 3:
									pendingUploadInterval = 86400;
									break;
								case 4:
									String customInterval = edit.getText().toString();
									if (customInterval.length() == 0)
									{
										Toast.makeText(Setting.this, R.string.set_hint_custom_interval, Toast.LENGTH_LONG).show();
										return;
									}
									if (Integer.valueOf(customInterval) < 10 || Integer.valueOf(customInterval) > 3600)
									{
										Toast.makeText(Setting.this, R.string.set_hint_custom_interval, Toast.LENGTH_LONG).show();
										return;
									}
									pendingUploadInterval = Integer.valueOf(customInterval);
									break;
								}
								sendCommand("UPLOAD", String.valueOf(pendingUploadInterval), 1);
							}
						});
					}
				}
				else
				{
					// Models 154 and 156 reuse the two work modes dialog for this row.
					showTwoWorkModesDialog(position);
				}
			}
			else if (itemId == R.string.set_center_number)
			{
				LinearLayout dialogLayout = new LinearLayout(Setting.this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText edit = new EditText(Setting.this);
				edit.setHint(getResources().getString(R.string.set_center_number));
				edit.setFocusable(true);
				edit.setInputType(InputType.TYPE_CLASS_PHONE);
				// Prefilled with the last known center number from the reply.
				edit.setText(centerPhone);
				dialogLayout.addView(edit);
				showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						pendingCenterPhone = edit.getText().toString();
						// Models 72 and 73 send the center number under S7101, all others under
						// CENTER; the typed text is the parameter either way.
						if (modelCode != 72 && modelCode != 73)
						{
							sendCommand("CENTER", pendingCenterPhone, 1);
						}
						else
						{
							sendCommand("S7101", pendingCenterPhone, 1);
						}
					}
				});
			}
			else if (itemId == R.string.set_up_button)
			{
				LinearLayout dialogLayout = new LinearLayout(Setting.this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText edit = new EditText(Setting.this);
				edit.setHint(getResources().getString(R.string.set_up_button));
				edit.setFocusable(true);
				// Prefilled with the stored UPBUTTON text; the OK action sends whatever the field
				// holds, without checks.
				edit.setText(upButton);
				dialogLayout.addView(edit);
				showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						sendCommand("UPBUTTON", edit.getText().toString(), 1);
					}
				});
			}
			else if (itemId == R.string.set_down_button)
			{
				LinearLayout dialogLayout = new LinearLayout(Setting.this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText edit = new EditText(Setting.this);
				edit.setHint(getResources().getString(R.string.set_down_button));
				edit.setFocusable(true);
				// Prefilled with the stored DOWNBUTTON text and sent unchecked, like the up button
				// row.
				edit.setText(downButton);
				dialogLayout.addView(edit);
				showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						sendCommand("DOWNBUTTON", edit.getText().toString(), 1);
					}
				});
			}
			else if (itemId == R.string.set_temperature)
			{
				LinearLayout dialogLayout = new LinearLayout(Setting.this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				// Two temperature fields, prefilled with the display values, which are in
				// Fahrenheit when tempUnit is "0".
				final EditText edit = new EditText(Setting.this);
				edit.setHint(getResources().getString(R.string.set_hint_temperature_1));
				edit.setFocusable(true);
				edit.setInputType(InputType.TYPE_CLASS_PHONE);
				edit.setText(temperatureFirst);
				dialogLayout.addView(edit);
				final EditText edit1 = new EditText(Setting.this);
				edit1.setHint(getResources().getString(R.string.set_hint_temperature_2));
				edit1.setFocusable(true);
				edit1.setInputType(InputType.TYPE_CLASS_PHONE);
				edit1.setText(temperatureSecond);
				dialogLayout.addView(edit1);
				showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// With tempUnit "0" each entry is read as Fahrenheit and converted by (F -
						// 32) / 1.8, truncated to int, e.g. 100 becomes 37; otherwise both are
						// sent as typed. The two values go as one comma-joined parameter, e.g.
						// 37,20.
						String firstTemperature;
						String secondTemperature;
						if (tempUnit.equals("0"))
						{
							firstTemperature = String.valueOf((int) ((Double.parseDouble(edit.getText()
									.toString()) - 32.0) / 1.8));
							secondTemperature = String.valueOf((int) ((Double.parseDouble(edit1.getText()
									.toString()) - 32.0) / 1.8));
						}
						else
						{
							firstTemperature = edit.getText().toString();
							secondTemperature = edit1.getText().toString();
						}
						sendCommand("TEMPERATURE", firstTemperature + "," + secondTemperature, 1);
					}
				});
			}
			else if (itemId == R.string.set_overspeed_alarm)
			{
				LinearLayout dialogLayout = new LinearLayout(Setting.this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText edit = new EditText(Setting.this);
				edit.setFocusable(true);
				edit.setInputType(InputType.TYPE_CLASS_NUMBER);

				// For velocity unit 0 the prefill is the stored value, rounded when it has a
				// decimal point, e.g. 80.6 shows 81. For other units it is the UnitConverter miles
				// text cut to an int.
				if (AppSettings.getInstance(this).getVelocityUnit() == 0)
				{
					edit.setHint(getResources().getString(R.string.set_hint_overspeed_kmh));
					if (!TextUtils.isEmpty(overspeed))
					{
						if (overspeed.contains("."))
						{
							edit.setText("" + Math.round(Double.parseDouble(overspeed)));
						}
						else
						{
							edit.setText(overspeed);
						}
					}
				}
				else
				{
					edit.setHint(getResources().getString(R.string.set_hint_overspeed_mph));
					if (!TextUtils.isEmpty(overspeed))
					{
						edit.setText("" + (int) Double.parseDouble(UnitConverter.toMilesTextRounded(Double.parseDouble(overspeed))));
					}
				}
				dialogLayout.addView(edit);
				showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						pendingOverspeed = edit.getText().toString();
						// With a non-zero velocity unit, the entry is taken as miles and converted
						// to km text before sending. An empty entry is sent as typed, as with unit 0.
						if (AppSettings.getInstance(Setting.this).getVelocityUnit() != 0 && !TextUtils.isEmpty(pendingOverspeed))
						{
							pendingOverspeed = UnitConverter.toKmText(Double.parseDouble(pendingOverspeed));
						}
						sendCommand("OVERSED", pendingOverspeed, 1);
					}
				});
			}
			else if (itemId == R.string.set_sos_numbers)
			{
				LinearLayout dialogLayout = new LinearLayout(Setting.this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				// SOS fields are prefilled from the reply; a null stored number leaves its field
				// empty.
				final EditText edit1 = new EditText(Setting.this);
				edit1.setHint(getResources().getString(R.string.set_hint_sos) + "1");
				edit1.setFocusable(true);
				edit1.setInputType(InputType.TYPE_CLASS_PHONE);
				edit1.setText(sosNumber1);
				dialogLayout.addView(edit1);

				final EditText edit2 = new EditText(Setting.this);
				edit2.setHint(getResources().getString(R.string.set_hint_sos) + "2");
				edit2.setFocusable(true);
				edit2.setInputType(InputType.TYPE_CLASS_PHONE);
				edit2.setText(sosNumber2);
				dialogLayout.addView(edit2);

				final EditText edit3 = new EditText(Setting.this);
				edit3.setHint(getResources().getString(R.string.set_hint_sos) + "3");
				edit3.setFocusable(true);
				edit3.setInputType(InputType.TYPE_CLASS_PHONE);
				edit3.setText(sosNumber3);
				// The third field is built for every model but added to the layout only for models
				// other than 72 and 73, which take two numbers.
				if (modelCode != 72 && modelCode != 73)
				{
					dialogLayout.addView(edit3);
				}
				showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						pendingSosNumber1 = edit1.getText().toString();
						pendingSosNumber2 = edit2.getText().toString();

						// Models 72 and 73 send two numbers joined by a dash under S7102; the
						// others send three joined by commas under SOS, e.g. 111, 222 and 333
						// become 111,222,333.
						if (modelCode != 72 && modelCode != 73)
						{
							pendingSosNumber3 = edit3.getText().toString();
							sendCommand("SOS", pendingSosNumber1 + ","
									+ pendingSosNumber2 + ","
									+ pendingSosNumber3, 1);
						}
						else
						{
							sendCommand("S7102", pendingSosNumber1
									+ "-" + pendingSosNumber2, 1);
						}
					}
				});
			}
			else if (itemId == R.string.set_monitor)
			{
				LinearLayout dialogLayout = new LinearLayout(Setting.this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText edit1 = new EditText(Setting.this);
				edit1.setHint(getResources().getString(R.string.set_hint_sos));
				edit1.setFocusable(true);
				edit1.setInputType(InputType.TYPE_CLASS_PHONE);
				// The monitor number lives in app settings, not in the reply fields.
				edit1.setText(AppSettings.getInstance(Setting.this).getMonitorPhone());
				dialogLayout.addView(edit1);
				showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Saved on OK even when empty; only a non-empty number sends CALL, with
						// commandTimes 10 so the reply just toasts and no response polling starts.
						AppSettings.getInstance(Setting.this).setMonitorPhone(edit1.getText().toString());

						if (edit1.getText().toString().length() > 0)
						{
							sendCommand("CALL", edit1.getText().toString(), 10);
						}
					}
				});
			}
			else if (itemId != R.string.set_led2)
			{
				// The set_led2 row is skipped by the check above and opens nothing; getView
				// handles it as a checkbox.
				if (itemId == R.string.set_led_mode)
				{
					LinearLayout dialogLayout = new LinearLayout(Setting.this);
					dialogLayout.setOrientation(LinearLayout.VERTICAL);
					String item[] =
					{ getResources().getString(R.string.set_off),
							getResources().getString(R.string.set_on),
							getResources().getString(R.string.set_led_flash) };
					ArrayAdapter adapter = new ArrayAdapter(Setting.this,
							android.R.layout.simple_spinner_item, item);
					final Spinner spinner = new Spinner(Setting.this);
					spinner.setAdapter(adapter);
					// ledMode is used as the spinner index: 0 off, 1 on, 2 flash.
					spinner.setSelection(ledMode);
					dialogLayout.addView(spinner);
					showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// The selected position itself is sent, under LED for models 72 and 73
							// and LEDSET for the others.
							pendingLedMode = spinner.getSelectedItemPosition();

							if (modelCode != 72 && modelCode != 73)
							{
								sendCommand("LEDSET", String.valueOf(pendingLedMode), 1);
							}
							else
							{
								sendCommand("LED", String.valueOf(pendingLedMode), 1);
							}
						}
					});
				}
				else if (itemId != R.string.set_motor && itemId != R.string.set_remove_alarm
						&& itemId != R.string.set_remove_alarm_2 && itemId != R.string.set_remove_alarm_3
						&& itemId != R.string.set_low_battery_alarm && itemId != R.string.set_vibration_alarm)
				{
					// Rows excluded by the check above are toggled by checkboxes in getView, so
					// tapping their row opens no dialog.
					if (itemId == R.string.set_language_zone)
					{
						LinearLayout dialogLayout = new LinearLayout(Setting.this);
						dialogLayout.setOrientation(LinearLayout.VERTICAL);
						String item[] =
						{ getResources().getString(R.string.set_lz_mode_0),
								getResources().getString(R.string.set_lz_mode_1) };
						ArrayAdapter adapter = new ArrayAdapter(Setting.this,
								android.R.layout.simple_spinner_item, item);
						final Spinner spinner = new Spinner(Setting.this);
						spinner.setAdapter(adapter);
						final EditText edit = new EditText(Setting.this);
						edit.setHint(getResources().getString(R.string.set_hint_zone));
						edit.setFocusable(true);
						// Zone text field; its input type is only the cap-words flag.
						edit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
						dialogLayout.addView(edit);

						if (lzValue != null && lzValue.length() > 0)
						{
							try
							{
								// Prefill takes the text after the first comma of lz; a value
								// without a comma throws here and is caught, leaving the field
								// empty.
								edit.setText(lzValue.split(",")[1]);
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}

						// Built inline instead of through showDialog, so its title is the fixed
						// language zone string rather than the row id.
						AlertDialog.Builder ad1 = new AlertDialog.Builder(Setting.this);
						ad1.setTitle(getResources().getString(R.string.set_language_zone))
								.setView(dialogLayout)
								.setNegativeButton(getString(R.string.dialog_cancel),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.dialog_ok),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int whichButton)
											{
												// Spinner position 1 gives mode 1, any other
												// position mode 0; an empty zone reopens the dialog,
												// otherwise mode and zone are joined by a comma,
												// e.g. 1,+8.
												int set = spinner.getSelectedItemPosition();
												int mode = 0;
												if (set != 0 && set == 1)
												{
													mode = 1;
												}

												String timeZone = edit.getText().toString();
												if (timeZone.length() == 0)
												{
													showSettingDialog(position);
													return;
												}
												sendCommand("LZ", mode + "," + timeZone, 1);
											}
										});
						ad1.create();
						ad1.show();
					}
					else if (itemId == R.string.set_cr)
					{
						showEmptyViewDialog(position, "CR", 1);
					}
					else if (itemId == R.string.set_stop0)
					{
						showEmptyViewDialog(position, "STOP0", 1);
					}
					else if (itemId == R.string.set_stop1)
					{
						showEmptyViewDialog(position, "STOP1", 1);
					}
					else if (itemId == R.string.set_obd0055)
					{
						// OBD speed value, with the same unit and rounding rules as the overspeed
						// dialog; see the conversion comment below for how it is sent.
						LinearLayout dialogLayout = new LinearLayout(Setting.this);
						dialogLayout.setOrientation(LinearLayout.VERTICAL);
						final EditText edit = new EditText(Setting.this);
						edit.setFocusable(true);
						edit.setInputType(InputType.TYPE_CLASS_NUMBER);
						if (AppSettings.getInstance(this).getVelocityUnit() == 0)
						{
							edit.setHint(R.string.set_hint_obd0055_kmh);
							if (!TextUtils.isEmpty(obdField55))
							{
								if (obdField55.contains("."))
								{
									edit.setText("" + Math.round(Double.parseDouble(obdField55)));
								}
								else
								{
									edit.setText(obdField55);
								}
							}
						}
						else
						{
							edit.setHint(R.string.set_hint_obd0055_mph);
							if (!TextUtils.isEmpty(obdField55))
							{
								edit.setText(""
										+ (int) Double.parseDouble(UnitConverter.toMilesTextRounded(Double.parseDouble(obdField55))));
							}
						}
						dialogLayout.addView(edit);
						showDialogNoCancelAction(position, dialogLayout, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								String value = edit.getText().toString();
								// Same rule as the overspeed row: when the velocity unit is not 0,
								// miles are converted to km text before sending; empty is sent as typed.
								String converted = AppSettings.getInstance(Setting.this).getVelocityUnit() != 0 && !TextUtils.isEmpty(value)
										? UnitConverter.toKmText(Double.parseDouble(value)) : value;
								sendCommand("OBD0055", converted, 1);
							}
						});
					}
					else if (itemId == R.string.set_obd0022)
					{
						// These OBD rows prefill the field with their stored text and send the
						// typed digits unchanged.
						showObdFieldDialog(position, R.string.set_hint_obd0022, obdField22, "OBD0022");
					}
					else if (itemId == R.string.set_obd0057)
					{
						showObdFieldDialog(position, R.string.set_hint_obd0057, obdField57, "OBD0057");
					}
					else if (itemId == R.string.set_obd0030)
					{
						showObdFieldDialog(position, R.string.set_hint_obd0030, obdField30, "OBD0030");
					}
					else if (itemId == R.string.set_obd0032)
					{
						showObdFieldDialog(position, R.string.set_hint_obd0032, obdField32, "OBD0032");
					}
					else if (itemId == R.string.set_restart)
					{
						// Restart asks for confirmation first. Model 106 sends it as pass-through
						// text CQ; every other model sends RESET with no parameter.
						AlertDialog.Builder ad1 = new AlertDialog.Builder(Setting.this);
						ad1.setTitle(((Integer) itemIds.get(position)).intValue())
								.setMessage(R.string.set_confirm_send)
								.setNegativeButton(getString(R.string.dialog_cancel),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.dialog_ok),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int whichButton)
											{
												if (modelCode == 106)
												{
													sendCommand("TOUCHUAN", "CQ", 1);
												}
												else
												{
													sendCommand("RESET", "", 1);
												}
											}
										});
						ad1.create();
						ad1.show();
					}
				}
			}
		}
		else
		{
			// Work mode and D1 interval rows: model 181 chooses between modes 1 and 3, model 182
			// among modes 1 to 3, models 154 and 156 the two named modes, and other models an
			// upload interval preset list, with 72 and 73 typing a D1 interval instead.
			if (modelCode == 181)
			{
				LinearLayout dialogLayout = new LinearLayout(Setting.this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				String item[] =
				{ getResources().getString(R.string.set_work_mode_1),
						getResources().getString(R.string.set_work_mode_3) };
				ArrayAdapter adapter = new ArrayAdapter(Setting.this,
						android.R.layout.simple_spinner_item, item);
				final Spinner spinner = new Spinner(Setting.this);
				spinner.setAdapter(adapter);
				// Only modes 1 and 3 preselect an entry; any other stored mode leaves position 0.
				switch (workMode)
				{
				case 1:
					spinner.setSelection(0);
					break;
				case 3:
					spinner.setSelection(1);
					break;
				}
				dialogLayout.addView(spinner);
				showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Positions 0 and 1 become modes 1 and 3 before sending WORK.
						pendingWorkMode = spinner.getSelectedItemPosition();
						switch (pendingWorkMode)
						{
						case 0:
							pendingWorkMode = 1;
							break;
						case 1:
							pendingWorkMode = 3;
							break;
						}
						sendCommand("WORK", String.valueOf(pendingWorkMode), 1);
					}
				});
			}
			else if (modelCode == 182)
			{
				LinearLayout dialogLayout = new LinearLayout(Setting.this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				String item[] =
				{ getResources().getString(R.string.set_work_mode_1),
						getResources().getString(R.string.set_work_mode_2),
						getResources().getString(R.string.set_work_mode_3) };
				ArrayAdapter adapter = new ArrayAdapter(Setting.this,
						android.R.layout.simple_spinner_item, item);
				final Spinner spinner = new Spinner(Setting.this);
				spinner.setAdapter(adapter);
				// Stored modes 1 to 3 select positions 0 to 2.
				switch (workMode)
				{
				case 1:
					spinner.setSelection(0);
					break;
				case 2:
					spinner.setSelection(1);
					break;
				case 3:
					spinner.setSelection(2);
					break;
				}
				dialogLayout.addView(spinner);
				showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Positions 0 to 2 become modes 1 to 3.
						pendingWorkMode = spinner.getSelectedItemPosition();
						switch (pendingWorkMode)
						{
						case 0:
							pendingWorkMode = 1;
							break;
						case 1:
							pendingWorkMode = 2;
							break;
						case 2:
							pendingWorkMode = 3;
							break;
						}
						sendCommand("WORK", String.valueOf(pendingWorkMode), 1);
					}
				});
			}
			else if (modelCode != 154 && modelCode != 156)
			{
				// Model 302 gets five presets with no custom entry here; positions 0 to 4 become
				// 10, 30, 600, 3600 and 86400 seconds.
				if (modelCode == 302)
				{
					LinearLayout dialogLayout = new LinearLayout(Setting.this);
					dialogLayout.setOrientation(LinearLayout.VERTICAL);
					String item[] =
					{ getResources().getString(R.string.set_interval_10s),
							getResources().getString(R.string.set_interval_30s_d),
							getResources().getString(R.string.set_interval_10min),
							getResources().getString(R.string.set_interval_1h_b),
							getResources().getString(R.string.set_interval_24h_b) };
					ArrayAdapter adapter = new ArrayAdapter(Setting.this,
							android.R.layout.simple_spinner_item, item);
					final Spinner spinner = new Spinner(Setting.this);
					spinner.setAdapter(adapter);
					switch (uploadInterval)
					{
					case 10:
						spinner.setSelection(0);
						break;
					case 30:
						spinner.setSelection(1);
						break;
					case 600:
						spinner.setSelection(2);
						break;
					case 3600:
						spinner.setSelection(3);
						break;
					case 86400:
						spinner.setSelection(4);
						break;
					}
					dialogLayout.addView(spinner);
					showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							pendingUploadInterval = spinner.getSelectedItemPosition();
							switch (pendingUploadInterval)
							{
							case 0:
								pendingUploadInterval = 10;
								break;
							case 1:
								pendingUploadInterval = 30;
								break;
							case 2:
								pendingUploadInterval = 600;
								break;
							case 3:
								pendingUploadInterval = 3600;
								break;
							case 4:
								pendingUploadInterval = 86400;
								break;
							}
							sendCommand("UPLOAD", String.valueOf(pendingUploadInterval), 1);
						}
					});
				}
				else if (modelCode != 184 && modelCode != 300 && modelCode != 303
						&& modelCode != 301 && modelCode != 189 && modelCode != 304
						&& modelCode != 305 && modelCode != 195 && modelCode != 190
						&& modelCode != 196 && modelCode != 193 && modelCode != 194
						&& modelCode != 188 && modelCode != 185 && modelCode != 186
						&& modelCode != 187)
				{
					// Models 72 and 73 type a D1 interval; the other unlisted models choose 30,
					// 3600 or 86400 seconds.
					if (modelCode != 72 && modelCode != 73)
					{
						LinearLayout dialogLayout = new LinearLayout(Setting.this);
						dialogLayout.setOrientation(LinearLayout.VERTICAL);
						String item[] =
						{ getResources().getString(R.string.set_interval_30s),
								getResources().getString(R.string.set_interval_1h),
								getResources().getString(R.string.set_interval_24h) };
						ArrayAdapter adapter = new ArrayAdapter(Setting.this,
								android.R.layout.simple_spinner_item, item);
						final Spinner spinner = new Spinner(Setting.this);
						spinner.setAdapter(adapter);
						switch (uploadInterval)
						{
						case 30:
							spinner.setSelection(0);
							break;
						case 3600:
							spinner.setSelection(1);
							break;
						case 86400:
							spinner.setSelection(2);
							break;
						}
						dialogLayout.addView(spinner);
						showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Positions 0, 1 and 2 become 30, 3600 and 86400 seconds.
								pendingUploadInterval = spinner.getSelectedItemPosition();
								switch (pendingUploadInterval)
								{
								case 0:
									pendingUploadInterval = 30;
									break;
								case 1:
									pendingUploadInterval = 3600;
									break;
								case 2:
									pendingUploadInterval = 86400;
									break;
								}
								sendCommand("UPLOAD", String.valueOf(pendingUploadInterval), 1);
							}
						});
					}
					else
					{
						LinearLayout dialogLayout = new LinearLayout(Setting.this);
						dialogLayout.setOrientation(LinearLayout.VERTICAL);
						final EditText edit = new EditText(Setting.this);
						edit.setHint(R.string.set_hint_upload_interval);
						edit.setFocusable(true);
						edit.setInputType(InputType.TYPE_CLASS_NUMBER);
						dialogLayout.addView(edit);
						// An interval of 0 leaves the field empty so the hint shows.
						if (uploadInterval != 0)
						{
							edit.setText(String.valueOf(uploadInterval));
						}
						showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								String str = edit.getText().toString();
								if (str.length() == 0)
								{
									showSettingDialog(position);
									return;
								}
								// Only a lower bound is checked: below 5 toasts, while 5 or more
								// is sent as typed, e.g. D1 5.
								if (Integer.valueOf(str) < 5)
								{
									Toast.makeText(Setting.this, R.string.set_out_of_range, Toast.LENGTH_LONG).show();
									return;
								}
								sendCommand("D1", edit.getText().toString(), 1);
							}
						});
					}
				}
				else
				{
					// Listed models choose among four presets with no custom entry.
					LinearLayout dialogLayout = new LinearLayout(Setting.this);
					dialogLayout.setOrientation(LinearLayout.VERTICAL);
					String item[] =
					{ getResources().getString(R.string.set_interval_30s_d),
							getResources().getString(R.string.set_interval_10min),
							getResources().getString(R.string.set_interval_1h_b),
							getResources().getString(R.string.set_interval_24h_b) };
					ArrayAdapter adapter = new ArrayAdapter(Setting.this,
							android.R.layout.simple_spinner_item, item);
					final Spinner spinner = new Spinner(Setting.this);
					spinner.setAdapter(adapter);
					switch (uploadInterval)
					{
					case 30:
						spinner.setSelection(0);
						break;
					case 600:
						spinner.setSelection(1);
						break;
					case 3600:
						spinner.setSelection(2);
						break;
					case 86400:
						spinner.setSelection(3);
						break;
					}
					dialogLayout.addView(spinner);
					showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Positions 0 to 3 become 30, 600, 3600 and 86400 seconds.
							pendingUploadInterval = spinner.getSelectedItemPosition();
							switch (pendingUploadInterval)
							{
							case 0:
								pendingUploadInterval = 30;
								break;
							case 1:
								pendingUploadInterval = 600;
								break;
							case 2:
								pendingUploadInterval = 3600;
								break;
							case 3:
								pendingUploadInterval = 86400;
								break;
							}
							sendCommand("UPLOAD", String.valueOf(pendingUploadInterval), 1);
						}
					});
				}
			}
			else
			{
				showTwoWorkModesDialog(position);
			}
		}
	}

	// Work mode selection with a description line, used by models 154 and 156
	private void showTwoWorkModesDialog(int position)
	{
		LinearLayout dialogLayout = new LinearLayout(Setting.this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		String item[] =
		{ getResources().getString(R.string.set_work_mode_1_name),
				getResources().getString(R.string.set_work_mode_2_name) };
		ArrayAdapter adapter = new ArrayAdapter(Setting.this,
				android.R.layout.simple_spinner_item, item);
		final Spinner spinner = new Spinner(Setting.this);
		final TextView textView = new TextView(Setting.this);
		// The description starts on mode 1 and follows the spinner through the listener below.
		textView.setText(R.string.set_work_mode_1_desc);
		textView.setPadding(20, 10, 20, 10);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int selectedPosition, long id)
			{
				if (selectedPosition == 0)
				{
					textView.setText(R.string.set_work_mode_1_desc);
				}
				else
				{
					textView.setText(R.string.set_work_mode_2_desc);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		// A stored mode of 1 or 2 preselects its entry; any other value leaves position 0.
		switch (workMode)
		{
		case 1:
			spinner.setSelection(0);
			break;
		case 2:
			spinner.setSelection(1);
			break;
		}

		dialogLayout.addView(spinner);
		dialogLayout.addView(textView);
		showDialog(position, dialogLayout, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Positions 0 and 1 are sent as modes 1 and 2.
				pendingWorkMode = spinner.getSelectedItemPosition();
				switch (pendingWorkMode)
				{
				case 0:
					pendingWorkMode = 1;
					break;
				case 1:
					pendingWorkMode = 2;
					break;
				}
				sendCommand("WORK", String.valueOf(pendingWorkMode), 1);
			}
		});
	}

	/**
	 * Single numeric field prefilled with the stored text. OK sends the typed text as the
	 * command's parameter, even when empty; Cancel only closes the dialog.
	 */
	private void showObdFieldDialog(int position, int hint, String value, final String command)
	{
		LinearLayout dialogLayout = new LinearLayout(Setting.this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		final EditText edit = new EditText(Setting.this);
		edit.setHint(hint);
		edit.setFocusable(true);
		edit.setText(value);
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialogLayout.addView(edit);
		showDialogNoCancelAction(position, dialogLayout, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String text = edit.getText().toString();
				sendCommand(command, text, 1);
			}
		});
	}

	/**
	 * Sets up the screen in an order that matters: model numbers first, because the rows depend on
	 * them; then itemIds; then initIconMap and the adapter, which read both; then the buttons; and
	 * last the two requests whose replies fill device and the setting fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		Application mApplication = (Application) getApplication();

		// Login type 0 looks up the selected device's entry in Application.getArray by id and
		// takes its model and model2. Other login types read the stored model numbers. A JSON
		// error on one entry is logged and the search goes on; with no match modelCode stays 0.
		if (AppSettings.getInstance(this).getLoginType() == 0)
		{
			for (int i = 0; i < Application.getArray().length(); i++)
			{
				try
				{
					JSONObject object = Application.getArray().getJSONObject(i);

					if (AppSettings.getInstance(this).getSelectedDevice() == object.getInt("id"))
					{
						modelCode = object.getInt("model");
						modelCode2 = object.getInt("model2");
						break;
					}
				}
				catch (JSONException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		else
		{
			modelCode = AppSettings.getInstance(this).getSelectedDeviceModel();
			modelCode2 = AppSettings.getInstance(this).getSelectedDeviceModel2();
		}

		findViewById(R.id.setting_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The back button only closes this screen.
				finish();
			}
		});

		findViewById(R.id.setting_records).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// device is still null until GetDeviceDetail answers with state 0, so an early tap
				// is ignored.
				if (device == null)
				{
					return;
				}
				Intent intent = new Intent();
				intent.setClass(Setting.this, SMSDeviceRecords.class);
				intent.putExtra("device", device);
				startActivity(intent);
			}
		});

		itemIds = new LinkedList();
		// The stored command text is dash separated, and each of its first four numbers equal to 1
		// adds one row: cut power, restore power, arm, disarm. e.g. 1-0-1-0 adds cut power and
		// arm; fewer than four parts adds none.
		if (AppSettings.getInstance(this).getCommand().length() > 0)
		{
			String commandParams[] = AppSettings.getInstance(this).getCommand().split("-");

			if (commandParams.length >= 4)
			{
				if (Integer.parseInt(commandParams[0]) == 1)
				{
					itemIds.add(Integer.valueOf(R.string.set_cut_power));
				}
				if (Integer.parseInt(commandParams[1]) == 1)
				{
					itemIds.add(Integer.valueOf(R.string.set_restore_power));
				}
				if (Integer.parseInt(commandParams[2]) == 1)
				{
					itemIds.add(Integer.valueOf(R.string.set_arm));
				}
				if (Integer.parseInt(commandParams[3]) == 1)
				{
					itemIds.add(Integer.valueOf(R.string.set_disarm));
				}
			}
		}

		// Model 104 gets its own fixed rows and a disabled SMS phone button shown with the
		// disabled background.
		if (modelCode == 104)
		{
			itemIds.add(Integer.valueOf(R.string.set_vibration_off));
			itemIds.add(Integer.valueOf(R.string.set_timed_report));
			itemIds.add(Integer.valueOf(R.string.set_monitor_mode));
			itemIds.add(Integer.valueOf(R.string.set_find_device));
			itemIds.add(Integer.valueOf(R.string.set_power_off));
			itemIds.add(Integer.valueOf(R.string.set_led));

			findViewById(R.id.setting_sms_phone).setEnabled(false);
			findViewById(R.id.setting_sms_phone).setBackgroundResource(R.drawable.set_sms_button_disabled);
		}
		else if (modelCode != 123 && modelCode != 126 && modelCode != 127)
		{
			// Models 123, 126 and 127 skip to the final else with the SMS style rows. Models
			// absent from this list get rows only when they are 152, 153, 151, 93, 72 or 73; any
			// other such model keeps just the command-flag rows. Listed models build their rows
			// from the per-feature checks in the else.
			if (modelCode != 150 && modelCode != 154 && modelCode != 155
					&& modelCode != 156 && modelCode != 180 && modelCode != 181
					&& modelCode != 182 && modelCode != 183 && modelCode != 184
					&& modelCode != 300 && modelCode != 303 && modelCode != 302
					&& modelCode != 301 && modelCode != 189 && modelCode != 195
					&& modelCode != 190 && modelCode != 196 && modelCode != 193
					&& modelCode != 194 && modelCode != 502 && modelCode != 188
					&& modelCode != 185 && modelCode != 304 && modelCode != 305
					&& modelCode != 186 && modelCode != 187)
			{
				if (modelCode == 152)
				{
					itemIds.add(Integer.valueOf(R.string.set_center_number));
					itemIds.add(Integer.valueOf(R.string.set_sos_numbers));
					itemIds.add(Integer.valueOf(R.string.set_overspeed_alarm));
					itemIds.add(Integer.valueOf(R.string.set_language_zone));
					itemIds.add(Integer.valueOf(R.string.set_upload_interval_2));
					itemIds.add(Integer.valueOf(R.string.set_low_battery_alarm));
					itemIds.add(Integer.valueOf(R.string.set_vibration_alarm));
					itemIds.add(Integer.valueOf(R.string.set_remove_alarm));
					itemIds.add(Integer.valueOf(R.string.set_led));
					findViewById(R.id.setting_sms_bar).setVisibility(View.GONE);
				}
				else if (modelCode == 153)
				{
					itemIds.add(Integer.valueOf(R.string.set_center_number));
					itemIds.add(Integer.valueOf(R.string.set_sos_numbers));
					itemIds.add(Integer.valueOf(R.string.set_overspeed_alarm));
					itemIds.add(Integer.valueOf(R.string.set_stop0));
					itemIds.add(Integer.valueOf(R.string.set_stop1));
					itemIds.add(Integer.valueOf(R.string.set_led));
					itemIds.add(Integer.valueOf(R.string.set_language_zone));
					itemIds.add(Integer.valueOf(R.string.set_upload_interval_2));
					itemIds.add(Integer.valueOf(R.string.set_low_battery_alarm));
					itemIds.add(Integer.valueOf(R.string.set_vibration_alarm));
					itemIds.add(Integer.valueOf(R.string.set_remove_alarm_3));
					findViewById(R.id.setting_sms_bar).setVisibility(View.GONE);
				}
				else if (modelCode == 151)
				{
					itemIds.add(Integer.valueOf(R.string.set_cr));
					itemIds.add(Integer.valueOf(R.string.set_center_number));
					itemIds.add(Integer.valueOf(R.string.set_sos_numbers));
					itemIds.add(Integer.valueOf(R.string.set_overspeed_alarm));
					itemIds.add(Integer.valueOf(R.string.set_language_zone));
					itemIds.add(Integer.valueOf(R.string.set_upload_interval_2));
					itemIds.add(Integer.valueOf(R.string.set_low_battery_alarm));
					itemIds.add(Integer.valueOf(R.string.set_vibration_alarm));
					itemIds.add(Integer.valueOf(R.string.set_led));
					findViewById(R.id.setting_sms_bar).setVisibility(View.GONE);
				}
				else if (modelCode == 93)
				{
					itemIds.add(Integer.valueOf(R.string.set_obd0055));
					itemIds.add(Integer.valueOf(R.string.set_obd0022));
					itemIds.add(Integer.valueOf(R.string.set_obd0057));
					itemIds.add(Integer.valueOf(R.string.set_obd0030));
					itemIds.add(Integer.valueOf(R.string.set_obd0032));
					itemIds.add(Integer.valueOf(R.string.set_vibration_alarm));
					findViewById(R.id.setting_sms_bar).setVisibility(View.GONE);
				}
				else if (modelCode == 72)
				{
					// Models 72 and 73 clear the list first, dropping any command-flag rows; model
					// 73 then adds cut and restore power itself.
					itemIds.clear();
					itemIds.add(Integer.valueOf(R.string.set_center_number));
					itemIds.add(Integer.valueOf(R.string.set_sos_numbers));
					itemIds.add(Integer.valueOf(R.string.set_speed_limit));
					itemIds.add(Integer.valueOf(R.string.set_time_zone));
					itemIds.add(Integer.valueOf(R.string.set_upload_interval_d1));
					itemIds.add(Integer.valueOf(R.string.set_pass_through));
					itemIds.add(Integer.valueOf(R.string.set_vibration_alarm));
					itemIds.add(Integer.valueOf(R.string.set_led));
					itemIds.add(Integer.valueOf(R.string.set_remove_alarm_3));
					findViewById(R.id.setting_sms_bar).setVisibility(View.GONE);
				}
				else if (modelCode == 73)
				{
					itemIds.clear();
					itemIds.add(Integer.valueOf(R.string.set_center_number));
					itemIds.add(Integer.valueOf(R.string.set_sos_numbers));
					itemIds.add(Integer.valueOf(R.string.set_speed_limit));
					itemIds.add(Integer.valueOf(R.string.set_cut_power));
					itemIds.add(Integer.valueOf(R.string.set_restore_power));
					itemIds.add(Integer.valueOf(R.string.set_remove_alarm_3));
					itemIds.add(Integer.valueOf(R.string.set_time_zone));
					itemIds.add(Integer.valueOf(R.string.set_upload_interval_d1));
					itemIds.add(Integer.valueOf(R.string.set_pass_through));
					itemIds.add(Integer.valueOf(R.string.set_vibration_alarm));
					itemIds.add(Integer.valueOf(R.string.set_led));
					findViewById(R.id.setting_sms_bar).setVisibility(View.GONE);
				}
			}
			else
			{
				// Each check below adds a row for the listed models only, so the order of these
				// checks is the row order on screen.
				if (modelCode != 155 && modelCode != 186 && modelCode != 187
						&& modelCode != 156 && modelCode != 301
						&& modelCode != 304 && modelCode != 195)
				{
					itemIds.add(Integer.valueOf(R.string.set_center_number));
					itemIds.add(Integer.valueOf(R.string.set_sos_numbers));
				}

				if (modelCode != 181)
				{
					itemIds.add(Integer.valueOf(R.string.set_overspeed_alarm));
				}
				if (modelCode != 155 && modelCode != 186 && modelCode != 187
						&& modelCode != 156 && modelCode != 301
						&& modelCode != 195)
				{
					itemIds.add(Integer.valueOf(R.string.set_language_zone));
				}

				if (modelCode == 183)
				{
					itemIds.add(Integer.valueOf(R.string.set_remove_alarm_2));
				}

				if (modelCode == 182)
				{
					itemIds.add(Integer.valueOf(R.string.set_work_mode));
				}

				// Listed models get the set_upload_interval_2 row; other models reach the inner
				// check and get set_upload_interval only if they are 155 or 180 to 183.
				if (modelCode != 150 && modelCode != 154 && modelCode != 156
						&& modelCode != 184 && modelCode != 300
						&& modelCode != 304 && modelCode != 305
						&& modelCode != 303 && modelCode != 302
						&& modelCode != 301 && modelCode != 189
						&& modelCode != 188 && modelCode != 195
						&& modelCode != 190 && modelCode != 196
						&& modelCode != 193 && modelCode != 194
						&& modelCode != 502 && modelCode != 185
						&& modelCode != 186 && modelCode != 187)
				{
					if (modelCode == 155 || modelCode == 180
							|| modelCode == 181 || modelCode == 182
							|| modelCode == 183)
					{
						itemIds.add(Integer.valueOf(R.string.set_upload_interval));
					}
				}
				else
				{
					itemIds.add(Integer.valueOf(R.string.set_upload_interval_2));
				}

				if (modelCode == 193 || modelCode == 194)
				{
					itemIds.add(Integer.valueOf(R.string.set_up_button));
					itemIds.add(Integer.valueOf(R.string.set_down_button));
				}

				if (modelCode == 194)
				{
					itemIds.add(Integer.valueOf(R.string.set_temperature));
					itemIds.add(Integer.valueOf(R.string.set_temperature_unit));
				}

				if (modelCode == 188)
				{
					itemIds.add(Integer.valueOf(R.string.set_motor));
				}
				if (modelCode == 189)
				{
					itemIds.add(Integer.valueOf(R.string.set_remove_alarm));
				}
				if (modelCode == 185 || modelCode == 187)
				{
					itemIds.add(Integer.valueOf(R.string.set_led2));
				}

				// 5103 adds the three-state LED mode row instead of the LED checkbox row.
				if (modelCode2 == 5103)
				{
					itemIds.add(Integer.valueOf(R.string.set_led_mode));
				}
				else
				{
					itemIds.add(Integer.valueOf(R.string.set_led));
				}
				if (modelCode != 155 && modelCode != 186 && modelCode != 187
						&& modelCode != 156 && modelCode != 301
						&& modelCode != 304 && modelCode != 195)
				{
					itemIds.add(Integer.valueOf(R.string.set_low_battery_alarm));
				}

				if (modelCode != 181 && modelCode != 304)
				{
					itemIds.add(Integer.valueOf(R.string.set_vibration_alarm));
				}

				if (modelCode == 502 || modelCode == 193 || modelCode == 194
						|| modelCode == 195 || modelCode == 190
						|| modelCode == 196 || modelCode == 304
						|| modelCode == 305)
				{
					itemIds.add(Integer.valueOf(R.string.set_move_alarm));
					itemIds.add(Integer.valueOf(R.string.set_deep_sleep));
				}

				if (modelCode == 193 || modelCode == 194)
				{
					itemIds.add(Integer.valueOf(R.string.set_didi));
				}
				if (modelCode == 196)
				{
					itemIds.add(Integer.valueOf(R.string.set_remove_alarm));
				}

				// The SMS bar is hidden for every model built in this block.
				findViewById(R.id.setting_sms_bar).setVisibility(View.GONE);
			}
		}
		else
		{
			itemIds.add(Integer.valueOf(R.string.set_sms_center_number));
			itemIds.add(Integer.valueOf(R.string.set_report_interval_minutes));
			itemIds.add(Integer.valueOf(R.string.set_report_count));
			itemIds.add(Integer.valueOf(R.string.set_alarm_on));
			itemIds.add(Integer.valueOf(R.string.set_alarm_off));
			itemIds.add(Integer.valueOf(R.string.set_sleep_time));
			itemIds.add(Integer.valueOf(R.string.set_sleep_cancel));
			itemIds.add(Integer.valueOf(R.string.set_timed_report));
			itemIds.add(Integer.valueOf(R.string.set_geofence_off));
			itemIds.add(Integer.valueOf(R.string.set_geofence_on));
			itemIds.add(Integer.valueOf(R.string.set_protected_command));
			findViewById(R.id.setting_sms_bar).setVisibility(View.GONE);
		}

		// Must run before the adapter is attached, since getView reads iconMap for every row.
		initIconMap();
		listView = (ListView) findViewById(R.id.setting_list);
		adapter = new SettingAdapter(this);
		listView.setAdapter(adapter);
		// A zero cache color hint is transparent, so no solid color is drawn behind rows while
		// scrolling.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// The click position indexes itemIds directly, as the list has no header rows.
				showSettingDialog(position);
			}
		});

		findViewById(R.id.setting_sms_app).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (device == null)
				{
					return;
				}
				// sendtype is set on the shared device object before it is passed: 1 from this
				// button, 0 from the phone button.
				device.sendtype = 1;
				Intent intent = new Intent();
				intent.setClass(Setting.this, SMSDevice.class);
				intent.putExtra("device", device);
				startActivity(intent);
			}
		});

		findViewById(R.id.setting_sms_phone).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (device == null)
				{
					return;
				}
				// The phone button also needs a device phone number; an empty one shows a toast
				// and opens nothing.
				if (device.mobile.length() == 0)
				{
					Toast.makeText(Setting.this, R.string.set_no_device_phone, Toast.LENGTH_LONG)
							.show();
					return;
				}

				device.sendtype = 0;
				Intent intent = new Intent();
				intent.setClass(Setting.this, SMSDevice.class);
				intent.putExtra("device", device);
				startActivity(intent);
			}
		});

		// The 100 routes this reply to the branch that builds device.
		WebServiceClient client = new WebServiceClient(Setting.this,
				100, (String) getResources().getText(R.string.loading_message),
				"GetDeviceDetail");
		HashMap map = new HashMap();
		map.put("DeviceID", AppSettings.getInstance(Setting.this).getSelectedDevice());
		map.put("TimeZones", AppSettings.getInstance(Setting.this).getTimeZone());
		client.addListener(Setting.this);

		client.requestWithCallback(map);

		// Loads the setting values; each of the two replies is handled in its own onResponse
		// branch, independent of the other.
		requestDeviceInfo();

	}

	/**
	 * Single entry point for every reply; commandTimes is the number given to the request's
	 * WebServiceClient. 0 is the settings reply, 1 a command sent with polling, 10 a command sent
	 * without polling, 2 a response poll, and 100 the device detail.
	 */
	@Override
	public void onResponse(String methodName, int commandTimes,
			String content)
	{
		if (commandTimes == 0)
		{
			try
			{
				JSONObject object = new JSONObject(content);
				// Only state 0 changes fields. Each field changes only when its key is present,
				// and numeric ones also need non-empty text, so values missing from a reply keep
				// their previous ones.
				if (object.getInt("state") == 0)
				{
					if (object.has("sos1"))
					{
						sosNumber1 = object.getString("sos1");
					}
					if (object.has("sos2"))
					{
						sosNumber2 = object.getString("sos2");
					}
					if (object.has("sos3"))
					{
						sosNumber3 = object.getString("sos3");
					}
					if (object.has("centerPhone"))
					{
						centerPhone = object.getString("centerPhone");
					}
					if (object.has("overspeed"))
					{
						overspeed = object.getString("overspeed");
					}
					if (object.has("lz"))
					{
						lzValue = object.getString("lz");
					}
					// Numeric keys are sent as text and parsed with Integer.parseInt.
					if (object.has("vib") && object.getString("vib").length() > 0)
					{
						vibration = Integer.parseInt(object.getString("vib"));
					}
					if (object.has("uploadTime") && object.getString("uploadTime").length() > 0)
					{
						uploadInterval = Integer.parseInt(object.getString("uploadTime"));
					}
					if (object.has("lowbat") && object.getString("lowbat").length() > 0)
					{
						lowBattery = Integer.parseInt(object.getString("lowbat"));
					}
					if (object.has("MOVE") && object.getString("MOVE").length() > 0)
					{
						moveAlarm = Integer.parseInt(object.getString("MOVE"));
					}
					if (object.has("DEEPSLP") && object.getString("DEEPSLP").length() > 0)
					{
						deepSleep = Integer.parseInt(object.getString("DEEPSLP"));
					}
					if (object.has("DIDI") && object.getString("DIDI").length() > 0)
					{
						didiFlag = Integer.parseInt(object.getString("DIDI"));
					}
					if (object.has("UPBUTTON"))
					{
						upButton = object.getString("UPBUTTON");
					}
					if (object.has("DOWNBUTTON"))
					{
						downButton = object.getString("DOWNBUTTON");
					}
					if (object.has("TEMPEUNIT"))
					{
						tempUnit = object.getString("TEMPEUNIT");
					}
					// temperatureRaw is assigned inside the condition, and only text with a comma
					// sets the two values. TEMPEUNIT is read above, so the unit from the same
					// reply is used. With tempUnit "0" each stored value becomes v * 1.8 + 32
					// truncated, e.g. 25 becomes 77.
					if (object.has("TEMPERATURE")
							&& (temperatureRaw = object.getString("TEMPERATURE")).length() > 0
							&& temperatureRaw.contains(","))
					{
						if (tempUnit.equals("0"))
						{
							temperatureSecond = String.valueOf((int) (Double.valueOf(temperatureRaw.split(",")[1]).doubleValue() * 1.8 + 32.0));
							temperatureFirst = String.valueOf((int) (Double.valueOf(temperatureRaw.split(",")[0]).doubleValue() * 1.8 + 32.0));
						}
						else
						{
							temperatureSecond = temperatureRaw.split(",")[1];
							temperatureFirst = temperatureRaw.split(",")[0];
						}
					}
					if (object.has("led") && object.getString("led").length() > 0)
					{
						ledMode = Integer.parseInt(object.getString("led"));
					}
					if (object.has("led2") && object.getString("led2").length() > 0)
					{
						ledSecondary = Integer.parseInt(object.getString("led2"));
					}
					if (object.has("MOTOR") && object.getString("MOTOR").length() > 0)
					{
						motor = Integer.parseInt(object.getString("MOTOR"));
					}
					if (object.has("remove") && object.getString("remove").length() > 0)
					{
						removeAlarm = Integer.parseInt(object.getString("remove"));
					}
					if (object.has("work") && object.getString("work").length() > 0)
					{
						workMode = Integer.parseInt(object.getString("work"));
					}
					if (object.has("OBD0033"))
					{
						obdField33 = object.getString("OBD0033");
					}
					if (object.has("OBD0031"))
					{
						obdField31 = object.getString("OBD0031");
					}
					if (object.has("OBD0032"))
					{
						obdField32 = object.getString("OBD0032");
					}
					if (object.has("OBD0055"))
					{
						obdField55 = object.getString("OBD0055");
					}
					if (object.has("OBD0057"))
					{
						obdField57 = object.getString("OBD0057");
					}
					if (object.has("OBD0059"))
					{
						obdField59 = object.getString("OBD0059");
					}
					if (object.has("OBD0030"))
					{
						obdField30 = object.getString("OBD0030");
					}
					if (object.has("OBD0027"))
					{
						obdField27 = object.getString("OBD0027");
					}
					if (object.has("OBD0022"))
					{
						obdField22 = object.getString("OBD0022");
					}
					if (object.has("OBD0071") && object.getString("OBD0071").length() > 0)
					{
						obdField71 = Integer.parseInt(object.getString("OBD0071"));
					}
					if (object.has("SPD") && object.getString("SPD").length() > 0)
					{
						speedLimit = Integer.parseInt(object.getString("SPD"));
					}
					if (object.has("SCF2") && object.getString("SCF2").length() > 0)
					{
						scf2Flag = Integer.parseInt(object.getString("SCF2"));
					}
					if (object.has("S7115"))
					{
						timeZone = object.getString("S7115");
					}
					if (object.has("LED") && object.getString("LED").length() > 0)
					{
						ledFlag = Integer.parseInt(object.getString("LED"));
					}
					if (object.has("RMV") && object.getString("RMV").length() > 0)
					{
						removeFlag = Integer.parseInt(object.getString("RMV"));
					}

					// Redraws all rows so they show the values just parsed.
					adapter.notifyDataSetChanged();
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else if (commandTimes == 1)
		{
			// Negative replies are errors with their own messages, and -5 or -6 also reload the
			// settings. Any other content is taken as the new command id.
			if (content.equals("-1"))
			{
				Toast.makeText(this, R.string.set_reply_1, Toast.LENGTH_LONG).show();
			}
			else if (content.equals("-2"))
			{
				Toast.makeText(this, R.string.set_reply_2, Toast.LENGTH_LONG).show();
			}
			else if (content.equals("-3"))
			{
				Toast.makeText(this, R.string.set_reply_3, Toast.LENGTH_LONG).show();
			}
			else if (content.equals("-4"))
			{
				Toast.makeText(this, R.string.set_reply_4, Toast.LENGTH_LONG).show();
			}
			else if (content.equals("-5") || content.equals("-6"))
			{
				Toast.makeText(this, R.string.set_reply_5, Toast.LENGTH_LONG).show();
				requestDeviceInfo();
			}
			else
			{
				// Shows the spinner and restarts the timeout: an earlier timer is cancelled so
				// only this command's 50 seconds count.
				showProgressHandler.sendEmptyMessage(0);
				if (timeoutTimer != null)
				{
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				timeoutTimer = new Timer();
				timeoutTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						// The task runs on the Timer's thread, which needs a Looper before
						// Toast.makeText. It reports failure only while the spinner is still set,
						// meaning no final outcome arrived within 50 seconds.
						Looper.prepare();
						if (progressDialog != null)
						{
							Toast.makeText(Setting.this, R.string.set_command_failed, Toast.LENGTH_LONG).show();
							dismissProgressHandler.sendEmptyMessage(0);
						}
						timeoutTimer = null;
						// the thread ends once the toast is gone
						WebServiceClient.loopForToasts();
					}

				}, 50000L);

				// This first poll counts as number 1, and commandId is set before requestHandler
				// runs so the poll asks about this command.
				responseRetryCount = 1;
				commandId = Integer.parseInt(content);

				requestHandler.sendEmptyMessage(0);
			}

		}
		else if (commandTimes == 10)
		{
			// Same error codes as the branch above, but -5 and -6 do not reload and any other
			// reply only toasts; no spinner, timer or polling is started for these commands.
			if (content.equals("-1"))
			{
				Toast.makeText(this, R.string.set_reply_1, Toast.LENGTH_LONG).show();
			}
			else if (content.equals("-2"))
			{
				Toast.makeText(this, R.string.set_reply_2, Toast.LENGTH_LONG).show();
			}
			else if (content.equals("-3"))
			{
				Toast.makeText(this, R.string.set_reply_3, Toast.LENGTH_LONG).show();
			}
			else if (content.equals("-4"))
			{
				Toast.makeText(this, R.string.set_reply_4, Toast.LENGTH_LONG).show();
			}
			else if (content.equals("-5") || content.equals("-6"))
			{
				Toast.makeText(this, R.string.set_reply_5, Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, R.string.set_command_sent, Toast.LENGTH_LONG).show();
			}

		}
		else if (commandTimes == 2)
		{
			try
			{
				JSONObject object = new JSONObject(content);

				int state = object.getInt("state");
				// state 0 with isResponse 0 means no answer yet; a non-zero isResponse is success.
				// state 2002 and any other state stop at once with their own toasts.
				if (state == 0)
				{
					int isResponse = object.getInt("isResponse");
					if (isResponse == 0)
					{
						// While responseRetryCount is below 3, the same command id is polled again
						// 2 seconds later. Otherwise the command is reported as failed
						// through resultHandler with what 0.
						if (responseRetryCount < 3)
						{
							responseRetryCount++;
							requestHandler.sendEmptyMessageDelayed(0, 2000L);
						}
						else
						{
							resultHandler.sendEmptyMessage(0);
						}
					}
					else
					{
						// The device answered, so resultHandler reports success, cancels the timer
						// and reloads settings.
						resultHandler.sendEmptyMessage(1);
					}
				}
				else if (state == 2002)
				{
					// These paths bypass resultHandler, so they cancel the timer and dismiss the
					// spinner themselves.
					if (timeoutTimer != null)
					{
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}

					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.set_response_offline, Toast.LENGTH_LONG).show();
				}
				else
				{
					if (timeoutTimer != null)
					{
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}

					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.set_response_failed, Toast.LENGTH_LONG).show();
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

		}
		else if (commandTimes == 100)
		{
			try
			{
				JSONObject object = new JSONObject(content);

				// device is assigned only here, on a state-0 detail reply. Both SMS buttons and the
				// records button read it, so they do nothing until this reply has arrived.
				if (object.getInt("state") == 0)
				{
					deviceModel = Integer.parseInt(object.getString("model"));
					device = new model.DeviceInfo();

					// Models 71, 72 and 123 get devicetypes 2, 3 and 4; every other model gets 1.
					if (deviceModel == 71)
					{
						device.devicetype = 2;
					}
					else if (deviceModel == 72)
					{
						device.devicetype = 3;
					}
					else if (deviceModel == 123)
					{
						device.devicetype = 4;
					}
					else
					{
						device.devicetype = 1;
					}

					// Fields are copied from the reply's text values; id is parsed to an int.
					device.name = object.getString("name");
					device.model = object.getString("model");
					device.mobile = object.getString("phone");
					device.imei = object.getString("sn");
					device.deviceId = Integer.parseInt(object.getString("id"));
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

		}

	}

	/**
	 * Row adapter over itemIds: one row per id, titled by that id, with an icon from iconMap and a
	 * state text, checkbox or arrow chosen by id and model. Checkbox rows send their command
	 * straight from the click, without a dialog.
	 */
	class SettingAdapter extends BaseAdapter
	{

		private Context context;
		Setting setting = Setting.this;

		public SettingAdapter(Context context)
		{
			this.context = context;
		}

		@Override
		public int getCount()
		{
			// Row count follows itemIds, which onCreate fills before the adapter is attached.
			return itemIds.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			// Returns the position itself; getView reads the row data from itemIds.
			return arg0;
		}

		@Override
		public long getItemId(int arg0)
		{
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled view keeps what its last row showed, so the checkbox, the side labels and
			// the state text are reset below before this row's case applies.
			if (null == convertView)
				convertView = (RelativeLayout) LayoutInflater.from(context)
						.inflate(R.layout.setting_item, parent, false);
			ImageView iconImageView = (ImageView) convertView
					.findViewById(R.id.setting_item_icon);

			// Writes each row's id and icon id to standard output on every draw.
			System.out.println(String.valueOf(itemIds.get(position)) + "     "
					+ String.valueOf(iconMap.get(itemIds.get(position))));

			if (iconMap.containsKey(itemIds.get(position)))
			{
				iconImageView.setImageResource(((Integer) iconMap
						.get(itemIds.get(position))).intValue());
			}
			TextView text1 = (TextView) convertView.findViewById(R.id.setting_item_title);
			text1.setText(((Integer) itemIds.get(position)).intValue());
			TextView state = (TextView) convertView.findViewById(R.id.setting_item_state);

			TextView stateLeft = (TextView) convertView
					.findViewById(R.id.setting_item_left);
			TextView stateRight = (TextView) convertView
					.findViewById(R.id.setting_item_right);
			ImageView iconRight = (ImageView) convertView
					.findViewById(R.id.setting_item_arrow);
			// Each draw sets a new click listener, replacing the one from whichever row this view
			// showed before.
			final CheckBox checkBox = (CheckBox) convertView
					.findViewById(R.id.setting_item_check);
			checkBox.setVisibility(View.GONE);

			stateLeft.setVisibility(View.GONE);
			stateRight.setVisibility(View.GONE);
			state.setText("");
			try
			{
				// itemIds holds Integer objects, so equals with an int id autoboxes it and
				// compares values.
				if (itemIds.get(position).equals(R.string.set_speed_limit))
				{
					// 0 shows Off; unit 0 shows the stored value with the km/h unit string, e.g.
					// 80 and the unit; other units show the miles text cut to an int.
					if (speedLimit == 0)
					{
						state.setText(R.string.set_off);
					}
					else if (AppSettings.getInstance(Setting.this).getVelocityUnit() == 0)
					{
						state.setText(speedLimit
								+ getResources().getString(R.string.set_unit_kmh));
					}
					else
					{
						state.setText((int) Double.parseDouble(UnitConverter.toMilesTextRounded(speedLimit))
								+ getResources().getString(R.string.set_unit_mph));
					}
					state.setVisibility(View.VISIBLE);
				}
				else if (itemIds.get(position).equals(R.string.set_language_zone))
				{
					if (lzValue != null && lzValue.length() > 0)
					{
						try
						{
							// Shows UTC followed by the text after the comma, e.g. lz 1,+8 shows
							// UTC+8; a value without a comma throws and is caught, leaving only
							// the reset empty text.
							state.setText("UTC" + lzValue.split(",")[1]);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					state.setVisibility(View.VISIBLE);
				}
				else if (itemIds.get(position).equals(R.string.set_time_zone))
				{
					// Shows UTC followed by the stored S7115 text, e.g. +8 shows UTC+8.
					state.setText("UTC" + timeZone);
					state.setVisibility(View.VISIBLE);
				}
				else if (!itemIds.get(position).equals(R.string.set_upload_interval_2)
						&& !itemIds.get(position).equals(R.string.set_work_mode)
						&& !itemIds.get(position).equals(R.string.set_upload_interval_d1))
				{
					// Interval and work mode rows were excluded above and are drawn by the final
					// else, matching the dialog grouping in showSettingDialog.
					if (itemIds.get(position).equals(R.string.set_upload_interval))
					{
						// Model 181 and models 180, 182 and 183 show only their three preset
						// texts; any other stored value leaves the text empty.
						if (modelCode != 180 && modelCode != 182 && modelCode != 183)
						{
							if (modelCode == 181)
							{
								switch (uploadInterval)
								{
								case 30:
									state.setText(R.string.set_interval_30s_b);
									break;
								case 600:
									state.setText(R.string.set_interval_600s);
									break;
								case 3600:
									state.setText(R.string.set_interval_3600s);
									break;
								}
							}
						}
						else
						{
							switch (uploadInterval)
							{
							case 30:
								state.setText(R.string.set_interval_30s_c);
								break;
							case 60:
								state.setText(R.string.set_interval_60s);
								break;
							case 180:
								state.setText(R.string.set_interval_180s);
								break;
							}
						}
						state.setVisibility(View.VISIBLE);
					}
					else if (itemIds.get(position).equals(R.string.set_center_number))
					{
						state.setText(centerPhone);
						state.setVisibility(View.VISIBLE);
						iconRight.setVisibility(View.VISIBLE);
					}
					else if (itemIds.get(position).equals(R.string.set_overspeed_alarm))
					{
						// An empty or null overspeed leaves the state text empty but visible.
						if (overspeed != null && overspeed.length() > 0)
						{
							if (AppSettings.getInstance(Setting.this).getVelocityUnit() == 0)
							{
								if (overspeed.contains("."))
								{
									// Rounds the stored text in place, so the field itself becomes
									// the whole number, e.g. 80.6 becomes 81.
									overspeed = "" + Math.round(Double.parseDouble(overspeed));
								}
								state.setText(overspeed
										+ getResources().getString(R.string.set_unit_kmh));
							}
							else
							{
								state.setText((int) Double.parseDouble(UnitConverter.toMilesTextRounded(Double.parseDouble(overspeed)))
										+ getResources().getString(R.string.set_unit_mph));
							}
						}
						state.setVisibility(View.VISIBLE);
					}
					else if (itemIds.get(position).equals(R.string.set_sos_numbers))
					{
						// Text appears once the first number is set; models 72 and 73 show two
						// numbers, the others three, each joined by commas.
						if (sosNumber1 != null)
						{
							if (modelCode != 72 && modelCode != 73)
							{
								state.setText(sosNumber1 + "," + sosNumber2 + ","
										+ sosNumber3);
							}
							else
							{
								state.setText(sosNumber1 + "," + sosNumber2);
							}
						}
						state.setVisibility(View.VISIBLE);
					}
					else if (itemIds.get(position).equals(R.string.set_led2))
					{
						checkBox.setVisibility(View.VISIBLE);
						state.setVisibility(View.GONE);
						iconRight.setVisibility(View.GONE);
						// The box is checked when led2 is 1.
						checkBox.setChecked(ledSecondary == 1);
						checkBox.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Sends the state the click has just set, 1 for checked. The
								// stored flag changes only when a successful command reloads
								// settings and this row is redrawn.
								sendCommand("LED2", checkBox.isChecked() ? "1" : "0", 1);
							}
						});
					}
					else if (itemIds.get(position).equals(R.string.set_led_mode))
					{
						switch (ledMode)
						{
						case 0:
							state.setText(R.string.set_off);
							break;
						case 1:
							state.setText(R.string.set_on);
							break;
						case 2:
							state.setText(R.string.set_led_flash);
							break;
						}
						state.setVisibility(View.VISIBLE);
					}
					else if (itemIds.get(position).equals(R.string.set_led))
					{
						checkBox.setVisibility(View.VISIBLE);
						state.setVisibility(View.GONE);
						iconRight.setVisibility(View.GONE);
						// Models 72 and 73 read ledFlag and send LED; the others read ledMode and
						// send LEDSET.
						checkBox.setChecked((modelCode != 72 && modelCode != 73 ? ledMode : ledFlag) == 1);
						checkBox.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (modelCode != 72 && modelCode != 73)
								{
									sendCommand("LEDSET", checkBox.isChecked() ? "1" : "0", 1);
								}
								else
								{
									sendCommand("LED", checkBox.isChecked() ? "1" : "0", 1);
								}
							}
						});
					}
					else if (itemIds.get(position).equals(R.string.set_motor))
					{
						checkBox.setVisibility(View.VISIBLE);
						state.setVisibility(View.GONE);
						iconRight.setVisibility(View.GONE);
						// The box is checked when MOTOR is 1, and a click sends MOTOR with 1 or 0.
						checkBox.setChecked(motor == 1);
						checkBox.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								sendCommand("MOTOR", checkBox.isChecked() ? "1" : "0", 1);
							}
						});
					}
					else if (!itemIds.get(position).equals(R.string.set_remove_alarm)
							&& !itemIds.get(position).equals(R.string.set_remove_alarm_2)
							&& !itemIds.get(position).equals(R.string.set_remove_alarm_3))
					{
						// Rows past this check are neither remove-alarm rows, which the else below
						// draws, nor rows handled above.
						if (itemIds.get(position).equals(R.string.set_low_battery_alarm))
						{
							checkBox.setVisibility(View.VISIBLE);
							state.setVisibility(View.GONE);
							iconRight.setVisibility(View.GONE);
							// Checked when lowbat is 1; a click sends LOWBAT with 1 or 0.
							checkBox.setChecked(lowBattery == 1);
							checkBox.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									sendCommand("LOWBAT", checkBox.isChecked() ? "1" : "0", 1);
								}
							});
						}
						else if (itemIds.get(position).equals(R.string.set_move_alarm))
						{
							checkBox.setVisibility(View.VISIBLE);
							state.setVisibility(View.GONE);
							iconRight.setVisibility(View.GONE);
							// Checked when MOVE is 1; a click sends MOVE with 1 or 0.
							checkBox.setChecked(moveAlarm == 1);
							checkBox.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									sendCommand("MOVE", checkBox.isChecked() ? "1" : "0", 1);
								}
							});
						}
						else if (itemIds.get(position).equals(R.string.set_up_button))
						{
							state.setText(upButton);
							state.setVisibility(View.VISIBLE);
						}
						else if (itemIds.get(position).equals(R.string.set_down_button))
						{
							state.setText(downButton);
							state.setVisibility(View.VISIBLE);
						}
						else if (itemIds.get(position).equals(R.string.set_temperature))
						{
							state.setText(temperatureFirst + "," + temperatureSecond);
							state.setVisibility(View.VISIBLE);
						}
						else if (itemIds.get(position).equals(R.string.set_temperature_unit))
						{
							// "0" highlights the Fahrenheit label and any other value highlights
							// Celsius. The box is checked only when tempUnit parses to 1, and a
							// click sends TEMPEUNIT 1 or 0.
							if (tempUnit.equals("0"))
							{
								checkBox.setVisibility(View.VISIBLE);
								stateLeft.setVisibility(View.VISIBLE);
								stateRight.setVisibility(View.VISIBLE);

								stateLeft.setText(R.string.set_temp_unit_fahrenheit);
								stateRight.setText(R.string.set_temp_unit_celsius);
								stateLeft.setTextColor(Color.BLACK);
								stateRight.setTextColor(Color.GRAY);

								state.setVisibility(View.GONE);
								iconRight.setVisibility(View.GONE);
							}
							else
							{
								checkBox.setVisibility(View.VISIBLE);
								stateLeft.setVisibility(View.VISIBLE);
								stateRight.setVisibility(View.VISIBLE);

								stateLeft.setText(R.string.set_temp_unit_fahrenheit);
								stateRight.setText(R.string.set_temp_unit_celsius);
								stateRight.setTextColor(Color.BLACK);
								stateLeft.setTextColor(Color.GRAY);

								state.setVisibility(View.GONE);
								iconRight.setVisibility(View.GONE);
							}

							checkBox.setChecked(Integer.valueOf(tempUnit).intValue() == 1);
							checkBox.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									sendCommand("TEMPEUNIT", checkBox.isChecked() ? "1" : "0", 1);
								}
							});
						}
						else if (itemIds.get(position).equals(R.string.set_deep_sleep))
						{
							checkBox.setVisibility(View.VISIBLE);
							state.setVisibility(View.GONE);
							iconRight.setVisibility(View.GONE);
							// Checked when DEEPSLP is 1; clicks go to DeepSleepClickListener with
							// this adapter and box.
							checkBox.setChecked(deepSleep == 1);
							checkBox.setOnClickListener(new DeepSleepClickListener(SettingAdapter.this, checkBox));
						}
						else if (itemIds.get(position).equals(R.string.set_didi))
						{
							checkBox.setVisibility(View.VISIBLE);
							state.setVisibility(View.GONE);
							iconRight.setVisibility(View.GONE);
							// Checked when DIDI is 1; a click sends DIDI with 1 or 0.
							checkBox.setChecked(didiFlag == 1);
							checkBox.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									sendCommand("DIDI", checkBox.isChecked() ? "1" : "0", 1);
								}
							});
						}
						else if (itemIds.get(position).equals(R.string.set_vibration_alarm))
						{
							checkBox.setVisibility(View.VISIBLE);
							state.setVisibility(View.GONE);
							iconRight.setVisibility(View.GONE);

							// Model 93 reads obdField71 and sends OBD0071, models 72 and 73 read
							// scf2Flag and send SCF2, and the rest read vibration and send BT.
							if (modelCode == 93)
							{
								checkBox.setChecked(obdField71 == 1);
							}
							else if (modelCode != 72 && modelCode != 73)
							{
								checkBox.setChecked(vibration == 1);
							}
							else
							{
								checkBox.setChecked(scf2Flag == 1);
							}

							checkBox.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									toggleState = checkBox.isChecked() ? 1 : 0;
									if (modelCode == 93)
									{
										sendCommand("OBD0071", String.valueOf(toggleState), 1);
									}
									else if (modelCode != 72 && modelCode != 73)
									{
										sendCommand("BT", String.valueOf(toggleState), 1);
									}
									else
									{
										sendCommand("SCF2", String.valueOf(toggleState), 1);
									}
								}
							});
						}
						else if (itemIds.get(position).equals(R.string.set_obd0055))
						{
							// Same unit and rounding rules as the overspeed row, rewriting
							// obdField55 in place when it has a decimal point.
							if (obdField55 != null && obdField55.length() > 0)
							{
								if (AppSettings.getInstance(Setting.this).getVelocityUnit() == 0)
								{
									if (obdField55.contains("."))
									{
										obdField55 = "" + Math.round(Double.parseDouble(obdField55));
									}
									state.setText(obdField55
											+ getResources().getString(R.string.set_unit_kmh));
								}
								else
								{
									state.setText((int) Double.parseDouble(UnitConverter.toMilesTextRounded(Double.parseDouble(obdField55)))
											+ getResources().getString(R.string.set_unit_mph));
								}
							}
							state.setVisibility(View.VISIBLE);
						}
						else if (itemIds.get(position).equals(R.string.set_obd0022))
						{
							// Stored OBD texts are shown unchanged, with no unit.
							state.setText(obdField22);
							state.setVisibility(View.VISIBLE);
						}
						else if (itemIds.get(position).equals(R.string.set_obd0057))
						{
							state.setText(obdField57);
							state.setVisibility(View.VISIBLE);
						}
						else if (itemIds.get(position).equals(R.string.set_obd0030))
						{
							state.setText(obdField30);
							state.setVisibility(View.VISIBLE);
						}
						else if (itemIds.get(position).equals(R.string.set_obd0032))
						{
							state.setText(obdField32);
							state.setVisibility(View.VISIBLE);
						}
						else
						{
							// Rows with no value to show, such as confirm-only commands, get only
							// the arrow.
							state.setVisibility(View.GONE);
							checkBox.setVisibility(View.GONE);
							iconRight.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// Remove-alarm rows: most models read removeAlarm and send REMOVE, while
						// models 72 and 73 read removeFlag and send RMV.
						checkBox.setVisibility(View.VISIBLE);
						state.setVisibility(View.GONE);
						iconRight.setVisibility(View.GONE);

						if (modelCode != 72 && modelCode != 73)
						{
							checkBox.setChecked(removeAlarm == 1);
						}
						else
						{
							checkBox.setChecked(removeFlag == 1);
						}

						checkBox.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (modelCode != 72 && modelCode != 73)
								{
									sendCommand("REMOVE", checkBox.isChecked() ? "1" : "0", 1);
								}
								else
								{
									sendCommand("RMV", checkBox.isChecked() ? "1" : "0", 1);
								}
							}
						});
					}
				}
				else
				{
					// Work mode and interval text per model, mirroring the dialog choices. Values
					// outside the presets show the seconds followed by the seconds unit string,
					// e.g. 120 and the unit.
					if (modelCode == 181)
					{
						switch (workMode)
						{
						case 1:
							state.setText(R.string.set_work_mode_1);
							break;
						case 3:
							state.setText(R.string.set_work_mode_3);
							break;
						}
					}
					else if (modelCode == 182)
					{
						switch (workMode)
						{
						case 1:
							state.setText(R.string.set_work_mode_1);
							break;
						case 2:
							state.setText(R.string.set_work_mode_2);
							break;
						case 3:
							state.setText(R.string.set_work_mode_3);
							break;
						}
					}
					else if (modelCode != 154 && modelCode != 156)
					{
						if (modelCode == 302)
						{
							switch (uploadInterval)
							{
							case 10:
								state.setText(R.string.set_interval_10s);
								break;
							case 30:
								state.setText(R.string.set_interval_30s_d);
								break;
							case 600:
								state.setText(R.string.set_interval_10min);
								break;
							case 3600:
								state.setText(R.string.set_interval_1h_b);
								break;
							case 86400:
								state.setText(R.string.set_interval_24h_b);
								break;
							default:
								state.setText(String.valueOf(uploadInterval)
										+ getResources().getString(R.string.set_unit_seconds));
								break;
							}
						}
						else if (modelCode != 184 && modelCode != 300
								&& modelCode != 301 && modelCode != 304
								&& modelCode != 305 && modelCode != 189
								&& modelCode != 188 && modelCode != 185
								&& modelCode != 186 && modelCode != 187)
						{
							if (modelCode != 72 && modelCode != 73)
							{
								switch (uploadInterval)
								{
								case 30:
									state.setText(R.string.set_interval_30s);
									break;
								case 3600:
									state.setText(R.string.set_interval_1h);
									break;
								case 86400:
									state.setText(R.string.set_interval_24h);
									break;
								default:
									state.setText(String.valueOf(uploadInterval)
											+ getResources().getString(R.string.set_unit_seconds));
									break;
								}
							}
							else
							{
								// Models 72 and 73 show the raw number with no unit text.
								state.setText("" + uploadInterval);
							}
						}
						else
						{
							switch (uploadInterval)
							{
							case 30:
								state.setText(R.string.set_interval_30s_d);
								break;
							case 600:
								state.setText(R.string.set_interval_10min);
								break;
							case 3600:
								state.setText(R.string.set_interval_1h_b);
								break;
							case 86400:
								state.setText(R.string.set_interval_24h_b);
								break;
							default:
								state.setText(String.valueOf(uploadInterval)
										+ getResources().getString(R.string.set_unit_seconds));
								break;
							}
						}
					}
					else
					{
						// Models 154 and 156 show the named work mode; other stored modes leave
						// the text empty.
						switch (workMode)
						{
						case 1:
							state.setText(R.string.set_work_mode_1_name);
							break;
						case 2:
							state.setText(R.string.set_work_mode_2_name);
							break;
						}
					}

					state.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{
				// Any exception while filling the row, such as a failed number parse, falls back
				// to an arrow-only row so the rest of the list still draws.
				e.printStackTrace();

				state.setVisibility(View.GONE);
				iconRight.setVisibility(View.VISIBLE);
				checkBox.setVisibility(View.GONE);
			}

			return convertView;

		}
	}
}
