/*
 * Shows a selected device's activity as three progress rings of play, walk and reset hours and two
 * bar charts, for a day, week or month chosen with radio buttons. Each radio click sets the header
 * text, works out date ranges and fires web requests tagged with an index. onResponse branches on
 * that index to refill the parallel list fields and redraw a chart through setupBarChart and
 * updateBarData, or to set the rings. The day view is selected and loaded when the screen is
 * created, and the label formatter reads the checked radio every time it draws.
 */
package com.fw.gps.lhyk.activity;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.liulishuo.magicprogresswidget.MagicProgressCircle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Frag extends BaseActivity implements WebServiceClient.ResponseListener{
	
	TextView titleText;
	TextView subtitleText;
	TextView playText;
	TextView walkText;
	TextView resetText;
	MagicProgressCircle playCircle;
	MagicProgressCircle walkCircle;
	MagicProgressCircle resetCircle;
	BarChart primaryChart;
	BarChart secondaryChart;
	/**
	 * The lists in each group are parallel: position i of dates, indexes, steps and intensities
	 * all come from the same entry of the reply's list; the fields ending in 2 belong to the
	 * secondary chart.
	 */
	ArrayList indexes;
	ArrayList dates;
	ArrayList steps;
	ArrayList indexes2;
	ArrayList dates2;
	ArrayList steps2;
	ArrayList intensities;
	ArrayList intensities2;
	/**
	 * Keeps the parsed JSONObject of every entry, in the same order as the parallel lists.
	 */
	private List rawItems;
	private List rawItems2;

	private RadioButton dayRadio;
	private RadioButton weekRadio;
	private RadioButton monthRadio;
	private int periodMode = 1;
	/**
	 * Every range sent to the server uses this pattern: zero-padded day, month and year separated
	 * by hyphens, so day 5 of month 3 starts with "05-03-".
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frag_activity);
        
        titleText = (TextView)findViewById(R.id.detail_header_text);
    	subtitleText = (TextView)findViewById(R.id.detail_subheader_text);
		playText = (TextView)findViewById(R.id.detail_play_text);
		walkText = (TextView)findViewById(R.id.detail_walk_text);
		resetText = (TextView)findViewById(R.id.detail_reset_text);
    	playCircle = (MagicProgressCircle)findViewById(R.id.activity_play_circle);
    	walkCircle = (MagicProgressCircle)findViewById(R.id.activity_walk_circle);
    	resetCircle = (MagicProgressCircle)findViewById(R.id.activity_reset_circle);
    	primaryChart = (BarChart)findViewById(R.id.detail_primary_chart);
    	secondaryChart = (BarChart)findViewById(R.id.detail_secondary_chart);
        dayRadio = (RadioButton)findViewById(R.id.detail_daytime_radio);
		weekRadio = (RadioButton)findViewById(R.id.detail_week_radio);
		monthRadio = (RadioButton)findViewById(R.id.detail_month_radio);

		// Checking day before any click makes the axis formatter take its day branch for the
		// initial load at the end of onCreate.
		dayRadio.setChecked(true);

		// The week and month listeners capture this one calendar and each resets it to the current
		// time before use, so shifts made here or by an earlier click do not carry over.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -1);
		dateFormat.format(calendar.getTime());

		findViewById(R.id.detail_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.dayRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Frag.this.titleText.setText(R.string.graph_day_title);
				Frag.this.subtitleText.setText(R.string.graph_day_subtitle);
				loadTodayAndYesterday();
			}
		});

		this.weekRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Frag.this.titleText.setText(R.string.graph_week_title);
				Frag.this.subtitleText.setText(R.string.graph_week_subtitle);

				calendar.setTime(new Date());

				// Calendar weeks start on Sunday, but this range starts on Monday, so each weekday
				// steps back to the Monday of its week: Thursday moves back 3 days and Sunday back
				// 6.
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				if (dayOfWeek == Calendar.SUNDAY) {
					calendar.add(Calendar.DATE, -6);
				}else if (dayOfWeek == Calendar.MONDAY) {
					calendar.add(Calendar.DATE, 0);
				}else if (dayOfWeek == Calendar.TUESDAY) {
					calendar.add(Calendar.DATE, -1);
				}else if (dayOfWeek == Calendar.WEDNESDAY) {
					calendar.add(Calendar.DATE, -2);
				}else if (dayOfWeek == Calendar.THURSDAY) {
					calendar.add(Calendar.DATE, -3);
				}else if (dayOfWeek == Calendar.FRIDAY) {
					calendar.add(Calendar.DATE, -4);
				}else if (dayOfWeek == Calendar.SATURDAY) {
					calendar.add(Calendar.DATE, -5);
				}

				String weekStart = dateFormat.format(calendar.getTime());
				String weekEnd = dateFormat.format(new Date());

				// Index 3 fills both the rings and the primary chart for this Monday up to today.
				requestDateActivity(0, weekStart, weekEnd);

				// From this Monday, going back 7 days gives the previous Monday and forward 6
				// gives that week's Sunday; index 4 sends the full previous week to the secondary
				// chart.
				calendar.add(Calendar.DATE, -7);
				String lastWeekStart = dateFormat.format(calendar.getTime());

				calendar.add(Calendar.DATE, +6);
				String lastWeekEnd = dateFormat.format(calendar.getTime());

				requestRangeSummary(1, lastWeekStart, lastWeekEnd);
			}
		});

		this.monthRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Frag.this.titleText.setText(R.string.graph_month_title);
				Frag.this.subtitleText.setText(R.string.graph_month_subtitle);
				calendar.setTime(new Date());

				int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
				// Adding 1 - dayOfMonth lands on the first of the month: on day 15 it adds -14.
				calendar.add(Calendar.DATE, 1 - dayOfMonth);

				String monthStart = dateFormat.format(calendar.getTime());
				String monthEnd = dateFormat.format(new Date());

				requestDateActivity(0, monthStart, monthEnd);

				// In February, adding 11 months and then removing a year lands on January 1 of the
				// same year, the same as one month back; other months step back one month, and
				// Calendar.add rolls January into December of the previous year.
				int month = calendar.get(Calendar.MONTH);
				if (month == Calendar.FEBRUARY) {
					calendar.add(Calendar.MONTH, 11);
					calendar.add(Calendar.YEAR, -1);
				}else {
					calendar.add(Calendar.MONTH, -1);
				}

				String lastMonthStart = dateFormat.format(calendar.getTime());
				// getActualMaximum gives the length of that month, such as 30 for April or 28 or
				// 29 for February, so the range covers the whole previous month.
				calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
				String lastMonthEnd = dateFormat.format(calendar.getTime());

				requestRangeSummary(1, lastMonthStart, lastMonthEnd);
			}
		});

		// Loads the day view so the screen matches the radio checked above.
		loadTodayAndYesterday();
	}

	private void loadTodayAndYesterday() {
		Calendar calendar = Calendar.getInstance();
		String todayString = dateFormat.format(calendar.getTime());
		calendar.add(Calendar.DATE, -1);
		String yesterdayString = dateFormat.format(calendar.getTime());

		// The indexes match onResponse: 0 fills the primary chart with today by time, 2
		// fills the rings, and 1 fills the secondary chart with yesterday.
		requestTimeSummary(1, todayString, todayString);
		requestDateSummary(1, todayString, todayString);
		requestTimeActivity(1, yesterdayString, yesterdayString);
	}

	/**
	 * Asks GetActivityByTime for the selected device and range; the reply is handled as index 0
	 * and drawn on the primary chart with the hour Index values as labels.
	 */
	private void requestTimeSummary(int headerIndex, String startTime, String endTime) {
		// The second constructor argument is the value compared against index in
		// onResponse, which decides the branch that handles the response.
		WebServiceClient wsc = new WebServiceClient(this, 0, false, "GetActivityByTime");
		// Every request method sends the same four parameters: the selected device, the start and
		// end strings in the dd-MM-yyyy form and the time zone from AppSettings.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("DeviceID", String.valueOf(AppSettings.getInstance(this).getSelectedDevice()));
		parameters.put("startDay", startTime);
		parameters.put("endDay", endTime);
		parameters.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		// The listener is added before the request is sent, so the reply is delivered to
		// onResponse.
		wsc.addListener(this);
		wsc.requestWithCallback(parameters);
	}

	/**
	 * Index 2 makes onResponse update only the three rings and their hour texts.
	 */
	private void requestDateSummary(int headerIndex, String startDay, String endDay) {
		WebServiceClient wsc = new WebServiceClient(this, 2, false, "GetActivityByDate");
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("DeviceID", String.valueOf(AppSettings.getInstance(this).getSelectedDevice()));
		parameters.put("startDay", startDay);
		parameters.put("endDay", endDay);
		parameters.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		wsc.addListener(this);
		wsc.requestWithCallback(parameters);
	}

	/**
	 * Index 4 makes onResponse redraw the secondary chart with one bar per Date in the reply; the
	 * week and month views use it for the previous period.
	 */
	private void requestRangeSummary(int headerIndex, String startDay, String endDay) {
		WebServiceClient wsc = new WebServiceClient(this, 4, false, "GetActivityByDate");
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("DeviceID", String.valueOf(AppSettings.getInstance(this).getSelectedDevice()));
		parameters.put("startDay", startDay);
		parameters.put("endDay", endDay);
		parameters.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		wsc.addListener(this);
		wsc.requestWithCallback(parameters);
	}

	/**
	 * Index 1 makes onResponse redraw the secondary chart from a by-time reply, which the day view
	 * uses for yesterday.
	 */
	private void requestTimeActivity(int headerIndex, String startTime, String endTime) {
		WebServiceClient wsc = new WebServiceClient(this, 1, false, "GetActivityByTime");
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("DeviceID", String.valueOf(AppSettings.getInstance(this).getSelectedDevice()));
		parameters.put("startDay", startTime);
		parameters.put("endDay", endTime);
		parameters.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		wsc.addListener(this);
		wsc.requestWithCallback(parameters);
	}

	/**
	 * Index 3 makes onResponse set the rings and redraw the primary chart with one bar per Date,
	 * covering the current week or month.
	 */
	private void requestDateActivity(int headerIndex, String startDay, String endDay) {
		WebServiceClient wsc = new WebServiceClient(this, 3, false, "GetActivityByDate");
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("DeviceID", String.valueOf(AppSettings.getInstance(this).getSelectedDevice()));
		parameters.put("startDay", startDay);
		parameters.put("endDay", endDay);
		parameters.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		wsc.addListener(this);
		wsc.requestWithCallback(parameters);
	}

	/**
	 * Styles the chart, builds one color per bar from intensities, then hands the values to
	 * updateBarData; bar i sits at x position i, which is the value the axis formatter receives.
	 */
	private void setupBarChart(BarChart chart, List<String>labels, List<Float>points, List<Integer>intensities) {
		// no description text
		chart.getDescription().setEnabled(false);

		// enable pinch zoom
		chart.setPinchZoom(true);

		XAxis xAxis = chart.getXAxis();
		xAxis.setAvoidFirstLastClipping(true);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(false);
		xAxis.setGranularity(1f);
		xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
		xAxis.setValueFormatter(new ValueFormatter() {

			@Override
			public String getAxisLabel(float value, AxisBase axis) {
				// Day mode labels every third bar. Position i shows the hour ending at i + 1, so
				// position 5 reads "6am" and position 23 reads "12am".
				if (Frag.this.dayRadio.isChecked()) {
					if (value == 23) {
						return "12am";
					}else if (value == 11) {
						return "Midday";
					}else if (value == 5) {
						return "6am";
					}else if (value == 17) {
						return "6pm";
					}else if (value == 2) {
						return "3am";
					}else if (value == 14) {
						return "3pm";
					}else if (value == 8) {
						return "9am";
					}else if (value == 20) {
						return "9pm";
					}else {
						return "";
					}
				}else if (Frag.this.weekRadio.isChecked()) {
					if (value == 0) {
						return "M";
					}else if (value == 1) {
						return "T";
					}else if (value == 2) {
						return "W";
					}else if (value == 3) {
						return "T";
					}else if (value == 4) {
						return "F";
					}else if (value == 5) {
						return "S";
					}else if (value == 6) {
						return "S";
					}else {
						return "";
					}
				}else {
					if (value == 0) {
						return "1";
					}else if (value == 4) {
						return "5";
					}else if (value == 9) {
						return "10";
					}else if (value == 14) {
						return "15";
					}else if (value == 19) {
						return "20";
					}else if (value == 24) {
						return "25";
					}else if (value == 29) {
						return "30";
					}else{
						return "";
					}
				}
			}

		});
		xAxis.setTextSize(12f);
		xAxis.setTextColor(Color.GRAY);
		// One label slot per entry, so with granularity 1 the formatter is asked for whole
		// positions that its equality checks can match.
		xAxis.setLabelCount(labels.size());

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		// Bars start at zero, and the left labels are hidden because the value of each bar is
		// drawn on the bar itself.
		leftAxis.setAxisMinimum(0f);
		leftAxis.setDrawGridLines(false);
		leftAxis.setDrawLabels(false);
		leftAxis.setDrawAxisLine(false);

		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setEnabled(false);

		Legend l = chart.getLegend();
		l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
		l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
		l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
		l.setDrawInside(false);
		l.setDirection(Legend.LegendDirection.LEFT_TO_RIGHT);
		l.setForm(Legend.LegendForm.SQUARE);
		// A form size of 0 draws no color square in the legend, and the data set label passed
		// below is empty.
		l.setFormSize(0f);
		l.setTextSize(16f);
		l.setXOffset(-2f);

		Resources resources = getResources();
		List<Integer> barColors = new ArrayList<>();
		int count = 0;
		// Intensity 3 maps to the medium color, 2 to the high color and any other value to the low
		// color; intensities [1, 2, 3] give low, high, medium. The color at position i goes to bar
		// i.
		while (count < intensities.size()) {
			if (intensities.get(count) == 3) {
				barColors.add(resources.getColor(R.color.color_activity_intensity_medium));
			}else if (intensities.get(count) == 2) {
				barColors.add(resources.getColor(R.color.color_activity_intensity_high));
			}else {
				barColors.add(resources.getColor(R.color.color_activity_intensity_low));
			}
			count++;
		}
		updateBarData(chart, points, "", barColors);
		chart.setExtraBottomOffset(10);
		chart.setFitBars(true);

		// add a nice and smooth animation
		chart.animateY(1500);
	}

	/**
	 * Turns the values into entries whose x is the list position and either updates the chart's
	 * existing data set or creates a new one.
	 */
	private void updateBarData(BarChart chart, List<Float>points, String header, List<Integer> barColors) {
		ArrayList<BarEntry> yValues = new ArrayList<BarEntry>();
		int count = points.size();
		for (int i = 0; i < count; i++) {
			yValues.add(new BarEntry(i, points.get(i)));
		}

		// When the chart already holds a set, its values and colors are replaced in place, so the
		// bar width and value formatter from the first build stay. Both notify calls are needed:
		// the first recomputes the data's minimum and maximum, the second makes the chart
		// recompute its axes before the next draw.
		if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
			BarDataSet set = (BarDataSet)chart.getData().getDataSetByIndex(0);
			// An alpha of 0 means a tapped bar shows no visible highlight.
			set.setHighLightAlpha(0);
			set.setValues(yValues);
			// A null color list gives every bar the same "none" color; a list gives each bar its
			// own color.
			if (barColors == null) {
				set.setColor(ContextCompat.getColor(chart.getContext(), R.color.color_activity_intensity_none));
			}else {
				set.resetColors();
				set.setColors(barColors);
			}
			chart.getData().notifyDataChanged();
			chart.notifyDataSetChanged();
		}else {
			BarDataSet set = new BarDataSet(yValues, header);
			set.setHighLightAlpha(0);
			if (barColors == null) {
				set.setColor(ContextCompat.getColor(chart.getContext(), R.color.color_activity_intensity_none));
			}else {
				set.resetColors();
				set.setColors(barColors);
			}
			ArrayList<IBarDataSet>dataSets = new ArrayList<IBarDataSet>();
			dataSets.add(set);

			BarData data = new BarData(dataSets);
			data.setValueTextSize(10f);
			data.setBarWidth(0.9f);
			data.setDrawValues(true);
			// Values above the bars are shown with no decimals, so 350.0 reads "350".
			data.setValueFormatter(new DefaultValueFormatter(0));
			chart.setData(data);
		}
	}

	@Override
	public void onResponse(String method, int index, String response) {
		if (response != null) {
			try {
				JSONObject json = new JSONObject(response);
				if (index == 0) {
					// The chart branches make new lists on each reply rather than clearing the old
					// ones, so the previous contents are discarded.
					rawItems = new ArrayList<JSONObject>();
					this.dates = new ArrayList<String>();
					this.indexes = new ArrayList<String>();
					this.steps = new ArrayList<Float>();
					this.intensities = new ArrayList<Integer>();
					JSONArray jaList = json.getJSONArray("list");
					// An empty list still runs setupBarChart, so the chart is redrawn with no bars.
					if (jaList.length() > 0) {
						int count = 0;
						while (count < jaList.length()) {
							JSONObject data = jaList.getJSONObject(count);
							// Every entry must carry Date, Index, Step and Intensity; Step is read
							// as text and parsed to a float, so "Step":"350" becomes a bar 350
							// high, and Intensity is parsed to an int for the bar color.
							this.dates.add(data.getString("Date"));
							this.indexes.add(data.getString("Index"));
							this.steps.add(Float.valueOf(data.getString("Step")));
							this.intensities.add(Integer.valueOf(data.getString("Intensity")));
							rawItems.add(jaList.getJSONObject(count));
							count++;
						}
					}
					// The by-time reply is labelled from Index, while the by-date branches below
					// use Date.
					setupBarChart(this.primaryChart, indexes, steps, intensities);
				}else if (index == 1) {
					rawItems2 = new ArrayList<JSONObject>();
					this.dates2 = new ArrayList<String>();
					this.indexes2 = new ArrayList<String>();
					this.steps2 = new ArrayList<Float>();
					this.intensities2 = new ArrayList<Integer>();
					JSONArray jaList = json.getJSONArray("list");
					if (jaList.length() > 0) {
						int count = 0;
						while (count < jaList.length()) {
							JSONObject data = jaList.getJSONObject(count);
							this.dates2.add(data.getString("Date"));
							this.indexes2.add(data.getString("Index"));
							this.steps2.add(Float.valueOf(data.getString("Step")));
							this.intensities2.add(Integer.valueOf(data.getString("Intensity")));
							rawItems2.add(jaList.getJSONObject(count));
							count++;
						}
					}
					setupBarChart(this.secondaryChart, indexes2, steps2, intensities2);
				}else if (index == 2) {
					// Each ring text is a whole number of hours, read with getInt.
					this.playText.setText(json.getInt("play") + " h");
					this.walkText.setText(json.getInt("walk") + " h");
					this.resetText.setText(json.getInt("reset") + " h");
					
					// Each ring shows its share of the summed hours. For example, play 2, walk 1
					// and reset 1 give a total of 4 and ratios of 0.5, 0.25 and 0.25. With no hours
					// at all the total counts as 1, so every ring is empty.
					int total = Math.max(1, json.getInt("play") + json.getInt("walk") + json.getInt("reset"));
					float playRatio = json.getInt("play") /(float)total ;
					float walkRatio = json.getInt("walk") /(float)total ;
					float resetRatio = json.getInt("reset") /(float)total;
					
					this.playCircle.setPercent(playRatio);
					this.walkCircle.setPercent(walkRatio);
					this.resetCircle.setPercent(resetRatio);
				}else if (index == 3) {
					// Same ring update as index 2, because the week and month views get their
					// totals and their bars from one reply.
					this.playText.setText(json.getInt("play") + " h");
					this.walkText.setText(json.getInt("walk") + " h");
					this.resetText.setText(json.getInt("reset") + " h");

					int total = Math.max(1, json.getInt("play") + json.getInt("walk") + json.getInt("reset"));
					float playRatio = json.getInt("play") /(float)total ;
					float walkRatio = json.getInt("walk") /(float)total ;
					float resetRatio = json.getInt("reset") /(float)total;

					this.playCircle.setPercent(playRatio);
					this.walkCircle.setPercent(walkRatio);
					this.resetCircle.setPercent(resetRatio);

					// After the rings are set, the primary chart's lists are rebuilt from this
					// reply's list.
					rawItems = new ArrayList<JSONObject>();
					this.dates = new ArrayList<String>();
					this.indexes = new ArrayList<String>();
					this.steps = new ArrayList<Float>();
					this.intensities = new ArrayList<Integer>();
					JSONArray jaList = json.getJSONArray("list");
					if (jaList.length() > 0) {
						int count = 0;
						while (count < jaList.length()) {
							JSONObject data = jaList.getJSONObject(count);
							this.dates.add(data.getString("Date"));
							this.indexes.add(data.getString("Index"));
							this.steps.add(Float.valueOf(data.getString("Step")));
							this.intensities.add(Integer.valueOf(data.getString("Intensity")));
							rawItems.add(jaList.getJSONObject(count));
							count++;
						}
					}
					setupBarChart(this.primaryChart, dates, steps, intensities);
				}else if (index == 4) {
					rawItems2 = new ArrayList<JSONObject>();
					this.dates2 = new ArrayList<String>();
					this.indexes2 = new ArrayList<String>();
					this.steps2 = new ArrayList<Float>();
					this.intensities2 = new ArrayList<Integer>();
					JSONArray jaList = json.getJSONArray("list");
					if (jaList.length() > 0) {
						int count = 0;
						while (count < jaList.length()) {
							JSONObject data = jaList.getJSONObject(count);
							this.dates2.add(data.getString("Date"));
							this.indexes2.add(data.getString("Index"));
							this.steps2.add(Float.valueOf(data.getString("Step")));
							this.intensities2.add(Integer.valueOf(data.getString("Intensity")));
							rawItems2.add(jaList.getJSONObject(count));
							count++;
						}
					}
					// Like the other branches, this runs even for an empty list, so the
					// secondary chart is rebuilt with no bars.
					setupBarChart(this.secondaryChart, dates2, steps2, intensities2);
				}
			}catch (JSONException e) {
				// A parsing error only prints its stack trace; lists replaced before the failing
				// line stay replaced, and the charts keep their previous drawing.
				e.printStackTrace();
			}
		}else {
			// A null response means there is nothing to parse, so the user sees the generic error
			// message.
			Toast.makeText(this, R.string.error_wsc_generic, Toast.LENGTH_LONG).show();
		}
	}
}
