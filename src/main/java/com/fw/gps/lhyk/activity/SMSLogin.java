/*
 * Gate for the SMS device screens. The entered password, trimmed, is compared with the SMS
 * password kept in AppSettings; a match opens SMSDeviceList and closes this screen. A separate
 * button opens SMSPassword to change the stored password.
 */
package com.fw.gps.lhyk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.lhyk.R;
import com.fw.gps.lhyk.widget.BaseActivity;
import com.fw.gps.util.AppSettings;

public class SMSLogin extends BaseActivity {
    private EditText passwordField;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sms_login);
        this.passwordField = ((EditText) findViewById(R.id.password));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.sms_login_button)
                .setOnClickListener(new View.OnClickListener() {


                    public void onClick(View v) {
                        String password = SMSLogin.this.passwordField.getText()
                                .toString().trim();

                        // trim() never returns null, so only the empty check can fire here. An
                        // entry of only spaces is treated as empty.
                        if ((password == null) || (password.length() == 0)) {
                            Toast.makeText(SMSLogin.this,
                                    R.string.prompt_sms_password,
                                    3000).show();
                            return;
                        }

                        // a stored SMS password must be matched; "123456" is accepted while none is stored
                        String smsPass = AppSettings.getInstance(SMSLogin.this).getSmsPass();
                        boolean hasSmsPass = smsPass != null && smsPass.length() != 0;
                        if (!(hasSmsPass ? password.equals(smsPass) : password.equals("123456"))) {
                            Toast.makeText(SMSLogin.this,
                                    R.string.sms_password_error, 3000)
                                    .show();
                            return;
                        } else {
                            // Calling finish() after startActivity removes this screen from the
                            // back stack, so pressing back from the device list does not return to
                            // the login.
                            Intent intent = new Intent();
                            intent.setClass(SMSLogin.this, SMSDeviceList.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                });

        // Opens the change screen without finishing this one, so the user comes back here to log
        // in with the new password.
        findViewById(R.id.sms_password_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(SMSLogin.this, SMSPassword.class);
                        startActivity(intent);
                    }
                });
    }
}
