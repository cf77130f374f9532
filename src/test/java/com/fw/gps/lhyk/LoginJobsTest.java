/*
 * Drives Login against the test server through each way in. These are account and password, the
 * plate tab, saved accounts from the account field's drop-down, an earlier login that skips the
 * screen, provider sign-in through the StandInAccountActivity picker, and a QR scan that fills the
 * account field. open, type and startedAfterLogin are shared helpers; HomeJobsTest also uses open.
 * A login counts as done once Login is finishing, and the next started intent then shows where it
 * went.
 */
package com.fw.gps.lhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.lhyk.activity.Home;
import com.fw.gps.lhyk.activity.Login;
import com.fw.gps.lhyk.activity.Main;
import com.fw.gps.util.AppSettings;
import com.fw.zxinglib.CaptureActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import db.AccountStore;
import stubs.signin.StandInAccountActivity;

/** Login against the stub server: account, device and third-party logins, saved accounts, going straight on, scanning into the account field. */
public class LoginJobsTest extends AppTest {


    static Login open() {
        // Each call builds a new Login through its whole lifecycle, so any state comes only from
        // AppSettings and the server.
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    Intent startedAfterLogin(Login login) {
        // Login finishes only after the server replies, so the wait comes before the started
        // intent is read; the result is null if nothing was started.
        waitFor(() -> login.isFinishing());
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void accountLoginOpensMainWithFirstDevice() {
        Login login = open();
        type(login, R.id.accountInput, "demo");
        type(login, R.id.passwordInput, "demo123");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(Main.class.getName(), startedAfterLogin(login).getComponent().getClassName());
        AppSettings s = AppSettings.getInstance(context());
        // The stored server path comes from the server-info request made at login, not from the
        // default.
        assertEquals("http://www.gpsserver.example/openapiv3.asmx", s.getServerPath());
        assertTrue(server.servedOverTls("/getapp.aspx")); // the server path is fetched over TLS
        assertEquals(1, s.getUserId());
        assertEquals(101, s.getSelectedDevice());
        assertEquals("Family Car", s.getSelectedDeviceName());
    }

    @Test
    public void emptyServerInfoTakesTheProgressAway() {
        server.setServerInfo(""); // a fresh install asks the server for its path first
        Login login = open();
        type(login, R.id.accountInput, "demo");
        type(login, R.id.passwordInput, "demo123");
        login.findViewById(R.id.loginButton).performClick();
        // The progress dialog is shown and then dismissed once the empty reply arrives, while
        // Login itself stays open.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void plateLoginOpensHomeForTheDevice() {
        Login login = open();
        ((TabHost) login.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Tab 1 takes a plate and a device password instead of an account.
        type(login, R.id.accountInput, "SC-103");
        type(login, R.id.passwordInput, "123456");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(Home.class.getName(), startedAfterLogin(login).getComponent().getClassName());
        AppSettings s = AppSettings.getInstance(context());
        // A device login records login type 1, selects that device and leaves the user ID at 0,
        // and it opens Home directly instead of Main.
        assertEquals(1, s.getLoginType());
        assertEquals(103, s.getSelectedDevice());
        assertEquals(0, s.getUserId());
    }

    @Test
    public void rememberedAccountIsPickedAndDeleted() {
        Login first = open();
        type(first, R.id.accountInput, "demo");
        type(first, R.id.passwordInput, "demo123");
        ((CheckBox) first.findViewById(R.id.rememberCheckBox)).setChecked(true);
        first.findViewById(R.id.loginButton).performClick();
        // Only waits for the first login to finish, so the remembered account is stored before the
        // second Login opens.
        startedAfterLogin(first);

        Login login = open();
        // Both fields are emptied, so any values filled in afterwards can only come from the
        // drop-down.
        type(login, R.id.accountInput, "");
        type(login, R.id.passwordInput, "");
        ListView list = dropDown(login);
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.titleView);
        assertEquals("demo", row.getText().toString());
        // Picking the row fills in both the account and its saved password.
        row.performClick();
        assertEquals("demo", ((EditText) login.findViewById(R.id.accountInput)).getText().toString());
        assertEquals("demo123", ((EditText) login.findViewById(R.id.passwordInput)).getText().toString());

        list.getAdapter().getView(0, null, list).findViewById(R.id.deleteButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete is completed on the main looper after the dialog; idling lets the list
        // refresh before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(context().getString(R.string.no_record),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.titleView)).getText().toString());
        // The no_record placeholder row stands in for an empty list, and the account store itself
        // is emptied.
        assertTrue(new AccountStore(context()).getAccounts().isEmpty());
    }

    /** Taps the account field's arrow and returns the drop-down list it shows. */
    static ListView dropDown(Login login) {
        EditText field = login.findViewById(R.id.accountInput);
        // Touches one pixel inside the right edge at mid-height, where the field's arrow is hit,
        // with a down event and then an up event.
        float x = field.getWidth() - 1, y = field.getHeight() / 2f;
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The drop-down is the last PopupWindow the application recorded; its content view is the
        // list.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) popup.getContentView();
    }

    @Test
    public void loggedInGoesStraightToMain() {
        // With the logged-in flag set, Login finishes at creation and starts Main.
        AppSettings.getInstance(context()).setLogin(true);
        Login login = open();
        assertTrue(login.isFinishing());
        assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        AppSettings.getInstance(context()).setLoginFrom2("FACEBOOK"); // whose token is gone: sign in again here
        Login again = open();
        assertFalse(again.isFinishing());
        // Only the Google button is tapped, and the assertion is that it first asks for agreement
        // in a dialog.
        again.findViewById(R.id.google_login_button).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void facebookLoginOfABoundAccount() throws Exception {
        loginAs("alice");
        String fbId = StandInAccountActivity.idFor("alice.fb@example.com");
        // Binds the Facebook id that the picker will return to user 2, then clears the config
        // preferences so the next Login starts logged out.
        call("BindUserLogin", "UserID", "2", "ID", fbId, "Email", "", "Token", "t", "SignType", "FACEBOOK", "LoginAPP", "GPSTRACK");
        context().getSharedPreferences("config", Context.MODE_PRIVATE).edit().clear().commit();

        Login login = open();
        signInWith(login, R.id.fb_login_button, "alice.fb@example.com");
        // The sign-in finds the bound user and records the provider it came through.
        assertEquals(Main.class.getName(), startedAfterLogin(login).getComponent().getClassName());
        assertEquals(2, AppSettings.getInstance(context()).getUserId());
        assertEquals("FACEBOOK", AppSettings.getInstance(context()).getLoginFrom2());

        // a refused Google account is signed out, not Facebook, which signed in last
        signInWith(open(), R.id.google_login_button, "stranger@example.com");
        // An unbound account is refused with the wrong-username toast.
        waitFor(() -> context().getString(R.string.wrong_username).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(GoogleSignIn.getLastSignedInAccount(context()));
    }

    /** Taps a provider's button, agrees, and picks the account with this e-mail on the stand-in screen. */
    void signInWith(Login login, int button, String email) {
        // Each provider button shows an agreement dialog, and confirming it starts the account
        // picker for a result.
        login.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the start queued after the dialog closed, so the picker intent can be taken.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
        Activity account = Robolectric.buildActivity(StandInAccountActivity.class, picker.intent).setup().get();
        type(account, android.R.id.edit, email);
        account.findViewById(android.R.id.button1).performClick();
        // The picker's result is handed to Login through receiveResult, with its code and intent.
        shadowOf(login).receiveResult(picker.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
    }

    @Test
    public void scannedCodeFillsTheAccount() throws Exception {
        // Encodes the number as a 200 by 200 QR code.
        BitMatrix code = new QRCodeWriter().encode("358899050000104", BarcodeFormat.QR_CODE, 200, 200);
        ByteArrayOutputStream pgm = new ByteArrayOutputStream();
        // Writes a binary PGM file: a header with width, height and a maximum of 255, then one
        // byte per pixel, 0 for a dark module and 255 for a light one.
        pgm.write("P5\n200 200\n255\n".getBytes());
        for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) pgm.write(code.get(x, y) ? 0 : 255);
        // The test relies on CaptureActivity decoding the frame saved in the files directory under
        // FRAME_FILE.
        try (FileOutputStream out = new FileOutputStream(new File(context().getFilesDir(), CaptureActivity.FRAME_FILE))) {
            out.write(pgm.toByteArray());
        }
        Login login = open();
        login.findViewById(R.id.scanButton).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(login).getNextStartedActivityForResult();
        Activity camera = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // The scan result is handed back to Login, which copies the decoded text into the account
        // field.
        shadowOf(login).receiveResult(scan.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertEquals("358899050000104", ((EditText) login.findViewById(R.id.accountInput)).getText().toString());
    }

    @Test
    public void emptyAccountIsRefusedBeforeAnyRequest() {
        Login login = open();
        type(login, R.id.accountInput, "");
        type(login, R.id.passwordInput, "demo123");
        login.findViewById(R.id.loginButton).performClick();
        // The empty account is caught before any request: a toast appears, no screen starts, and
        // the server setting keeps its default.
        assertEquals(context().getString(R.string.username_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("www.tracker-server.example", AppSettings.getInstance(context()).getServer());
    }
}
