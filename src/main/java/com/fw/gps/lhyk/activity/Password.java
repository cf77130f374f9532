/*
 * Changes the password of the logged-in account or of the selected device. The submit handler
 * checks the trimmed fields locally and then sends the old and new passwords to the web service.
 * It calls UpdateUserPass or UpdateDevicePass depending on the stored login type. onResponse,
 * registered as the listener, saves the new password and closes the screen when the reply is 1.
 */
package com.fw.gps.lhyk.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;

public class Password extends BaseActivity implements WebServiceClient.ResponseListener {

	private EditText oldPassEdit;
	private EditText newPassEdit;
	private EditText confirmPassEdit;

	@Override
	public void onResponse(String requestTag, int requestCode, String response) {
		if (Integer.parseInt(response) == 1) {
			AppSettings.getInstance(this).setUserPass(newPassEdit.getText().toString().trim());
			Toast.makeText(this, R.string.app_modify_password_done, 3000).show();
			finish();
		} else {
			Toast.makeText(this, R.string.app_modify_password_fail, 3000).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password);
		
		oldPassEdit = (EditText) findViewById(R.id.old_password);
		newPassEdit = (EditText) findViewById(R.id.new_password);
		confirmPassEdit = (EditText) findViewById(R.id.confirm_new_password);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The checks run in order and stop at the first failure: empty old password, empty
				// new password, new password shorter than six characters, then a confirmation
				// mismatch. All of them use trimmed text, so "  abc123 " counts as six characters.
				if (oldPassEdit.getText().toString().trim().length() == 0) {
					Toast.makeText(Password.this, R.string.app_input_old_password, 3000).show();
					return;
				}
				if (newPassEdit.getText().toString().trim().length() == 0) {
					Toast.makeText(Password.this, R.string.app_input_new_password, 3000).show();
					return;
				}
				if (newPassEdit.getText().toString().trim().length() < 6) {
					Toast.makeText(Password.this, R.string.app_input_pass_len, 3000).show();
					return;
				}
				if (!confirmPassEdit.getText().toString().trim().equals(newPassEdit.getText().toString().trim())) {
					Toast.makeText(Password.this, R.string.app_pass_unmatch, 3000).show();
					return;
				}
				// Login type 0 identifies the account by its user ID; any other type sends the
				// selected device's ID instead.
				if (AppSettings.getInstance(Password.this).getLoginType() == 0) {
					WebServiceClient WSC = new WebServiceClient(Password.this, 0, true, "UpdateUserPass");
					HashMap params = new HashMap();
					params.put("UserID", AppSettings.getInstance(Password.this).getUserId());
					params.put("OldPass", oldPassEdit.getText().toString().trim());
					params.put("NewPass", newPassEdit.getText().toString().trim());

					WSC.addListener(Password.this);
					WSC.requestWithCallback(params);
				} else {
					WebServiceClient WSC = new WebServiceClient(Password.this, 0, true, "UpdateDevicePass");
					HashMap params = new HashMap();
					params.put("DeviceID", AppSettings.getInstance(Password.this).getSelectedDevice());
					params.put("OldPass", oldPassEdit.getText().toString().trim());
					params.put("NewPass", newPassEdit.getText().toString().trim());

					WSC.addListener(Password.this);
					WSC.requestWithCallback(params);
				}
			}
		});
	}
}
