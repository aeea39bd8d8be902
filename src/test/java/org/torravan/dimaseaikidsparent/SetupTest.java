/*
 * Drives SetupActivity's create, sign-in and join forms against StubServer and checks both the
 * screens and what ended up in the stub's state or in Prefs. Each test builds a fresh welcome
 * screen. The seed is expected to hold a parent who signs in to fam-1 and an unused invite. Signup
 * and join append to the stub's families and parents, and that is how the last test proves its
 * validation stops before any request.
 */
package org.torravan.dimaseaikidsparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.StubServer;

/** Setup: create a family account, sign in, join a family. */
public class SetupTest extends AppHarness {

    private static SetupActivity welcome() {
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    @Test
    public void createAccountAddsAChildThenOpensTheTabs() throws Exception {
        SetupActivity s = welcome();
        click(s, "CREATE FAMILY ACCOUNT");
        type(s, "Parent name", "Sam");
        type(s, "you@example.com", "sam@example.com");
        type(s, "Choose a PIN", "4321");
        type(s, "Confirm PIN", "4321");
        click(s, "CREATE ACCOUNT");
        // The account comes from a server call, so the test waits for the next step to appear
        // instead of asserting at once.
        waitFor(s, "ADD YOUR CHILDREN");
        assertTrue(Prefs.isCloud(s));
        assertTrue(Prefs.checkPin(s, "4321"));

        type(s, "First name", "Ava");
        type(s, "Choose a PIN for this child", "5555");
        click(s, "ADD CHILD");
        waitFor(s, "✓ Ava");
        // Index 1 is the family this signup appended, because the stub's newFamily adds at the end
        // of families; this assumes the seed holds one family.
        JSONObject fam = StubServer.state().getJSONArray("families").getJSONObject(1);
        assertEquals("Ava", fam.getJSONArray("children").getJSONObject(0).getString("name"));

        click(s, "DONE");
        MainActivity tabs = next(s, MainActivity.class);
        waitFor(tabs, "No ideas yet");
    }

    @Test
    public void signInTakesTheRightPinAndRefusesAWrongOne() {
        SetupActivity s = welcome();
        click(s, "SIGN IN");
        type(s, "you@example.com", "dana@example.com");
        type(s, "Your parent PIN", "9999");
        // The wrong PIN gets a 401 from the stub, and setup must stay unfinished.
        click(s, "SIGN IN");
        waitToast("Wrong email or PIN. Try again.");
        assertTrue(!Prefs.setupDone(s));

        // Only the PIN is retyped; the email field keeps the address entered above.
        type(s, "Your parent PIN", "2468");
        click(s, "SIGN IN");
        waitToast("Welcome back!");
        assertEquals("fam-1", Prefs.familyId(s));
        next(s, MainActivity.class);
    }

    @Test
    public void anInviteCodeJoinsOnce() {
        SetupActivity s = welcome();
        join(s, "join42", "kim@example.com");
        waitToast("Welcome to the family!");
        assertEquals("fam-1", Prefs.familyId(s));
        next(s, MainActivity.class);

        SetupActivity again = welcome();
        // The same code in another case; the test expects it to be recognised as the used invite
        // and the form to stay on screen.
        join(again, "JOIN42", "lee@example.com");
        waitToast("That invite code was already used. Ask for a new one.");
        assertTrue(text(again).contains("Invite code"));
    }

    /**
     * The first JOIN FAMILY click opens the form and the second, on a button with the same label,
     * submits it.
     */
    private static void join(SetupActivity s, String code, String email) {
        click(s, "JOIN FAMILY");
        type(s, "ABC123", code);
        type(s, "Parent name", "Kim");
        type(s, "you@example.com", email);
        type(s, "Choose a PIN", "8080");
        type(s, "Confirm PIN", "8080");
        click(s, "JOIN FAMILY");
    }

    @Test
    public void emptyFieldsAndBadEmailsAreRefusedBeforeAnyCall() throws Exception {
        // Each signup appends one family, so an unchanged count at the end shows no signup request
        // reached the stub.
        int families = StubServer.state().getJSONArray("families").length();
        SetupActivity s = welcome();
        click(s, "CREATE FAMILY ACCOUNT");
        type(s, "you@example.com", "sam@example.com");
        click(s, "CREATE ACCOUNT");
        // Each step fixes one more field. The order of the messages shows the checks run name,
        // email, PIN length and then PIN match, and the first failure is the one reported.
        assertEquals("Enter your name.", toast());
        type(s, "Parent name", "Sam");
        type(s, "you@example.com", "sam@example");
        click(s, "CREATE ACCOUNT");
        assertEquals("Enter a valid email address.", toast());
        type(s, "you@example.com", "sam@example.com");
        type(s, "Choose a PIN", "123");
        click(s, "CREATE ACCOUNT");
        assertEquals("PIN must be 4+ digits.", toast());
        type(s, "Choose a PIN", "1234");
        type(s, "Confirm PIN", "1235");
        click(s, "CREATE ACCOUNT");
        assertEquals("PINs don't match.", toast());
        assertEquals(families, StubServer.state().getJSONArray("families").length());
        assertTrue(!Prefs.setupDone(s));
    }
}
