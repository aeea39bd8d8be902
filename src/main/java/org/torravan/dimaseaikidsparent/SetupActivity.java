/*
 * Runs the parent's first-run setup inside one activity by clearing and refilling a single column
 * view, so each page is a method that rebuilds the screen and wires its buttons to the next page.
 * The signup, sign-in and join forms check input locally and post JSON through Api.postNoAuth to a
 * full URL. On a 200 with a non-empty parent_token they save the token, family id and PIN through
 * Prefs, call HybridAuto.ensureBestRoute and set Gate.unlocked. Signup then goes on to the
 * children page, while sign-in and join open MainActivity and finish. The Google path has two
 * steps: exchangeGoogleToken holds the returned credentials in fields, and showGooglePinPage saves
 * them with the PIN the parent chooses. The children page posts each child with Api.post and keeps
 * an in-memory list of the names it has added.
 */
package org.torravan.dimaseaikidsparent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * SetupActivity - parent's first-time onboarding.
 *
 *   WELCOME (fresh install)
 *     - CREATE FAMILY ACCOUNT -> name/email/PIN sheet
 *                                -> POST /api/family/signup
 *                                -> children -> main screen
 *     - SIGN IN               -> email/PIN -> POST /api/family/signin
 *                                -> main screen
 *     - JOIN FAMILY           -> invite code/name/email/PIN
 *                                -> POST /api/family/join -> main screen
 *     - SIGN IN WITH GOOGLE   -> Google -> /kids-api/auth/google
 *                                -> PIN sheet -> children -> main screen
 *
 *   CHILDREN (after signup or the Google path)
 *     - add kids right there (POST /kids-api/family/children)
 */
public class SetupActivity extends Activity {

    /**
     * doGoogleSignIn requests the ID token for this client ID, and exchangeGoogleToken sends that
     * token to the server.
     */
    private static final String WEB_CLIENT_ID =
            "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Request code that pairs the intent started in doGoogleSignIn with its result;
     * onActivityResult ignores results that carry any other code.
     */
    private static final int RC_GOOGLE = 9001;

    /**
     * Single column that every page draws into; each show method starts with removeAllViews, so
     * only one page is on screen at a time.
     */
    private LinearLayout inner;
    // Google path holds the parent token + family id until a PIN is chosen.
    private String googleParentToken = "";
    private String googleFamilyId = "";
    /**
     * Set once in onCreate; when false the welcome page leaves out the Google button, so
     * doGoogleSignIn cannot be reached from the UI.
     */
    private boolean googleAvailable;
    /**
     * Names of the children added during this activity's life, used only for the on-screen list.
     * It is not cleared when the children page is rebuilt, and adding the same name twice lists it
     * twice.
     */
    private final List<String> addedKids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            // Looking up the Google Sign-In class by name lets the activity run when that library
            // is absent; catching Throwable also covers class-loading errors, which are not
            // Exceptions.
            Class.forName("com.google.android.gms.auth.api.signin.GoogleSignIn");
            googleAvailable = true;
        } catch (Throwable t) {
            googleAvailable = false;
        }
        // inner must exist before showWelcome runs, because every page method writes into it.
        inner = NeonParent.column(this);
        setContentView(NeonParent.screen(this, inner));
        showWelcome();
    }

    // ================================================================ //
    //  PAGE 1 - welcome
    // ================================================================ //

    private void showWelcome() {
        inner.removeAllViews();
        inner.addView(NeonParent.title(this, "Nova AI for Kids"));
        inner.addView(NeonParent.header(this, "PARENT SETUP"));
        inner.addView(NeonParent.body(this,
                "Manage your kids' devices, ideas and questions from one place.\n\n"
              + "Create a free family account \u2014 it takes a minute and works from "
              + "anywhere. No server needed."));

        Button create = NeonParent.button(this, "CREATE FAMILY ACCOUNT", NeonParent.GREEN);
        create.setOnClickListener(v -> showEmailForm());
        inner.addView(create);

        Button signin = NeonParent.button(this, "SIGN IN", NeonParent.YELLOW);
        signin.setOnClickListener(v -> showSigninForm());
        inner.addView(signin);

        Button join = NeonParent.button(this, "JOIN FAMILY", NeonParent.CYAN);
        join.setOnClickListener(v -> showJoinForm());
        inner.addView(join);

        // The Google button is added only when the class lookup in onCreate succeeded.
        if (googleAvailable) {
            Button google = NeonParent.button(this, "SIGN IN WITH GOOGLE", NeonParent.CYAN);
            google.setOnClickListener(v -> doGoogleSignIn());
            inner.addView(google);
        }
    }

    // Parent email path: card with name, email, new PIN + confirm.
    private void showEmailForm() {
        inner.removeAllViews();
        inner.addView(NeonParent.title(this, "Nova AI for Kids"));
        inner.addView(NeonParent.header(this, "CREATE FAMILY ACCOUNT"));

        inner.addView(NeonParent.label(this, "Your name"));
        EditText name = NeonParent.input(this, "Parent name");
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        inner.addView(name);

        inner.addView(NeonParent.label(this, "Email"));
        EditText email = NeonParent.input(this, "you@example.com");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inner.addView(email);

        inner.addView(NeonParent.label(this, "Parent PIN (4+ digits)"));
        EditText pin = NeonParent.input(this, "Choose a PIN");
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        inner.addView(pin);

        EditText pin2 = NeonParent.input(this, "Confirm PIN");
        pin2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        inner.addView(pin2);

        // The same no-reset warning appears wherever a new parent PIN is chosen.
        inner.addView(NeonParent.body(this, pinBackdoorText()));

        Button create = NeonParent.button(this, "CREATE ACCOUNT", NeonParent.GREEN);
        create.setOnClickListener(v -> {
            // All four fields are trimmed first, so a PIN typed as " 1234 " passes validation and
            // is sent and saved as "1234".
            String n = name.getText().toString().trim();
            String e = email.getText().toString().trim();
            String p1 = pin.getText().toString().trim();
            String p2 = pin2.getText().toString().trim();
            // The checks run in order and stop at the first failure, so only one message shows; an
            // empty name together with a bad email reports only the name.
            if (n.isEmpty()) { toast("Enter your name."); return; }
            if (!Patterns.EMAIL_ADDRESS.matcher(e).matches()) {
                toast("Enter a valid email address."); return;
            }
            if (!validPin(p1)) { toast("PIN must be 4+ digits."); return; }
            if (!p1.equals(p2)) { toast("PINs don't match."); return; }

            // The button stays disabled while the request is in flight, so repeated taps cannot
            // send a second signup; every callback branch and the catch below turn it back on.
            create.setEnabled(false);
            toast("Creating your family account...");
            try {
                JSONObject body = new JSONObject();
                body.put("name", n);
                body.put("email", e);
                body.put("pin", p1);
                // JSONObject.put declares a checked JSONException, and postNoAuth can throw before
                // any callback runs, so the whole request sits inside this try.
                Api.postNoAuth(this, "https://family-hub.example/api/family/signup", body.toString(),
                        (status, responseBody) -> {
                            create.setEnabled(true);
                            if (status == 200) {
                                try {
                                    JSONObject resp = new JSONObject(responseBody);
                                    // optString returns "" for a missing key, so a 200 without
                                    // parent_token is treated as a bad answer and nothing is
                                    // saved; a missing family_id is stored as "".
                                    String token = resp.optString("parent_token", "");
                                    String familyId = resp.optString("family_id", "");
                                    if (token.isEmpty()) {
                                        toast("The server answered oddly. Try again.");
                                        return;
                                    }
                                    // The token, family id and PIN are saved before
                                    // ensureBestRoute runs and before Gate.unlocked is set; only
                                    // after that does the flow leave the form.
                                    Prefs.saveCloudSetup(this, token, familyId, p1);
                                    HybridAuto.ensureBestRoute(this);
                                    Gate.unlocked = true;
                                    // Unlike join and sign-in, signup goes on to the children page
                                    // instead of opening MainActivity.
                                    showChildrenPage();
                                } catch (Exception ex) {
                                    toast("Bad response from the server. Try again.");
                                }
                            } else if (status == 409) {
                                toast("That email already has a family account. If it's yours, sign in with Google instead.");
                            } else if (status == -1) {
                                toast("Couldn't reach the signup server. Check your connection and try again.");
                            } else {
                                // Any other status is shown with its number; a 500, for example,
                                // becomes "Signup failed (HTTP 500)".
                                toast("Signup failed (HTTP " + status + "). Try again.");
                            }
                        });
            } catch (Exception ex) {
                // Reached only when the request could not be started, so no callback will come to
                // re-enable the button.
                create.setEnabled(true);
                toast("Couldn't start signup. Try again.");
            }
        });
        inner.addView(create);

        Button back = NeonParent.button(this, "BACK", NeonParent.DIM);
        back.setOnClickListener(v -> showWelcome());
        inner.addView(back);
    }

    // Joiner path: invite code + name, email, PIN. Joins an existing family.
    private void showJoinForm() {
        inner.removeAllViews();
        inner.addView(NeonParent.title(this, "Nova AI for Kids"));
        inner.addView(NeonParent.header(this, "JOIN FAMILY"));
        inner.addView(NeonParent.body(this,
                "Enter the 6-character invite code from the parent who set up the family. "
              + "You'll join their family and see the same kids."));

        inner.addView(NeonParent.label(this, "Invite code"));
        EditText code = NeonParent.input(this, "ABC123");
        // TYPE_TEXT_FLAG_CAP_CHARACTERS only asks the keyboard for capitals; the uppercasing on
        // submit is what makes the sent value consistent.
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        inner.addView(code);

        inner.addView(NeonParent.label(this, "Your name"));
        EditText name = NeonParent.input(this, "Parent name");
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        inner.addView(name);

        inner.addView(NeonParent.label(this, "Email"));
        EditText email = NeonParent.input(this, "you@example.com");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inner.addView(email);

        inner.addView(NeonParent.label(this, "Parent PIN (4+ digits)"));
        EditText pin = NeonParent.input(this, "Choose a PIN");
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        inner.addView(pin);

        EditText pin2 = NeonParent.input(this, "Confirm PIN");
        pin2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        inner.addView(pin2);

        Button join = NeonParent.button(this, "JOIN FAMILY", NeonParent.CYAN);
        join.setOnClickListener(v -> {
            String c = code.getText().toString().trim().toUpperCase(Locale.ROOT);
            String n = name.getText().toString().trim();
            String e = email.getText().toString().trim();
            String p1 = pin.getText().toString().trim();
            String p2 = pin2.getText().toString().trim();
            // Only emptiness is checked here; length and format are left to the server, which
            // answers 404 or 410.
            if (c.isEmpty()) { toast("Enter the invite code."); return; }
            if (n.isEmpty()) { toast("Enter your name."); return; }
            if (!Patterns.EMAIL_ADDRESS.matcher(e).matches()) {
                toast("Enter a valid email address."); return;
            }
            if (!validPin(p1)) { toast("PIN must be 4+ digits."); return; }
            if (!p1.equals(p2)) { toast("PINs don't match."); return; }

            join.setEnabled(false);
            toast("Joining the family...");
            try {
                JSONObject body = new JSONObject();
                body.put("code", c);
                body.put("name", n);
                body.put("email", e);
                body.put("pin", p1);
                Api.postNoAuth(this, "https://family-hub.example/api/family/join", body.toString(),
                        (status, responseBody) -> {
                            join.setEnabled(true);
                            if (status == 200) {
                                try {
                                    JSONObject resp = new JSONObject(responseBody);
                                    String token = resp.optString("parent_token", "");
                                    String familyId = resp.optString("family_id", "");
                                    if (token.isEmpty()) {
                                        toast("The server answered oddly. Try again.");
                                        return;
                                    }
                                    // Join stores its credentials the same way as signup, using
                                    // the PIN chosen on this form.
                                    Prefs.saveCloudSetup(this, token, familyId, p1);
                                    HybridAuto.ensureBestRoute(this);
                                    Gate.unlocked = true;
                                    toast("Welcome to the family!");
                                    // finish() removes the setup activity from the back stack, so
                                    // pressing Back on the main screen does not return here.
                                    startActivity(new Intent(this, MainActivity.class));
                                    finish();
                                } catch (Exception ex) {
                                    toast("Bad response from the server. Try again.");
                                }
                            } else if (status == 404) {
                                toast("That invite code doesn't exist. Check it and try again.");
                            } else if (status == 410) {
                                toast("That invite code was already used. Ask for a new one.");
                            } else if (status == 409) {
                                toast("That email already has an account. Sign in instead.");
                            } else if (status == -1) {
                                toast("Couldn't reach the server. Check your connection and try again.");
                            } else {
                                toast("Join failed (HTTP " + status + "). Try again.");
                            }
                        });
            } catch (Exception ex) {
                // As in signup, this path runs only when no request was sent, so the button must
                // be re-enabled here.
                join.setEnabled(true);
                toast("Couldn't start. Try again.");
            }
        });
        inner.addView(join);

        Button back = NeonParent.button(this, "BACK", NeonParent.DIM);
        back.setOnClickListener(v -> showWelcome());
        inner.addView(back);
    }

    // Returning-parent path: email + PIN from a previous family account.
    // POSTs /api/family/signin; a 200 wires up the cloud credentials exactly
    // like signup/join do.
    private void showSigninForm() {
        inner.removeAllViews();
        inner.addView(NeonParent.title(this, "Nova AI for Kids"));
        inner.addView(NeonParent.header(this, "SIGN IN"));
        inner.addView(NeonParent.body(this,
                "Sign in with the email and parent PIN from your family account."));

        inner.addView(NeonParent.label(this, "Email"));
        EditText email = NeonParent.input(this, "you@example.com");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inner.addView(email);

        inner.addView(NeonParent.label(this, "Parent PIN"));
        EditText pin = NeonParent.input(this, "Your parent PIN");
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        inner.addView(pin);

        Button sign = NeonParent.button(this, "SIGN IN", NeonParent.YELLOW);
        sign.setOnClickListener(v -> {
            String e = email.getText().toString().trim();
            // Here the PIN is only checked to be non-empty, not with validPin; the server decides
            // whether it is right, and a 401 covers a wrong email or PIN alike.
            String p = pin.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(e).matches()) {
                toast("Enter a valid email address."); return;
            }
            if (p.isEmpty()) { toast("Enter your parent PIN."); return; }

            sign.setEnabled(false);
            toast("Signing in...");
            try {
                JSONObject body = new JSONObject();
                body.put("email", e);
                body.put("pin", p);
                Api.postNoAuth(this, "https://family-hub.example/api/family/signin", body.toString(),
                        (status, responseBody) -> {
                            sign.setEnabled(true);
                            if (status == 200) {
                                try {
                                    JSONObject resp = new JSONObject(responseBody);
                                    String token = resp.optString("parent_token", "");
                                    String familyId = resp.optString("family_id", "");
                                    if (token.isEmpty()) {
                                        toast("The server answered oddly. Try again.");
                                        return;
                                    }
                                    // The trimmed PIN typed on this form is what gets stored
                                    // locally.
                                    Prefs.saveCloudSetup(this, token, familyId, p);
                                    HybridAuto.ensureBestRoute(this);
                                    Gate.unlocked = true;
                                    toast("Welcome back!");
                                    startActivity(new Intent(this, MainActivity.class));
                                    finish();
                                } catch (Exception ex) {
                                    toast("Bad response from the server. Try again.");
                                }
                            } else if (status == 401) {
                                toast("Wrong email or PIN. Try again.");
                            } else if (status == -1) {
                                toast("Couldn’t reach the server. Check your connection and try again.");
                            } else {
                                toast("Sign-in failed (HTTP " + status + "). Try again.");
                            }
                        });
            } catch (Exception ex) {
                sign.setEnabled(true);
                toast("Couldn’t start sign-in. Try again.");
            }
        });
        inner.addView(sign);

        Button back = NeonParent.button(this, "BACK", NeonParent.DIM);
        back.setOnClickListener(v -> showWelcome());
        inner.addView(back);
    }

    // Google path: a single PIN card after Google returns an ID token.
    private void showGooglePinPage() {
        // This page makes no network call; it only pairs the credentials held from
        // exchangeGoogleToken with the new PIN.
        inner.removeAllViews();
        inner.addView(NeonParent.title(this, "Nova AI for Kids"));
        inner.addView(NeonParent.header(this, "CHOOSE A PARENT PIN"));
        inner.addView(NeonParent.body(this,
                "You're signed in with Google. Now choose the PIN that unlocks this app."));

        EditText pin = NeonParent.input(this, "Choose a PIN");
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        inner.addView(pin);
        EditText pin2 = NeonParent.input(this, "Confirm PIN");
        pin2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        inner.addView(pin2);

        inner.addView(NeonParent.body(this, pinBackdoorText()));

        Button finish = NeonParent.button(this, "FINISH SETUP", NeonParent.GREEN);
        finish.setOnClickListener(v -> {
            String p1 = pin.getText().toString().trim();
            String p2 = pin2.getText().toString().trim();
            if (!validPin(p1)) { toast("PIN must be 4+ digits."); return; }
            if (!p1.equals(p2)) { toast("PINs don't match."); return; }
            // googleParentToken and googleFamilyId were filled by a successful exchange, and this
            // is the first point at which the Google path saves anything.
            Prefs.saveCloudSetup(this, googleParentToken, googleFamilyId, p1);
            HybridAuto.ensureBestRoute(this);
            Gate.unlocked = true;
            showChildrenPage();
        });
        inner.addView(finish);
    }

    // ================================================================ //
    //  PAGE 3 - add children
    // ================================================================ //

    private void showChildrenPage() {
        // Reached from the email signup callback and from the Google PIN page, after both have
        // saved cloud credentials.
        inner.removeAllViews();
        inner.addView(NeonParent.title(this, "Nova AI for Kids"));
        inner.addView(NeonParent.header(this, "ADD YOUR CHILDREN"));

        // Non-cloud setups add kids in the dashboard's web UI instead,
        // so explain it and roll forward.
        if (!Prefs.isCloud(this)) {
            inner.addView(NeonParent.body(this,
                    "Add children in your dashboard's web UI."));
        } else {
            inner.addView(NeonParent.body(this,
                    "Add each child with a name and a 4+ digit PIN. "
                  + "You can add more later from the Kids tab."));

            // The growing list of children added so far.
            LinearLayout listBox = NeonParent.column(this);
            // listBox sits above the name and PIN fields and is refilled by refreshAddedKids, so
            // names already in addedKids reappear if this page is drawn again.
            inner.addView(listBox);
            refreshAddedKids(listBox);

            inner.addView(NeonParent.label(this, "Child's name"));
            EditText kidName = NeonParent.input(this, "First name");
            kidName.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            inner.addView(kidName);

            inner.addView(NeonParent.label(this, "Child PIN (4+ digits)"));
            EditText kidPin = NeonParent.input(this, "Choose a PIN for this child");
            kidPin.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            inner.addView(kidPin);

            Button addKid = NeonParent.button(this, "ADD CHILD", NeonParent.CYAN);
            addKid.setOnClickListener(v -> {
                String n = kidName.getText().toString().trim();
                String p = kidPin.getText().toString().trim();
                if (n.isEmpty()) { toast("Enter the child's name."); return; }
                if (!validPin(p)) { toast("Child PIN must be 4+ digits."); return; }
                // The button is disabled during each request so one tap adds a child once; every
                // callback branch and the catch re-enable it.
                addKid.setEnabled(false);
                try {
                    JSONObject body = new JSONObject();
                    body.put("name", n);
                    body.put("pin", p);
                    // Api.post is given only a path, unlike the postNoAuth calls, which get a full
                    // URL.
                    Api.post(this, "/kids-api/family/children", body.toString(),
                            (status, responseBody) -> {
                                addKid.setEnabled(true);
                                if (status == 200) {
                                    // On a 200 the trimmed name typed here is recorded, not
                                    // anything from the response, and both fields are cleared for
                                    // the next child.
                                    addedKids.add(n);
                                    kidName.setText("");
                                    kidPin.setText("");
                                    refreshAddedKids(listBox);
                                    toast("Added " + n + ".");
                                } else if (status == 404) {
                                    toast("Server updating — try again soon.");
                                } else if (status == -1) {
                                    toast("Couldn't reach the server. Try again.");
                                } else {
                                    toast("Couldn't add child (HTTP " + status + ").");
                                }
                            });
                } catch (Exception ex) {
                    addKid.setEnabled(true);
                    toast("Couldn't add child. Try again.");
                }
            });
            inner.addView(addKid);
        }

        // DONE is added in both branches and works whether or not any child was added.
        Button done = NeonParent.button(this, "DONE", NeonParent.GREEN);
        done.setOnClickListener(v -> {
            // Unlock the app and move on to the main screen.
            Gate.unlocked = true;
            // Setting Gate.unlocked and calling ensureBestRoute repeats what both callers already
            // did, so DONE has the same effect whichever path led here.
            HybridAuto.ensureBestRoute(this);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
        inner.addView(done);
    }

    // Redraw the "children added so far" list from the in-memory log.
    private void refreshAddedKids(LinearLayout listBox) {
        // Clearing first keeps a redraw from duplicating lines; with an empty list the box is left
        // empty.
        listBox.removeAllViews();
        if (addedKids.isEmpty()) return;
        for (String name : addedKids) {
            // Each name becomes one card line with a check mark in front.
            listBox.addView(NeonParent.cardLine(this, "✓ " + name));
        }
    }

    // ================================================================ //
    //  GOOGLE SIGN-IN
    // ================================================================ //

    private void doGoogleSignIn() {
        try {
            // DEFAULT_SIGN_IN with requestIdToken and requestEmail asks for an ID token for
            // WEB_CLIENT_ID plus the account email; only the ID token is used later.
            GoogleSignInOptions opts = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(WEB_CLIENT_ID)
                    .requestEmail()
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(this, opts);
            // The result comes back later through onActivityResult, tagged with RC_GOOGLE.
            startActivityForResult(client.getSignInIntent(), RC_GOOGLE);
        } catch (Exception e) {
            // Any exception while building the client or starting the intent gets the same message
            // as a developer error in onActivityResult.
            toast("Google sign-in isn't enabled for this build yet "
                  + "— use email instead.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes return right after the super call.
        if (requestCode != RC_GOOGLE) return;
        try {
            // getResult(ApiException.class) rethrows a failed sign-in, such as a cancelled account
            // picker, as the ApiException handled below.
            GoogleSignInAccount acct = GoogleSignIn.getSignedInAccountFromIntent(data)
                    .getResult(ApiException.class);
            String idToken = acct.getIdToken();
            // Without an ID token there is nothing to exchange, so the flow stops and the welcome
            // page stays on screen.
            if (idToken == null || idToken.isEmpty()) {
                toast("Google sign-in didn't return an ID token "
                      + "— use email instead."); return;
            }
            exchangeGoogleToken(idToken);
        } catch (ApiException e) {
            // DEVELOPER_ERROR gets the same "not enabled for this build" text as a failure to start
            // sign-in. Every other status code is shown to the user in the message.
            if (e.getStatusCode() == CommonStatusCodes.DEVELOPER_ERROR) {
                toast("Google sign-in isn't enabled for this build yet "
                      + "— use email instead.");
            } else {
                toast("Google sign-in failed (" + e.getStatusCode()
                      + ") — use email instead.");
            }
        } catch (Exception e) {
            // Any other exception gets a generic message with no status code.
            toast("Google sign-in failed — use email instead.");
        }
    }

    // Swap the Google ID token for the parent's cloud credentials, then
    // move to the PIN page. POST /kids-api/auth/google { id_token }.
    private void exchangeGoogleToken(String idToken) {
        // Nothing is disabled during this request; the welcome page stays until a 200 replaces it
        // with the PIN page.
        toast("Signing in with Google...");
        try {
            JSONObject body = new JSONObject();
            body.put("id_token", idToken);
            Api.postNoAuth(this, "https://family-hub.example/kids-api/auth/google", body.toString(),
                    (status, responseBody) -> {
                        if (status == 200) {
                            try {
                                JSONObject resp = new JSONObject(responseBody);
                                String token = resp.optString("parent_token", "");
                                String familyId = resp.optString("family_id", "");
                                if (token.isEmpty()) {
                                    toast("The server answered oddly. Try again.");
                                    return;
                                }
                                // The credentials are only held in fields here, and nothing is
                                // saved until a PIN is chosen on the next page.
                                googleParentToken = token;
                                googleFamilyId = familyId;
                                showGooglePinPage();
                            } catch (Exception ex) {
                                toast("Bad response from the server. Try again.");
                            }
                        } else if (status == 404) {
                            // A 404 is read as the server lacking the Google endpoint, so the
                            // parent is pointed to email.
                            toast("Google sign-in isn't enabled on the server yet "
                                  + "— use email instead.");
                        } else if (status == -1) {
                            toast("Couldn't reach the server. Check your connection "
                                  + "and try again.");
                        } else {
                            toast("Google sign-in failed (HTTP " + status + ") "
                                  + "— use email instead.");
                        }
                    });
        } catch (Exception e) {
            toast("Google sign-in failed — use email instead.");
        }
    }

    // ================================================================ //
    //  HELPERS
    // ================================================================ //

    private static boolean validPin(String pin) {
        // The whole string must be digits and at least four long: "0420" and "123456" pass, "123"
        // and "12a4" fail, and null returns false without throwing; as a string, the PIN keeps its
        // leading zeros.
        return pin != null && pin.length() >= 4 && pin.matches("\\d+");
    }

    /**
     * The PIN is enforced on every launch and there is no reset backdoor;
     * the only recovery is wiping the app's data and running setup again.
     */
    private static String pinBackdoorText() {
        // Both PIN-choosing pages, the email signup and the Google path, show this text below
        // their PIN fields.
        return "The PIN is required on every launch. There is NO reset backdoor: "
             + "if you forget it, clear the app's data (Settings > Apps > Nova AI for Kids - Parent > Storage > Clear data) "
             + "and run this setup again.";
    }

    private void toast(String m) {
        // Every message in the activity goes through here, shown with LENGTH_LONG against this
        // activity.
        Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }
}
