/*
 * Fetches the kids' questions from "/api/questions" through Api.get and turns the JSON reply into
 * clickable cards. The list is optionally narrowed to the kid name stored in Prefs. Everything
 * after the request happens in the callback. That callback first swaps out the loading text, then
 * adds either an error message or an unanswered section followed by an answered section. Tapping a
 * card opens QuestionDetailActivity with the card's fields as extras.
 */
package org.torravan.dimaseaikidsparent;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QuestionsTab {
    /** Fetch the kids' questions and list them, unanswered first, into the given layout. */
    public static void build(MainActivity a, LinearLayout content) {
        content.addView(NeonParent.title(a, "Brightway AI for Kids"));
        content.addView(NeonParent.header(a, "ASK BOLT"));
        final TextView loading = NeonParent.body(a, "Loading questions...");
        content.addView(loading);
        // The callback receives the HTTP status and body. It removes the loading line first so
        // that every outcome replaces it.
        Api.get(a, "/api/questions", (code, body) -> {
            content.removeView(loading);
            // Any status other than 200 shows the code and the raw body, then stops without
            // building any lists.
            if (code != 200) {
                content.addView(NeonParent.body(a, "Couldn't reach the dashboard (HTTP " + code + ").\n" + body));
                return;
            }
            try {
                JSONObject o = new JSONObject(body);
                // optJSONArray yields null when a key is missing or is not an array. The counts
                // below treat null as zero.
                JSONArray unans = o.optJSONArray("unanswered");
                JSONArray ans = o.optJSONArray("answered");

                // Honor the selected kid: list only that kid's questions, matched by name.
                // Empty name ⇒ show all.
                String selKid = Prefs.selectedKidName(a);
                if (!selKid.isEmpty()) {
                    content.addView(NeonParent.body(a, "Viewing questions for: " + selKid));
                    final Button showAll = NeonParent.button(a, "SHOW ALL KIDS", 0xFFF4D03F);
                    // Clears the stored kid and asks MainActivity to show tab 1. On the next build
                    // the name is empty, so no filter applies.
                    showAll.setOnClickListener(v -> {
                        Prefs.clearSelectedKid(a);
                        a.showTab(1);
                    });
                    content.addView(showAll);
                    unans = IdeasTab.filterByKid(unans, selKid);
                    ans = IdeasTab.filterByKid(ans, selKid);
                }

                // For example, three unanswered entries give the header "UNANSWERED (3)". Zero
                // entries, or a missing array, still show the header along with "All caught up."
                int nUn = unans == null ? 0 : unans.length();
                content.addView(NeonParent.header(a, "UNANSWERED (" + nUn + ")"));
                if (nUn == 0) content.addView(NeonParent.body(a, "All caught up."));
                for (int i = 0; i < nUn; i++) {
                    JSONObject t = unans.getJSONObject(i);
                    LinearLayout card = NeonParent.card(a, 0xFF00D4FF);
                    card.addView(NeonParent.cardTitle(a, IdeasTab.str(t, "kid"), 0xFF00D4FF));
                    card.addView(NeonParent.cardLine(a, IdeasTab.str(t, "question")));
                    card.addView(NeonParent.cardLine(a, "Asked: " + IdeasTab.fmtTime(IdeasTab.str(t, "synced_at"))));
                    // Unanswered cards pass no "answer" extra, so the detail screen shows its
                    // not-yet-answered text.
                    Intent det = new Intent(a, QuestionDetailActivity.class);
                    det.putExtra("id", t.optLong("id", -1));
                    det.putExtra("kid", IdeasTab.str(t, "kid"));
                    det.putExtra("question", IdeasTab.str(t, "question"));
                    NeonParent.tappable(a, card, det);
                    content.addView(card);
                }

                int nAn = ans == null ? 0 : ans.length();
                // Unlike the unanswered section, the answered header is left out entirely when
                // there are no answered entries.
                if (nAn > 0) content.addView(NeonParent.header(a, "ANSWERED"));
                for (int i = 0; i < nAn; i++) {
                    JSONObject t = ans.getJSONObject(i);
                    LinearLayout card = NeonParent.card(a, 0xFF2A2A2A);
                    card.addView(NeonParent.cardTitle(a, IdeasTab.str(t, "kid"), 0xFF22C55E));
                    card.addView(NeonParent.cardLine(a, "Q: " + IdeasTab.str(t, "question")));
                    card.addView(NeonParent.cardLine(a, "A: " + IdeasTab.str(t, "answer")));
                    card.addView(NeonParent.cardLine(a, "Answered: " + IdeasTab.fmtTime(IdeasTab.str(t, "answered_at"))));
                    Intent det = new Intent(a, QuestionDetailActivity.class);
                    det.putExtra("kid", IdeasTab.str(t, "kid"));
                    det.putExtra("question", IdeasTab.str(t, "question"));
                    det.putExtra("answer", IdeasTab.str(t, "answer"));
                    NeonParent.tappable(a, card, det);
                    content.addView(card);
                }
            } catch (Exception ex) {
                // A malformed body or a bad array entry ends up here. Cards added before the
                // failure stay on screen, with this message and a toast after them.
                content.addView(NeonParent.body(a, "Bad response from dashboard:\n" + ex.getMessage()));
                Toast.makeText(a, "Parse error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private QuestionsTab() {}
}
