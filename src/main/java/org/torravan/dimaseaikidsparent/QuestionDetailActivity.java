/*
 * Shows one kid question on its own screen using the intent extras "kid", "question" and
 * optionally "answer", which the cards in QuestionsTab supply; a green answer card appears only
 * when an answer is present.
 */
package org.torravan.dimaseaikidsparent;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

public class QuestionDetailActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = NeonParent.column(this);
        root.addView(NeonParent.title(this, "Ask Bolt"));
        root.addView(NeonParent.header(this, getIntent().getStringExtra("kid")));
        LinearLayout q = NeonParent.card(this, 0xFF00D4FF);
        q.addView(NeonParent.cardLine(this, "Q: " + getIntent().getStringExtra("question")));
        root.addView(q);
        String ans = getIntent().getStringExtra("answer");
        // A null or empty answer takes the placeholder branch. Unanswered cards from QuestionsTab
        // send no "answer" extra, so they always land here.
        if (ans != null && !ans.isEmpty()) {
            LinearLayout a = NeonParent.card(this, 0xFF22C55E);
            a.addView(NeonParent.cardLine(this, "A: " + ans));
            root.addView(a);
        } else {
            root.addView(NeonParent.body(this, "Ghost hasn't answered yet."));
        }
        root.addView(NeonParent.body(this, "Ghost answers kids directly. This is just for you to see."));
        setContentView(NeonParent.screen(this, root));
    }
}
