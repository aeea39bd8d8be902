package org.torravan.dimaseaikidsparent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Drives the app as a parent would, against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    @Before
    public void freshApp() throws Exception {
        StubServer.start();
        Gate.unlocked = false;
        // WorkManager keeps its instance in statics: each test's app starts without one.
        for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Signed in to the seeded family in cloud mode, as a finished setup leaves it. */
    static void signedIn() { Prefs.saveCloudSetup(app(), "tok-dana", "fam-1", "2468"); }

    /** MainActivity behind both gates, on the given tab, reached through the nav bar. */
    static MainActivity openTab(String tab) {
        signedIn();
        Gate.unlocked = true;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(AppHarness::updateCheckDone);
        click(a, tab);
        return a;
    }

    /** Whether no update check is under way (one at a time: a second is refused meanwhile). */
    static boolean updateCheckDone() {
        try {
            Field f = OtaUpdater.class.getDeclaredField("checking");
            f.setAccessible(true);
            return !((AtomicBoolean) f.get(null)).get();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that the given one started, created as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent it = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", it);
        if (!cls.getName().equals(it.getComponent().getClassName()))
            throw new AssertionError("started " + it.getComponent().getClassName());
        return Robolectric.buildActivity(cls, it).setup().get();
    }

    /** Runs the main looper until the condition holds: Api's answers arrive on it. */
    static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static View root(Object screen) {
        if (screen instanceof View) return (View) screen;
        return screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView()
                : ((Dialog) screen).getWindow().getDecorView();
    }

    /** All the text shown, one view a line. */
    static String text(Object screen) {
        StringBuilder sb = new StringBuilder();
        collect(root(screen), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    static void waitFor(Object screen, String shown) { until(() -> text(screen).contains(shown)); }

    static TextView view(Object screen, String label) {
        List<TextView> all = new ArrayList<>();
        find(root(screen), label, all);
        assertFalse("no view " + label + " in:\n" + text(screen), all.isEmpty());
        for (TextView t : all) if (t.isClickable()) return t;
        return all.get(0);
    }

    private static void find(View v, String label, List<TextView> out) {
        if (v instanceof TextView && (label.equals(((TextView) v).getText().toString())
                || (v instanceof EditText && label.equals(String.valueOf(((EditText) v).getHint())))))
            out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), label, out);
    }

    /** Taps the view showing that label (a button before a heading), or the card that holds it. */
    static void click(Object screen, String label) {
        View v = view(screen, label);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the field with that hint. */
    static void type(Object screen, String hint, String value) { view(screen, hint).setText(value); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static void waitToast(String shown) { until(() -> shown.equals(toast())); }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    /** Types into the latest alert's field and presses its positive button. */
    static void answerAlert(String value) {
        AlertDialog d = (AlertDialog) dialog();
        if (value != null) ((EditText) first(root(d), EditText.class)).setText(value);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View first(View v, Class<?> cls) {
        if (cls.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = first(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) return f;
            }
        return null;
    }
}
