/*
 * Installs itself as the process-wide default handler for uncaught exceptions once init has run.
 * On a crash it shows the exception message in a toast from a new looper thread, writes the stack
 * trace chain to a timestamped file in the app's external "crash" directory, and collects the
 * package version and Build fields into deviceInfo. It then sleeps three seconds and kills the
 * process. init must run before any crash, since the handling code reads appContext. The earlier
 * default handler is called only when handleException returns false, which happens only for a null
 * throwable.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Created eagerly when the class loads; appContext and defaultHandler stay null until init is
	 * called.
	 */
	private static CrashHandler instance = new CrashHandler();
	private Context appContext;
	/**
	 * The pattern uses hyphens only, so the formatted time can go straight into a file name.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	
	/**
	 * Filled by collectDeviceInfo with string values; repeated calls overwrite the same keys.
	 */
	private Map deviceInfo = new HashMap();
	
	private CrashHandler() {
		
	}
	
	public static CrashHandler getInstance() {
		return instance;
	}
	
	/**
	 * Any non-null throwable is reported and gets true back, which makes uncaughtException end the
	 * process.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		
		final String message = ex.getLocalizedMessage();
		
		// Toast needs a thread with a Looper, so a new thread prepares one and loops, letting the
		// message show while the crashing thread writes the log.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();
		
		saveCrashLog(ex);
		
		collectDeviceInfo(appContext);
		
		return true;
	}
	
	private String saveCrashLog(Throwable ex) {
		StringBuffer sb = new StringBuffer();
		Writer writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		ex.printStackTrace(pw);
		// printStackTrace already prints "Caused by" sections, so each cause's trace appears a
		// second time after the main trace.
		Throwable cause = ex.getCause();
		while (cause != null) {
			Log.i("CrashHandler", "cause:" + cause.toString() + "--");
			cause.printStackTrace(pw);
			cause = cause.getCause();
		}
		pw.close();
		String result = writer.toString();
		Log.i("CrashHandler", "result:" + result);
		sb.append(result);
		try {
			long timestamp = System.currentTimeMillis();
			String time = dateFormat.format(new Date());
			// Puts both the formatted time and the raw millisecond timestamp in the name, so two
			// crashes in the same second still get different files.
			String fileName = "crash-tracker-" + time + "-" + timestamp + ".log";
			// When external storage is not mounted, nothing is written but the file name is still
			// returned.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String dir = appContext.getExternalFilesDir("crash").getPath() + "/";
				File fileDir = new File(dir);
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				if (fileDir.exists()) {
					FileOutputStream fos = new FileOutputStream(dir + fileName);
					fos.write(sb.toString().getBytes());
					fos.close();
				}
			} 	
			return fileName;
		} catch (Exception e) {
			Log.e("CrashHandler", "an error occured while writing file...", e);
		}
		
		return null;
	}
	
	public void collectDeviceInfo(Context ctx) {
		try {
			// get the version of apkname
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				// A missing versionName is stored as the text "null", so the map never holds a
				// null value.
				String versionName = pi.versionName == null ? "null" : pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CrashHandler", "an error occured when collect package info", e);
		}
		
		// Each declared field of Build is read with get(null); a field that is not static or holds
		// null throws, gets logged, and is skipped without stopping the loop.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
				Log.d("CrashHandler", field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				Log.e("CrashHandler", "an error occured when collect crash info", e);
			}
		}
	}
	
	public void init(Context ctx) {
		appContext = ctx;
		// Saved before replacement so it can still be called when handleException declines the
		// throwable.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (!handleException(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// Gives the toast thread about three seconds before the process is killed;
				// System.exit runs only if killProcess has not already ended the process.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.e("CrashHandler", "error : ", e);
			}
			
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

}
