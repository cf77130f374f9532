/*
 * Base activity that registers itself with the application-wide activity list while alive, applies
 * one shared font scale to both its base context and its resources, and hides the soft keyboard
 * when a press lands outside the focused text field.
 */
package com.fw.gps.lhyk.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.fw.gps.util.Application;
import com.fw.gps.util.FontScaleUtil;

public class BaseFragmentActivity extends FragmentActivity{

	/**
	 * Static, so every subclass instance shares one value; attachBaseContext and getResources both
	 * read it, so the context and the resources use the same scale.
	 */
	static float fontScale = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// register this activity with the application
		Application.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregister this activity from the application
		Application.getInstance().removeActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(FontScaleUtil.wrapContext(newBase, fontScale));
	}

	@Override
	public Resources getResources() {
		return FontScaleUtil.adjustResources(this, super.getResources(), fontScale);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		//Hide the soft keyboard when a touch goes down outside the focused EditText
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// This can be null when nothing has focus; isTouchOutside then returns false, so v is
			// never used while null.
			View v = getCurrentFocus();
			if (isTouchOutside(v, ev)) {
				InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			// After the keyboard check the press still goes through normal dispatch, so the
			// touched view receives it.
			return super.dispatchTouchEvent(ev);
		}
		//Let the window handle the event first, otherwise fall back to the Activity's onTouchEvent
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	public boolean isTouchOutside(View v, MotionEvent ev) {
		// Only a focused EditText counts; any other focused view returns false, so the keyboard is
		// left alone.
		if (v != null && (v instanceof EditText)) {
			int[] location = {0, 0};
			v.getLocationInWindow(location);
			int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			// The comparisons are strict, so a press exactly on an edge counts as outside: for a
			// field at left 100 and width 200, x 150 is inside while x 100 or 300 is outside.
			return !(ev.getX() > left && ev.getX() < right
					&& ev.getY() > top && ev.getY() < bottom);
		}
		return false;
	}
}
