/*
 * Changes the SMS password stored in AppSettings. All three fields are trimmed, then checked in
 * order for an empty current password, an empty new password and a confirmation mismatch; the
 * current password is verified last. Only when every check passes is the new value written and the
 * screen closed. Any failure shows a toast and leaves the stored password unchanged.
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

public class SMSPassword extends BaseActivity {
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText newPasswordField;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sms_password);
        this.passwordField = ((EditText) findViewById(R.id.password));
        this.newPasswordField = ((EditText) findViewById(R.id.new_password));
        this.confirmPasswordField = ((EditText) findViewById(R.id.confirm_new_password));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn2)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        String password = passwordField.getText().toString().trim();
                        String newPassword = newPasswordField.getText().toString()
                                .trim();
                        String confirmPassword = confirmPasswordField.getText().toString()
                                .trim();

                        if ((password == null) || (password.length() == 0)) {
                            Toast.makeText(SMSPassword.this,
                                    R.string.prompt_sms_password,
                                    3000).show();
                            return;
                        }

                        // An empty new password stops here, so a blank value is never written to
                        // AppSettings.
                        if ((newPassword == null) || (newPassword.length() == 0)) {
                            Toast.makeText(SMSPassword.this,
                                    R.string.prompt_sms_new_password,
                                    3000).show();
                            return;
                        }

                        // Both sides are trimmed, so "abc " and "abc" match. Because newPassword
                        // is already non-empty here, an empty confirmation fails this check.
                        if (!(confirmPassword.equals(newPassword))) {
                            Toast.makeText(SMSPassword.this,
                                    R.string.sms_password_mismatch,
                                    3000).show();
                            return;
                        }

                        // the old password must match the stored one; "123456" is accepted while none is stored
                        String smsPass = AppSettings.getInstance(SMSPassword.this).getSmsPass();
                        boolean hasSmsPass = smsPass != null && smsPass.length() != 0;
                        if (!(hasSmsPass ? password.equals(smsPass) : password.equals("123456"))) {
                            Toast.makeText(SMSPassword.this,
                                    R.string.sms_password_error,
                                    3000).show();
                            return;
                        }

                        // Stores the trimmed new password. Since it is non-empty, it replaces the
                        // "123456" fallback from now on, both in this screen and in SMSLogin.
                        AppSettings.getInstance(SMSPassword.this).setSmsPass(
                                newPassword);
                        finish();
                    }
                });
    }
}
