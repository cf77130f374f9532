/*
 * Shows the user's devices as a list filtered by tab (all, online, offline), lets the user pick
 * one or delete one, and reloads the list from a web service. loadDeviceList sends GetDeviceList
 * with answer id 1. onResponse stores the returned array in Application and messages handler,
 * which calls filterByTab for the current tab. filterByTab copies matching JSON objects from
 * Application.getArray() into devices, and DeviceAdapter draws that list, so devices must be
 * refilled before notifyDataSetChanged. Deleting sends DelDevice with answer id 5, and every
 * parsed reply to it starts a reload.
 */
package com.fw.gps.lhyk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceClient;
import r1.AccountStore;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends BaseActivity implements OnClickListener, WebServiceClient.ResponseListener  {

	private Button allTabButton;
	private Button onlineTabButton;
	private Button offlineTabButton;
	private Button refreshButton;
	private ListView listView;

	/**
	 * Rows for the current tab, a filtered subset of Application.getArray(); ListView positions
	 * index straight into it, and filterByTab clears and refills it.
	 */
	private List devices;

	private DeviceAdapter adapter;

	/**
	 * 0 is all, 1 is online, 2 is offline; kept so a reload through handler reapplies the same
	 * filter.
	 */
	private int currentTab = 0;

	/**
	 * Set by a long press and read by the delete dialog's OK handler, carrying the chosen row
	 * across the dialog.
	 */
	int selectedDeviceId;
	String selectedDeviceName;

	@Override
	public void onResponse(String methodName, int callId, String response) {
		try {
            if (callId == 1) {
                JSONObject responseJson = new JSONObject(response);
                int state = responseJson.getInt("state");
                if (state == 0) { // OK
                    ((Application)getApplication()).setArray(responseJson.getJSONArray("arr"), response);
                    handler.sendEmptyMessage(0);
                } else if (state == 2002) {
                    // State 2002 sends the user back to Login and closes this screen instead of
                    // showing the list.
                    startActivity(new Intent(DeviceList.this, Login.class));
                    finish();
                } else {
                    Toast.makeText(DeviceList.this, R.string.errorServer, 3000).show();
                }
            } else if (callId == 5) {
                JSONObject responseJson = new JSONObject(response);
                int state = responseJson.getInt("state");
                if (state == 0) { // OK
                    Toast.makeText(DeviceList.this, R.string.deviceDeleted, Toast.LENGTH_LONG).show();
                } else if (state == 1002) {
                    Toast.makeText(DeviceList.this, R.string.sessionExpired, Toast.LENGTH_LONG).show();
                } else if (state == 5001) {
                    Toast.makeText(DeviceList.this, R.string.deviceInActiveState, Toast.LENGTH_LONG).show();
                }
                else if (state == 5002) {
                    Toast.makeText(DeviceList.this, R.string.errorUserOnline, Toast.LENGTH_LONG).show();
                }
                else if (state == 5003) {
                    Toast.makeText(DeviceList.this, R.string.errorUserDelete, Toast.LENGTH_LONG).show();
                }
                else if (state == 5005) {
                    Toast.makeText(DeviceList.this, R.string.errorDeviceRemoveSet, Toast.LENGTH_LONG).show();
                }
                else if (state == 5006) {
                	Toast.makeText(DeviceList.this, R.string.errorDeviceRemoveSimulation, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(DeviceList.this, R.string.errorDeviceRemove, // Error
                            Toast.LENGTH_LONG).show();
                }
    			// Runs whatever the delete state was, so the list is reloaded even after a refused
    			// delete.
    			loadDeviceList(); // Refresh device list
            } else {
                JSONObject responseJson = new JSONObject(response);
                int state = responseJson.getInt("state");
                if (state == 0) { // OK
                    loadDeviceList(); // Refresh device list
                } else {
                    Toast.makeText(DeviceList.this, R.string.errorServer, 3000).show();
                }
    			loadDeviceList(); // Refresh device list
            }
		} catch (JSONException e) {
			// Unparsable text or a missing state key is only logged: no toast, no reload.
			e.printStackTrace();
		}
	}

	/**
	 * Minimize ends the whole process; before that, AccountStore is stopped only when AppSettings
	 * holds an empty push id.
	 */
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.keepBackground);
		builder.setTitle(R.string.exit);
		builder.setPositiveButton(R.string.minimize, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(((AppSettings.getInstance(DeviceList.this)).getPushId()).length() == 0){
					AccountStore.getInstance(DeviceList.this).stop();
				}
				// Killing the process and exiting the VM means nothing after these calls runs.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});
		builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Requiring repeat count 0 keeps a held Back key from opening more than one dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
		}
		// Back is reported as handled here; every other key goes on to the system.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_list_activity);

		allTabButton = (Button) findViewById(R.id.allTabButton);
		onlineTabButton = (Button) findViewById(R.id.onlineTabButton);
		offlineTabButton = (Button) findViewById(R.id.offlineTabButton);

		refreshButton = (Button) findViewById(R.id.refreshButton);
		refreshButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadDeviceList(); // Refresh device list
			}
		});

		// Add new button
		findViewById(R.id.addNewDevice).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent dev = new Intent();
		        dev.setClass(DeviceList.this, AddDevice.class);
		        dev.putExtra("fromList", true);
		        // Request code 1 is the value onActivityResult checks before reloading.
		        startActivityForResult(dev, 1);
			}

		});

		allTabButton.setOnClickListener(this);
		onlineTabButton.setOnClickListener(this);
		offlineTabButton.setOnClickListener(this);

		// Must exist before the adapter is built and before filterByTab(0) runs at the end of
		// onCreate, since both read it.
		devices = new LinkedList();

		listView = (ListView) findViewById(R.id.deviceListView);
		adapter = new DeviceAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Saves the tapped row's id, name and sendCommand in AppSettings, in that order,
				// so a missing key stops after any earlier ones are saved. It then broadcasts
				// com.fw.gps.device with the id and redraws, so getView moves the orange highlight
				// to this row.
				try {
					(AppSettings.getInstance(DeviceList.this)).setSelectedDevice(((JSONObject) devices.get(position)).getInt("id"));
					(AppSettings.getInstance(DeviceList.this)).setSelectedDeviceName(((JSONObject) devices.get(position)).getString("name"));
					(AppSettings.getInstance(DeviceList.this)).setCommand(((JSONObject) devices.get(position)).getString("sendCommand"));

					Intent in = new Intent();
		            in.setAction("com.fw.gps.device");
		            in.putExtra("deviceId", ((JSONObject) devices.get(position)).getInt("id"));
		            sendBroadcast(in);

					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			 public boolean onItemLongClick(AdapterView parent, View v, int pos, long id) {

				final int position = pos;

				try {
					// Kept in fields so the OK handler below can read them after the dialog is
					// closed.
					selectedDeviceId = ((JSONObject) devices.get(position)).getInt("id");
					selectedDeviceName = ((JSONObject) devices.get(position)).getString("name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AlertDialog dialog = new AlertDialog.Builder(DeviceList.this)
					.setTitle(R.string.deleteItem)
					.setMessage(selectedDeviceName)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					})
					.create();

				dialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						// Answer id 5 routes the reply to the DelDevice branch of onResponse.
						WebServiceClient webServiceClient = new WebServiceClient(DeviceList.this,
								5, // Answer ID
								(String) getResources().getText(R.string.webServiceNamespace),
								"DelDevice"); // Method Name

						HashMap args = new HashMap();
						args.put("DeviceID", selectedDeviceId);
						args.put("UserID", (AppSettings.getInstance(DeviceList.this)).getUserId());
						args.put("UserPass", (AppSettings.getInstance(DeviceList.this)).getUserPass());

						webServiceClient.addListener(DeviceList.this);
						webServiceClient.requestWithCallback(args);
					}
				});

				dialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss(); // Close Dialog
					}
				});

				dialog.show();
				// Returning true consumes the long press, so the ordinary item click is not also
				// performed.
				return true;
			}

		});

		// Fills the All tab from Application's cached array, or starts a load if no array is
		// cached yet.
		filterByTab(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws rows so the highlight follows a selected device changed in AppSettings while
		// this screen was away.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// AddDevice answers RESULT_OK once a device is added, so the list is loaded again to show it.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			loadDeviceList(); // Refresh device list
		}
	}

	@Override
	public void onClick(View v) {
		if (v == allTabButton) {
			filterByTab(0);
		} else if (v == onlineTabButton) {
			filterByTab(1);
		} else if (v == offlineTabButton) {
			filterByTab(2);
		}
	}

	/**
	 * Resets all three buttons to the plain style, marks the chosen one, then rebuilds devices.
	 * Tab 0 keeps every device, tab 1 keeps status2 of 1 or 2, and tab 2 keeps the rest. Example:
	 * devices with status2 values 0, 1, 2, 4 give 4 rows on tab 0, 2 on tab 1 and 2 on tab 2.
	 */
	private void filterByTab(int index) {
		devices.clear();
		currentTab = index;

		allTabButton.setBackgroundResource(R.drawable.button_empty);
		onlineTabButton.setBackgroundResource(R.drawable.button_empty);
		offlineTabButton.setBackgroundResource(R.drawable.button_empty);

		allTabButton.setTextColor(Color.rgb(0, 0, 0));
		onlineTabButton.setTextColor(Color.rgb(0, 0, 0));
		offlineTabButton.setTextColor(Color.rgb(0, 0, 0));

		switch (currentTab) {
		case 0:
			allTabButton.setBackgroundResource(R.drawable.button_selected);
			allTabButton.setTextColor(Color.rgb(255, 255, 255));
			break;
		case 1:
			onlineTabButton.setBackgroundResource(R.drawable.button_selected);
			onlineTabButton.setTextColor(Color.rgb(255, 255, 255));
			break;
		case 2:
			offlineTabButton.setBackgroundResource(R.drawable.button_selected);
			offlineTabButton.setTextColor(Color.rgb(255, 255, 255));
			break;
		}

		try {
			Application application = (Application) getApplication();
			// Without a cached array the list stays empty until the load's reply reaches
			// filterByTab again through handler.
			if(Application.getArray() != null){
				for (int i = 0; i < Application.getArray().length(); ++i) {
					JSONObject deviceJson = Application.getArray().getJSONObject(i);
					if (deviceJson.getString("status").indexOf("-")>=0) {
						String[] values = deviceJson.getString("status").split("-");
					}

					int statusCode = deviceJson.getInt("status2");
					switch (index) {
					case 0: devices.add(deviceJson); break;
					case 1: if (statusCode == 1 || statusCode == 2)  devices.add(deviceJson); break;
					case 2: if (statusCode != 1 && statusCode != 2)  devices.add(deviceJson); break;
					}
				}
			}else
			{
				loadDeviceList(); // Refresh device list
			}
		} catch (JSONException e) {
			// The catch sits outside the loop, so a device missing status or status2 ends the scan
			// and only the devices before it are listed.
			e.printStackTrace();
		}
		// The ListView reads devices only through the adapter, so it must be told after each clear
		// and refill.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Draws rows straight from devices. getItem and getItemId both return the position, so callers
	 * read devices themselves rather than through the adapter.
	 */
	private class DeviceAdapter extends BaseAdapter {

		private Context context;

		public DeviceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;

			// A recycled row may still show another device, so the background, texts and colors
			// are set again below.
			if (vi == null) {
				LayoutInflater infalInflater = LayoutInflater.from(context);
				vi = (RelativeLayout) infalInflater.inflate(R.layout.device_list_item, parent, false);
			}

			try {
				// The row whose id equals the selected device id stored in AppSettings gets an
				// orange background; the others get white.
				if (((JSONObject) devices.get(position)).getInt("id") == (AppSettings.getInstance(DeviceList.this)).getSelectedDevice()) {
					vi.setBackgroundColor(Color.rgb(255, 117, 0));
				} else {
					vi.setBackgroundColor(Color.WHITE);
				}

				TextView deviceName = (TextView)vi.findViewById(R.id.deviceName);
				deviceName.setText(((JSONObject) devices.get(position)).getString("name"));

				TextView date = (TextView)vi.findViewById(R.id.date);
				date.setText(((JSONObject) devices.get(position)).getString("deviceUtcDate"));

				TextView status = (TextView)vi.findViewById(R.id.status);
				String statusStr = "";
				// Only the part after the first '-' is kept: 'a-b' gives 'b', and 'a-b-c' also
				// gives 'b'. Without a '-' the suffix stays empty.
				if (((JSONObject) devices.get(position)).getString("status").indexOf("-")>=0) {
					String[] values = ((JSONObject) devices.get(position)).getString("status").split("-");
					if(values.length > 1)
						statusStr = values[1];
				}

				int statusCode = ((JSONObject) devices.get(position)).getInt("status2");
				// status2 chooses the label put before the suffix; 3 and 31 both use the stopped
				// string, and any other code leaves the suffix alone. Example: status2 2 with
				// status 'x-5' shows the driving string, a space, then '5'.
				switch(statusCode) {
				case 0:
					statusStr = getResources().getString(R.string.offline) + " " + statusStr;
					break;
				case 1:
					statusStr = getResources().getString(R.string.online) + " " + statusStr;
					break;
				case 2:
					statusStr = getResources().getString(R.string.driving) + " " + statusStr;
					break;
				case 3:
				case 31:
					statusStr = getResources().getString(R.string.stopped) + " " + statusStr;
					break;
				case 4:
					statusStr = getResources().getString(R.string.wait) + " " + statusStr;
					break;
				}
				status.setText(statusStr);

				// Codes 1 and 2 count as online here, the same test filterByTab uses for the
				// online tab; every other code is drawn grey.
				if(statusCode == 1 || statusCode == 2) {
					deviceName.setTextColor(Color.GREEN);
					status.setTextColor(Color.GREEN);
					date.setTextColor(Color.GREEN);
				} else {
					deviceName.setTextColor(Color.GRAY);
					status.setTextColor(Color.GRAY);
					date.setTextColor(Color.GRAY);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return vi;
		}

	}
	/**
	 * Asks for the whole list in one page (PageNo 1, PageCount 10000) for the stored user id and
	 * the device locale's language. The reply comes back through onResponse under answer id 1.
	 */
	private void loadDeviceList() {
		WebServiceClient webServiceClient = new WebServiceClient(this,
				1, // Answer ID
				(String) getResources().getText(R.string.webServiceNamespace),
				"GetDeviceList"); // Method Name

		HashMap args = new HashMap();
		args.put("ID", (AppSettings.getInstance(DeviceList.this)).getUserId());
		args.put("PageNo", 1);
		args.put("PageCount", 10000);
		args.put("TypeID", 0);
		args.put("IsAll", true);
		args.put("Language", getResources().getConfiguration().locale.getLanguage());

		webServiceClient.addListener(this);
		webServiceClient.requestWithoutCallback(args);
	}

	/**
	 * Reapplies currentTab after onResponse has stored a new array, so the visible tab keeps its
	 * filter across reloads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				filterByTab(currentTab);

			} catch (Exception e) {
				// Anything filterByTab throws is only logged, leaving the list as it was when the
				// exception hit.
				e.printStackTrace();
			}
		}
	};

}
