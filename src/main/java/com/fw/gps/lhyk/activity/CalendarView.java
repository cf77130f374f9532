/*
 * Lets the user tap a day no later than today and returns it to the caller as text, closing at
 * once. The calendar widget is built in code and becomes the whole content view, so no layout file
 * is needed.
 */
package com.fw.gps.lhyk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.fw.gps.lhyk.widget.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date picker TravelReport starts for a result: a picked day is returned as extra "Date" in
 * yyyy/MM/dd form with RESULT_OK. Days after today cannot be picked.
 */
public class CalendarView extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		android.widget.CalendarView calendar = new android.widget.CalendarView(this);
		calendar.setMaxDate(System.currentTimeMillis());
		calendar.setOnDateChangeListener(new android.widget.CalendarView.OnDateChangeListener() {
			@Override
			public void onSelectedDayChange(android.widget.CalendarView view, int year, int month, int dayOfMonth) {
				Calendar day = Calendar.getInstance();
				// The widget's month is zero-based, the same as Calendar.set, so it passes through
				// as is: 2024, 0, 5 formats as 2024/01/05.
				day.set(year, month, dayOfMonth);
				Intent data = new Intent();
				data.putExtra("Date", new SimpleDateFormat("yyyy/MM/dd").format(day.getTime()));
				setResult(RESULT_OK, data);
				// The screen closes on the first day change, so one tap both picks the day and
				// returns it.
				finish();
			}
		});
		setContentView(calendar);
	}
}
