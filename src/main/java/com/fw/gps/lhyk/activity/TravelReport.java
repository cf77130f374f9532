/*
 * Shows one day's trips for the device stored in AppSettings, fetched with a GetOBDHistory request
 * and listed in rows that can expand to show detail. onCreate sets selectedDate to today, attaches
 * the adapter and calls loadHistory. The calendar result and the previous-day and next-day buttons
 * each change selectedDate and reload. onResponse rebuilds the shared trips list from the reply,
 * and TripAdapter reads that list, joining each trip's HH:mm times with selectedDate. Tapping a
 * row's header expands or collapses its detail, and tapping the row opens DeviceHistoryView for
 * that trip's time span.
 */
package com.fw.gps.lhyk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.UnitConverter;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResponseListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelReport extends BaseActivity implements OnClickListener,
		ResponseListener {

	private Activity activity;
	/**
	 * Read once in onCreate from the device selected in AppSettings, and sent as DeviceID on every
	 * history request.
	 */
	private int deviceId;
	ListView listView;
	/**
	 * Raw list of TripRecord objects. Only onResponse changes it, and TripAdapter casts each
	 * element back to TripRecord.
	 */
	List trips = new ArrayList();
	private Button dateButton;
	/**
	 * Kept in yyyy/MM/dd form by today() and shiftDate, so the equals checks against today() work.
	 * It is sent as StartDates and prefixed to every time shown or passed on.
	 */
	String selectedDate;
	/**
	 * Used only by elapsedMillis, which parses the trips' hour-and-minute strings.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/**
	 * Caches the views of one inflated item_trip row. It is stored as the view's tag, so a
	 * recycled row skips the findViewById calls.
	 */
	class ViewHolder {
		TextView dateText, durationText, startInfo, endInfo, obdValue0,
				obdValue1, obdValue2, obdValue3, obdValue4, obdValue5,
				obdValue6, obdValue7, obdValue8;
		LinearLayout headerLayout, detailLayout;
		RelativeLayout rowLayout;
		ImageView icon;
	}

	TripAdapter tripAdapter;

	private class TripAdapter extends BaseAdapter {

		private Context context;

		public TripAdapter(Context context) {
			this.context = context;
		}

		public TripRecord getItem(int index) {
			return (TripRecord) trips.get(index);
		}

		public long getItemId(int index) {
			return index;
		}

		public int getCount() {
			return trips.size();

		}

		/**
		 * Inflates a row only when no recycled view is given; otherwise it reuses the holder from
		 * the tag. Every field is then rebound from the item at this position.
		 */
		public View getView(final int position, View view, ViewGroup parent) {

			final ViewHolder capturedHolder;
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				LayoutInflater mInflater = LayoutInflater.from(context);
				view = mInflater.inflate(R.layout.item_trip, parent, false);

				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.dateText = (TextView) view.findViewById(R.id.item_date);
				holder.durationText = (TextView) view.findViewById(R.id.time);
				holder.startInfo = (TextView) view.findViewById(R.id.start_info);
				holder.endInfo = (TextView) view.findViewById(R.id.end_info);
				holder.obdValue0 = (TextView) view.findViewById(R.id.value0);
				holder.obdValue1 = (TextView) view.findViewById(R.id.value1);
				holder.obdValue2 = (TextView) view.findViewById(R.id.value2);
				holder.obdValue3 = (TextView) view.findViewById(R.id.value3);
				holder.obdValue4 = (TextView) view.findViewById(R.id.value4);
				holder.obdValue5 = (TextView) view.findViewById(R.id.value5);
				holder.obdValue6 = (TextView) view.findViewById(R.id.value6);
				holder.obdValue7 = (TextView) view.findViewById(R.id.value7);
				holder.obdValue8 = (TextView) view.findViewById(R.id.value8);

				holder.headerLayout = (LinearLayout) view
						.findViewById(R.id.header_layout);
				holder.detailLayout = (LinearLayout) view
						.findViewById(R.id.detail_Layout);
				holder.rowLayout = (RelativeLayout) view
						.findViewById(R.id.row_layout);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.dateText.setText(selectedDate + " "
					+ getItem(position).startTime);

			// Unit 0 shows field 3 as given with KM. Any other unit passes field 3 to
			// Double.parseDouble, which throws NumberFormatException if the field is empty or not
			// numeric. Example: start "08:10", end "09:35" gives 5,100,000 ms, so 5100 s, which
			// formatDuration renders as 1 hour 25 minutes.
			if(AppSettings.getInstance(TravelReport.this).getVelocityUnit()==0){
				holder.durationText.setText(getString(R.string.text_driving)
						+ ":"
						+ formatDuration((int) (elapsedMillis(
								getItem(position).endTime,
								getItem(position).startTime) / 1000)) + " "
						+ getItem(position).obdValues[3] + "KM");	
			}else{
				holder.durationText.setText(getString(R.string.text_driving)
						+ ":"
						+ formatDuration((int) (elapsedMillis(
								getItem(position).endTime,
								getItem(position).startTime) / 1000)) + " "
						+ UnitConverter.toMilesText(Double.parseDouble(getItem(position).obdValues[3])) + "MILE");	
			}

			holder.startInfo.setText(selectedDate + " "
					+ getItem(position).startTime + "\n"
					+ getItem(position).startAddress);

			holder.endInfo.setText(selectedDate + " " + getItem(position).endTime + "\n"
					+ getItem(position).endAddress);

			// Indexes 0 to 8 are read, so obdData must split into at least nine '-' separated
			// parts. Trailing empty parts are kept: "1-2--" yields four elements.
			holder.obdValue0.setText(getItem(position).obdValues[0]);
			holder.obdValue1.setText(getItem(position).obdValues[1]);
			holder.obdValue2.setText(getItem(position).obdValues[2]);
			holder.obdValue3.setText(getItem(position).obdValues[3]);

			// Field 4 is passed through Integer.valueOf, so a non-empty value must be a plain
			// integer. When it is empty, the text is emptied too.
			if (!TextUtils.isEmpty(getItem(position).obdValues[4])) {
				int rpm = Integer.valueOf(getItem(position).obdValues[4]);
				String text = String.valueOf(rpm);
				holder.obdValue4.setText(text);
			} else {
				holder.obdValue4.setText("");
			}
			holder.obdValue5.setText(getItem(position).obdValues[5]);
			holder.obdValue6.setText(getItem(position).obdValues[6]);
			holder.obdValue7.setText(getItem(position).obdValues[7]);
			holder.obdValue8.setText(getItem(position).obdValues[8]);

			// The expanded flag lives on the record, not on the view, so a recycled view shows the
			// state of the trip it now displays.
			if (getItem(position).expanded) {
				holder.detailLayout.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(R.drawable.up);
			} else {
				holder.detailLayout.setVisibility(View.GONE);
				holder.icon.setImageResource(R.drawable.down);
			}
			// A final copy of the holder for the listener below. The listener is replaced on every
			// bind, so it always refers to this row's current item.
			capturedHolder = holder;
			holder.headerLayout.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (getItem(position).expanded) {
						capturedHolder.detailLayout.setVisibility(View.GONE);
						capturedHolder.icon.setImageResource(R.drawable.down);
					} else {
						capturedHolder.detailLayout
								.setVisibility(View.VISIBLE);
						capturedHolder.icon.setImageResource(R.drawable.up);
					}
					// Flipped after the views change, so the next getView for this position draws
					// the same state.
					getItem(position).expanded = !getItem(position).expanded;

				}
			});

			holder.rowLayout.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent();
					if (AppSettings.getInstance(TravelReport.this)
							.getMapType() == 1) {
						intent.setClass(TravelReport.this, DeviceHistoryView.class);
					} else {
						intent.setClass(TravelReport.this, DeviceHistoryView.class);
					}
					// ":00" and ":59" stretch the minute-resolution times to whole minutes. For
					// example, start "08:10" and end "09:35" become "<date> 08:10:00" and "<date>
					// 09:35:59".
					intent.putExtra("start", selectedDate + " " + getItem(position).startTime + ":00");
					intent.putExtra("end", selectedDate + " " + getItem(position).endTime + ":59");
					intent.putExtra("showlbs", true);
					startActivity(intent);

				}
			});

			return view;
		}
	}

	/**
	 * Request id 0 is the only reqid that onResponse handles. The reply reaches this activity's
	 * onResponse because the activity is added as the listener.
	 */
	private void loadHistory() {
		WebServiceClient client = new WebServiceClient(activity,
				0, false, "GetOBDHistory");

		HashMap params = new HashMap();
		params.put("DeviceID", deviceId);
		params.put("StartDates", selectedDate);
		client.addListener(this);
		client.requestWithCallback(params);
	}

	/**
	 * Calendar handles rollover, so the first of a month shifted by -1 gives the last day of the
	 * previous month. If the date does not parse, the input is returned unchanged.
	 */
	private String shiftDate(String day, int offset) {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateFormat.parse(day));
			cal.add(Calendar.DAY_OF_YEAR, offset);
			return dateFormat.format(cal.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return day;
	}

	/**
	 * Uses the same pattern as shiftDate, so its result can be compared with selectedDate as plain
	 * strings.
	 */
	public static String today() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		return dateFormat.format(new Date());
	}

	@Override
	public void onResponse(String tag, int reqid, String response) {
		try {
			JSONObject json = new JSONObject(response);
			// Only a reply whose Code is 1 fills the list. Any other Code, or no Code at all,
			// empties it and shows the no-trips message. A JSONException leaves the list as far as
			// it was read, and the catch shows it.
			if (reqid == 0) {
				if (json.has("Code")) {
					if (json.getInt("Code") == 1) {
						JSONArray array = json.getJSONArray("arr");
						trips.clear();
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							TripRecord record = new TripRecord();
							record.id = item.getInt("id");
							record.startTime = item.getString("startTime");
							record.endTime = item.getString("endTime");
							record.startAddress = item
									.getString("startAddress");
							record.endAddress = item.getString("endAddress");
							record.obdData = item.getString("obdData");
							String[] values = record.obdData.split("-", -1);
							record.obdValues = values;
							trips.add(record);
						}
						tripAdapter.notifyDataSetChanged();
						// Scrolls back to the first trip after the list is replaced.
						listView.setSelection(0);
					} else {
						trips.clear();
						tripAdapter.notifyDataSetChanged();
						Toast.makeText(this, R.string.err_no_trips,
								Toast.LENGTH_LONG).show();
					}

				} else {
					trips.clear();
					tripAdapter.notifyDataSetChanged();
					Toast.makeText(this, R.string.err_no_trips,
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			tripAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Both times parse onto the same base day, so the result is the gap in whole minutes, in
	 * milliseconds. An end earlier than the start gives a negative value. A parse failure returns
	 * 0.
	 */
	public long elapsedMillis(String endTime, String startTime) {
		try {
			Date dateEnd = timeFormat.parse(endTime);
			Date dateStart = timeFormat.parse(startTime);
			long end = dateEnd.getTime();
			long start = dateStart.getTime();
			return end - start;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Below 60 s it returns seconds only. Otherwise leftover seconds are dropped. Example: 90061 s
	 * gives 1501 minutes and 25 hours, so 1 day, 25 - 24 = 1 hour and 1501 - 1440 - 60 = 1 minute.
	 * 125 s gives 2 minutes.
	 */
	public String formatDuration(int seconds) {
		if (seconds < 60) {
			return String.valueOf(seconds) + getString(R.string.s);
		}
		int totalMinutes = seconds / 60;
		int totalHours = totalMinutes / 60;
		int days = totalHours / 24;
		int hours = totalHours - days * 24;
		int minutes = totalMinutes - days * 1440 - hours * 60;
		String duration;
		if (days > 0) {
			duration = days + getString(R.string.d) + hours
					+ getString(R.string.h) + minutes + getString(R.string.m);
		} else if (hours > 0) {
			duration = hours + getString(R.string.h) + minutes
					+ getString(R.string.m);
		} else {
			duration = minutes + getString(R.string.m);
		}
		return duration;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the CalendarView started from onClick. The chosen date comes back in
		// the "Date" extra and must be non-null for the equals check.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				selectedDate = data.getStringExtra("Date");
				loadHistory();
				if (!selectedDate.equals(today())) {
					dateButton.setText(selectedDate);
				} else {
					dateButton.setText(today() + "("
							+ getResources().getString(R.string.text_today)
							+ ")");
				}
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.date:
			Intent intent = new Intent(activity, CalendarView.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.yes_day:
			selectedDate = shiftDate(selectedDate, -1);
			loadHistory();
			if (!selectedDate.equals(today())) {
				dateButton.setText(selectedDate);
			} else {
				dateButton.setText(today() + "("
						+ getResources().getString(R.string.text_today) + ")");
			}
			break;
		case R.id.tom_day:
			// Forward stepping stops at today, so the button never moves past the current day.
			if (selectedDate.equals(today())) {
				return;
			}
			selectedDate = shiftDate(selectedDate, 1);
			loadHistory();
			if (!selectedDate.equals(today())) {
				dateButton.setText(selectedDate);
			} else {
				dateButton.setText(today() + "("
						+ getResources().getString(R.string.text_today) + ")");
			}
			break;
		}
	}

	/**
	 * One trip from the reply. obdValues is obdData split on '-', and TripAdapter reads indexes 0
	 * to 8 of it.
	 */
	public class TripRecord {
		public int id;
		public String startTime;
		public String endTime;
		public String startAddress;
		public String endAddress;
		public String obdData;
		public String[] obdValues;
		/**
		 * Only the header click in TripAdapter toggles this. A fresh load creates new records, so
		 * every trip starts collapsed.
		 */
		boolean expanded = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_travelreport);

		activity = this;
		deviceId = AppSettings.getInstance(this).getSelectedDevice();

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.title_right).setOnClickListener(this);
		findViewById(R.id.yes_day).setOnClickListener(this);
		findViewById(R.id.tom_day).setOnClickListener(this);
		dateButton = (Button) findViewById(R.id.date);
		dateButton.setOnClickListener(this);

		selectedDate = today();
		dateButton.setText(selectedDate + "("
				+ getResources().getString(R.string.text_today) + ")");
		listView = (ListView) findViewById(R.id.list_view);
		// The adapter must exist before loadHistory, because onResponse calls
		// tripAdapter.notifyDataSetChanged.
		tripAdapter = new TripAdapter(activity);
		listView.setAdapter(tripAdapter);
		loadHistory();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
