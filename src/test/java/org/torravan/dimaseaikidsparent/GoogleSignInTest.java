/*
 * Plays Google's account chooser for SetupActivity by taking the intent it starts for a result and
 * sending a result back. The success test goes on through the PIN and child pages to MainActivity
 * and checks cloud mode and the new PIN. The cancel test sends a status code and expects a toast
 * with that code and the welcome page still shown.
 */
package org.torravan.dimaseaikidsparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Sign in with Google. The test plays Google's account chooser. */
public class GoogleSignInTest extends AppHarness {

    /**
     * receiveResult must be given this same intent, so it is returned for the answer.
     */
    private static Intent chooser(SetupActivity s) {
        click(s, "SIGN IN WITH GOOGLE");
        Intent it = shadowOf(s).getNextStartedActivityForResult().intent;
        assertNotNull(it);
        return it;
    }

    @Test
    public void chooserTokenLeadsThroughPinAndChildrenToTheTabs() {
        SetupActivity s = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Intent signIn = chooser(s);
        String claims = "{\"email\":\"gina@example.com\",\"name\":\"Gina\"}";
        // Three dot-separated parts, as a JWT has: the claims are encoded as URL-safe Base64
        // without padding or line breaks.
        String jwt = "e30." + Base64.encodeToString(claims.getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".sig";
        // The package's own factory for an account as the chooser returns it (obfuscated name).
        GoogleSignInAccount acct = GoogleSignInAccount.zaa("1", jwt, "gina@example.com", "Gina",
                null, null, null, Long.MAX_VALUE / 2000, "gina", new HashSet<>());
        // The extra key under which the account is returned in the result.
        shadowOf(s).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", acct));
        waitFor(s, "CHOOSE A PARENT PIN");

        type(s, "Choose a PIN", "7777");
        type(s, "Confirm PIN", "7777");
        click(s, "FINISH SETUP");
        waitFor(s, "ADD YOUR CHILDREN");
        type(s, "First name", "Ivy");
        type(s, "Choose a PIN for this child", "3333");
        click(s, "ADD CHILD");
        waitFor(s, "✓ Ivy");
        click(s, "DONE");
        next(s, MainActivity.class);
        assertTrue(Prefs.isCloud(s));
        // The PIN chosen during setup is the one checkPin accepts afterwards.
        assertTrue(Prefs.checkPin(s, "7777"));
    }

    @Test
    public void cancelledChooserStaysOnTheWelcomePage() {
        SetupActivity s = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Intent signIn = chooser(s);
        // The status travels in the result extras, and the toast must show its code.
        shadowOf(s).receiveResult(signIn, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals("Google sign-in failed (12501) — use email instead.", toast());
        assertTrue(text(s).contains("PARENT SETUP"));
    }
}
