/*
 * Two-step password recovery screen. The send button posts the entered email to the ForgotCheck
 * web method; on state 1 it starts a background thread that counts 60 seconds down through
 * countdownHandler, which greys out and relabels that button until it is restored. The reset
 * button checks email, check number and new password on the device, then posts them to the Forgot
 * web method and closes the screen when the reply's state is 1. Both requests use WebServiceClient
 * with an anonymous listener that parses a JSON reply keyed on "state". The ForgotCheck callback
 * and onDestroy share countdownThread, and both interrupt it.
 */
package com.fw.gps.lhyk.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword extends BaseActivity implements View.OnClickListener {
    private EditText checkNumberField;
    private EditText confirmPasswordField;
    private EditText emailField;
    /**
     * Holds the current countdown. It is interrupted before being replaced on each successful
     * ForgotCheck reply, so an earlier countdown ends at its next sleep instead of running
     * alongside the new one.
     */
    private Thread countdownThread = null;
    private EditText passwordField;
    private Button resetButton;
    private Button sendButton;
    private CheckBox passwordVisibleBox;
    private CheckBox confirmPasswordVisibleBox;

    /**
     * Turns a message's what code into the send button's state. Any code other than 0 and -1 shows
     * that number with the seconds suffix and disables the greyed button. 0 (countdown finished)
     * and -1 (an unlisted reply state) relabel the button and re-enable it with the green
     * background. For example, what = 42 shows "42" followed by the R.string.second text.
     */
    private Handler countdownHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                default:
                    ResetPassword.this.sendButton.setText(String.valueOf(msg.what)
                            + ResetPassword.this.getResources().getString(R.string.second)
                    );
                    ResetPassword.this.sendButton.setTextColor(Color.rgb(155, 155, 155));
                    ResetPassword.this.sendButton.setBackgroundResource(R.drawable.gray_button);
                    ResetPassword.this.sendButton.setEnabled(false);
                    break;
                case 0:
                case -1:
                    ResetPassword.this.sendButton.setText(R.string.get_password);
                    ResetPassword.this.sendButton.setBackgroundResource(R.drawable.green_button);
                    ResetPassword.this.sendButton.setEnabled(true);
            }
        }
    };

    /**
     * Dispatches on the clicked view id. Back and the hidden refresh control both close the
     * screen, btn1 requests a check number by email, and btn2 submits the reset.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.refresh) {
            finish();
        } else if (id == R.id.btn1) {
            // A blank email stops here, so no request is sent. The text is not trimmed, so an
            // entry of only spaces passes this check.
            if (emailField.getText().toString().length() == 0) {
                Toast.makeText(this, R.string.register_prompt_email, Toast.LENGTH_LONG).show();
                return;
            }
            WebServiceClient.ResponseListener listener = new WebServiceClient.ResponseListener() {
                public void onResponse(String methodName, int requestCode, String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // An unlisted state falls to default, which posts -1 so the send button is
                        // re-enabled. The listed negative states only show a toast and leave the
                        // button untouched.
                        switch (jsonObject.getInt("state")) {
                            default:
                                ResetPassword.this.countdownHandler.sendEmptyMessage(-1);
                                return;
                            case 1:
                                // Stops any previous countdown before starting a fresh one, so a
                                // repeated success restarts the 60-second wait.
                                if (ResetPassword.this.countdownThread != null) {
                                    ResetPassword.this.countdownThread.interrupt();
                                }
                                ResetPassword.this.countdownThread = new Thread(new Runnable() {
                                    public void run() {
                                        // Counts from 60. Each pass posts i - 1 and then sleeps
                                        // one second, so the button shows 59, 58 and so on until 0
                                        // is posted, which restores it about 60 seconds after the
                                        // reply.
                                        int i = 60;
                                        while (true) {
                                            if (i > 0) {
                                                int j = i - 1;
                                                try {
                                                    ResetPassword.this.countdownHandler.sendEmptyMessage(j);
                                                    Thread.sleep(1000L);
                                                    i = j;
                                                    continue;
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            return;
                                        }
                                    }
                                });
                                ResetPassword.this.countdownThread.start();
                                Toast.makeText(ResetPassword.this, R.string.message_password_sent, Toast.LENGTH_LONG).show();
                                break;
                            case -1:
                                Toast.makeText(ResetPassword.this, R.string.register_prompt_email, Toast.LENGTH_LONG).show();
                                break;
                            case -2:
                                Toast.makeText(ResetPassword.this, R.string.password_error, Toast.LENGTH_LONG).show();
                                break;
                            case -3:
                                Toast.makeText(ResetPassword.this, R.string.message_failed, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            WebServiceClient client = new WebServiceClient(this, 0, true, "ForgotCheck");
            // ForgotCheck receives only the email, exactly as typed and untrimmed.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("Email", emailField.getText().toString());
            client.addListener(listener);
            client.requestWithCallback(params);
        } else if (id == R.id.btn2) {
            // The checks run in a fixed order: email, check number, empty password, trimmed length
            // under 6, a blocked value outside debuggable builds, then a confirmation mismatch.
            // The first failure shows its toast and returns.
            if (emailField.getText().toString().length() == 0) {
                Toast.makeText(this, R.string.register_prompt_email, Toast.LENGTH_LONG).show();
                return;
            }
            if (checkNumberField.getText().toString().length() == 0) {
                Toast.makeText(this, R.string.prompt_check_number, Toast.LENGTH_LONG).show();
                return;
            }
            if (passwordField.getText().toString().length() == 0) {
                Toast.makeText(this, R.string.login_password_prompt, Toast.LENGTH_LONG).show();
                return;
            }
            // Length is measured after trimming, so "  12345  " counts as 5 and is rejected. The
            // untrimmed text is what gets compared and sent.
            if (passwordField.getText().toString().trim().length() < 6) {
                Toast.makeText(this, R.string.password_length_prompt, Toast.LENGTH_SHORT).show();
                return;
            }
            // When Application.isDebuggable is true, the listed values are not blocked and can be
            // submitted.
            if (!Application.isDebuggable) {
                if (passwordField.getText().toString().trim().equals("123")
                        || passwordField.getText().toString().trim().equals("111")
                        || passwordField.getText().toString().trim().equals("888888")
                        || passwordField.getText().toString().trim().equals("666666")
                        || passwordField.getText().toString().trim().equals("123123")
                        || passwordField.getText().toString().trim().equals("123456")
                        ) {
                    Toast.makeText(this, getResources().getString(R.string.wrong_password), Toast.LENGTH_LONG)
                            .show();
                    return;
                }
            }
            // This comparison uses the untrimmed text, so a trailing space in only one of the two
            // fields counts as a mismatch.
            if (!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
                Toast.makeText(this, R.string.password_confirm_error, Toast.LENGTH_LONG).show();
                return;
            }
            WebServiceClient.ResponseListener listener = new WebServiceClient.ResponseListener() {
                public void onResponse(String methodName, int requestCode, String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only state 1 closes the screen. The other listed states keep it open for
                        // another try, and an unlisted state shows no toast at all.
                        switch (jsonObject.getInt("state")) {
                            case 1:
                                Toast.makeText(ResetPassword.this, R.string.register_successful, Toast.LENGTH_LONG)
                                        .show();
                                ResetPassword.this.finish();
                                break;
                            case -1:
                                Toast.makeText(ResetPassword.this, R.string.reset_email_error, Toast.LENGTH_LONG).show();
                                break;
                            case -2:
                                Toast.makeText(ResetPassword.this, R.string.password_error, Toast.LENGTH_LONG).show();
                                break;
                            case -3:
                                Toast.makeText(ResetPassword.this, R.string.incorrect_check_number, Toast.LENGTH_LONG)
                                        .show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            WebServiceClient client = new WebServiceClient(this, 0, true, "Forgot");

            // Forgot receives the email, check number and password untrimmed, under these exact
            // key spellings.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("Email", emailField.getText().toString());
            params.put("checkNumber", checkNumberField.getText().toString());
            params.put("passWord", passwordField.getText().toString());
            client.addListener(listener);
            client.requestWithCallback(params);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reset_password);
        emailField = ((EditText) findViewById(R.id.email));
        checkNumberField = ((EditText) findViewById(R.id.check_number));
        passwordField = ((EditText) findViewById(R.id.password));
        passwordVisibleBox = ((CheckBox) findViewById(R.id.password_visible_box));
        confirmPasswordField = ((EditText) findViewById(R.id.confirm_password));
        confirmPasswordVisibleBox = ((CheckBox) findViewById(R.id.password_visible_box0));
        passwordField.setTypeface(Typeface.DEFAULT);
        confirmPasswordField.setTypeface(Typeface.DEFAULT);
        // btn2 is the reset button and btn1 is the send button; onClick switches on these same
        // ids.
        resetButton = ((Button) findViewById(R.id.btn2));
        sendButton = ((Button) findViewById(R.id.btn1));
        resetButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.refresh).setOnClickListener(this);
        // Refresh stays clickable in code but is hidden, and it keeps its space in the layout.
        findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
        passwordVisibleBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                // A checked box shows the password as plain text, and an unchecked box masks it
                // again.
                if (isCheck) {
                    passwordField
                            .setTransformationMethod(HideReturnsTransformationMethod
                                    .getInstance());
                } else {
                    passwordField
                            .setTransformationMethod(PasswordTransformationMethod
                                    .getInstance());
                }
            }
        });

        // The same toggle for the confirmation field, driven by its own check box so each field
        // can be revealed on its own.
        this.confirmPasswordVisibleBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(
                            CompoundButton buttonView,
                            boolean isChecked) {
                        if (isChecked) {
                            confirmPasswordField
                                    .setTransformationMethod(HideReturnsTransformationMethod
                                            .getInstance());

                        } else {
                            confirmPasswordField
                                    .setTransformationMethod(PasswordTransformationMethod
                                            .getInstance());
                        }
                    }
                });
    }

    protected void onDestroy() {
        super.onDestroy();
        // ends a running countdown, whose sleep then throws and the thread returns
        if (this.countdownThread != null) {
            this.countdownThread.interrupt();
        }
    }
}
