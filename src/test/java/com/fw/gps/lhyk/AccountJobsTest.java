/*
 * Robolectric tests that drive the account screens through their views and then check the result
 * both on screen and by asking the server directly through call. Each flow types into EditTexts
 * and clicks, then waits with waitFor for the background reply to show as a toast or a finishing
 * activity. It then confirms the change on the server, usually with a LoginByAndroid state of 0.
 * Check numbers are read back from server.lastMail as the first six-digit run. The Google test
 * builds the account picker from the intent ThirdLogin started and hands its result back by hand.
 */
package com.fw.gps.lhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.fw.gps.lhyk.activity.AddDevice;
import com.fw.gps.lhyk.activity.Password;
import com.fw.gps.lhyk.activity.Reg;
import com.fw.gps.lhyk.activity.ResetPassword;
import com.fw.gps.lhyk.activity.SMSDeviceList;
import com.fw.gps.lhyk.activity.SMSLogin;
import com.fw.gps.lhyk.activity.SMSPassword;
import com.fw.gps.lhyk.activity.ThirdLogin;
import com.fw.gps.lhyk.activity.Tips;
import com.fw.gps.util.AppSettings;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.signin.StandInAccountActivity;

/** Register and reset password (from a fresh app, on its default https server path), SMS gate and password, change password, bind and unbind. */
public class AccountJobsTest extends AppTest {

    /**
     * Sets the text of the view with that id; the cast fails if it is not an EditText.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Latest toast text, the way these screens report each step.
     */
    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Expected texts come from the app's resources, so assertions follow whatever the strings
     * hold.
     */
    String text(int id) {
        return context().getString(id);
    }

    @Test
    public void registerThenAddFirstDevice() throws Exception {
        Reg reg = Robolectric.buildActivity(Reg.class).setup().get();
        // With no address typed, the check button must answer with the input-email toast.
        reg.findViewById(R.id.check_btn).performClick();
        assertEquals(text(R.string.app_input_email), toast());
        type(reg, R.id.account, "carol@example.com");
        reg.findViewById(R.id.check_btn).performClick();
        // The code request replies in the background, so the toast is waited for, not asserted at
        // once.
        waitFor(() -> text(R.string.app_code_send).equals(toast()));
        // The mailed check number is the first run of six digits in the last mail to that address;
        // the test fails if there is none.
        Matcher m = Pattern.compile("(\\d{6})").matcher(server.lastMail("carol@example.com"));
        assertTrue(m.find());
        type(reg, R.id.check_number, m.group(1));
        type(reg, R.id.password, "carol2024");
        type(reg, R.id.confirm_password, "carol2024");
        reg.findViewById(R.id.register).performClick();
        // Reg finishing is the sign the register reply arrived; by then it has started Tips.
        waitFor(reg::isFinishing);
        Intent tips = shadowOf(reg).getNextStartedActivity();
        assertEquals(Tips.class.getName(), tips.getComponent().getClassName());
        // A state of 0 for the new name and password shows the account now exists on the server.
        assertEquals(0, new JSONObject(call("LoginByAndroid", "Name", "carol@example.com", "Pass", "carol2024", "LoginType", "0")).getInt("state"));

        // Tips is built from the very intent Reg started, extras included.
        Tips next = Robolectric.buildActivity(Tips.class, tips).setup().get();
        next.findViewById(R.id.addButton).performClick();
        assertEquals(AddDevice.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetPasswordByMailedCheckNumber() throws Exception {
        ResetPassword a = Robolectric.buildActivity(ResetPassword.class).setup().get();
        type(a, R.id.email, "bob@example.com");
        a.findViewById(R.id.btn1).performClick();
        waitFor(() -> text(R.string.message_password_sent).equals(toast()));
        Matcher m = Pattern.compile("(\\d{6})").matcher(server.lastMail("bob@example.com"));
        assertTrue(m.find());
        type(a, R.id.check_number, m.group(1));
        type(a, R.id.password, "newpass1");
        type(a, R.id.confirm_password, "newpass1");
        // btn1 above asked for the number; btn2 submits the number and the new password.
        a.findViewById(R.id.btn2).performClick();
        waitFor(a::isFinishing);
        assertEquals(text(R.string.register_successful), toast());
        // Confirmed on the server by logging in as bob with the new password.
        JSONObject login = new JSONObject(call("LoginByAndroid", "Name", "bob", "Pass", "newpass1", "LoginType", "9"));
        assertEquals(0, login.getInt("state"));
    }

    @Test
    public void smsGateAcceptsChangedPassword() {
        // No waitFor in this flow: every step is asserted right after its click.
        SMSLogin gate = Robolectric.buildActivity(SMSLogin.class).setup().get();
        gate.findViewById(R.id.sms_password_button).performClick();
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(SMSPassword.class.getName(), next.getComponent().getClassName());

        SMSPassword change = Robolectric.buildActivity(SMSPassword.class, next).setup().get();
        // The password goes from 123456 to 4321; the gate below then refuses 123456 and accepts
        // 4321.
        type(change, R.id.password, "123456");
        type(change, R.id.new_password, "4321");
        type(change, R.id.confirm_new_password, "4321");
        change.findViewById(R.id.btn2).performClick();
        assertTrue(change.isFinishing());

        type(gate, R.id.password, "123456");
        gate.findViewById(R.id.sms_login_button).performClick();
        assertEquals(text(R.string.sms_password_error), toast());
        type(gate, R.id.password, "4321");
        gate.findViewById(R.id.sms_login_button).performClick();
        assertEquals(SMSDeviceList.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changeUserPassword() throws Exception {
        // A logged-in session for demo, whose current password is demo123 as typed below.
        loginAs("demo");
        Password a = Robolectric.buildActivity(Password.class).setup().get();
        type(a, R.id.old_password, "demo123");
        type(a, R.id.new_password, "secret99");
        type(a, R.id.confirm_new_password, "secret99");
        a.findViewById(R.id.submit).performClick();
        waitFor(a::isFinishing);
        assertEquals(text(R.string.app_modify_password_done), toast());
        assertEquals(0, new JSONObject(call("LoginByAndroid", "Name", "demo", "Pass", "secret99", "LoginType", "9")).getInt("state"));
    }

    @Test
    public void bindAndUnbindGoogle() throws Exception {
        loginAs("demo");
        ThirdLogin a = Robolectric.buildActivity(ThirdLogin.class).setup().get();
        Button google = a.findViewById(R.id.third_bind_googleButton);
        // Clicks only once the screen has enabled the button.
        waitFor(() -> google.isEnabled());

        google.performClick();
        clickPositive();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        Activity account = Robolectric.buildActivity(StandInAccountActivity.class, picker.intent).setup().get();
        type(account, android.R.id.edit, "demo.google@example.com");
        account.findViewById(android.R.id.button1).performClick();
        shadowOf(a).receiveResult(picker.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        waitFor(() -> text(R.string.bind_success).equals(toast()));
        assertEquals(text(R.string.bind_button_unbind), google.getText().toString());
        // The server holds the id that StandInAccountActivity.idFor derives from the typed
        // address.
        String bound = new JSONObject(call("GetUserBindInfo", "UserID", "1")).getString("google");
        assertEquals(StandInAccountActivity.idFor("demo.google@example.com"), bound);
        opened(R.id.third_bind_googleButton); // reopened, the screen keeps the account signed in
        assertNotNull(GoogleSignIn.getLastSignedInAccount(context()));

        // Clicking the now-bound button unbinds after confirmation.
        google.performClick();
        clickPositive();
        waitFor(() -> text(R.string.unbind_success).equals(toast()));
        assertEquals(text(R.string.bind_button_bind), google.getText().toString());
        assertEquals("", new JSONObject(call("GetUserBindInfo", "UserID", "1")).getString("google"));
        assertNull(GoogleSignIn.getLastSignedInAccount(context())); // else the next resume binds it again

        // A Facebook binding made straight on the server; with it in place, the Apple button must
        // stay disabled.
        call("BindUserLogin", "UserID", "1", "ID", "fb1", "Email", "", "Token", "t", "SignType", "FACEBOOK", "LoginAPP", "GPSTRACK");
        assertFalse(opened(R.id.third_bind_facebookButton).findViewById(R.id.third_bind_appleButton).isEnabled());
    }

    /** Opens ThirdLogin and returns it once the given provider's button shows it bound. */
    ThirdLogin opened(int bound) {
        // A fresh ThirdLogin on each call, returned once the button with the given id reads as
        // unbind.
        ThirdLogin a = Robolectric.buildActivity(ThirdLogin.class).setup().get();
        waitFor(() -> text(R.string.bind_button_unbind).equals(((Button) a.findViewById(bound)).getText().toString()));
        return a;
    }

    /**
     * Confirms the latest dialog and idles the main looper so its action runs; throws a
     * NullPointerException if no dialog was shown.
     */
    static void clickPositive() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
