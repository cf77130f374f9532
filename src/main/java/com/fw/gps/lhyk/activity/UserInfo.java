/*
 * Shows the logged-in user's profile and lets the user edit and save it. onCreate wires the
 * buttons, hides the edit fields, locks the unit radios and sends GetUserInfo. onResponse then
 * fills both the read-only texts and the edit fields. The save button toggles: the first press
 * shows the edit fields and sets editMode; the second press sends UpdateUserInfo, and a successful
 * reply copies the edits back and clears editMode. editMode is shared by the back button, the save
 * button and the update listener. A change of radio selection is written to AppSettings at once,
 * separately from saving.
 */
package com.fw.gps.lhyk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResponseListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends BaseActivity implements ResponseListener {
	/**
	 * True from the first press of save until an update reply with state 2005. While true, the
	 * back button asks before leaving.
	 */
	private boolean editMode;
	private RadioButton mileRadio;
	private RadioButton kmRadio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_userinfo);

		// The positive choice triggers the save button and does not finish the activity. The
		// negative choice drops the edits and finishes.
		findViewById(R.id.button_back).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						if (editMode) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									UserInfo.this);
							builder.setMessage(R.string.save_edit);
							builder.setTitle(R.string.hide_title);
							builder.setPositiveButton(R.string.board_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// editMode is true here, so this runs the save
											// listener's update branch rather than its enter-edit
											// branch.
											findViewById(R.id.save)
													.performClick();
										}
									});
							builder.setNegativeButton(R.string.toast_no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											finish();
										}
									});
							builder.create().show();
						} else {
							finish();
						}

					}
				});

		final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		mileRadio = ((RadioButton) findViewById(R.id.mile));
		kmRadio = ((RadioButton) findViewById(R.id.km));
		// Set before the change listener is attached below, so this initial check does not write
		// the unit back to AppSettings.
		if (AppSettings.getInstance(this).getVelocityUnit() == 0) {
			kmRadio.setChecked(true);
		} else {
			mileRadio.setChecked(true);
		}

		// Writes 0 when km is checked and 1 for any other button, right away and whether or not
		// the profile is later saved.
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (kmRadio.getId() == checkedId) {
							AppSettings.getInstance(UserInfo.this)
									.setVelocityUnit(0);
						} else {
							AppSettings.getInstance(UserInfo.this)
									.setVelocityUnit(1);
						}

					}
				});

		findViewById(R.id.save).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// The first press swaps the text views for edit fields and unlocks the
						// unit radios. A later press sends the fields to the server.
						if (!editMode) {
							((TextView) findViewById(R.id.name))
									.setVisibility(View.GONE);
							((TextView) findViewById(R.id.personal_person))
									.setVisibility(View.GONE);
							((TextView) findViewById(R.id.personal_phone))
									.setVisibility(View.GONE);
							((TextView) findViewById(R.id.personal_email))
									.setVisibility(View.GONE);
							((TextView) findViewById(R.id.personal_address))
									.setVisibility(View.GONE);
							((EditText) findViewById(R.id.edit_name))
									.setVisibility(View.VISIBLE);
							((EditText) findViewById(R.id.edit_person))
									.setVisibility(View.VISIBLE);
							((EditText) findViewById(R.id.edit_phoen))
									.setVisibility(View.VISIBLE);
							((EditText) findViewById(R.id.edit_email))
									.setVisibility(View.VISIBLE);
							((EditText) findViewById(R.id.edit_address))
									.setVisibility(View.VISIBLE);
							kmRadio.setClickable(true);
							mileRadio.setClickable(true);
							editMode = true;
							findViewById(R.id.save).setBackgroundResource(
									R.drawable.icon_edit_ok);
						} else {

							// Uses request id 1, the same id as GetUserInfo, but the reply goes to
							// the listener added below and not to this activity's onResponse.
							WebServiceClient client = new WebServiceClient(
									UserInfo.this,
									1,
									(String) getResources()
											.getText(
													R.string.err_network_unstable),
									"UpdateUserInfo");

							HashMap params = new HashMap();
							params.put("UserID", AppSettings.getInstance(
									UserInfo.this).getUserId());
							params.put("Name", ((EditText) findViewById(R.id.edit_name))
									.getText().toString().trim());
							params.put("Contact",
									((EditText) findViewById(R.id.edit_person))
											.getText().toString().trim());
							params.put("Phone",
									((EditText) findViewById(R.id.edit_phoen))
											.getText().toString().trim());
							params.put("Email",
									((EditText) findViewById(R.id.edit_email))
											.getText().toString().trim());
							params.put("Address",
									((EditText) findViewById(R.id.edit_address))
											.getText().toString().trim());
							// "1" means km, matching the isKM value that onResponse reads back.
							params.put("IsKM", kmRadio.isChecked()?"1":"0");
							client.addListener(new ResponseListener() {
								@Override
								public void onResponse(String tag, int reqid,
										String response) {
									try {
										JSONObject json = new JSONObject(
												response);
										// Only state 2005 counts as success. Any other state shows
										// a failure toast and keeps edit mode, so the user can
										// change the fields and press save again. A JSONException
										// is only logged.
										if (json.getInt("state") == 2005) {
											((TextView) findViewById(R.id.name))
													.setText(((EditText) findViewById(R.id.edit_name))
															.getText()
															.toString().trim());
											((TextView) findViewById(R.id.personal_person))
													.setText(((EditText) findViewById(R.id.edit_person))
															.getText()
															.toString().trim());
											((TextView) findViewById(R.id.personal_phone))
													.setText(((EditText) findViewById(R.id.edit_phoen))
															.getText()
															.toString().trim());
											((TextView) findViewById(R.id.personal_email))
													.setText(((EditText) findViewById(R.id.edit_email))
															.getText()
															.toString().trim());
											((TextView) findViewById(R.id.personal_address))
													.setText(((EditText) findViewById(R.id.edit_address))
															.getText()
															.toString().trim());
											((TextView) findViewById(R.id.name))
													.setVisibility(View.VISIBLE);
											((TextView) findViewById(R.id.personal_person))
													.setVisibility(View.VISIBLE);
											((TextView) findViewById(R.id.personal_phone))
													.setVisibility(View.VISIBLE);
											((TextView) findViewById(R.id.personal_email))
													.setVisibility(View.VISIBLE);
											((TextView) findViewById(R.id.personal_address))
													.setVisibility(View.VISIBLE);
											((EditText) findViewById(R.id.edit_name))
													.setVisibility(View.GONE);
											((EditText) findViewById(R.id.edit_person))
													.setVisibility(View.GONE);
											((EditText) findViewById(R.id.edit_phoen))
													.setVisibility(View.GONE);
											((EditText) findViewById(R.id.edit_email))
													.setVisibility(View.GONE);
											((EditText) findViewById(R.id.edit_address))
													.setVisibility(View.GONE);
											// The radios are locked again, together with the
											// return to read-only texts.
											kmRadio.setClickable(false);
											mileRadio.setClickable(false);
											Toast.makeText(UserInfo.this,
													R.string.update_ok,
													Toast.LENGTH_LONG).show();
											findViewById(R.id.save)
													.setBackgroundResource(
															R.drawable.icon_edit);
											editMode = false;
										} else {
											Toast.makeText(UserInfo.this,
													R.string.update_failed,
													Toast.LENGTH_LONG).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							});
							client.requestWithCallback(params);
						}
					}
				});

		((EditText) findViewById(R.id.edit_name)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.edit_person)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.edit_phoen)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.edit_email)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.edit_address)).setVisibility(View.GONE);
		// Radios can only be changed in edit mode, so they start locked, matching editMode false.
		kmRadio.setClickable(false);
		mileRadio.setClickable(false);

		findViewById(R.id.share).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(UserInfo.this, ThirdLogin.class);
						startActivity(intent);
					}
				});

		findViewById(R.id.modify_password).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(UserInfo.this, Password.class);
						startActivity(intent);
					}
				});

		findViewById(R.id.faq).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// A null or empty FAQ address does nothing. Otherwise Web is opened with
						// the address and the FAQ title.
						String url = AppSettings.getInstance(UserInfo.this)
								.getFaq();
						if (url != null) {
							if (url.length() > 0) {
								Intent intent = new Intent();
								intent.putExtra("url", url);
								intent.putExtra("title", getResources()
										.getString(R.string.faq));
								intent.setClass(UserInfo.this, Web.class);
								startActivity(intent);
							}
						}
					}
				});

		findViewById(R.id.deal).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// Opens the terms page outside the app with a VIEW intent.
						startActivity(new Intent(
								"android.intent.action.VIEW",
								Uri.parse("https://www.tracker.example/TermsConditions.htm")));

					}
				});

		findViewById(R.id.private_policy).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(
								"android.intent.action.VIEW",
								Uri.parse("https://www.tracker.example/PrivacyPolicy.htm")));

					}
				});

		// Loads the profile with the user id and the stored time zone. The reply reaches
		// onResponse because this activity is the listener.
		WebServiceClient client = new WebServiceClient(this,
				1,
				(String) getResources().getText(R.string.err_network_unstable),
				"GetUserInfo");

		HashMap params = new HashMap();
		params.put("UserID", AppSettings.getInstance(this).getUserId());
		params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		client.addListener(this);
		client.requestWithCallback(params);
	}

	@Override
	public void onResponse(String tag, int requestId, String response) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.getInt("state") == 0) {
				((TextView) findViewById(R.id.name)).setText(json
						.getString("name"));
				((TextView) findViewById(R.id.login_name)).setText(json
						.getString("loginName"));
				((TextView) findViewById(R.id.personal_person)).setText(json
						.getString("contact"));
				((TextView) findViewById(R.id.personal_phone)).setText(json
						.getString("phone"));
				((TextView) findViewById(R.id.personal_email)).setText(json
						.getString("email"));
				((TextView) findViewById(R.id.personal_address)).setText(json
						.getString("address"));

				((EditText) findViewById(R.id.edit_name)).setText(json
						.getString("name"));
				((EditText) findViewById(R.id.edit_person)).setText(json
						.getString("contact"));
				((EditText) findViewById(R.id.edit_phoen)).setText(json
						.getString("phone"));
				((EditText) findViewById(R.id.edit_email)).setText(json
						.getString("email"));
				((EditText) findViewById(R.id.edit_address)).setText(json
						.getString("address"));
				// Both radios are set from isKM, so a value other than "1" or "0" leaves both
				// unchecked.
				kmRadio.setChecked(json.getString("isKM").equals("1"));
				mileRadio.setChecked(json.getString("isKM").equals("0"));
			} else {
				Toast.makeText(this, R.string.err_get_user_info,
						Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
