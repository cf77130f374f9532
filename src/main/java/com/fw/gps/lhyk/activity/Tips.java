/*
 * Shows a tips screen whose back button closes it and whose add button opens AddDevice; the
 * activity itself handles clicks on both buttons.
 */
package com.fw.gps.lhyk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;

public class Tips extends BaseActivity implements View.OnClickListener{

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.addButton:
			Intent intent = new Intent(Tips.this , AddDevice.class);
			startActivity(intent);
			// Finishing after starting AddDevice means pressing back there skips the tips screen.
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tips);

		findViewById(R.id.backButton).setOnClickListener(this);
		findViewById(R.id.addButton).setOnClickListener(this);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}

}
