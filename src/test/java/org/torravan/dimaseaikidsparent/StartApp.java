package org.torravan.dimaseaikidsparent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The README's start: MainActivity opened as the launcher opens it, against the stand-in
 *  server. With -Demail and -Dpin it signs in through setup's SIGN IN form, and -Dtab names the
 *  tab to tap. It prints the screen's text and writes target/screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class);
        Activity screen = follow(Robolectric.buildActivity(MainActivity.class, launch).setup().get());
        String email = System.getProperty("email", "");
        if (screen instanceof SetupActivity && !email.isEmpty()) {
            click(screen, "SIGN IN");
            type(screen, "you@example.com", email);
            type(screen, "Your parent PIN", System.getProperty("pin", ""));
            click(screen, "SIGN IN");
            Activity setup = screen;
            until(() -> setup.isFinishing() || !"Signing in...".equals(toast()));
            screen = follow(screen);
        }
        String tab = System.getProperty("tab", "");
        if (screen instanceof MainActivity && !tab.isEmpty()) click(screen, tab);
        Activity shown = screen;
        until(() -> !text(shown).contains("Loading"));

        System.out.println("---- " + shown.getClass().getSimpleName() + " ----\n" + text(shown) + "----");
        View v = shown.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The activity on top once a finishing one has handed on to the next. */
    @SuppressWarnings("unchecked")
    private static Activity follow(Activity a) throws Exception {
        while (a.isFinishing()) {
            Intent it = shadowOf(a).getNextStartedActivity();
            a = Robolectric.buildActivity((Class<Activity>) Class.forName(it.getComponent().getClassName()), it)
                    .setup().get();
        }
        return a;
    }
}
