/*
 * Tests the Ideas tab, from listing through kid filtering to approval showing up as a queued
 * build. A second test checks the shared str, fmtTime and filterByKid helpers on edge cases: JSON
 * null, missing keys, numbers, empty or unreadable times, both time formats and non-object array
 * entries.
 */
package org.torravan.dimaseaikidsparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The Ideas tab, and the helpers the other tabs share. */
public class IdeasTabTest extends AppHarness {

    @Test
    public void listsIdeasFollowsTheSelectedKidAndApprovalQueuesABuild() {
        MainActivity a = openTab("Ideas");
        waitFor(a, "A dinosaur quiz");
        assertTrue(text(a).contains("A flashcard game for times tables"));

        // Setting the kid and then rebuilding the tab shows Leo's ideas only; the approve that
        // follows hits his pending idea.
        Prefs.setSelectedKid(a, 2, "Leo");
        click(a, "Ideas");
        waitFor(a, "Viewing ideas for: Leo");
        assertFalse(text(a).contains("A flashcard game"));
        click(a, "APPROVE");
        waitFor(a, "Status: APPROVED");
        assertEquals("Approved — the build is queued.", toast());

        click(a, "Builds");
        waitFor(a, "A dinosaur quiz  v1.0");
        assertTrue(text(a).contains("Kid: Leo   •   Status: QUEUED"));
    }

    @Test
    public void helpersReadValuesTimesAndKids() throws Exception {
        JSONObject o = new JSONObject("{\"a\":\"x\",\"n\":null,\"i\":5,\"kid\":\"Mia\"}");
        assertEquals("x", IdeasTab.str(o, "a"));
        assertEquals("", IdeasTab.str(o, "n"));
        assertEquals("", IdeasTab.str(o, "missing"));
        assertEquals("5", IdeasTab.str(o, "i"));

        assertEquals("", IdeasTab.fmtTime(""));
        assertEquals("soon", IdeasTab.fmtTime("soon"));
        String iso = IdeasTab.fmtTime("2026-12-17T15:30:00Z");
        // The UTC form without an offset must give the same text as the ISO form.
        assertEquals(iso, IdeasTab.fmtTime("2026-12-17 15:30:00"));
        // Three days are allowed because the text is formatted in the test machine's zone.
        assertTrue(iso, iso.startsWith("Dec 17,") || iso.startsWith("Dec 18,") || iso.startsWith("Dec 16,"));

        // The bare 7 is not an object and is skipped, leaving the two Mia entries.
        JSONArray all = new JSONArray("[{\"kid\":\"Mia\"},{\"kid\":\"Leo\"},7,{\"kid\":\"Mia\"}]");
        assertEquals(2, IdeasTab.filterByKid(all, "Mia").length());
        assertEquals(0, IdeasTab.filterByKid(null, "Mia").length());
    }
}
