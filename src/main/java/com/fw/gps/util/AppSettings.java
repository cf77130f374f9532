/*
 * Keeps the app's settings and login state in the private "config" SharedPreferences file, through
 * getter and setter pairs keyed by fixed string names. getInstance lazily builds one shared
 * instance under a lock, but the public constructor can also make separate instances over the same
 * file. Getters return a fixed default when their key has never been written, and each setter
 * commits its single key at once. Keys are case-sensitive and their capitals vary ("Login" but
 * "loginType"), so a getter and its setter must use exactly the same string.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppSettings {
	/**
	 * A static mutable field held only in memory, not in preferences, so it goes back to
	 * "GPSTRACK" whenever the class loads again.
	 */
	public static String appName = "GPSTRACK";
	/**
	 * Stays null until some caller assigns it; like appName, it is never saved to preferences.
	 */
	public static  String brand;

    /**
     * Static, so getInstance calls from every thread contend on the same lock while the shared
     * instance is first created.
     */
    private static Lock lock=new ReentrantLock();
	private SharedPreferences prefs;
	private static AppSettings instance = null;

	/**
	 * The context is used only to open the "config" file and is not kept by this object.
	 */
	public AppSettings(Context context) {
		prefs = context.getSharedPreferences("config",Context.MODE_PRIVATE);
	}
	/**
	 * Only the first call's context is used; later calls return the existing instance and ignore
	 * their argument. For example, getInstance(a) followed by getInstance(b) returns the object
	 * built from a both times.
	 */
	public static AppSettings getInstance(Context context) {
    		lock.lock();
    		if (instance == null) {
    			instance = new AppSettings(context);
    		}
    		lock.unlock();
    		return instance;
    }
    /**
     * Defaults to true, so the bottom element counts as shown until setShowTrackingBottom(false)
     * has been committed.
     */
    public boolean isShowTrackingBottom() {
		return prefs.getBoolean("ShowTrackingBottom", true);
	}
    
	public String getTimeZone() {
		return prefs.getString("timeZone", "");
	}

	/**
	 * Returns 0 both before any id is stored and after setUserId(0), so callers cannot tell those
	 * two cases apart.
	 */
	public int getUserId() {
		return prefs.getInt("userId", 0);
	}
	public String getUserName() {
		return prefs.getString("userName", "");
	}
	public String getUserPass() {
		return prefs.getString("userPass", "");
	}
	public int getVelocityUnit() {
		return prefs.getInt("VelocityUnit", 0);
	}

	public String getKey2018() {
		return prefs.getString("key2018", "");
	}
	//是否登入
	public boolean isLogin() {
		return prefs.getBoolean("Login", false);
	}
	public boolean isNewAPI() {
		return prefs.getBoolean("isNewAPI", false);
	}

	/**
	 * Each setter opens a fresh editor and calls commit(), which writes on the calling thread
	 * before returning; the boolean result is dropped.
	 */
	public void setNewAPI(boolean newAPI) {
		prefs.edit().putBoolean("isNewAPI", newAPI)
				.commit();
	}

	public void setAlarmAlert(boolean alarmAlert) {
		prefs.edit().putBoolean("AlarmAlert", alarmAlert)
				.commit();
	}

	public void setAlarmset(String string) {
		prefs.edit().putString("alarmset", string)
				.commit();
	}

	public void setAlarmset2(String string) {
		prefs.edit().putString("alarmset2", string)
				.commit();
	}

	public void setAlertSound(boolean alertSound) {
		prefs.edit().putBoolean("AlertSound", alertSound)
				.commit();
	}

	public void setAlertVibration(boolean alertVibration) {
		prefs.edit().putBoolean("AlertVibration", alertVibration)
				.commit();
	}

	public boolean isAlarmAlert() {
		return prefs.getBoolean("AlarmAlert", false);
	}


	public void setCommand(String string) {
		prefs.edit().putString("command", string)
				.commit();
	}

	public void setDeviceListArray(String string) {
		prefs.edit().putString("deviceListArray", string)
				.commit();
	}

	public void setFaq(String string) {
		prefs.edit().putString("Faq", string).commit();
	}
	
	public void setSmsPass(String string) {
		prefs.edit().putString("smsPass", string).commit();
	}
	/**
	 * The selected-device values use separate keys and separate commits, so a reader between two
	 * setter calls sees a mix. For example, after setSelectedDevice(7) but before
	 * setSelectedDeviceName, getSelectedDeviceName still returns the old name.
	 */
	public int  getSelectedDevice(){
		return prefs.getInt("selectedDevice", 0);
	}
	public boolean  isSelectedDeviceISPet(){
		return prefs.getBoolean("SelectedDeviceISPet", false);
	}

	public int  getSelectedDeviceModel(){
		return prefs.getInt("SelectedDeviceModel", 0);
	}
	public int  getSelectedDeviceModel2(){
		return prefs.getInt("SelectedDeviceModel2", 0);
	}
	public String  getSelectedDeviceName(){
		return prefs.getString("selectedDeviceName", "");
	}
	
	public int  getSelectedDeviceShowDw(){
		return prefs.getInt("SelectedDeviceShowDW", 0);
	}

	/**
	 * The key "selectedDevice" starts lower-case while "SelectedDeviceISPet" and the model keys
	 * start upper-case, so a new accessor must copy the exact spelling.
	 */
	public void setSelectedDevice(int selectedDevice) {
		prefs.edit().putInt("selectedDevice", selectedDevice)
				.commit();
	}

	public void setSelectedDeviceISPet(boolean SelectedDeviceISPet) {
		prefs.edit().putBoolean("SelectedDeviceISPet", SelectedDeviceISPet)
				.commit();
	}

	public void setSelectedDeviceModel(int SelectedDeviceModel) {
		prefs.edit().putInt("SelectedDeviceModel", SelectedDeviceModel)
				.commit();
	}
	public void setSelectedDeviceModel2(int SelectedDeviceModel) {
		prefs.edit().putInt("SelectedDeviceModel2", SelectedDeviceModel)
				.commit();
	}
	
	public void setSelectedDeviceName(String selectedDeviceName) {
		prefs.edit().putString("selectedDeviceName", selectedDeviceName)
				.commit();
	}

	/**
	 * Stored under "SelectedDeviceShowDW" with an upper-case DW, the same key that
	 * getSelectedDeviceShowDw reads.
	 */
	public void setSelectedDeviceShowDw(int SelectedDeviceShowDW) {
		prefs.edit().putInt("SelectedDeviceShowDW", SelectedDeviceShowDW)
				.commit();
	}



	/**
	 * Returns the built-in host only while the key is absent; an empty string saved through
	 * setServer comes back as an empty string.
	 */
	public String  getServer(){
		return prefs.getString("server", "www.tracker-server.example");
	}
	
	public void setServer(String server) {
		prefs.edit().putString("server", server)
				.commit();
	}
	
	/**
	 * Read back by getServerPath, which falls back to its built-in endpoint only when this key has
	 * never been written.
	 */
	public void setServerPath(String serverPath) {
		prefs.edit().putString("serverPath", serverPath)
				.commit();
	}
	
	
	public void setShowTrackingBottom(boolean ShowTrackingBottom) {
		prefs.edit().putBoolean("ShowTrackingBottom", ShowTrackingBottom)
				.commit();
	}

	public void setTimeZone(String timeZone) {
		// add the entry to the preferences
		prefs.edit().putString("timeZone", timeZone).commit();
	}

	public void setUserId(int userId) {
		// add the entry to the preferences
		prefs.edit().putInt("userId", userId).commit();
	}
	
	public void setUserName(String userName) {
		// add the entry to the preferences
		prefs.edit().putString("userName", userName).commit();
	}
	public void setUserPass(String userPass) {
		// add the entry to the preferences
		prefs.edit().putString("userPass", userPass).commit();
	}
	public void setVelocityUnit(int VelocityUnit) {
		// add the entry to the preferences
		prefs.edit().putInt("VelocityUnit", VelocityUnit).commit();
	}
	public void setKey2018(String key2018) {
		// add the entry to the preferences
		prefs.edit().putString("key2018", key2018).commit();
	}
	
	/**
	 * Backs isLogin, which reads false until this is called with true.
	 */
	public void setLogin(boolean login) {
		prefs.edit().putBoolean("Login", login)
				.commit();
	}


	/**
	 * loginType and mapType both read 0 on a fresh install, and also after an explicit 0 is
	 * stored.
	 */
	public int getLoginType() {
		return prefs.getInt("loginType", 0);
	}
	public int getMapType() {
		return prefs.getInt("mapType", 0);
	}
	public String getMonitorPhone() {
		return prefs.getString("MonitorPhone", "");
	}


	public boolean isPrivacy() {
		return prefs.getBoolean("Privacy", false);
	}


	/**
	 * @return the PushId
	 */
	public String getPushId() {
		return prefs.getString("PushId", "");
	}


	/**
	 * @return the PushType
	 */
	public String getPushType() {
		return prefs.getString("PushType", "");
	}
	public boolean isLoginRemember() {
		return prefs.getBoolean("loginRemember", false);
	}

	public String getLoginFrom2() {
		return prefs.getString("LoginFrom2", "");
	}
	public void setLoginFrom2(String LoginFrom2) {
		prefs.edit().putString("LoginFrom2", LoginFrom2).commit();
	}
	public void setLoginRemember(boolean loginRemember) {
		prefs.edit().putBoolean("loginRemember", loginRemember)
				.commit();
	}
	
	public void setLoginType(int loginType) {
		// add the entry to the preferences
		prefs.edit().putInt("loginType", loginType).commit();
	}
	
	public void setMapType(int mapType) {
		// add the entry to the preferences
		prefs.edit().putInt("mapType", mapType).commit();
	}
	public void setMonitorPhone(String MonitorPhone) {
		// add the entry to the preferences
		prefs.edit().putString("MonitorPhone", MonitorPhone)
				.commit();
	}


	
	public void setOfficialServer(boolean officialServer) {
		prefs.edit().putBoolean("officialServer", officialServer)
				.commit();
	}

	public void setPrivacy(boolean privacy) {
		prefs.edit().putBoolean("Privacy", privacy)
				.commit();
	}

	/**
	 * @param PushId the PushId
	 */
	public void setPushId(String PushId) {
		// add the entry t the preferences
		prefs.edit().putString("PushId", PushId)
				.commit();
	}

	/**
	 * @param PushType the PushType
	 */
	public void setPushType(String PushType) {
		// add the entry to the preferences
		prefs.edit().putString("PushType", PushType)
				.commit();
	}
	
	public String getServerPath() {
		return prefs.getString("serverPath", "https://www.tracker-server.example:8089/openapiv3.asmx");
	}
	/**
	 * alarmset and deviceListArray share the same default string when unset, while alarmset2 has
	 * its own longer default.
	 */
	public String getAlarmset() {
		return prefs.getString("alarmset", "0000");
	}
	public String getAlarmset2() {
		return prefs.getString("alarmset2", "1-1-1-1-1-1-1-1-1-1-1");
	}
	public boolean isAlertSound() {
		return prefs.getBoolean("AlertSound", false);
	}
	public boolean isAlertVibration() {
		return prefs.getBoolean("AlertVibration", false);
	}
	public String getCommand() {
		return prefs.getString("command", "");
	}
	public String getDeviceListArray() {
		return prefs.getString("deviceListArray", "0000");
	}
	public String getFaq() {
		return prefs.getString("Faq", "");
	}
	
	public String getSmsPass() {
		return prefs.getString("smsPass", "");
	}


}
