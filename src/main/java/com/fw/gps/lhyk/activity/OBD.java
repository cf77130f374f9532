/*
 * Runs a remote vehicle diagnostic check for the selected device and shows a score, the check time
 * and fault codes sorted into four groups. loadCheckData resets the groups and the progress bar
 * and sends the GetOBDCheck request, and onResponse fills the groups and sets targetProgress and
 * hasError. A background thread started in onResume moves the bar one percent every 20 ms toward
 * targetProgress through progressHandler. When the handler reaches 100 it renders the result. The
 * groups list is shared by reference with GroupAdapter, so the list shows what onResponse added
 * once notifyDataSetChanged runs.
 */
package com.fw.gps.lhyk.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OBD extends BaseActivity implements OnClickListener,
                                                 ResponseListener
{
	/**
	 * onResponse only handles mode 1, so requests must use this mode.
	 */
	final int               defaultMode = 1;

	/**
	 * Spinning icon shown while a check runs; setLoading turns it on and off.
	 */
	ImageView               refreshIcon;
	Animation               rotateAnimation;
	ProgressBar             progressBar;
	ListView                listView;
	GroupAdapter            adapter;
	TextView                scoreText, statusText, percentText, timeText,
	        countText, emptyText;

	/**
	 * After initGroups it holds four groups in the fixed order that the code-prefix routing relies
	 * on. The same list object backs the adapter.
	 */
	List<ErrorGroup>        groups          = new ArrayList<ErrorGroup>();
	/**
	 * Started once in onResume and interrupted in onDestroy.
	 */
	Thread                  progressThread;

	/**
	 * Set by loadCheckData and onResponse and read by progressThread. The bar creeps toward it one
	 * percent per message.
	 */
	int                     targetProgress;

	/**
	 * True when the service call failed, the reply carried a state key or JSON parsing failed.
	 * When no faults are listed, it decides between the error view and a clean result.
	 */
	boolean                 hasError        = false;
	/**
	 * Score and time are filled from the reply's score and time keys and shown only when the bar
	 * reaches 100.
	 */
	int                     score;
	String                  time;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.obd);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnDrivingData).setOnClickListener(this);
		findViewById(R.id.btnRefresh).setOnClickListener(this);
		findViewById(R.id.btnDetail).setOnClickListener(this);

		refreshIcon = (ImageView) findViewById(R.id.ivRefresh);
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);

		progressBar = (ProgressBar) findViewById(R.id.progress);
		listView = (ListView) findViewById(R.id.listView1);
		adapter = new GroupAdapter(this, groups);
		listView.setAdapter(adapter);

		scoreText = (TextView) findViewById(R.id.tvScore);
		statusText = (TextView) findViewById(R.id.tvStatus);
		percentText = (TextView) findViewById(R.id.tvPercent);
		timeText = (TextView) findViewById(R.id.tvTime);
		countText = (TextView) findViewById(R.id.tvFaultCount);
		emptyText = (TextView) findViewById(R.id.tvEmpty);

		// advances the progress bar one step at a time until it reaches targetProgress
		progressThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (true)
				{
					try
					{
						// At 20 ms per step, a full climb from 0 to 100 takes about two seconds.
						Thread.sleep(20);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						// An interrupt from onDestroy wakes the sleep and ends the thread.
						return;
					}

					// Only requests the next value, which progressHandler applies on the UI
					// thread. For example, with the bar at 30 and target 100 it sends 31, then 32,
					// up to 100, then idles because the condition fails.
					if (progressBar.getProgress() < targetProgress)
					{
						progressHandler.sendEmptyMessage(progressBar.getProgress() + 1);
					}
				}
			}
		});

		loadCheckData();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// A Thread can be started only once, so later resumes skip it once its state is no longer
		// NEW.
		if (progressThread != null && progressThread.getState() == Thread.State.NEW)
		{
			progressThread.start();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (progressThread != null)
		{
			progressThread.interrupt();
		}
	}

	@Override
	public void onResponse(String methodName, int mode, String result)
	{
		if (mode == 1)
		{
			try
			{
				// The service client reports a network failure with this literal string. The bar
				// is driven to 100 with the error flag set, so the failure view appears.
				if (result.equals("waring_internet_error"))
				{
					targetProgress = 100;
					hasError = true;
					return;
				}

				JSONObject json = new JSONObject(result);

				// If parsing fails, the catch below takes the bar to 100 with hasError set.
				targetProgress = 40;

				// A reply containing a state key is treated as a failed check, and nothing else is
				// read from it.
				if (!json.has("state"))
				{
					score = json.getInt("score");
					time = json.getString("time");
					JSONArray jsonArray = json.getJSONArray("arr");
					for (int i = 0; i < jsonArray.length(); i++)
					{
						JSONObject faultJson = jsonArray.getJSONObject(i);

						ErrorItem item = new ErrorItem();
						item.productId = faultJson.getString("pid");
						item.fault = faultJson.getString("guzhang");

						// Codes are routed by first letter: P to group 0, B to 1, C to 2, U to 3.
						// Any other prefix is dropped and not counted. Example: pids P0301 and
						// U0100 give one item in group 0 and one in group 3.
						if (item.productId.startsWith("P"))
						{
							groups.get(0).items.add(item);
							groups.get(0).hasFault = true;
						}
						else if (item.productId.startsWith("B"))
						{
							groups.get(1).items.add(item);
							groups.get(1).hasFault = true;
						}
						else if (item.productId.startsWith("C"))
						{
							groups.get(2).items.add(item);
							groups.get(2).hasFault = true;
						}
						else if (item.productId.startsWith("U"))
						{
							groups.get(3).items.add(item);
							groups.get(3).hasFault = true;
						}
					}

					hasError = false;
				}
				else
				{
					hasError = true;
				}

				// Reaching 100 is what makes progressHandler render the result.
				targetProgress = 100;
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
				hasError = true;
				targetProgress = 100;
			}
		}
	}

	void loadCheckData()
	{
		// Clearing and then rebuilding gives four empty groups, so a refresh never keeps faults
		// from the previous check.
		groups.clear();
		initGroups();
		adapter.notifyDataSetChanged();

		statusText.setText(R.string.checking);
		findViewById(R.id.layoutDrivingData).setVisibility(View.GONE);
		findViewById(R.id.layoutResult).setVisibility(View.GONE);

		scoreText.setText("0" + getString(R.string.score));
		// The target drops to 0 before the bar is reset, so the progress thread stops stepping
		// toward the previous run's target.
		targetProgress = 0;
		progressBar.setProgress(0);

		WebServiceClient wsc = new WebServiceClient(this, defaultMode, false,
			false,
			"GetOBDCheck");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
		wsc.addListener(this);
		wsc.requestWithCallback(params);

		// Lets the bar creep to 30 while the reply is pending.
		targetProgress = 30;

		setLoading(true);
	}

	/**
	 * The insertion order is an invariant: onResponse and progressHandler index groups 0 to 3 by
	 * code prefix.
	 */
	void initGroups()
	{
		ErrorGroup group0 = new ErrorGroup();
		group0.title = getString(R.string.po);
		group0.items = new ArrayList<OBD.ErrorItem>();
		groups.add(group0);

		ErrorGroup group1 = new ErrorGroup();
		group1.title = getString(R.string.body);
		group1.items = new ArrayList<OBD.ErrorItem>();
		groups.add(group1);

		ErrorGroup group2 = new ErrorGroup();
		group2.title = getString(R.string.chassis);
		group2.items = new ArrayList<OBD.ErrorItem>();
		groups.add(group2);

		ErrorGroup group3 = new ErrorGroup();
		group3.title = getString(R.string.internet);
		group3.items = new ArrayList<OBD.ErrorItem>();
		groups.add(group3);
	}

	/**
	 * Shows and spins the refresh icon while loading; hides it and clears the animation when done.
	 */
	void setLoading(boolean isLoading)
	{
		if (!isLoading)
		{
			refreshIcon.setVisibility(View.INVISIBLE);
			refreshIcon.clearAnimation();
		}
		else
		{
			refreshIcon.setVisibility(View.VISIBLE);

			if (rotateAnimation != null)
			{
				refreshIcon.startAnimation(rotateAnimation);
			}
			else
			{
				refreshIcon.setAnimation(rotateAnimation);
				refreshIcon.startAnimation(rotateAnimation);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// btnDrivingData and btnDetail switch between two panels, showing one and hiding the
		// other; btnRefresh reruns the whole check.
		switch (v.getId())
		{
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnDrivingData:
			findViewById(R.id.layoutDrivingData).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutResult).setVisibility(View.GONE);
			break;
		case R.id.btnRefresh:
			loadCheckData();
			break;
		case R.id.btnDetail:
			findViewById(R.id.layoutDrivingData).setVisibility(View.GONE);
			findViewById(R.id.layoutResult).setVisibility(View.VISIBLE);
		}
	}

	Handler progressHandler = new Handler()
	                        {
		                        @Override
		                        public void handleMessage(Message msg)
		                        {
			                        // msg.what carries the percentage value itself.
			                        progressBar.setProgress(msg.what);
			                        percentText.setText(String.valueOf(msg.what)
			                                + "%");

			                        // Results are rendered only on the final step, so they appear
			                        // once the bar visibly finishes.
			                        if (msg.what == 100)
			                        {
			                        	if (!groups.get(0).hasFault && !groups.get(1).hasFault
			                                    && !groups.get(2).hasFault && !groups.get(3).hasFault)
			                        	{
			                        		// 无故障时区分检测失败与检测正常
			                        		if (hasError)
			                        		{
			                        			// On failure the score line shows the error text,
			                        			// and the detail, help and service buttons are
			                        			// hidden.
			                        			scoreText.setText(R.string.checkerror);
			                        			findViewById(R.id.layoutDrivingData).setVisibility(View.VISIBLE);
			                        			findViewById(R.id.btnDetail).setVisibility(View.GONE);
			                        			findViewById(R.id.btnHelp).setVisibility(View.GONE);
			                        			findViewById(R.id.btnService).setVisibility(View.GONE);
			                        		}
			                        		else
			                        		{
			                        			// A clean check shows the score and a fault count of
			                        			// 0, with the empty-text view in place of the list.
			                        			scoreText.setText(String.valueOf(score) + getString(R.string.score));
			                        			timeText.setText(time);
			                        			countText.setText("0");
			                        			findViewById(R.id.layoutResult).setVisibility(View.VISIBLE);
			                        			findViewById(R.id.btnDetail).setVisibility(View.VISIBLE);
			                        			findViewById(R.id.btnHelp).setVisibility(View.VISIBLE);
			                        			findViewById(R.id.btnService).setVisibility(View.VISIBLE);
			                        			
				                        		listView.setVisibility(View.INVISIBLE);
				                        		emptyText.setVisibility(View.VISIBLE);
			                        		}
			                        	}
			                        	else
			                        	{
			                        		scoreText.setText(String.valueOf(score)
			                        		        + getString(R.string.score));
			                        		
			                        		timeText.setText(time);
				                            // The count is the total item count of all four
				                            // groups; for example, two P codes and one U code give
				                            // 3.
				                            countText.setText(String.valueOf(groups.get(0).items.size()
				                                    + groups.get(1).items.size() + groups.get(2).items.size() + groups.get(3).items.size()));
				                            
				                            findViewById(R.id.layoutResult).setVisibility(View.VISIBLE);
				                            findViewById(R.id.btnDetail).setVisibility(View.VISIBLE);
				                            findViewById(R.id.btnHelp).setVisibility(View.VISIBLE);
				                            findViewById(R.id.btnService).setVisibility(View.VISIBLE);
			                        		listView.setVisibility(View.VISIBLE);
			                        		emptyText.setVisibility(View.INVISIBLE);
			                        	}

				                        // Redraws the list so the newly added fault items appear.
				                        adapter.notifyDataSetChanged();
				                        statusText.setText(R.string.checkfinished);
				                        setLoading(false);
			                        }
		                        }
	                        };

	/**
	 * One row per group. It holds the activity's own groups list, not a copy, so changes show
	 * after notifyDataSetChanged.
	 */
	private class GroupAdapter extends BaseAdapter
	{
		private List<ErrorGroup> groups;
		private Context          context;

		public GroupAdapter(Context ctx, List<ErrorGroup> listGroups)
		{
			context = ctx;
			groups = listGroups;
		}

		@Override
		public int getCount()
		{
			return groups.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a new row on every call and ignores convertView, so the container holds
			// only this group's items.
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_themeerror,
				parent,
				false);
			ViewHolder holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.ivStatus);
			holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.container = (LinearLayout) convertView.findViewById(R.id.layoutGroup);

			// A group with any fault gets the bad icon, otherwise the good one.
			holder.icon.setImageResource(groups.get(position).hasFault ? R.drawable.bad
			        : R.drawable.good);
			holder.titleView.setText(groups.get(position).title);

			for (ErrorItem item : groups.get(position).items)
			{
				// Adds one gray 12dp line per fault, in the form code, space, description.
				TextView tvItem = new TextView(context);
				tvItem.setTextColor(Color.GRAY);
				tvItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				tvItem.setText(item.productId + " " + item.fault);
				holder.container.addView(tvItem);
			}

			return convertView;
		}
	}

	class ViewHolder
	{
		ImageView    icon;
		TextView     titleView;
		LinearLayout container;
	}

	/**
	 * hasFault is set only when onResponse adds an item, so it stays false for groups with no
	 * codes.
	 */
	class ErrorGroup
	{
		public boolean       hasFault;
		public String        title;
		public List<OBD.ErrorItem> items;
	}

	/**
	 * productId comes from the reply's pid key and fault from its guzhang key.
	 */
	class ErrorItem
	{
		public String productId;
		public String fault;
	}
}
