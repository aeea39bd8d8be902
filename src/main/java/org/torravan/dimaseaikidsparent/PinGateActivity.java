/*
 * Screen that asks for the parent PIN and checks it with Prefs.checkPin. A match sets the static
 * Gate.unlocked flag, opens MainActivity and finishes this screen so Back does not return to it; a
 * mismatch clears the field and shows a toast.
 */
package org.torravan.dimaseaikidsparent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Parent PIN gate: verifies the PIN locally; a correct PIN unlocks the session
 * Gate and opens MainActivity.
 */
public class PinGateActivity extends Activity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);

        LinearLayout col = NeonParent.column(this);
        col.addView(NeonParent.title(this, "Lumen AI for Kids"));
        col.addView(NeonParent.header(this, "PARENT PIN"));
        EditText pin = NeonParent.input(this, "Enter PIN");
        // Digits-only keyboard with the typed characters hidden.
        pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                       | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        col.addView(pin);

        Button unlock = NeonParent.button(this, "UNLOCK", NeonParent.CYAN);
        unlock.setOnClickListener(v -> {
            // Trimmed so stray spaces around the digits don't cause a mismatch.
            String p = pin.getText().toString().trim();
            if (Prefs.checkPin(this, p)) {
                Gate.unlocked = true;
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                // Clearing the field lets the next try start empty.
                pin.setText("");
                Toast.makeText(this, "Wrong PIN.", Toast.LENGTH_SHORT).show();
            }
        });
        col.addView(unlock);

        col.addView(NeonParent.body(this,
            "Forgot your PIN? There is no reset. Clear the app's data (Settings > "
          + "Apps > Lumen AI for Kids - Parent > Storage > Clear data) and run setup again."));

        setContentView(NeonParent.screen(this, col));
    }
}
