/*
 * Drives the Ask and Kids tabs, the Builds tab and the kid detail screen against the stub's seeded
 * family. It checks both the text on screen and what the stub recorded from the posts. The
 * selected kid lives in Prefs and filters the Ask tab. Messages and PIN resets are stored by the
 * stub under the family, and a delete removes the build from the stub's list before the tab shows
 * it again.
 */
package org.torravan.dimaseaikidsparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;

import stubs.StubServer;

/** The Ask, Kids and Builds tabs and the kid details screen. */
public class TabsTest extends AppHarness {

    @Test
    public void askTabListsQuestionsForTheSelectedKidAndOpensTheDetail() {
        MainActivity a = openTab("Ask");
        waitFor(a, "UNANSWERED (2)");
        assertTrue(text(a).contains("Why is the sky blue?"));
        assertTrue(text(a).contains("A: Mice, insects and small birds."));

        // The selection is changed in Prefs directly. The tab is then tapped again so it reloads
        // for Leo, id 2, who is expected to have one unanswered question.
        Prefs.setSelectedKid(a, 2, "Leo");
        click(a, "Ask");
        waitFor(a, "Viewing questions for: Leo");
        assertTrue(text(a).contains("UNANSWERED (1)"));
        assertFalse(text(a).contains("Why is the sky blue?"));
        click(a, "Q: What do owls eat?");
        QuestionDetailActivity d = next(a, QuestionDetailActivity.class);
        assertTrue(text(d).contains("A: Mice, insects and small birds."));
    }

    @Test
    public void kidsTabAddsAndSelectsAKid() {
        MainActivity a = openTab("Kids");
        waitFor(a, "Leo");
        // The stub refuses a blank name or a PIN with fewer than four digits.
        type(a, "Child's name", "Zoe");
        type(a, "Child PIN (4+ digits)", "9999");
        click(a, "ADD CHILD");
        waitToast("Added Zoe.");
        // Zoe follows straight after the previous card's button, so the new kid is shown last.
        waitFor(a, "Tap to view this kid's info.\nDETAILS / MESSAGE\nZoe");

        click(a, "Leo");
        waitFor(a, "● Leo");
        assertEquals("Leo", Prefs.selectedKidName(a));
        assertEquals(2, Prefs.selectedKidId(a));
        click(a, "SHOW ALL KIDS");
        waitFor(a, "Showing all kids.");
        // Showing all kids stores -1 as the selected ID.
        assertEquals(-1, Prefs.selectedKidId(a));
    }

    @Test
    public void kidDetailsSendAMessageAndStageAPinReset() throws Exception {
        MainActivity a = openTab("Kids");
        waitFor(a, "Mia");
        click(a, "DETAILS / MESSAGE");
        KidDetailActivity d = next(a, KidDetailActivity.class);

        click(d, "SEND MESSAGE");
        answerAlert("  ");
        // A whitespace-only message is refused on the screen, with no request.
        assertEquals("Type a message first.", toast());
        click(d, "SEND MESSAGE");
        answerAlert("Dinner \"now\"!");
        waitToast("Message sent to Mia!");
        // The stub stores the posted body as it came, so matching text shows the quotes were
        // escaped in the JSON sent. Index 0 assumes the family had no messages before.
        assertEquals("Dinner \"now\"!", StubServer.family().getJSONArray("messages")
                .getJSONObject(0).getString("message_text"));

        click(d, "RESET KID PIN");
        answerAlert("123");
        // 123 has three digits, below the 4-12 range.
        assertEquals("PIN must be 4-12 digits.", toast());
        click(d, "RESET KID PIN");
        answerAlert("4321");
        waitToast("Mia's new PIN will sync to the tablet.");
        // The stub finds the kid by kid_name, so the request must carry Mia's name; new_pin is
        // stored exactly as sent.
        assertEquals("4321", StubServer.family().getJSONArray("pin_resets").getJSONObject(0).getString("new_pin"));
    }

    @Test
    public void buildsTabDownloadsAndDeletesABuild() {
        MainActivity a = openTab("Builds");
        waitFor(a, "Rainbow Paint  v1.2");
        assertTrue(text(a).contains("Space Counter  v0.9"));
        click(a, "DOWNLOAD APK");
        // The APK link is handed on as a started activity's intent, not through DownloadManager.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("https://ai.brightway.example/apks/rainbow-paint-1.2.apk", view.getDataString());

        click(a, "DELETE");
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("Build deleted.");
        waitFor(a, "Space Counter  v0.9");
        assertFalse(text(a).contains("Rainbow Paint"));
    }
}
