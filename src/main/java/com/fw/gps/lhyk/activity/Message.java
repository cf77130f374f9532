/*
 * Lists warning messages from the web service in pages of 30, filtered by a device spinner and a
 * warning type spinner, and lets the user clear one message or all of them. requestMessages sends
 * a page request, and onResponse appends the parsed rows to messages, which MessageListAdapter
 * draws. Scrolling to the end asks for the next page while pageNo is below totalPages and loading
 * is false. A change of either spinner or the refresh button empties the list and starts over from
 * page 1. Clear requests use request code 1 and change the list when their reply comes, and
 * tapping a row that has a position opens it on the map.
 */
package com.fw.gps.lhyk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import r1.AccountStore;
import model.WarnInfo;
import t1.CoordinateConverter;

public class Message extends BaseActivity implements WebServiceClient.ResponseListener {

	private ListView messageList;
	/**
	 * WarnInfo rows in server order, appended page by page and read by position from the adapter,
	 * the click handlers and the clear dialog.
	 */
	private List messages;
	private MessageListAdapter adapter;
	/**
	 * Index one past the last visible row, updated on every scroll; it equals the row count when
	 * the last row is on screen.
	 */
	private int scrollEnd;
	/**
	 * The 1-based page to fetch next; it is reset to 1 whenever the list is emptied for a new
	 * query.
	 */
	private int pageNo = 1;
	/**
	 * Page count from the latest successful page reply; it stays 0 until then, which keeps
	 * scrolling from loading more.
	 */
	private int totalPages;
	/**
	 * Row last long-pressed, or -1 after a clear-all is confirmed or any clear reply arrives.
	 */
	private int selectedPosition = -1;
	// The message the pending clear request removes when its reply arrives, or null when it clears
	// them all; a list requested since then does not hold it.
	private WarnInfo clearedMessage;
	// Request code of the latest page request, counted up from 2 as 1 marks the clear requests. A
	// reply to an older page request is dropped, so only the current filter's rows are listed.
	private int pageRequestId = 1;
	
	private Spinner deviceSpinner;
	private Spinner warnTypeSpinner;
	/**
	 * Spinner labels: the all-devices label sits at index 0, then one name per entry in devices,
	 * so label i matches devices entry i - 1.
	 */
	private List deviceNames;
	ArrayAdapter deviceAdapter;
	/**
	 * Device array last copied into deviceNames; it is compared by reference with the
	 * application's array to decide whether the labels must be rebuilt.
	 */
	JSONArray devices;
	
	/**
	 * Set from a page request until any reply arrives; the scroll listener asks for no further
	 * page while it is true.
	 */
	private boolean loading = false;

	/**
	 * Sends a page request for pageNo with the current spinner filters, taking a fresh request
	 * code so onResponse drops replies to earlier page requests. It does not clear messages;
	 * callers that start a new query clear the list and reset pageNo first.
	 */
	private void requestMessages() {
		loading = true;
		WebServiceClient client = new WebServiceClient(this, ++pageRequestId, true,
				"GetWarnList2022");
		HashMap<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("ID", AppSettings.getInstance(this).getUserId());
		queryParams.put("PageNo", pageNo);
		// This must stay at 30 to match the page count worked out in onResponse.
		queryParams.put("PageCount", 30);
		queryParams.put("TypeID", 0);
		queryParams.put("TimeZones", AppSettings.getInstance(this)
				.getTimeZone());
		queryParams.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		queryParams.put("SelDeviceID", getSelectedDeviceId());
		queryParams.put("SelWarnID", getSelectedWarnId());
		queryParams.put("MapType", CoordinateConverter.getMapType());
		
		client.addListener(this);
		client.requestWithCallback(queryParams);
	}
	
	// Maps the warning spinner position to the server's warning type id
	private int getSelectedWarnId()
	{
		// Positions 0 to 3 map to themselves, 4 to 7 shift up by one, and the last two take fixed
		// ids; for example, position 5 gives 6 and position 9 gives 4.
		switch(warnTypeSpinner.getSelectedItemPosition())
		{
		case 0:
		case 1:
		case 2:
		case 3:
			return warnTypeSpinner.getSelectedItemPosition();
		case 4:
		case 5:
		case 6:
		case 7:
			return warnTypeSpinner.getSelectedItemPosition() + 1;
		case 8:
			return 31;
		case 9:
			return 4;
		default:
			return 0;
		}
	}
	
	private int getSelectedDeviceId()
	{
		// Position 0 is the all-devices entry, so a later position p reads devices entry p - 1:
		// position 3 gives the id of entry 2. The all-devices entry and a JSON error both give 0.
		try {
			if(deviceSpinner.getSelectedItemPosition() > 0)
				return devices.getJSONObject(deviceSpinner.getSelectedItemPosition() - 1).getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Rebuilds the device labels only when the application's device array is a different object
	 * from the one last copied; a null array leaves just the all-devices label. The list is
	 * changed in place, so deviceAdapter keeps using the same list.
	 */
	private void refreshDevices() {
		try {
			Application application = (Application) getApplication();
			if (devices != Application.getArray()) {

				deviceNames.clear();
				deviceNames.add(getResources().getString(R.string.devicemessage_alldevices));
				if (Application.getArray() != null)
				{
					for (int i = 0; i < Application
							.getArray().length(); i++) {
						JSONObject obj = Application
								.getArray().getJSONObject(i);
						deviceNames.add(obj.getString("name"));
					}
				}
				devices = Application.getArray();
				deviceAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResponse(String method, int requestCode, String result) {
		// Any reply clears this, whatever its request code.
		loading = false;
		if (requestCode == pageRequestId) {
			try {
				// State 0 carries the rows in arr and the total count in resSize; state 2002 and
				// every other state only show a toast and leave the list as it is.
				JSONObject jsonResult = new JSONObject(result);
				final int responseCode = jsonResult.getInt("state");
				if(responseCode == 0)
				{
					// The page count below rounds up: a resSize of 61 gives (61 + 29) / 30 = 3
					// pages, and a resSize of 0 gives 0 pages, so scrolling requests nothing more.
					JSONArray list = jsonResult.getJSONArray("arr");
			// 30 items per page
			totalPages = (jsonResult.getInt("resSize") + 29)/30;
					// Rows are appended, so each later page extends the list already shown.
					for (int i = 0, nums = list.length(); i < nums; i++) {
						JSONObject obj = list.getJSONObject(i);
						WarnInfo msgInfo = new WarnInfo();
						msgInfo.id = obj.getInt("id");
						msgInfo.createDate = obj.getString("createDate");
						msgInfo.deviceDate = obj.getString("deviceDate");
						msgInfo.lat = obj.getString("olat");
						msgInfo.lng = obj.getString("olng");
						msgInfo.name = obj.getString("name");
						msgInfo.warn = obj.getString("warn");
						messages.add(msgInfo);
					}
					adapter.notifyDataSetChanged();
				}
				else if(responseCode == 2002)
				{
					Toast.makeText(this, R.string.message_updateaccount, Toast.LENGTH_LONG)
					.show();
				}
				else
				{
					Toast.makeText(this, R.string.app_system_error, Toast.LENGTH_LONG)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// rows read before a malformed one are shown
				adapter.notifyDataSetChanged();
			}

		} else if (requestCode == 1) {
			// Request code 1 (the clear requests) takes this path and the body is not parsed. It drops the
			// long-pressed row, or the whole list when clearedMessage is null, which the clear-all
			// confirmation sets.
			if(clearedMessage != null)
				messages.remove(clearedMessage);
			else
				messages.clear();
			// The long-pressed position no longer matches a row once rows are removed, so it is
			// reset.
			selectedPosition = -1;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message);
		
		// The device spinner starts with only the all-devices label; refreshDevices fills in the
		// device names from onResume.
		messages = new LinkedList();
		messageList = (ListView) findViewById(R.id.list);
		adapter = new MessageListAdapter(this);
		deviceSpinner = (Spinner) findViewById(R.id.spinnerDevice);
		warnTypeSpinner = (Spinner) findViewById(R.id.spinnerWarn);
		deviceNames = new LinkedList();
		deviceNames.add(getResources().getString(R.string.devicemessage_alldevices));
		deviceAdapter = new ArrayAdapter(
		        this, android.R.layout.simple_spinner_item, deviceNames);
		deviceSpinner.setAdapter(deviceAdapter);
		
		// The order of these labels fixes the positions that getSelectedWarnId maps to server ids,
		// so the two must change together.
		String[] warnNames = new String[]{
				getResources().getString(R.string.message_lowelect),
				getResources().getString(R.string.message_highbatvoltage),
				getResources().getString(R.string.message_lowbatvoltage),
				getResources().getString(R.string.message_powerconnected),
				getResources().getString(R.string.message_powerunplugged),
				getResources().getString(R.string.message_fall),
				getResources().getString(R.string.message_enterarea),
				getResources().getString(R.string.message_leavearea),
				getResources().getString(R.string.message_sos),
				getResources().getString(R.string.devicemessage_assignedtask),
				};
		
		ArrayAdapter warnTypeAdapter = new ArrayAdapter(
		        this, android.R.layout.simple_spinner_item, warnNames);
		warnTypeSpinner.setAdapter(warnTypeAdapter);
		
		messageList.setAdapter(adapter);
		messageList.setCacheColorHint(0);
		messageList.setTextFilterEnabled(true);
		messageList.setOnScrollListener(new OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Load the next page once the list is scrolled to its end
				if(scrollState == SCROLL_STATE_IDLE && (scrollEnd == adapter.getCount()))
			    {
			        // This keeps the list from asking past the last page and from sending a second
			        // request while one is pending.
			        if(pageNo < totalPages && !loading)
			        {
			        	pageNo++;
			        	requestMessages();
			        }
			    }
				
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, a first visible row of 22 with 8 rows visible gives 30, which
				// matches a 30-row list and lets the idle handler load page 2.
				scrollEnd = firstVisibleItem + visibleItemCount;
			}
		});
		
		findViewById(R.id.buttonRefresh).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						// The list is emptied before page 1 is requested again, so rows are not
						// shown twice.
						messages.clear();
						adapter.notifyDataSetChanged();
						pageNo = 1;
						requestMessages();
					}
				});
		messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
				// Kept in the field because the dialog callbacks and onResponse read it
				// after this method returns.
				selectedPosition = position;
				final String[] items = new String[] {
						getResources().getString(R.string.message_clearit),
						getResources().getString(R.string.message_clearall) };
				AlertDialog optionsDlg = new AlertDialog.Builder(Message.this)
						.setTitle(R.string.genericText_hint)
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0: {
									// Clearing one message sends the row's id as ExceptionID. The
									// ID sent is the user id for login type 0 and the selected
									// device otherwise, with the login type as TypeID.
									WebServiceClient client = new WebServiceClient(
											Message.this, 1, true,
											"ClearExceptionMessageByID");
									HashMap<String, Object> queryParams = new HashMap<String, Object>();
									if(AppSettings.getInstance(Message.this)
											.getLoginType() == 0)
										queryParams.put("ID", AppSettings.getInstance(Message.this)
												.getUserId());
									else
										queryParams.put("ID", AppSettings.getInstance(Message.this)
												.getSelectedDevice());
									queryParams.put("TypeID", AppSettings.getInstance(Message.this)
											.getLoginType());
									// The row object is kept rather than its position, so
									// onResponse removes that object from the list.
									clearedMessage = (WarnInfo)messages.get(selectedPosition);
									queryParams.put("ExceptionID", ((WarnInfo)messages.get(selectedPosition)).id);
									client.addListener(Message.this);
									client.requestWithCallback(queryParams);
									break;
								}
								case 1: {
									// Clearing all asks for confirmation first; cancel sends
									// nothing.
									AlertDialog.Builder builder = new AlertDialog.Builder(Message.this);
									builder.setMessage(R.string.message_confirmclearall);
									builder.setTitle(R.string.genericText_hint);
									builder.setPositiveButton(R.string.genericText_ok, new DialogInterface.OnClickListener() {
										
										public void onClick(DialogInterface dialog, int which) {
											// Resetting clearedMessage to null makes onResponse clear the
											// whole list instead of a single row. ExceptionID 0 in
											// this request goes with that reset.
											selectedPosition = -1;
											clearedMessage = null;
											WebServiceClient client = new WebServiceClient(
													Message.this, 1, true,
													"ClearExceptionMessageByID");
											HashMap<String, Object> queryParams = new HashMap<String, Object>();
											if(AppSettings.getInstance(Message.this)
													.getLoginType() == 0)
												queryParams.put("ID", AppSettings.getInstance(Message.this)
														.getUserId());
											else
												queryParams.put("ID", AppSettings.getInstance(Message.this)
														.getSelectedDevice());
											queryParams.put("TypeID", AppSettings.getInstance(Message.this)
													.getLoginType());
											queryParams.put("ExceptionID", 0);
											client.addListener(Message.this);
											client.requestWithCallback(queryParams);
										}
									});
									builder.setNegativeButton(R.string.genericText_cancel, new DialogInterface.OnClickListener() {
										
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									builder.create().show();
									break;
								}

								}
							}

						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						}).create();
				// The extra cancel button and the cancel listener only dismiss the dialog, and
				// nothing is sent.
				optionsDlg.setButton2(getResources().getString(R.string.genericText_cancel),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}

						});
				optionsDlg.show();
				// Consumed, so the item click does not open the map as well.
				return true;
			}
		});
		messageList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView parent, View v, int position,
					long id) {
				// Only messages with a position can be shown on the map
				if(((WarnInfo)messages.get(position)).lat != null
						&& ((WarnInfo)messages.get(position)).lat.length() > 0
						&& Double.parseDouble(((WarnInfo)messages.get(position)).lat) != 0)
				{
					// Passes the row's coordinates as text, together with its name, warning and
					// creation date, to the map screen.
					Intent mapIntent = new Intent();
					mapIntent.setClass(Message.this, DeviceMessagePoint.class);
					mapIntent.putExtra("lat", ((WarnInfo)messages.get(position)).lat);
					mapIntent.putExtra("lng", ((WarnInfo)messages.get(position)).lng);
					mapIntent.putExtra("name", ((WarnInfo)messages.get(position)).name);
					mapIntent.putExtra("alarmType", ((WarnInfo)messages.get(position)).warn);
					mapIntent.putExtra("time", ((WarnInfo)messages.get(position)).createDate);
					startActivity(mapIntent);
				}
				

			}

		});
		// Loads page 1 with the default spinner selections before the selection listeners are
		// attached. setSelection(0, false) settles each spinner's first selection now, so the
		// listeners are not called for it and page 1 is not requested twice more.
		requestMessages();
		warnTypeSpinner.setSelection(0, false);
		deviceSpinner.setSelection(0, false);
		// A change of either spinner empties the list and starts again from page 1 with the new
		// filters.
		warnTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){

			public void onItemSelected(AdapterView parent, View arg1, int arg2,
					long arg3) {
				messages.clear();
				adapter.notifyDataSetChanged();
				pageNo = 1;
	        	requestMessages();
			}

			public void onNothingSelected(AdapterView arg0) {
			}});
		
		deviceSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){

			public void onItemSelected(AdapterView parent, View arg1, int arg2,
					long arg3) {
				messages.clear();
				adapter.notifyDataSetChanged();
				pageNo = 1;
	        	requestMessages();
			}

			public void onNothingSelected(AdapterView arg0) {
			}});
		
	}
	/**
	 * Draws the rows of messages by reading the outer list directly, so each change to messages
	 * needs notifyDataSetChanged.
	 */
	private class MessageListAdapter extends BaseAdapter {
		private Context context;

		public MessageListAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return messages.size();
		}

		public Object getItem(int position) {
			// Returns the position itself rather than the row; the click handlers read rows from
			// messages.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			RelativeLayout messageView;
			// Recycled rows are reused, so every text, color and visibility below is set on each
			// call to avoid showing a previous row's state.
			if (convertView == null) {
				messageView = (RelativeLayout) (LayoutInflater.from(context)
						.inflate(R.layout.message_listitem, parent, false));
			} else {
				messageView = (RelativeLayout) convertView;
			}

			TextView deviceName = (TextView) messageView.findViewById(R.id.name);
			deviceName.setText(((WarnInfo)Message.this.messages.get(position)).name);
			// Read rows are drawn grey and others black; the same rule is applied to the name, the
			// warning and the date.
			if (((WarnInfo)Message.this.messages.get(position)).read == true) {
				deviceName.setTextColor(Color.rgb(96, 96, 96));
			} else {
				deviceName.setTextColor(Color.rgb(0x00, 0x00, 0x00));
			}
			
			TextView warn = (TextView) messageView.findViewById(R.id.warn);
			warn.setText(((WarnInfo)Message.this.messages.get(position)).warn);
			if (((WarnInfo)Message.this.messages.get(position)).read == true) {
				warn.setTextColor(Color.rgb(96, 96, 96));
			} else {
				warn.setTextColor(Color.rgb(0x00, 0x00, 0x00));
			}
			TextView alarmDate = (TextView) messageView
					.findViewById(R.id.date);

			alarmDate.setText(((WarnInfo)Message.this.messages.get(position)).createDate);
			TextView hasMap = (TextView) messageView.findViewById(R.id.has_map);
			// The map marker follows the same test as the item click handler, so it is shown
			// exactly when a tap opens the map.
			if(((WarnInfo)Message.this.messages.get(position)).lat != null
					&& ((WarnInfo)Message.this.messages.get(position)).lat.length() > 0
					&& Double.parseDouble(((WarnInfo)Message.this.messages.get(position)).lat) != 0)
			{
				hasMap.setVisibility(View.VISIBLE);
			}
			else
			{
				hasMap.setVisibility(View.GONE);
			}
			if (((WarnInfo)Message.this.messages.get(position)).read == true) {
				alarmDate.setTextColor(Color.rgb(96, 96, 96));
			} else {
				alarmDate.setTextColor(Color.rgb(0x00, 0x00, 0x00));
			}

			return messageView;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with repeat count 0, opens the exit dialog. Back is always
		// consumed, so the activity is never finished by the system here; other keys go on as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			confirmExit();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// This runs on each resume so that changes to the application's device array appear in the
		// spinner.
		refreshDevices();
	}
	
	/**
	 * Asks before quitting: only OK ends the process, and cancel just closes the dialog.
	 */
	protected void confirmExit()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(Message.this);
		builder.setMessage(R.string.message_confirmquit);
		builder.setTitle(R.string.genericText_hint);
		builder.setPositiveButton(R.string.genericText_ok, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The alarm service is stopped only when no push id is set. The process is then
				// killed outright.
				if(AppSettings.getInstance(Message.this).getPushId().length() == 0)
				{
					AccountStore.getInstance(Message.this).stop();
				}
				Process.killProcess(Process.myPid());
				System.exit(0);
			}
		});
		builder.setNegativeButton(R.string.genericText_cancel, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
