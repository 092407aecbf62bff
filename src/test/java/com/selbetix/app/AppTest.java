package com.selbetix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbetix.app.activity.BaseActivity;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.dao.DataProvider;

import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the stand-in server runs before DataConest loads, every test gets a
 * fresh database and request queue (a request whose answer was still queued on the main looper
 * when the last test ended would otherwise hold back every later request for its URL), and the
 * helpers drive the real screens, letting the main looper run until the
 * server's answers land.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static {
        // Tests reach the server only through this class, so starting it in a static block means
        // it is already running before any test's first request.
        TestServer.start();
    }

    @Before
    public void freshDatabaseAndQueue() {
        // These fields are looked up by name at run time, so renaming mDBHelper or sRequestQueue
        // breaks every test only when it runs, not when it compiles.
        ReflectionHelpers.setStaticField(DataProvider.class, "mDBHelper", null);
        ReflectionHelpers.setStaticField(BaseActivity.class, "sRequestQueue", null);
        // Passing null clears any failure an earlier test armed with breakNext but never used up,
        // so it cannot hit this test's first request.
        TestServer.start().breakNext(null);
    }

    /** Saved interests, so that the app starts on the tabs (App.onCreate has already read prefs). */
    protected static void interests(String... columns) {
        // LinkedHashSet keeps the columns in the order given and drops duplicates.
        Set<String> set = new LinkedHashSet<>(Arrays.asList(columns));
        // commit() writes synchronously, so the set is stored before the activity that reads it is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTING_INFOS", 0).edit()
                .putStringSet("allset", set).commit();
        App.home = set;
    }

    /** The screen on top of MainActivity's stack. */
    protected static Fragment top(MainActivity a) {
        // The top screen is the tag at the top of this stack; an empty stack makes peek throw.
        Stack<String> tags = ReflectionHelpers.getField(a, "pretagList");
        return a.getSupportFragmentManager().findFragmentByTag(tags.peek());
    }

    /** Starts MainActivity as the launcher does, optionally with an intent's extras. */
    protected static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // The timeout uses the wall clock, because the main looper's clock only moves when a test
        // moves it.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The pause gives the server's answer, produced off the main thread, time to
                // arrive before the looper is idled again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The shown view with this id that is drawn last, so the one of the screen on top. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        shown(activity.getWindow().getDecorView(), found);
        // Views are collected depth-first, so later ones are drawn over earlier ones; searching
        // from the end finds the top screen's copy first. Null when no shown view has this id.
        for (int i = found.size() - 1; i >= 0; i--) {
            if (found.get(i).getId() == id) {
                return (T) found.get(i);
            }
        }
        return null;
    }

    /** The texts of the shown text views, in drawing order. */
    protected static List<String> texts(Activity activity) {
        List<View> found = new ArrayList<>();
        shown(activity.getWindow().getDecorView(), found);
        List<String> texts = new ArrayList<>();
        for (View v : found) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    private static void shown(View view, List<View> found) {
        // A view that is not VISIBLE hides its whole subtree, even children that are VISIBLE
        // themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                shown(group.getChildAt(i), found);
            }
        }
    }
}
