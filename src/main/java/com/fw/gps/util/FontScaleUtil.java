/*
 * Pins the font scale of a context or Resources to a given value, so text sizes stay the same
 * whatever the system font size is. One call wraps an activity's base context, and the other
 * adjusts the Resources that activity returns.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Keeps the text of a screen at a fixed font scale, whatever the system font size is. The base
 * activities wrap their base context with it and pass their Resources through it.
 */
public class FontScaleUtil {

	/**
	 * Returns a context on the base context's configuration with its font scale set to scale.
	 */
	public static Context wrapContext(Context base, float scale) {
		Configuration configuration = new Configuration(base.getResources().getConfiguration());
		// When the scale already matches, base itself is returned and no new context is created.
		if (configuration.fontScale == scale) {
			return base;
		}
		configuration.fontScale = scale;
		return base.createConfigurationContext(configuration);
	}

	/**
	 * Sets res's font scale to scale when it differs and returns res. It reads only res, never
	 * context.getResources(), because the activities call it from their own getResources().
	 */
	public static Resources adjustResources(Context context, Resources res, float scale) {
		Configuration configuration = res.getConfiguration();
		if (configuration.fontScale != scale) {
			Configuration scaled = new Configuration(configuration);
			scaled.fontScale = scale;
			// updateConfiguration changes res in place, so every later read of res sees the new
			// scale. The check above skips this work when the scale already matches.
			res.updateConfiguration(scaled, res.getDisplayMetrics());
		}
		return res;
	}
}
