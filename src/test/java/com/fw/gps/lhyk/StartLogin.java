/*
 * Builds Login with Robolectric and prints the visible text of its view tree. Robolectric only
 * records the intents a screen starts, so after the login click each reached screen is rebuilt
 * from its recorded intent and printed the same way.
 */
package com.fw.gps.lhyk;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.lhyk.activity.Login;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The program's start (README): the stand-in server, then Login under Robolectric, printing what
 * the screen shows. With -Daccount=.. -Dpassword=.. it logs in through Login and prints the next screen.
 * Left out of the test run; started by name.
 */
public class StartLogin extends AppTest {

    @Test
    public void start() {
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        print(login);
        String account = System.getProperty("account");
        // Without the account property the run ends after the login screen. The password property
        // is read only after this point and falls back to an empty string.
        if (account == null) return;
        ((EditText) login.findViewById(R.id.accountInput)).setText(account);
        ((EditText) login.findViewById(R.id.passwordInput)).setText(System.getProperty("password", ""));
        login.findViewById(R.id.loginButton).performClick();
        // peek leaves the recorded intent queued, so the next line can still take it with
        // getNextStartedActivity.
        waitFor(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        // The activity is built from the recorded intent itself, so the reached screen sees the
        // same extras that Login put in.
        Activity reached = Robolectric.buildActivity(classOf(next), next).setup().get();
        print(reached);
        if (reached instanceof TabActivity) {
            // Robolectric's TabHost starts no tab screens: the current tab's screen is started from its spec.
            TabHost tabs = ((TabActivity) reached).getTabHost();
            Intent tab = Shadows.shadowOf(Shadows.shadowOf(tabs).getSpecByTag(tabs.getCurrentTabTag())).getContentAsIntent();
            print(Robolectric.buildActivity(classOf(tab), tab).setup().get());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName());
        print(a.getWindow().getDecorView(), "");
    }

    /**
     * A view that is not VISIBLE (INVISIBLE or GONE) is skipped together with its whole subtree.
     * Each level adds two spaces of indent. An empty field with a hint prints the hint in
     * brackets, e.g. "EditText: (Password)". An empty view with no hint prints nothing, but its
     * children are still walked.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            if (text.isEmpty() && t.getHint() != null) text = "(" + t.getHint() + ")";
            if (!text.isEmpty()) System.out.println(indent + v.getClass().getSimpleName() + ": " + text);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
