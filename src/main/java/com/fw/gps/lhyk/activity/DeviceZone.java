/*
 * Lists the selected device's geofences and lets the user toggle a fence's alarm, edit it or
 * delete it. Every server call goes through WebServiceClient with this activity as listener, and
 * onResponse tells the replies apart by request id: 0 for the list fetch, 10 for the alarm save,
 * and any other id (the delete sends 1) for the delete. A successful save or delete, and the
 * editor returning result code 1, all call loadGeofences again, which clears and refills the
 * shared geofences list and redraws the adapter. The adapter reads that list by row position.
 */
package com.fw.gps.lhyk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.Geofence;

import t1.CoordinateConverter;

//功能模块：围栏管理
public class DeviceZone extends BaseActivity implements
		WebServiceClient.ResponseListener {
	/**
	 * Raw list of Geofence objects created in onCreate; onResponse fills it and the adapter reads
	 * it by row index, casting each element.
	 */
	private List geofences;
	/**
	 * Row last acted on by a checkbox, edit or delete; reset to -1 on every reload and read back
	 * by the checkbox and edit handlers right after they set it.
	 */
	private int selectedPosition = -1;
	private ListView listView;
	private GeofenceAdapter adapter;

	/**
	 * Requests the fence list for the currently selected device under request id 0; the reply is
	 * parsed in onResponse.
	 */
	private void loadGeofences() {
		selectedPosition = -1;
		WebServiceClient client = new WebServiceClient(this, 0, true,
				"GetGeofence");
		HashMap params = new HashMap();
		params.put("DeviceID",
				AppSettings.getInstance(this).getSelectedDevice());
		params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		params.put("MapType", CoordinateConverter.getMapType());
		client.addListener(this);
		client.requestWithCallback(params);
	}

	@Override
	public void onResponse(String methodName, int id, String response) {
		if (id == 0) {
			try {
				JSONObject data = new JSONObject(response);
				// The list is cleared before the state check, so a non-zero state leaves it empty
				// and the redraw below shows no rows.
				geofences.clear();
				if (data.getInt("state") == 0) {
					JSONArray values = data.getJSONArray("geofences");
					int size = values.length();
					JSONObject value;
					Geofence geofence;
					for (int i = 0; i < size; i++) {
						value = values.getJSONObject(i);
						geofence = new Geofence();
						geofence.id = value.getInt("geofenceID");
						geofence.name = value.getString("fenceName");
						geofence.lng = value.getString("lng");
						geofence.lat = value.getString("lat");
						geofence.radius = value.getString("radius");
						geofence.createTime = value.getString("createTime");
						geofence.address = value.getString("address");
						
						// isAlarm is optional: when it is absent or an empty string the field
						// keeps its default from Geofence. For example "isAlarm":"" skips getInt,
						// which would otherwise throw JSONException and abandon the rest of the
						// list.
						if(value.has("isAlarm") && value.getString("isAlarm").length() > 0) {
							geofence.isAlarm = value.getInt("isAlarm");
						}
						
						geofences.add(geofence);
					}
				} else if (data.getInt("state") != 0) {

				}
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == 10) {
			// The alarm-save reply is a bare integer; any value above 0 counts as success and
			// reloads the list so the checkboxes show the server's state.
			if (Integer.parseInt(response) > 0) {
				loadGeofences();
				Toast.makeText(this, R.string.outofboundnotificationsucceed,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.outofboundnotificationfailed,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// Any id other than 0 or 10 is taken as the delete reply; only exactly 1 counts as
			// success.
			if (Integer.parseInt(response) == 1) {
				loadGeofences();
				Toast.makeText(this, R.string.delete_succeed,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_LONG)
						.show();

			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 from the fence editor reloads the list; the request code is not
		// checked, so the new and edit flows share one path.
		if (1 == resultCode) {
			loadGeofences();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezone);
		// The list must exist before the adapter is attached, since getCount reads its size.
		geofences = new LinkedList();
		listView = (ListView) findViewById(R.id.listview);
		adapter = new GeofenceAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setClickable(true);
		findViewById(R.id.btn_BackId).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						finish();
					}
				});

		findViewById(R.id.addlocation).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(android.view.View view) {
						Intent intent = new Intent();
						intent.putExtra("New", true);
						intent.setClass(DeviceZone.this, DeviceZonePoint.class);
						// Request code 0 serves both new and edit; onActivityResult decides on the
						// result code alone.
						startActivityForResult(intent, 0);
					}
				});
		// Initial fetch; the list stays empty until the reply arrives.
		loadGeofences();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Adapter over the activity's geofences list; each row is inflated fresh and its handlers
	 * capture the row position, so they look the fence up in the list when clicked.
	 */
	private class GeofenceAdapter extends BaseAdapter {

		public long getItemId(int i) {
			return (long) i;
		}

		public int getCount() {
			return geofences.size();
		}

		public Object getItem(int i) {
			// Returns the position itself, not the Geofence; code wanting the fence reads
			// geofences directly.
			return i;
		}

		private Context context;

		public GeofenceAdapter(Context context) {
			this.context = context;
		}

		public View getView(final int position, View view, ViewGroup parent) {
			RelativeLayout layout = (RelativeLayout) LayoutInflater.from(
					context).inflate(R.layout.devicezonepoint, parent, false);
			TextView textView = (TextView) layout.findViewById(R.id.area_name);
			textView.setText(((Geofence) geofences.get(position)).name);
			textView = (TextView) layout.findViewById(R.id.latitude);
			textView.setText(((Geofence) geofences.get(position)).lat);
			textView = (TextView) layout.findViewById(R.id.longitude);
			textView.setText(((Geofence) geofences.get(position)).lng);
			textView = (TextView) layout.findViewById(R.id.radius);
			textView.setText(((Geofence) geofences.get(position)).radius);
			textView = (TextView) layout.findViewById(R.id.address);
			textView.setText(((Geofence) geofences.get(position)).address);
			final CheckBox checkbox = (CheckBox) layout.findViewById(R.id.checkbox);
			// The checked state is set before the listener is attached, so filling a row does not
			// send a save request.
			checkbox.setChecked(((Geofence) geofences.get(position)).isAlarm == 1 ? true : false);
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					// Toggling resends the fence's stored name, coordinates, radius and id
					// together with the new IsAlarm value under request id 10; the reply goes to
					// the id 10 branch of onResponse.
					selectedPosition = position;
					WebServiceClient client = new WebServiceClient(DeviceZone.this, 10, true,
							"SaveGeofence2");
					HashMap params = new HashMap();
					// Login type 0 sends the stored user id; any other login type sends -1.
					if (AppSettings.getInstance(DeviceZone.this).getLoginType() == 0) {
						params.put("UserID", AppSettings.getInstance(DeviceZone.this).getUserId());
					} else {
						params.put("UserID", -1);
					}
					params.put("DeviceID", AppSettings.getInstance(DeviceZone.this)
							.getSelectedDevice());
					params.put("GeofenceName", ((Geofence) geofences.get(selectedPosition)).name);
					params.put("Remark", "");
					params.put("Lat", ((Geofence) geofences.get(selectedPosition)).lat);
					params.put("Lng", ((Geofence) geofences.get(selectedPosition)).lng);
					params.put("Radius", ((Geofence) geofences.get(selectedPosition)).radius);
					params.put("GeofenceID", ((Geofence) geofences.get(selectedPosition)).id);
					
					// Loading and saving both use the converter's current map type.
					params.put("MapType", CoordinateConverter.getMapType());
					
					if(checkbox.isChecked()) {
						params.put("IsAlarm", "1");
					} else {
						params.put("IsAlarm", "0");
					}
					client.addListener(DeviceZone.this);
					client.requestWithCallback(params);
				}
			});
			
			layout.findViewById(R.id.button_edit).setOnClickListener(
					new View.OnClickListener() {

						public void onClick(android.view.View view) {
							// Passes the fence's fields to the editor with New=false; the editor's
							// result code decides whether this list reloads.
							selectedPosition = position;
							Intent intent = new Intent();
							intent.putExtra("id", ((Geofence) geofences
									.get(selectedPosition)).id);
							intent.putExtra("New", false);
							intent.putExtra("name", ((Geofence) geofences
									.get(selectedPosition)).name);
							intent.putExtra("lat", ((Geofence) geofences
									.get(selectedPosition)).lat);
							intent.putExtra("lng", ((Geofence) geofences
									.get(selectedPosition)).lng);
							intent.putExtra("radius", ((Geofence) geofences
									.get(selectedPosition)).radius);
							intent.putExtra("isAlarm", ((Geofence) geofences
									.get(selectedPosition)).isAlarm);
							intent.setClass(DeviceZone.this,
									DeviceZonePoint.class);
							startActivityForResult(intent, 0);
						}
					});
			layout.findViewById(R.id.button_delete).setOnClickListener(
					new View.OnClickListener() {

						public void onClick(android.view.View view) {
							selectedPosition = position;
							// The fence is captured now, so OK deletes the fence of the tapped row
							// even if a reload changes the list while the dialog is open.
							final Geofence geofence = (Geofence) geofences.get(position);
							final AlertDialog dialog = (new AlertDialog.Builder(
									DeviceZone.this))
									.setTitle(R.string.information)
									.setMessage(R.string.sure)
									.setOnCancelListener(
											new DialogInterface.OnCancelListener() {

												public void onCancel(
														DialogInterface dialogInterface) {
													dialogInterface.dismiss();
												}
											}).create();
							// The positive button sends the delete.
							dialog.setButton(
									getResources().getString(R.string.dialog_ok),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											// Delete uses request id 1, which onResponse handles
											// in its final else branch.
											WebServiceClient client = new WebServiceClient(
													DeviceZone.this, 1, true,
													"DelGeofence");
											HashMap params = new HashMap();
											params.put(
													"GeofenceID",
													geofence.id);
											params.put(
													"DeviceID",
													AppSettings
															.getInstance(
																	DeviceZone.this)
															.getSelectedDevice());
											client.addListener(DeviceZone.this);
											client.requestWithCallback(params);
											dialogInterface.dismiss();
										}
									});
							// The second button only closes the dialog, so nothing is sent.
							dialog.setButton2(
									getResources().getString(R.string.cancel),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											dialogInterface.dismiss();
										}
									});
							dialog.show();
						}
					});
			return layout;
		}

	}
}
