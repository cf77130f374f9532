/*
 * Stand-in for the account screens of the sign-in services (Google Sign-In's account picker,
 * Facebook Login's dialog, Firebase's OAuth web sign-in for Apple). It is one small screen, built
 * in code: an e-mail is typed and OK hands back an account (id, e-mail, token) made from it;
 * Cancel or Back hands back nothing, and the service takes its cancel/failure path.
 *
 * Started for result (Google, Facebook): OK gives RESULT_OK with the extras EXTRA_ID, EXTRA_EMAIL,
 * EXTRA_TOKEN; Cancel gives RESULT_CANCELED with no data. Started with a Receiver (Firebase): the
 * receiver gets the same data, or null on cancel.
 * Views: the e-mail field is android.R.id.edit (tag "email"), OK is android.R.id.button1 (tag
 * "ok"), Cancel is android.R.id.button2 (tag "cancel"), the title is android.R.id.title.
 */
package stubs.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class StandInAccountActivity extends Activity {

    /** Name of the service shown in the title: "Google", "Facebook", "Apple". */
    public static final String EXTRA_PROVIDER = "provider";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_TOKEN = "token";
    private static final String EXTRA_RECEIVER = "receiver";

    /** Gets the account data of an OK, or null when the screen was cancelled. */
    public interface Receiver {
        void onAccount(Intent data);
    }

    private static final SparseArray<Receiver> receivers = new SparseArray<Receiver>();
    private static int lastReceiverKey;

    private EditText emailInput;
    private boolean answered;

    /** The intent that opens the screen for the named service (to be started for result). */
    public static Intent intentFor(Context context, String provider) {
        return new Intent(context, StandInAccountActivity.class).putExtra(EXTRA_PROVIDER, provider);
    }

    /** Opens the screen; its answer goes to the receiver instead of an activity result. */
    public static void start(Activity activity, String provider, Receiver receiver) {
        int key;
        synchronized (receivers) {
            key = ++lastReceiverKey;
            receivers.put(key, receiver);
        }
        activity.startActivity(intentFor(activity, provider).putExtra(EXTRA_RECEIVER, key));
    }

    /** The account id for an e-mail: the same e-mail always gives the same number. */
    public static String idFor(String email) {
        UUID uuid = UUID.nameUUIDFromBytes(email.trim().toLowerCase().getBytes(StandardCharsets.UTF_8));
        return String.valueOf(uuid.getMostSignificantBits() & Long.MAX_VALUE);
    }

    /** Where the services remember who is signed in (the application's preferences). */
    public static SharedPreferences store() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app.getSharedPreferences("stand_in_sign_in", Context.MODE_PRIVATE);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String provider = getIntent().getStringExtra(EXTRA_PROVIDER);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setId(android.R.id.title);
        title.setText("Sign in with " + (provider == null ? "your account" : provider));
        root.addView(title);

        emailInput = new EditText(this);
        emailInput.setId(android.R.id.edit);
        emailInput.setTag("email");
        emailInput.setHint("E-mail");
        emailInput.setSingleLine(true);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        root.addView(emailInput);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setTag("cancel");
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        buttons.addView(cancel);
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setTag("ok");
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ok();
            }
        });
        buttons.addView(ok);
        root.addView(buttons);

        setContentView(root);
    }

    private void ok() {
        String email = emailInput.getText().toString().trim();
        // Any non-empty text passes, with no password or format check; the real services verify
        // the account with their servers.
        if (email.length() == 0) {
            emailInput.setError("Type an e-mail");
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_ID, idFor(email));
        data.putExtra(EXTRA_EMAIL, email);
        // This is a random hex string made anew on each OK, whereas the real services hand out
        // tokens issued by their servers.
        data.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString().replace("-", ""));
        setResult(RESULT_OK, data);
        answer(data);
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        answer(null);
        finish();
    }

    private void answer(Intent data) {
        if (answered) {
            return;
        }
        answered = true;
        int key = getIntent().getIntExtra(EXTRA_RECEIVER, 0);
        Receiver receiver;
        synchronized (receivers) {
            receiver = receivers.get(key);
            receivers.remove(key);
        }
        if (receiver != null) {
            receiver.onAccount(data);
        }
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isChangingConfigurations()) {
            answer(null);
        }
    }
}
