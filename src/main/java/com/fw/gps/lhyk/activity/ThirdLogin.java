/*
 * Lets a signed-in app user attach one Apple, Google or Facebook login to their account, or detach
 * it, through the server commands "BindUserLogin", "DelUserBindInfo" and "GetUserBindInfo". On
 * creation it asks the server which provider is bound. The three boolean flags record the answer,
 * and updateLoginButtons turns them into the enabled state, background and label of each button.
 * Each bind starts in the provider's own sign-in flow: Facebook through the LoginButton callback,
 * Google through onActivityResult, and Apple through a Firebase provider task. The flow's result
 * is posted to the server, and the reply sets the flags again. onResume picks up Apple and Google
 * sign-ins that complete while the activity is away, but only once a bind dialog has set
 * pendingSignIn.
 */
package com.fw.gps.lhyk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.OAuthProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdLogin extends BaseActivity {
    private String logTag = "Login";
    /**
     * Tags the Google sign-in activity launch so that onActivityResult can tell its result apart
     * from Facebook's.
     */
    private static int googleSignInRequestCode = 100;
    Button appleButton, googleButton, facebookButton;
    /**
     * Created in onCreate before any login can start, so it is set by the time onActivityResult
     * hands it a result.
     */
    CallbackManager callbackManager;
    GoogleSignInClient googleSignInClient;
    /**
     * Set in onResume, which always runs before the user can tap the Apple button that uses it.
     */
    private FirebaseAuth firebaseAuth;
    /**
     * Each successful bind sets one flag and clears the other two, so normally at most one is
     * true; a successful unbind clears only its own flag.
     */
    boolean appleBound, googleBound, facebookBound;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with googleSignInRequestCode go to the Google handler; every other result,
        // including the Facebook login screen's, goes to callbackManager, which calls back the
        // FacebookCallback registered in onCreate.
        super.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent()
        if (requestCode == googleSignInRequestCode) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        } else
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; then no bind
            // request is sent and only the status code is logged.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // The ID token is passed to the backend
            bindGoogleUser(account);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(logTag, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Sends the Firebase user's uid and email with SignType APPLE; the map is final because the
     * token listener below adds Token later, just before sending.
     */
    private void bindAppleUser(final AuthResult result) {
        final FirebaseUser user = result.getUser();
        final WebServiceClient webRequest = new WebServiceClient(ThirdLogin.this, 12, (String) getResources().getText(R.string.binding_wait), "BindUserLogin");
        final HashMap<String, String> map = new HashMap<String, String>();
        // UserID is the app account the provider login is attached to; every request in this
        // activity sends it.
        map.put("UserID", String.valueOf(AppSettings.getInstance(ThirdLogin.this).getUserId()));
        map.put("ID", user.getUid());
        map.put("Email", user.getEmail());
        map.put("SignType", "APPLE");
        map.put("LoginAPP", AppSettings.appName);
        webRequest.addListener(new WebServiceClient.ResponseListener() {
            @Override
            public void onResponse(String command, int type, String rep) {
                try {
                    JSONObject jsonObject = new JSONObject(rep);
                    int state = jsonObject.getInt("state");
                    // Success marks only Apple as bound and refreshes the buttons; state 2030
                    // shows the refused message and any other state the failed one, both leaving
                    // flags and buttons as they were.
                    if (state == 0) {
                        facebookBound = false;
                        appleBound = true;
                        googleBound = false;
                        updateLoginButtons();
                        AppSettings.getInstance(ThirdLogin.this).setLoginFrom2("APPLE");
                        Toast.makeText(ThirdLogin.this, R.string.bind_success, Toast.LENGTH_SHORT).show();
                    } else if (state == 2030) {
                        Toast.makeText(ThirdLogin.this, R.string.bind_refused, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ThirdLogin.this, R.string.bind_failed, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e1) {
                    // A reply that is not JSON or has no "state" field is only logged; the user
                    // sees no message.
                    e1.printStackTrace();
                }
            }
        });
        // getIdToken(true) forces a fresh token, and the bind request is sent only inside the
        // success listener, so if the token cannot be fetched no request is made.
        user.getIdToken(true)
                .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                    public void onSuccess(GetTokenResult result) {
                        String idToken = result.getToken();
                        map.put("Token", idToken);
                        webRequest.requestWithCallback(map);
                    }
                });
    }

    /**
     * Sends the Google account id, email and ID token with SignType GOOGLE; the ID token is
     * present because googleSignInClient is built with requestIdToken in onCreate.
     */
    private void bindGoogleUser(GoogleSignInAccount account) {
        final WebServiceClient webRequest = new WebServiceClient(ThirdLogin.this, 11, (String) getResources().getText(R.string.binding_wait), "BindUserLogin");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("UserID", String.valueOf(AppSettings.getInstance(ThirdLogin.this).getUserId()));
        map.put("ID", account.getId());
        map.put("Email", account.getEmail());
        map.put("Token", account.getIdToken());
        map.put("SignType", "GOOGLE");
        map.put("LoginAPP", AppSettings.appName);
        webRequest.addListener(new WebServiceClient.ResponseListener() {
            @Override
            public void onResponse(String command, int type, String rep) {
                try {
                    JSONObject jsonObject = new JSONObject(rep);
                    int state = jsonObject.getInt("state");
                    // Success sets googleBound alone and stores GOOGLE as the login source before
                    // the buttons are redrawn.
                    if (state == 0) {
                        facebookBound = false;
                        appleBound = false;
                        googleBound = true;
                        AppSettings.getInstance(ThirdLogin.this).setLoginFrom2("GOOGLE");
                        ThirdLogin.this.updateLoginButtons();
                        Toast.makeText(ThirdLogin.this, R.string.bind_success, Toast.LENGTH_SHORT).show();
                    } else if (state == 2030) {
                        // On refusal the Google account is signed out, so getLastSignedInAccount
                        // in a later onResume returns null and that account is not sent again; the
                        // next bind shows the account chooser afresh.
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .build();
                        GoogleSignInClient signInClient = GoogleSignIn.getClient(ThirdLogin.this, gso);
                        signInClient.signOut();
                        Toast.makeText(ThirdLogin.this, R.string.bind_refused, Toast.LENGTH_SHORT).show();
                    } else {
                        // Any other non-zero state also signs the account out, just as refusal
                        // does, but shows the failed message.
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .build();
                        GoogleSignInClient signInClient = GoogleSignIn.getClient(ThirdLogin.this, gso);
                        signInClient.signOut();
                        Toast.makeText(ThirdLogin.this, R.string.bind_failed, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
        webRequest.requestWithCallback(map);
    }

    /**
     * Builds the Facebook bind from the access token's user id and token plus the email from the
     * Graph "me" reply in jsonObject.
     */
    private void bindFacebookUser(LoginResult loginResult, JSONObject jsonObject) {

        final WebServiceClient webRequest = new WebServiceClient(ThirdLogin.this, 10, (String) getResources().getText(R.string.binding_wait), "BindUserLogin");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("UserID", String.valueOf(AppSettings.getInstance(ThirdLogin.this).getUserId()));
        map.put("ID", loginResult.getAccessToken().getUserId());
        // If the Graph reply has no email field, for instance because the user declined the email
        // permission, Email is sent as an empty string; if reading it throws, the key is left out.
        if (jsonObject.has("email")) {
            try {
                map.put("Email", jsonObject.getString("email"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else
            map.put("Email", "");
        map.put("Token", loginResult.getAccessToken().getToken());
        map.put("SignType", "FACEBOOK");
        map.put("LoginAPP", AppSettings.appName);

        webRequest.addListener(new WebServiceClient.ResponseListener() {
            @Override
            public void onResponse(String command, int type, String rep) {
                try {
                    JSONObject jsonObject = new JSONObject(rep);
                    int state = jsonObject.getInt("state");
                    // Success sets facebookBound alone and stores FACEBOOK as the login source.
                    if (state == 0) {
                        facebookBound = true;
                        appleBound = false;
                        googleBound = false;
                        updateLoginButtons();
                        AppSettings.getInstance(ThirdLogin.this).setLoginFrom2("FACEBOOK");
                        Toast.makeText(ThirdLogin.this, R.string.bind_success, Toast.LENGTH_SHORT).show();
                    } else if (state == 2030) {
                        // Logging out on refusal or failure leaves the Facebook LoginButton in its
                        // logged-out state, so the next performClick starts a new login.
                        LoginManager.getInstance().logOut();
                        Toast.makeText(ThirdLogin.this, R.string.bind_refused, Toast.LENGTH_SHORT).show();
                    } else {
                        LoginManager.getInstance().logOut();
                        Toast.makeText(ThirdLogin.this, R.string.bind_failed, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });

        webRequest.requestWithCallback(map);
    }

    /**
     * "GetUserBindInfo" returns one string per provider, and a non-empty string means that
     * provider is bound. Google wins over Apple, and Apple over Facebook.
     * If every string is empty, the flags keep their current values.
     */
    private void loadUserBindInfo() {
        // Runs once, from onCreate; its reply sets the first button state the user sees.
        final WebServiceClient webRequest = new WebServiceClient(ThirdLogin.this, 0, true, "GetUserBindInfo");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("UserID", String.valueOf(AppSettings.getInstance(ThirdLogin.this).getUserId()));

        webRequest.addListener(new WebServiceClient.ResponseListener() {
            @Override
            public void onResponse(String command, int type, String rep) {
                try {
                    JSONObject jsonObject = new JSONObject(rep);
                    // getString throws if a key is missing, which skips updateLoginButtons.
                    // Example: google "", apple "x", facebook "y" gives appleBound true and the
                    // other two false, so the Facebook value is ignored.
                    if (jsonObject.getString("google").length() > 0) {
                        googleBound = true;
                        appleBound = false;
                        facebookBound = false;
                    } else if (jsonObject.getString("apple").length() > 0) {
                        appleBound = true;
                        facebookBound = false;
                        googleBound = false;
                    } else if (jsonObject.getString("facebook").length() > 0) {
                        facebookBound = true;
                        appleBound = false;
                        googleBound = false;
                    } else {
                        // facebook logout
                        LoginManager.getInstance().logOut();
                        // With no provider bound on the server, both the Facebook and the Google
                        // sessions are cleared, so a later bind starts a fresh sign-in instead of
                        // reusing a stale account.
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .build();
                        GoogleSignInClient signInClient = GoogleSignIn.getClient(ThirdLogin.this, gso);
                        signInClient.signOut();
                    }
                    // Redraws after every branch; in the all-empty branch it uses whatever the
                    // flags already held.
                    updateLoginButtons();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
        webRequest.requestWithCallback(map);
    }

    /**
     * Checks Google, then Apple, then Facebook, and the first true flag wins. The bound button
     * stays enabled with the unbind label so the user can detach it; the other two are disabled,
     * so only one provider can be bound at a time.
     */
    private void updateLoginButtons() {
        // Example: googleBound true and appleBound true take this branch, and only the Google
        // button is usable.
        if (googleBound) {
            appleButton.setEnabled(false);
            googleButton.setEnabled(true);
            facebookButton.setEnabled(false);
            googleButton.setBackgroundResource(R.mipmap.bind_btn_bound);
            appleButton.setBackgroundResource(R.mipmap.bind_btn_disabled);
            facebookButton.setBackgroundResource(R.mipmap.bind_btn_disabled);
            googleButton.setText(R.string.bind_button_unbind);
            appleButton.setText(R.string.bind_button_bind);
            facebookButton.setText(R.string.bind_button_bind);
        } else if (appleBound) {
            appleButton.setEnabled(true);
            googleButton.setEnabled(false);
            facebookButton.setEnabled(false);
            googleButton.setBackgroundResource(R.mipmap.bind_btn_disabled);
            appleButton.setBackgroundResource(R.mipmap.bind_btn_bound);
            facebookButton.setBackgroundResource(R.mipmap.bind_btn_disabled);
            googleButton.setText(R.string.bind_button_bind);
            appleButton.setText(R.string.bind_button_unbind);
            facebookButton.setText(R.string.bind_button_bind);
        } else if (facebookBound) {
            appleButton.setEnabled(false);
            googleButton.setEnabled(false);
            facebookButton.setEnabled(true);
            googleButton.setBackgroundResource(R.mipmap.bind_btn_disabled);
            appleButton.setBackgroundResource(R.mipmap.bind_btn_disabled);
            facebookButton.setBackgroundResource(R.mipmap.bind_btn_bound);
            googleButton.setText(R.string.bind_button_bind);
            appleButton.setText(R.string.bind_button_bind);
            facebookButton.setText(R.string.bind_button_unbind);
        } else {
            // When nothing is bound, all three buttons are enabled with the normal background and
            // the bind label.
            appleButton.setEnabled(true);
            googleButton.setEnabled(true);
            facebookButton.setEnabled(true);
            googleButton.setBackgroundResource(R.mipmap.bind_btn_normal);
            appleButton.setBackgroundResource(R.mipmap.bind_btn_normal);
            facebookButton.setBackgroundResource(R.mipmap.bind_btn_normal);
            googleButton.setText(R.string.bind_button_bind);
            appleButton.setText(R.string.bind_button_bind);
            facebookButton.setText(R.string.bind_button_bind);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.third_login);
        findViewById(R.id.third_bind_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The buttons are looked up before loadUserBindInfo runs, because its reply handler calls
        // updateLoginButtons, which uses all three.
        appleButton = (Button) findViewById(R.id.third_bind_appleButton);
        googleButton = (Button) findViewById(R.id.third_bind_googleButton);
        facebookButton = (Button) findViewById(R.id.third_bind_facebookButton);

        // facebook
        callbackManager = CallbackManager.Factory.create();
        // The user does not start the Facebook login by tapping this LoginButton; facebookButton's
        // confirm dialog triggers it with performClick.
        final LoginButton loginButton = (LoginButton) findViewById(R.id.button_three_bind_facebook);
        // Asks for the email permission so the Graph request below can return the email field.
        loginButton.setReadPermissions(Arrays.asList("email"));

        // Callback registration
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // After login, fetches only the "email" field of the user's profile
                // asynchronously; bindFacebookUser runs only when that request completes.
                final GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                        bindFacebookUser(loginResult, jsonObject);
                    }
                });

                Bundle parameters = new Bundle();
                parameters.putString("fields", "email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // Cancelling the login or an error in it leaves the flags and buttons as they were,
            // and the user sees no message.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });

        // Called before the click listeners are attached, but the reply arrives asynchronously, so
        // the buttons already exist when it is applied.
        loadUserBindInfo();
        // Click facebook
        facebookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An unbound Facebook gets a bind confirmation; a bound one gets an unbind
                // confirmation that sends DelUserBindInfo.
                if (!facebookBound) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ThirdLogin.this);
                    builder.setMessage(R.string.bind_facebook_alert);
                    builder.setTitle(R.string.bind_facebook_title);

                    builder.setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Starts the Facebook login. Its result comes back through
                                    // onActivityResult, then callbackManager, then the onSuccess
                                    // callback above.
                                    loginButton.performClick();
                                }
                            });

                    builder.setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ThirdLogin.this);
                    builder.setMessage(R.string.unbind_facebook_alert);
                    builder.setTitle(R.string.unbind_facebook_title);

                    builder.setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Detaches the Facebook login on the server; only UserID and
                                    // SignType are sent.
                                    final WebServiceClient webRequest = new WebServiceClient(ThirdLogin.this, 10, true, "DelUserBindInfo");
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("UserID", String.valueOf(AppSettings.getInstance(ThirdLogin.this).getUserId()));
                                    map.put("SignType", "FACEBOOK");

                                    webRequest.addListener(new WebServiceClient.ResponseListener() {
                                        @Override
                                        public void onResponse(String command, int type, String rep) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(rep);
                                                int state = jsonObject.getInt("state");
                                                // Success clears only facebookBound and logs out of
                                                // Facebook; failure logs out too but keeps the flag
                                                // and buttons as they were.
                                                if (state == 0) {
                                                    facebookBound = false;
                                                    LoginManager.getInstance().logOut();
                                                    ThirdLogin.this.updateLoginButtons();
                                                    Toast.makeText(ThirdLogin.this, R.string.unbind_success, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    LoginManager.getInstance().logOut();
                                                    Toast.makeText(ThirdLogin.this, R.string.unbind_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    });
                                    webRequest.requestWithCallback(map);
                                }
                            });

                    builder.setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        });

        appleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!appleBound) {
                    // Set as soon as the dialog opens, even if the user then cancels, so the next
                    // onResume still checks for pending Apple and Google sign-ins.
                    pendingSignIn = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ThirdLogin.this);
                    builder.setMessage(R.string.bind_apple_alert);
                    builder.setTitle(R.string.bind_apple_title);
                    builder.setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Requests the email and name scopes from the apple.com
                                    // provider through Firebase.
                                    OAuthProvider.Builder builder = OAuthProvider.newBuilder("apple.com");
                                    builder.setScopes(new ArrayList<String>() {
                                        {
                                            add("email");
                                            add("name");
                                        }
                                    });
                                    // Firebase runs the provider sign-in in its own activity; on
                                    // success the Firebase user is bound through bindAppleUser,
                                    // and failure is only logged.
                                    firebaseAuth
                                            .startActivityForSignInWithProvider(/* activity= */ ThirdLogin.this, builder.build())
                                            .addOnSuccessListener(
                                                    new OnSuccessListener<AuthResult>() {
                                                        public void onSuccess(final AuthResult result) {
                                                            // Sign-in successful!
                                                            Log.d(logTag, "activitySignIn:onSuccess:" + result.getUser());
                                                            bindAppleUser(result);
                                                        }
                                                    })
                                            .addOnFailureListener(new OnFailureListener() {
                                                public void onFailure(Exception e) {
                                                    Log.w(logTag, "activitySignIn:onFailure", e);
                                                }
                                            });
                                }
                            });

                    builder.setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ThirdLogin.this);
                    builder.setMessage(R.string.unbind_apple_alert);
                    builder.setTitle(R.string.unbind_apple_title);

                    builder.setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Detaches the Apple login on the server with SignType APPLE.
                                    final WebServiceClient webRequest = new WebServiceClient(ThirdLogin.this, 10, true, "DelUserBindInfo");
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("UserID", String.valueOf(AppSettings.getInstance(ThirdLogin.this).getUserId()));
                                    map.put("SignType", "APPLE");

                                    webRequest.addListener(new WebServiceClient.ResponseListener() {
                                        @Override
                                        public void onResponse(String command, int type, String rep) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(rep);
                                                int state = jsonObject.getInt("state");
                                                if (state == 0) {
                                                    // Success clears only appleBound; there is no
                                                    // Firebase sign-out here.
                                                    appleBound = false;
                                                    ThirdLogin.this.updateLoginButtons();
                                                    Toast.makeText(ThirdLogin.this, R.string.unbind_success, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    LoginManager.getInstance().logOut();
                                                    Toast.makeText(ThirdLogin.this, R.string.unbind_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    });
                                    webRequest.requestWithCallback(map);
                                }
                            });

                    builder.setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        });
        // Configure Google Sign In
        googleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail().requestId()
                        .requestIdToken(getString(R.string.google_server_client_id))
                        .build());
        // The client built above requests the email, the id and an ID token for the server client
        // id; bindGoogleUser sends that token as Token.
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!googleBound) {
                    // Set for the same reason as in the Apple handler, so onResume also looks at
                    // the last signed-in Google account.
                    pendingSignIn = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ThirdLogin.this);
                    builder.setMessage(R.string.bind_google_alert);
                    builder.setTitle(R.string.bind_google_title);
                    builder.setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The sign-in activity's result arrives in onActivityResult
                                    // under googleSignInRequestCode and is handled by
                                    // handleGoogleSignInResult.
                                    Intent signInIntent = googleSignInClient.getSignInIntent();
                                    startActivityForResult(signInIntent, googleSignInRequestCode);
                                }
                            });

                    builder.setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ThirdLogin.this);
                    builder.setMessage(R.string.unbind_google_alert);
                    builder.setTitle(R.string.unbind_google_title);

                    builder.setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Detaches the Google login on the server with SignType
                                    // GOOGLE.
                                    final WebServiceClient webRequest = new WebServiceClient(ThirdLogin.this, 10, true, "DelUserBindInfo");
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("UserID", String.valueOf(AppSettings.getInstance(ThirdLogin.this).getUserId()));
                                    map.put("SignType", "GOOGLE");

                                    webRequest.addListener(new WebServiceClient.ResponseListener() {
                                        @Override
                                        public void onResponse(String command, int type, String rep) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(rep);
                                                int state = jsonObject.getInt("state");
                                                if (state == 0) {
                                                    // Success clears only googleBound. Either way the
                                                    // Google account is signed out.
                                                    googleBound = false;
                                                    googleSignInClient.signOut();
                                                    ThirdLogin.this.updateLoginButtons();
                                                    Toast.makeText(ThirdLogin.this, R.string.unbind_success, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    // On failure the flag and buttons are left
                                                    // unchanged, but the Google session is still cleared
                                                    // through a client built with default options.
                                                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                                            .requestEmail()
                                                            .build();
                                                    GoogleSignInClient signInClient = GoogleSignIn.getClient(ThirdLogin.this, gso);
                                                    signInClient.signOut();
                                                    Toast.makeText(ThirdLogin.this, R.string.unbind_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    });
                                    webRequest.requestWithCallback(map);
                                }
                            });

                    builder.setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        });
    }

    /**
     * True from the moment an Apple or Google bind dialog opens until the next onResume has
     * checked for finished sign-ins.
     */
    private boolean pendingSignIn = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched on each resume; onResume runs after onCreate and before any click, so the Apple
        // handler never sees it null.
        firebaseAuth = FirebaseAuth.getInstance();
        // The pending-result checks run only once a bind dialog has been opened, not on every
        // return to this screen.
        if (pendingSignIn) {
            // Non-null only while a provider sign-in started through Firebase is still in flight,
            // for example when this activity was recreated during the Apple flow.
            Task<AuthResult> pendingResultTask = firebaseAuth.getPendingAuthResult();
            if (pendingResultTask != null) {
                // There's something already here! Finish the sign-in for your user.
                pendingResultTask
                        .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                            public void onSuccess(final AuthResult result) {
                                // Sign-in successful!
                                Log.d(logTag, "checkPending:onSuccess:" + result);
                                bindAppleUser(result);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            public void onFailure(Exception e) {
                                Log.w(logTag, "checkPending:onFailure", e);
                            }
                        });
            } else {
                Log.d(logTag, "pending: null");
            }
            // Any Google account still signed in is bound as well, using the ID token stored on
            // that account.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ThirdLogin.this);
            if (account != null) {
                bindGoogleUser(account);
            }
            // Cleared so that later resumes do not repeat the checks until another bind dialog is
            // opened.
            pendingSignIn = false;
        }
    }
}
