/*
 * Runs the sign-in screen. It offers a two-tab form (username and plate) with remembered accounts,
 * plus Facebook, Google and Apple sign-in, and every path ends in a request to the login web
 * service. Password logins go through onClick and loginByPassword. Third-party logins go through
 * the handle*SignIn methods and loginByThirdParty. When the displayed server differs from the
 * stored one, connectTask first runs fetchServerInfo on a worker thread to store the server path,
 * and only then sends the login. Every reply returns to onResponse, which branches on the request
 * tag and writes the session into AppSettings. User accounts then chain a device-list request
 * before opening Main, while device logins open Home directly.
 */
package com.fw.gps.lhyk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.fw.gps.lhyk.R;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.DropEditText;
import com.fw.gps.util.WebServiceClient;
import com.fw.zxinglib.CaptureActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.UserInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import t1.CoordinateConverter;
import db.AccountStore;
import model.SavedAccount;

/**
 * Acts as the click listener for the login button and as the ResponseListener for every
 * WebServiceClient it creates, so all web-service replies land in onResponse.
 */
public class Login extends TabActivity
implements OnClickListener, WebServiceClient.ResponseListener {
	
	/**
	 * Request code for the Google sign-in intent; onActivityResult matches it to hand the returned
	 * intent to handleGoogleSignInResult.
	 */
	private static int REQUEST_GOOGLE_SIGN_IN = 100;
	/**
	 * Broadcast actions the two SMSReceiver instances filter on; onReceive compares the incoming
	 * action with them to choose sent or delivery handling.
	 */
	private static String ACTION_SMS_SENT = "lab.example.sms.send";
	private static String ACTION_SMS_DELIVERED = "lab.example.sms.delivery";
	/**
	 * Tab tags given to addTab and compared with the current tag in the tab listener, the
	 * forgot-password button and the empty-account toast.
	 */
	private static String TAB_USERNAME = "tab_username";
	private static String TAB_PLATE = "tab_plate";
	
	/**
	 * Tag ids handed to each WebServiceClient and returned to onResponse as tagId. The two login
	 * tags share one branch there, and REQUEST_DEVICE marks the device-list call that follows a
	 * user-account login.
	 */
	private static final int REQUEST_USER_LOGIN = 0;
	private static final int REQUEST_DEVICE = 1;
	private static final int REQUEST_USER_LOGIN_BY_OTHERAPP = 10;
	
	private TabHost tabHost;
	private TextView serverAddressView;
	private DropEditText accountInput;
	private EditText passwordInput;
    private CheckBox rememberCheckBox;
    private Button loginButton;

    private Spinner loginTypeSpinner;
    
	/**
	 * Set on the main thread just before connectTask starts, and read by fetchServerInfo on the
	 * worker thread. True means the login has not been sent yet, so fetchServerInfo shows progress
	 * and sends the login after storing the new server path.
	 */
	private boolean serverChanged;
	
	private SMSReceiver sentReceiver;
	private SMSReceiver deliveryReceiver;
	
	private ProgressDialog progressDialog;
	
	AccountStore accountStore;
	/**
	 * Filled from accountStore in onResume. The same list object is handed to accountAdapter, so
	 * deletions made in the drop-down also shrink this list. onResponse reads its size to cap the
	 * saved accounts at five.
	 */
	private List savedAccounts;
	
	SavedAccountAdapter accountAdapter;
	
	/**
	 * Per-tab copies of the account and password text. The tab listener stores the outgoing tab's
	 * text here and restores the incoming tab's text. Until a tab has been left these are null,
	 * which setText shows as empty.
	 */
	private String usernameTabAccount;
	private String usernameTabPassword;
	private String plateTabAccount;
	private String plateTabPassword;
	
	private ImageButton scanButton;
	
	// Thread handler
	private Runnable connectTask = new Runnable()
	{
		public void run() 
		{ 
			// prepare gives this worker thread its own message queue, and loop() then processes
			// that queue. This lets anything created during fetchServerInfo that needs a Looper on
			// the current thread work here.
			Looper.prepare();
			fetchServerInfo(); 
			Looper.loop();
		}
	};
	/**
	 * The three handlers are built while the activity is constructed on the main thread, so the
	 * connectTask worker thread uses them to show or hide the progress dialog and the toast on the
	 * UI thread.
	 */
	private Handler showProgressHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			try
			{
				super.handleMessage(msg);
				// Each message creates a fresh non-cancelable dialog and stores it in the field;
				// hideProgressHandler and SMSReceiver dismiss whichever instance is current.
				progressDialog = new ProgressDialog(Login.this);
				progressDialog.setMessage(getResources().getString(R.string.load_data));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};
	private Handler hideProgressHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			try
			{
				super.handleMessage(msg);
				// The null check covers a hide message that arrives before any dialog was shown,
				// which happens on fetchServerInfo's failure paths when serverChanged was false.
				if(progressDialog != null)
					progressDialog.dismiss();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};
	private Handler toastHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			try
			{
				super.handleMessage(msg);
				// Only the IOException path of fetchServerInfo sends this message.
				Toast.makeText(Login.this, R.string.server_unreachable, Toast.LENGTH_LONG).show();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Drop-down adapter for accountInput that lists remembered accounts. Tapping a row fills the
	 * server, account and password. The row's delete button asks for confirmation and then removes
	 * the account from both accountStore and the list.
	 */
	private class SavedAccountAdapter extends BaseAdapter {

		private List accounts;
		private Context context;
		
		public SavedAccountAdapter(Context context) {
			
			this.context = context;
			this.accounts = new ArrayList();
			
		}
		
		/**
		 * Stores the given list itself rather than a copy, so the activity's savedAccounts and
		 * this adapter see each other's changes.
		 */
		public void setAccounts(List accounts) {
			
			this.accounts = accounts;			
			this.notifyDataSetChanged();
			
		}
		
		/**
		 * With an empty list the single row reported here is drawn by getView with the no-record
		 * text.
		 */
		public int getCount() {
			
			// One row is still shown for the "no record" hint
			if (accounts.size()>0)
				return accounts.size();
			else
				return 1;
			
		}

		/**
		 * Returns the position rather than the account; getView reads the account from the list by
		 * position instead.
		 */
		public Object getItem(int position) {
			
			return position;
			
		}

		public long getItemId(int position) {
			
			return position;
			
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			
			AccountViewHolder holder;
			
			// Rows are recycled: the holder saved as the view tag avoids repeating findViewById on
			// reused views.
			if (convertView==null) {
				
				holder = new AccountViewHolder();
				
				convertView = LayoutInflater.from(context).inflate(R.layout.saved_account_item, parent, false);
				holder.titleView = (TextView) convertView.findViewById(R.id.titleView);
				holder.deleteButton = (ImageButton) convertView.findViewById(R.id.deleteButton);
				convertView.setTag(holder);
				
			} else {
				
				holder = (AccountViewHolder)convertView.getTag();
				
			}
			// An empty list still reaches getView at position 0 because getCount reports one row;
			// that row gets the no-record text and no new listeners.
			if (accounts.size()>0){
			holder.titleView.setText(((SavedAccount)accounts.get(position)).account);
			
			// The listeners capture position, so each row acts on whatever account sits at that
			// index when it is tapped.
			holder.titleView.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					
					serverAddressView.setText(((SavedAccount)accounts.get(position)).server);
					accountInput.setText(((SavedAccount)accounts.get(position)).account);
					passwordInput.setText(((SavedAccount)accounts.get(position)).password);		
					accountInput.dismissPopup();
					
				}
			});
			
			holder.deleteButton.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					
					// The confirmation uses setButton for yes and setButton2 for no. Cancelling or
					// answering no only closes the dialog and the popup.
					AlertDialog dialog = new AlertDialog.Builder(Login.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.notice).setMessage(R.string.delete_account_alert).setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							
							dialog.dismiss();
							accountInput.dismissPopup();
							
						}
					}).create();
					
					dialog.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							
							// The account is deleted from the store before it is removed from the
							// list, because the lookup by position needs the entry still present.
							// notifyDataSetChanged then redraws the remaining rows. Deleting the
							// last entry leaves only the no-record row.
							accountStore.deleteAccount(((SavedAccount)accounts.get(position)).account);
							accounts.remove(position);
							
							accountAdapter.notifyDataSetChanged();
							accountInput.dismissPopup();
							
						}
					});
					dialog.setButton2(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							
							dialog.dismiss();
							accountInput.dismissPopup();
							
						}
					});
					dialog.show();
					
				}
			});
			}else{
				holder.titleView.setText(R.string.no_record);
			}
			return convertView;
			
		}
		
	}
	
	class AccountViewHolder {
		
		TextView titleView;
		ImageButton deleteButton;
		
	}
	
	/**
	 * Reports the outcome of an SMS through toasts. One instance is registered for the sent action
	 * and one for the delivery action in onCreate, and both are unregistered in onDestroy.
	 */
	public class SMSReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			int resultCode = getResultCode();

			// Any open progress dialog is closed and cleared first, whatever the result code is.
			if (progressDialog != null) {

				progressDialog.dismiss();
				progressDialog = null;

			}

			if (action.equals(ACTION_SMS_SENT)) {

				// RESULT_OK shows the success toast and the four listed SmsManager errors show the
				// failure toast; any other code shows nothing.
				switch (resultCode) {

				case Activity.RESULT_OK :

					Toast.makeText(Login.this, R.string.sms_send_success, Toast.LENGTH_LONG).show();

					break;

				case SmsManager.RESULT_ERROR_GENERIC_FAILURE :
				case SmsManager.RESULT_ERROR_RADIO_OFF :
				case SmsManager.RESULT_ERROR_NULL_PDU :
				case SmsManager.RESULT_ERROR_NO_SERVICE :

					Toast.makeText(Login.this, R.string.sms_send_failed, Toast.LENGTH_LONG).show();

					break;

				}

			} else if (action.equals(ACTION_SMS_DELIVERED)) {

				// For delivery reports, only the radio-off code produces a toast.
				switch (resultCode) {

				case SmsManager.RESULT_ERROR_RADIO_OFF :

					Toast.makeText(Login.this, R.string.sms_send_failed, Toast.LENGTH_LONG).show();

					break;

				}

			}

		}

	}

	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{ 	
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.login);

		// init facebook 登入物件
        callbackManager = CallbackManager.Factory.create();

		// Both tabs use the same inflated indicator layout with their own icon and title; their
		// content views come from the login layout.
		tabHost = this.getTabHost();

        LayoutInflater inflater = LayoutInflater.from(this);
		View usernameView = inflater.inflate(R.layout.tab_indicator, null);
		TextView title1View = (TextView)usernameView.findViewById(R.id.tv);
		ImageView icon1View = (ImageView)usernameView.findViewById(R.id.img);
        icon1View.setImageResource(R.drawable.tab_username);
		title1View.setText(R.string.username_tab);
		
		View plateView = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView title2View = (TextView)plateView.findViewById(R.id.tv);
		ImageView icon2View = (ImageView)plateView.findViewById(R.id.img);
		icon2View.setImageResource(R.drawable.tab_plate);
		title2View.setText(R.string.plate_tab);
		
		scanButton = (ImageButton)this.findViewById(R.id.scanButton);
		
		tabHost.addTab(tabHost.newTabSpec(TAB_USERNAME).setIndicator(usernameView).setContent(R.id.tab_username));
		tabHost.addTab(tabHost.newTabSpec(TAB_PLATE).setIndicator(plateView).setContent(R.id.tab_plate));
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			public void onTabChanged(String tabId) {
				
				// Each tab keeps its own account and password input
				if (tabId==TAB_USERNAME) {
					
						accountInput.setHint(R.string.username_hint);
						// On entering the username tab, the text on screen still belongs to the
						// plate tab, so it is saved to the plate fields before the username values
						// are restored; the else branch mirrors this. For example, typing abc on
						// the plate tab and switching to username stores abc in plateTabAccount
						// and shows usernameTabAccount.
						plateTabAccount = accountInput.getText().toString().trim();
						plateTabPassword = passwordInput.getText().toString().trim();
						accountInput.setText(usernameTabAccount);
						passwordInput.setText(usernameTabPassword);
						
						accountAdapter.setAccounts(savedAccounts);
						scanButton.setVisibility(View.VISIBLE);
						
					} else {
						
						accountInput.setHint(R.string.username_hint);
						
						usernameTabAccount = accountInput.getText().toString().trim();
						usernameTabPassword = passwordInput.getText().toString().trim();
						accountInput.setText(plateTabAccount);
						passwordInput.setText(plateTabPassword);
						
						accountAdapter.setAccounts(savedAccounts);
						scanButton.setVisibility(View.VISIBLE);
					}
			}
		});
		
		// The spinner lists two map choices. Position 0 maps to stored map type 1 and position 1
		// to type 2, so a stored 0 means unset.
		loginTypeSpinner = (Spinner) findViewById(R.id.loginTypeSpinner);
        
        String[] items = {getResources().getString(R.string.google_map), getResources().getString(R.string.baidu_map)};
        ArrayAdapter adapter = new ArrayAdapter(Login.this, android.R.layout.simple_spinner_item, items);
		loginTypeSpinner.setAdapter(adapter);
		
		// A stored type 2 selects position 1; type 0 skips setSelection and leaves the spinner at
		// its default.
		if (AppSettings.getInstance(Login.this).getMapType()!=0)
			loginTypeSpinner.setSelection(AppSettings.getInstance(Login.this).getMapType() - 1);
		
		loginTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				// The stored value is the position plus one; for example, choosing the second item
				// saves 2. validateLoginInput later uses this value to pick the coordinate
				// conversion.
				AppSettings.getInstance(Login.this).setMapType(position + 1);
				
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// The server field cannot be edited. Its text is set further down, and every login path
		// compares it with the stored server.
		serverAddressView = (TextView)findViewById(R.id.serverAddressView);
		serverAddressView.setEnabled(false);
		accountInput = (DropEditText)findViewById(R.id.accountInput);
		passwordInput = (EditText)findViewById(R.id.passwordInput);
		rememberCheckBox = (CheckBox)findViewById(R.id.rememberCheckBox);
		
		// Starts empty; onResume fills it from accountStore after onCreate returns.
		savedAccounts = new ArrayList();
		accountStore = new AccountStore(Login.this);
		
		accountAdapter = new SavedAccountAdapter(Login.this);
		accountInput.setAdapter(accountAdapter);
		findViewById(R.id.button_signup).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Login.this,Reg.class);
				startActivity(intent);
			}
		});

        findViewById(R.id.btnForgetPW).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both tabs open the same ResetPassword screen.
                if (tabHost.getCurrentTabTag()==TAB_USERNAME){
					Intent intent = new Intent(Login.this, ResetPassword.class);
					startActivity(intent);
                }
                else { 
                	Intent intent = new Intent(Login.this, ResetPassword.class);
					startActivity(intent);
                }
            }
        });

        rememberCheckBox.setChecked(AppSettings.getInstance(Login.this).isLoginRemember());
		
		loginButton = (Button)findViewById(R.id.loginButton);
		loginButton.setOnClickListener(this);
		
			// The server text is fixed here, so serverChanged depends only on whether AppSettings
			// already holds this exact server.
			serverAddressView.setText("www.gpsserver.example");
			serverAddressView.setEnabled(false);
			
		// With remember on, the last saved username and password are prefilled; both login-type
		// branches set up the drop-down the same way.
		if (AppSettings.getInstance(Login.this).isLoginRemember()) {
			
					if(AppSettings.getInstance(Login.this).getLoginType()==1){
						
						accountAdapter.setAccounts(savedAccounts);
						scanButton.setVisibility(View.VISIBLE);
						
					} else {
						
						accountAdapter.setAccounts(savedAccounts);
						scanButton.setVisibility(View.VISIBLE);
						
					}
			
			accountInput.setText(AppSettings.getInstance(Login.this).getUserName());
			passwordInput.setText(AppSettings.getInstance(Login.this).getUserPass());
			
		} else {
			
					// Without remember, the form starts with only the hint on the first tab.
					accountAdapter.setAccounts(savedAccounts);
					accountInput.setHint(R.string.username_hint);
					
					scanButton.setVisibility(View.VISIBLE);
					
					tabHost.setCurrentTab(0);
			
		}
		
		findViewById(R.id.smsLoginButton).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(Login.this, SMSLogin.class);
				startActivity(intent);
				
			}
		});
		
		// Opens the QR scanner with request code 1; onActivityResult puts the scanned text into
		// the account field.
		scanButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				Intent intent = new Intent(Login.this, CaptureActivity.class);
				startActivityForResult(intent, 1);
				
			}
		});
		
		// The terms text is HTML whose links are made clickable. The link colour is taken from the
		// first foreground-colour span so the links match the text's own styling. If no such span
		// exists, the default link colour stays.
		TextView agreementView = (TextView)findViewById(R.id.termsView);
		agreementView.setMovementMethod(LinkMovementMethod.getInstance());
		
		Spanned text = Html.fromHtml(getResources().getString(R.string.terms_alert));
		
		ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		
		if (spans.length>0) {
			
			int color = spans[0].getForegroundColor();
			
			agreementView.setLinkTextColor(color);
			
		}
		
		agreementView.setText(text);
		
		// The receivers are registered here and unregistered in onDestroy, so they live exactly as
		// long as this activity.
		sentReceiver = new SMSReceiver();
		IntentFilter sentFilter = new IntentFilter(ACTION_SMS_SENT); 
    	// On Android O and newer the overload that takes a flag is used; older versions use the
    	// two-argument form.
    	if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
    		registerReceiver(sentReceiver, sentFilter,RECEIVER_EXPORTED);
    	}else registerReceiver(sentReceiver, sentFilter);	
    	deliveryReceiver = new SMSReceiver();
		IntentFilter deliveryFilter = new IntentFilter(ACTION_SMS_DELIVERED); 
    	if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
    		registerReceiver(deliveryReceiver, deliveryFilter,RECEIVER_EXPORTED);
    	}else registerReceiver(deliveryReceiver, deliveryFilter);	

		// The keyboard's Done key triggers the login button. Returning false lets the default
		// editor action run as well.
		passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				
				if (actionId==EditorInfo.IME_ACTION_DONE)
					loginButton.performClick();
				
				return false;
				
			}
		});

		// An existing session skips the form. The privacy box is checked, and unless a Facebook
		// session needs renewing, the activity moves on and finishes.
		if (AppSettings.getInstance(this).isLogin()) {
			
			CheckBox privacyChk = (CheckBox)this.findViewById(R.id.privacyChk);
			privacyChk.setChecked(true);

			boolean signInAgain = false;
			if(AppSettings.getInstance(this).getLoginFrom2().equals("FACEBOOK")) {
				
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				// Without a valid token this screen stays, set up below, to sign in again
				signInAgain = accessToken == null || accessToken.isExpired();
			}
			
			Intent intent = new Intent();
			
			// Login type 0 (a user account) goes to Main and any other type goes to Home, matching
			// where onResponse sends a fresh login.
			if (AppSettings.getInstance(this).getLoginType()==0)
				intent.setClass(this, Main.class);
			else
				intent.setClass(this, Home.class);
			
			if (!signInAgain) {
				startActivity(intent);
				finish();
			}
			
		} else {
			
			CheckBox privacyChk = (CheckBox)this.findViewById(R.id.privacyChk);
			// Without a session, the privacy box reflects the flag that validateLoginInput stores.
			privacyChk.setChecked(AppSettings.getInstance(this).isPrivacy());
			
		}


        // fb 登入按鈕設定
        LoginButton facebookLoginButton = (LoginButton) findViewById(R.id.login_button);
        // Only email is requested. onSuccess asks the Graph API for that field and hands the reply
        // to handleFacebookSignIn. Cancel and error do nothing, leaving the screen as it was.
        facebookLoginButton.setReadPermissions(Arrays.asList("email"));
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            public void onSuccess(final LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject json, GraphResponse response) {
                                handleFacebookSignIn(loginResult, json);
                            }
                        });

                Bundle parameters = new Bundle();
                parameters.putString("fields", "email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            public void onCancel() { }

            @Override
            public void onError(FacebookException facebookException) { }
        });

        // The visible button is separate from the SDK button. It selects the first tab, runs
        // validateLoginInput and asks for confirmation, then clicks the SDK LoginButton. That
        // button's result returns through onActivityResult and callbackManager.
        findViewById(R.id.fb_login_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tabHost.setCurrentTab(0);

				if (!validateLoginInput()) {
					return;
				}

                AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                builder.setMessage(R.string.fb_login_alert);
                builder.setTitle(R.string.fb_login_guide);

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        facebookLoginButton.performClick();
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Uses the same validate-then-confirm pattern as Facebook. On yes, Firebase runs the Apple
        // OAuth flow in its own activity; success goes to handleAppleSignIn and failure is only
        // logged.
        findViewById(R.id.apple_login_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tabHost.setCurrentTab(0);

				if (!validateLoginInput()) {
					return;
				}

                AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                builder.setMessage(R.string.apple_login_alert);
                builder.setTitle(R.string.apple_login_guide);

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Login
                        OAuthProvider.Builder builder = OAuthProvider.newBuilder("apple.com");
                        // The email and name scopes are requested from the provider.
                        final List<String> scopes = new ArrayList<String>() {
                            {
                                add("email");
                                add("name");
                            }
                        };
                        builder.setScopes(scopes);

                            firebaseAuth
                                .startActivityForSignInWithProvider(Login.this, builder.build())
                                .addOnSuccessListener(
                                        new OnSuccessListener<AuthResult>() {
                                            @Override
                                            public void onSuccess(AuthResult authResult) {
                                                // User is signed in.
                                                Log.d(TAG, "activitySignIn:onSuccess:" + authResult.getUser());
                                                handleAppleSignIn(authResult);
                                            }
                                        })
                                .addOnFailureListener(
                                        new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Log.w(TAG, "activitySignIn:onFailure", e);
                                            }
                                        });
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Built once here and reused by the button. The ID token requested with the server client
        // id is what handleGoogleSignIn later sends as Token.
        googleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestId()
                        .requestIdToken(getString(R.string.google_server_client_id))
                        .build());

        // On confirmation, the Google sign-in intent is started with REQUEST_GOOGLE_SIGN_IN, and
        // its result is unwrapped in onActivityResult.
        findViewById(R.id.google_login_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tabHost.setCurrentTab(0);

				if (!validateLoginInput()) {
					return;
				}

                AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                builder.setMessage(R.string.google_login_alert);
                builder.setTitle(R.string.google_login_guide);

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent signInIntent = googleSignInClient.getSignInIntent();
                        startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the two receivers registered in onCreate.
        unregisterReceiver(sentReceiver);
        unregisterReceiver(deliveryReceiver);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is always consumed. The first press (repeat count 0) asks whether to exit, and
        // repeats from a held key are swallowed without a second dialog. Other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            confirmExit();
        }

        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt on every resume so that saved or deleted accounts are reflected.
        // Clearing it in place keeps the adapter's reference valid. Both type branches add the
        // entry.
        savedAccounts.clear();

        List list = accountStore.getAccounts();

        for (int index = 0; index < list.size(); index++) {

            SavedAccount model = (SavedAccount) list.get(index);

            if (Integer.parseInt(model.type) == 0) {
                savedAccounts.add(model);
            } else {
                savedAccounts.add(model);
            }

        }

        accountAdapter.notifyDataSetChanged();

        // Finish an Apple sign-in that is still pending
        firebaseAuth = FirebaseAuth.getInstance();
        // getPendingAuthResult returns a task only while a provider flow is in progress; its
        // listeners finish that flow the same way as the button does.
        Task<AuthResult> pendingResultTask = firebaseAuth.getPendingAuthResult();
        if (pendingResultTask != null) {
            pendingResultTask
                .addOnSuccessListener(
                        new OnSuccessListener<AuthResult>() {
                            @Override
                            public void onSuccess(AuthResult authResult) {
                                Log.d(TAG, "checkPending:onSuccess:" + authResult);
                                handleAppleSignIn(authResult);
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.w(TAG, "checkPending:onFailure", e);
                            }
                        });
        } else {
            Log.d(TAG, "pending: null");
        }

        // A Google account already signed in on this device is logged in again through
        // handleGoogleSignIn every time the screen resumes.
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (lastSignedInAccount != null) {
            handleGoogleSignIn(lastSignedInAccount);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {

            // Account scanned from a QR code
            if (resultCode == RESULT_OK) {
                // The scanner returns its text under the result extra, which is read only when the
                // result code is RESULT_OK.
                String scanResult = data.getExtras().getString("result");
                accountInput.setText(scanResult);
            }

        } else if (requestCode == REQUEST_GOOGLE_SIGN_IN) {

            handleGoogleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));

        } else {

            // Any other request code goes to callbackManager, which delivers the Facebook
            // LoginButton's result to its registered callback.
            callbackManager.onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * Fills signType, userId and email from the Firebase user, then waits for a refreshed ID token
     * before sending the login. This ensures token is set before loginByThirdParty reads it.
     */
    private void handleAppleSignIn(AuthResult authResult) {
        signType = "APPLE";

        FirebaseUser firebaseUser = authResult.getUser();

        // Prefer the provider's user ID, fall back to the Firebase UID
        try {
            // Entry 1 of the provider data is used as the provider's user. If there is no such
            // entry, the exception path falls back to the Firebase UID.
            UserInfo userInfo = firebaseUser.getProviderData().get(1);
            userId = userInfo.getUid();
        } catch (Exception exception) {
            userId = firebaseUser.getUid();
        }

        email = firebaseUser.getEmail();

        firebaseUser.getIdToken(true).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
            public void onSuccess(GetTokenResult result) {
                token = result.getToken();

                // Uses the same server check as the other sign-in handlers. A matching stored
                // server logs in at once. Otherwise connectTask fetches the server path first, and
                // fetchServerInfo sends the third-party login because signType is not Username.
                if (serverAddressView.getText().toString().trim().replace("http://", "").equals(AppSettings.getInstance(Login.this).getServer())){
                    serverChanged = false;
                    loginByThirdParty();
                } else {
                    serverChanged = true;
                    new Thread(connectTask).start();
                }
            }
        });
    }

    /**
     * Takes the user id and token from the Facebook access token and the email from the Graph
     * reply. A reply without an email only prints the JSONException.
     */
    private void handleFacebookSignIn(LoginResult loginResult, JSONObject json) {
        signType = "FACEBOOK";

        userId = loginResult.getAccessToken().getUserId();
        token = loginResult.getAccessToken().getToken();

        try {
            email = json.getString("email");
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        if (serverAddressView.getText().toString().trim().replace("http://", "").equals(AppSettings.getInstance(Login.this).getServer())){
            serverChanged = false;
            loginByThirdParty();
        } else {
            serverChanged = true;
            new Thread(connectTask).start();
        }
    }

    /**
     * Uses the Google account id, ID token and email. It is called both after an interactive
     * sign-in and from onResume for an account that is already signed in.
     */
    private void handleGoogleSignIn(GoogleSignInAccount account) {
        signType = "GOOGLE";

        userId = account.getId();
        token = account.getIdToken();
        email = account.getEmail();

        if (serverAddressView.getText().toString().trim().replace("http://", "").equals(AppSettings.getInstance(Login.this).getServer())){
            serverChanged = false;
            loginByThirdParty();
        } else {
            serverChanged = true;
            new Thread(connectTask).start();
        }
    }

    /**
     * Shares lastClickTime with onClick, so a login attempt within one second of the previous
     * accepted one is dropped silently.
     */
    private void loginByThirdParty() {
        if (System.currentTimeMillis() - lastClickTime < 1000) {

            return;

        }

        lastClickTime = System.currentTimeMillis();

        // The local offset is computed in minutes, including daylight saving. Integer division
        // truncates toward zero. So UTC+5:30 gives 330, then hour 5 and minutes 30, producing
        // 5:30. UTC-3:30 gives -210, then hour -3 and remainder -30, which abs turns into -3:30.
        int offsetTotal = (Calendar.getInstance().get(Calendar.DST_OFFSET) +
                Calendar.getInstance().get(Calendar.ZONE_OFFSET)) / 60000;

        int offsetHour = offsetTotal / 60;

        String gmt = offsetHour + ":" + String.format("%02d", Math.abs(offsetTotal - offsetHour * 60));

        // The reply arrives in onResponse with tagId REQUEST_USER_LOGIN_BY_OTHERAPP.
        WebServiceClient client = new WebServiceClient(Login.this, REQUEST_USER_LOGIN_BY_OTHERAPP, (String)getResources().getText(R.string.login), "UserLoginByOtherAPP");

        HashMap parameters = new HashMap();

        parameters.put("LoginAPP", AppSettings.appName);
        parameters.put("GMT", gmt);
        parameters.put("AppID", AppSettings.getInstance(Login.this).getPushId());
        parameters.put("ChannelType", AppSettings.getInstance(Login.this).getPushType());
        parameters.put("IOSAndroid", "1");

        parameters.put("ID", userId);
        // A missing email is sent as an empty string. ID, Token and SignType come from the most
        // recent handle*SignIn call.
        parameters.put("Email", (email == null) ? "" : email);
        parameters.put("Token", token);
        parameters.put("SignType", signType);

        client.addListener(Login.this);
        client.requestWithCallback(parameters);

    }

	/**
	 * Sends the trimmed account and password with the same GMT string format as loginByThirdParty;
	 * the reply arrives in onResponse with tagId REQUEST_USER_LOGIN. Its callers reach it only
	 * after onClick has checked that both fields are non-empty.
	 */
	private void loginByPassword() {
		
		String account = accountInput.getText().toString().trim();
		String password = passwordInput.getText().toString().trim();
		
		int offsetTotal = (Calendar.getInstance().get(Calendar.DST_OFFSET) +
			Calendar.getInstance().get(Calendar.ZONE_OFFSET)) / 60000;
		
		int offsetHour = offsetTotal / 60;
		
		String gmt = offsetHour + ":" + String.format("%02d", Math.abs(offsetTotal - offsetHour * 60));

		WebServiceClient client = new WebServiceClient(Login.this, REQUEST_USER_LOGIN, (String)getResources().getText(R.string.login), "LoginByAndroid");

		HashMap parameters = new HashMap();

		parameters.put("Name", account);
		parameters.put("Pass", password);
		parameters.put("LoginType", 9);
		parameters.put("GMT", gmt);
		parameters.put("LoginAPP", AppSettings.appName);
		parameters.put("AppID", AppSettings.getInstance(Login.this).getPushId());
		parameters.put("ChannelType", AppSettings.getInstance(Login.this).getPushType());

		client.addListener(Login.this);
		client.requestWithCallback(parameters);
		
	}

	/**
	 * getResult throws ApiException when the sign-in failed or was cancelled. That case is only
	 * logged and no login is sent.
	 */
	private void handleGoogleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            handleGoogleSignIn(account);
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }
	
	/**
	 * Answering yes kills the whole process rather than just finishing the activity.
	 */
	protected void confirmExit() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
		
		builder.setMessage(R.string.exit_alert);
		builder.setTitle(R.string.notice);

		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * Handles the login button in order: a one-second debounce, then validateLoginInput, then
	 * empty-field checks with tab-specific toasts. Finally it either sends the login at once
	 * (server unchanged) or leaves the login to fetchServerInfo.
	 */
	@Override
	public void onClick(View view) {
		
		if (System.currentTimeMillis() - lastClickTime < 1000) {

			return;

		}

		lastClickTime = System.currentTimeMillis();

		if (!validateLoginInput()) {

			return;

		}
		// Marks this as a password login, so fetchServerInfo picks loginByPassword and onResponse
		// stores Username as the login source.
		signType = "Username";
		
		String account = accountInput.getText().toString().trim();
		String password = passwordInput.getText().toString().trim();
			
			if (account==null||account.length()==0) {
				
				if (tabHost.getCurrentTabTag()==TAB_USERNAME)
					Toast.makeText(Login.this, R.string.username_empty, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(Login.this, R.string.plate_empty, Toast.LENGTH_LONG).show();
				
				return;
				
			}

			if (password==null||password.length()==0) {

				Toast.makeText(Login.this, R.string.password_empty, Toast.LENGTH_LONG).show();

				return;

			}

		// When the server is unchanged, the login goes out immediately. The worker thread started
		// below then only refreshes the stored server path, with no progress dialog because
		// serverChanged is false.
		if (serverAddressView.getText().toString().trim().replace("http://", "").equals(AppSettings.getInstance(Login.this).getServer())){
			serverChanged = false;
			loginByPassword();
		} else {
			serverChanged = true;
		}
		new Thread(connectTask).start();
	}
	
	/**
	 * Runs on the connectTask worker thread. It downloads getapp.aspx from the displayed server
	 * over HTTPS and takes the first line as the server path. A valid path stores the server and
	 * the path, and if serverChanged is set, the pending login is sent. All UI work goes through
	 * the handlers because this is not the main thread.
	 */
	public void fetchServerInfo() {

		if(serverChanged)
			showProgressHandler.sendEmptyMessage(0);
		
		try {
			
			String server = serverAddressView.getText().toString().trim().replace("http://", "");
			
			String strUrl = "https://" + server + "/getapp.aspx";
			URL url = new URL(strUrl);
			HttpURLConnection hConn = (HttpURLConnection)url.openConnection();
			hConn.connect();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(hConn.getInputStream()));
			String serverPath = reader.readLine();
			
			reader.close();
			hConn.disconnect();
			
			// A null first line or one shorter than five characters (for example, an empty body)
			// stops here without saving; only the progress dialog is hidden, and no toast is
			// shown.
			if (serverPath==null||serverPath.length()<5){
				
				hideProgressHandler.sendEmptyMessage(0);
				return;
				
			}
			
			AppSettings.getInstance(Login.this).setServer(server);
			
			AppSettings.getInstance(Login.this).setServerPath(serverPath);
			if (serverChanged){
				hideProgressHandler.sendEmptyMessage(0);

				// signType decides which login follows: Username means the form, and anything else
				// means a third-party sign-in whose fields are already set.
				if (signType.equals("Username")) {
					loginByPassword();
				} else {
					loginByThirdParty();
				}
			}
			
		} catch (IOException ex) {
			
			// A network or URL failure hides the progress dialog and shows the server-unreachable
			// toast through the main-thread handlers.
			hideProgressHandler.sendEmptyMessage(0);
			toastHandler.sendEmptyMessage(0);
			ex.printStackTrace();
			
		}
		
	}
	
	public boolean isGooglePlayAvailable() {
		
		return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(Login.this)==ConnectionResult.SUCCESS);

	}
	
	/**
	 * Runs before every login attempt. It rejects map type 1 when Google Play services are
	 * missing, and rejects an empty server. Along the way it sets the coordinate conversion for
	 * the chosen map, saves the remember and privacy flags, relaxes the main thread's StrictMode
	 * policy and calls Application.initSdk. Settings written before a failing check stay written.
	 */
	private boolean validateLoginInput() {

		// Verify the environment
		if (AppSettings.getInstance(Login.this).getMapType()==1&&!isGooglePlayAvailable()) {

			Toast.makeText(Login.this, R.string.google_play_service_error, Toast.LENGTH_LONG).show();

			return false;

		}
		
		int mapType = AppSettings.getInstance(Login.this).getMapType();
		
		// Types 1 and 2 each select their own conversion; any other value, such as 0, leaves the
		// current conversion unchanged.
		switch(mapType){
		
		case 2:
			
			CoordinateConverter.setConversion(1, 1);
			
			break;
			
		case 1:
			
			CoordinateConverter.setConversion(2, 1);
			
			break;
			
	}
			AppSettings.getInstance(Login.this).setLoginRemember(rememberCheckBox.isChecked());
		
		
		String server = serverAddressView.getText().toString().trim().replace("http://", "");
		
		// An empty server field stops the login with a toast before anything else is stored.
		if (server==null||server.length()==0){

			Toast.makeText(Login.this, R.string.empty_combobox, Toast.LENGTH_LONG).show();
			
			return false;
			
		}
		
		// Privacy is stored as accepted on every validation that passes this point; onCreate shows
		// the flag in the privacy checkbox next time.
		AppSettings.getInstance(Login.this).setPrivacy(true);
			
		    // permitAll drops StrictMode detection for the calling thread, which is the main
		    // thread here, so network or disk work started from it is not flagged.
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    
		    StrictMode.setThreadPolicy(policy);

		((Application)getApplication()).initSdk();

		return true;
	}
	
	// Handle http response  
	@Override
	public void onResponse(String tag, int tagId, String result) {
		
		try {
			
			// Every reply is a JSON object with an integer state, where 0 means success. A reply
			// that is not JSON or lacks state ends in the JSONException catch with no message to
			// the user.
			JSONObject jObject = new JSONObject(result);
			
			int state = jObject.getInt("state");
			
			JSONObject deviceInfo;

			switch(tagId) {
			
			case REQUEST_USER_LOGIN:
			case REQUEST_USER_LOGIN_BY_OTHERAPP:

				// The official-server flag is recomputed from the stored server path on every
				// login reply, whether or not it succeeded.
				AppSettings.getInstance(Login.this).setOfficialServer(
						AppSettings.getInstance(Login.this).getServerPath().contains("gpsserver.example") ||
								AppSettings.getInstance(Login.this).getServerPath().equals("https://app.gpsserver.example/openapiv3.asmx")
				);
				
				if (state==0) {
					// A third-party sign-in leaves the saved accounts as they are
					if (tagId == REQUEST_USER_LOGIN && rememberCheckBox.isChecked()) {
						
						// At most five accounts are kept. With five already saved, the first entry
						// in savedAccounts is deleted before the new one is stored.
						if (savedAccounts.size()==5)
							accountStore.deleteAccount(((SavedAccount)savedAccounts.get(0)).account);
						
						SavedAccount model = new SavedAccount();
						
						model.server = serverAddressView.getText().toString();
						model.account = accountInput.getText().toString();
						model.password = passwordInput.getText().toString();
						model.type = String.valueOf(1);

						accountStore.saveAccount(model);

					} else if (tagId == REQUEST_USER_LOGIN) {

						// A password login without remember removes any stored copy of this
						// account.
						accountStore.deleteAccount(accountInput.getText().toString());

					}

					// The sign type is stored here; onCreate reads it back to decide whether a
					// Facebook session must be renewed.
					AppSettings.getInstance(Login.this).setLoginFrom2(signType);

					// Save username & password
					if (tagId == REQUEST_USER_LOGIN) {

						AppSettings.getInstance(Login.this).setUserName(accountInput.getText().toString());
						AppSettings.getInstance(Login.this).setUserPass(passwordInput.getText().toString());

					} else {

						// Third-party logins always turn remember on and blank the stored username
						// and password, so nothing is prefilled for them.
						AppSettings.getInstance(Login.this).setLoginRemember(true);
						AppSettings.getInstance(Login.this).setUserName("");
						AppSettings.getInstance(Login.this).setUserPass("");

					}

					// loginType 0 is a user account, which needs the device list next. Any other
					// value is a single-device login whose details arrive in deviceInfo.
					AppSettings.getInstance(Login.this).setLoginType(jObject.getInt("loginType"));

					if (jObject.getInt("loginType")==0){
						
						JSONObject userInfo = new JSONObject(jObject.getString("userInfo"));

						// The default applies when warnStr is empty: eleven dash-separated flags.
						// Fields 0 to 2 set alarm alert, sound and vibration. Fields 10 and 4 are
						// inverted and followed by 11 to form alarmset. For example,
						// 1-0-1-1-0-1-1-1-1-1-1 gives alert on, sound off, vibration on and
						// alarmset 0111.
						String alarmset = "1-1-1-1-1-1-1-1-1-1-1";
						try {

							// getString throws JSONException when warnStr is missing, and the
							// catch then skips all the alarm settings, leaving their earlier
							// values.
							String warnStr = userInfo.getString("warnStr");
							if (warnStr != null && warnStr.length() != 0) {
								alarmset = warnStr;
							}

							String[] alarmsetArray = alarmset.split("-");

							AppSettings.getInstance(Login.this).setAlarmAlert(Integer.parseInt(alarmsetArray[0]) == 1);

							AppSettings.getInstance(Login.this).setAlertSound(Integer.parseInt(alarmsetArray[1]) == 1);

							AppSettings.getInstance(Login.this).setAlertVibration(Integer.parseInt(alarmsetArray[2]) == 1);

							AppSettings.getInstance(Login.this).setAlarmset(new StringBuilder()
									.append(Integer.parseInt(alarmsetArray[10]) == 1 ? "0" : "1")
									.append(Integer.parseInt(alarmsetArray[4]) == 1 ? "0" : "1")
									.append("11").toString());
							AppSettings.getInstance(Login.this).setAlarmset2(alarmset);

						} catch (JSONException e) {
							e.printStackTrace();
						}

						int newUserId = userInfo.getInt("userID");
						
						// A different user id clears the selected device so that the device-list
						// step cannot keep a device from another account.
						if (AppSettings.getInstance(Login.this).getUserId()!=newUserId){
							
							AppSettings.getInstance(Login.this).setSelectedDevice(0);
							AppSettings.getInstance(Login.this).setSelectedDeviceName(null);
							
						}
						
						AppSettings.getInstance(Login.this).setUserId(newUserId);
						AppSettings.getInstance(Login.this).setTimeZone(userInfo.getString("timeZone"));

						// key2018 is optional; a missing key is stored as an empty string.
						if (userInfo.has("key2018")) {

							AppSettings.getInstance(Login.this).setKey2018(userInfo.getString("key2018"));
							
						} else {

							AppSettings.getInstance(Login.this).setKey2018("");

						}
						
						// isKM 0 selects velocity unit 1; a missing field or any other value
						// selects unit 0.
						if (userInfo.has("isKM") && userInfo.getInt("isKM") == 0)
	        				AppSettings.getInstance(Login.this).setVelocityUnit(1);
	        			else
	        				AppSettings.getInstance(Login.this).setVelocityUnit(0);
						
						// The device-list reply returns to onResponse as REQUEST_DEVICE, which
						// picks a device and opens Main. Page 1 is requested with a page count of
						// 10000.
						WebServiceClient client = new WebServiceClient(Login.this, REQUEST_DEVICE, (String)getResources().getText(R.string.load_data), "GetDeviceList");
						
						HashMap parameters = new HashMap();
						
						parameters.put("ID", AppSettings.getInstance(Login.this).getUserId());
						parameters.put("PageNo", 1);
						parameters.put("PageCount", 10000);
						parameters.put("TypeID", 0);
						parameters.put("IsAll", Boolean.TRUE);
						parameters.put("Language", getResources().getConfiguration().locale.getLanguage());
						
						client.addListener(Login.this);
						client.requestWithoutCallback(parameters);
	    				
					} else {

						// Device logins take their settings from deviceInfo, store user id 0, and
						// go straight to Home without a device-list request.
						deviceInfo = new JSONObject(jObject.getString("deviceInfo"));

						// The device default has thirteen flags but is read with the same indexes
						// as the user case. Fields 4 and 10 are both 1 here, so alarmset becomes
						// 0011, and alert, sound and vibration are all off.
						String alarmset = "0-0-0-1-1-1-1-1-1-1-1-1-1";
						try {

							String warnStr = deviceInfo.getString("warnStr");

							if (warnStr != null && warnStr.length() != 0) {
								alarmset = warnStr;
							}

							String[] alarmsetArray = alarmset.split("-");

							AppSettings.getInstance(Login.this).setAlarmAlert(Integer.parseInt(alarmsetArray[0]) == 1);

							AppSettings.getInstance(Login.this).setAlertSound(Integer.parseInt(alarmsetArray[1]) == 1);

							AppSettings.getInstance(Login.this).setAlertVibration(Integer.parseInt(alarmsetArray[2]) == 1);

							AppSettings.getInstance(Login.this).setAlarmset(new StringBuilder()
									.append(Integer.parseInt(alarmsetArray[10]) == 1 ? "0" : "1")
									.append(Integer.parseInt(alarmsetArray[4]) == 1 ? "0" : "1").append("11").toString());
							AppSettings.getInstance(Login.this).setAlarmset2(alarmset);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						int newDeviceId = deviceInfo.getInt("deviceID");
						
						AppSettings.getInstance(Login.this).setSelectedDevice(newDeviceId);
						AppSettings.getInstance(Login.this).setSelectedDeviceName(deviceInfo.getString("deviceName"));
						AppSettings.getInstance(Login.this).setCommand(deviceInfo.getString("sendCommand"));
						AppSettings.getInstance(Login.this).setUserId(0);
						AppSettings.getInstance(Login.this).setTimeZone(deviceInfo.getString("timeZone"));
						if (deviceInfo.has("key2018")) {

							AppSettings.getInstance(Login.this).setKey2018(deviceInfo.getString("key2018"));
							
						} else {

							AppSettings.getInstance(Login.this).setKey2018("");

						}
						
						try {

							// model, isPet and model2 are read together. If any of them is
							// missing, all three fall back to 0 or false, including ones already
							// set.
							AppSettings.getInstance(Login.this).setSelectedDeviceModel(deviceInfo.getInt("model"));
							AppSettings.getInstance(Login.this).setSelectedDeviceISPet(deviceInfo.getInt("isPet") == 1);
							AppSettings.getInstance(Login.this).setSelectedDeviceModel2(deviceInfo.getInt("model2"));

						} catch (Exception ex) {

							AppSettings.getInstance(Login.this).setSelectedDeviceModel(0);
							AppSettings.getInstance(Login.this).setSelectedDeviceISPet(false);
							AppSettings.getInstance(Login.this).setSelectedDeviceModel2(0);

						}
						
						try {

							// showDW is optional and falls back to 0.
							AppSettings.getInstance(Login.this).setSelectedDeviceShowDw(deviceInfo.getInt("showDW"));

						} catch (Exception ex) {

							AppSettings.getInstance(Login.this).setSelectedDeviceShowDw(0);

						}
						
						 if (deviceInfo.has("isKM") && deviceInfo.getInt("isKM") == 0)
		        				AppSettings.getInstance(Login.this).setVelocityUnit(1);
		        			else
		        				AppSettings.getInstance(Login.this).setVelocityUnit(0);
						 Intent intent = new Intent();
						 intent.setClass(Login.this, Home.class);
						 startActivity(intent);
						 finish();
					}
				} else if (tagId == REQUEST_USER_LOGIN) {

					// For a failed password login, state 2032 shows the disabled-account toast and
					// any other non-zero state shows the wrong-username toast.
					if (state==2032) {

						Toast.makeText(Login.this, R.string.user_login_disabled, Toast.LENGTH_LONG).show();

					} else {

						Toast.makeText(Login.this, R.string.wrong_username, Toast.LENGTH_LONG).show();

					}

				} else if (state==2032) {

					// The remaining branches handle failed third-party logins; only Facebook and
					// Google sessions are signed out, and an Apple session is left as it is.
					Toast.makeText(Login.this, R.string.user_login_disabled, Toast.LENGTH_LONG).show();

					// Sign out of the third-party account so another one can be chosen
					if (signType.equals("FACEBOOK")) {
						LoginManager.getInstance().logOut();
					} else if (signType.equals("GOOGLE")) {
						// A client with default options is built just for this signOut, separate
						// from googleSignInClient.
						GoogleSignIn.getClient(Login.this,
								new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
										.requestEmail().build()).signOut();
					}

				} else if (tabHost.getCurrentTab()==0) {

					// Any other third-party failure shows the wrong-username toast when the first
					// tab is current, and the wrong-plate toast otherwise.
					Toast.makeText(Login.this, R.string.wrong_username, Toast.LENGTH_LONG).show();

					// Sign out of the third-party account so another one can be chosen
					if (signType.equals("FACEBOOK")) {
						LoginManager.getInstance().logOut();
					} else if (signType.equals("GOOGLE")) {
						GoogleSignIn.getClient(Login.this,
								new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
										.requestEmail().build()).signOut();
					}

				} else {

					Toast.makeText(Login.this, R.string.wrong_plate, Toast.LENGTH_LONG).show();

				}
				
				break;
				
			case REQUEST_DEVICE:

				int deviceId;

				if (state==0) {

					// The array and the raw reply are kept in Application for later screens. The
					// selection is then reset to 0 and restored only if the saved device id
					// appears in the new list.
					JSONArray devicesArray = jObject.getJSONArray("arr");
					((Application)getApplication()).setArray(devicesArray, result);

					// Keep the previously selected device if it is still in the list
					deviceId = AppSettings.getInstance(Login.this).getSelectedDevice();
					
					AppSettings.getInstance(Login.this).setSelectedDevice(0);

					for (int index=0; index<Application.getArray().length(); index++) {

						JSONObject deviceObject = Application.getArray().getJSONObject(index);

						if (deviceId==deviceObject.getInt("id")) {

							AppSettings.getInstance(Login.this).setSelectedDevice(deviceObject.getInt("id"));
							AppSettings.getInstance(Login.this).setSelectedDeviceName(deviceObject.getString("name"));
							AppSettings.getInstance(Login.this).setCommand(deviceObject.getString("sendCommand"));

							break;

						}

					}

					// If the old device is gone, the first device in the list becomes selected. An
					// empty list leaves the selection at 0, and Main still opens.
					if (AppSettings.getInstance(Login.this).getSelectedDevice() == 0 &&
							Application.getArray().length() > 0) {

						JSONObject deviceObject = Application.getArray().getJSONObject(0);

						AppSettings.getInstance(Login.this).setSelectedDevice(deviceObject.getInt("id"));
						AppSettings.getInstance(Login.this).setSelectedDeviceName(deviceObject.getString("name"));
						AppSettings.getInstance(Login.this).setCommand(deviceObject.getString("sendCommand"));

					}

					Intent intent = new Intent();
					intent.setClass(Login.this, Main.class);

					startActivity(intent);
					finish();

				} else if (state == 2002) {

					// State 2002 opens AddDevice instead of Main and finishes this screen.
					startActivity(new Intent(Login.this, AddDevice.class));
					finish();

				} else {

					// Any other device-list state keeps the user on this screen with a failure
					// toast.
					Toast.makeText(Login.this, R.string.service_failed, Toast.LENGTH_LONG).show();

				}

				break;
			}
		}
		catch(JSONException ex) {
			
			ex.printStackTrace();
			
		}
	}

	/**
	 * Receives the Facebook activity results forwarded from onActivityResult; it is created at the
	 * start of onCreate, before the LoginButton registers with it.
	 */
	CallbackManager callbackManager;
	private FirebaseAuth firebaseAuth;
	private String TAG = "Login";
	/**
	 * Time of the last accepted login attempt, shared by onClick and loginByThirdParty for the
	 * one-second guard.
	 */
	private long lastClickTime = 0;
	/**
	 * signType, userId, token and email are written by onClick and the handle*SignIn methods. They
	 * are read when the login request is built and when onResponse handles the reply, and signType
	 * also picks the login in fetchServerInfo.
	 */
	private String signType;
	private String userId;
	private String token;
	private String email;

	GoogleSignInClient googleSignInClient;
}
