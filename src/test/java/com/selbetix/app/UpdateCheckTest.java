/*
 * Tests the version check made at start. Each test sets the server's current and minimum version,
 * launches, and waits until the activity's private updateMessage field is filled. It then looks at
 * which dialog, if any, is shown. A newer optional version gives a FuTsuDialog that back cancels
 * quietly. An equal version gives no dialog. A minimum above the app's 1.0 gives an ArmDialog,
 * whose download runs with a ProgressDialog and is then refused by the signature check. A failing
 * download closes only its progress dialog.
 */
package com.selbetix.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.ui.dialog.ArmDialog;
import com.selbetix.app.ui.dialog.FuTsuDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The version check at start against the stand-in server's version record (the app is "1.0"). */
public class UpdateCheckTest extends AppTest {

    @Before
    public void onTabs() {
        // Seeding a pick makes the launch land on the tabs, so the start-up check runs there and
        // not behind the picker.
        interests("科技$&科技");
        // The answer's background step runs at once, so "answered" means "dialog posted or not".
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void seedVersion() {
        // TestServer keeps one server per class loader, so the version set in a test would carry
        // over. Resetting it to 1.0 after each test keeps later launches free of update dialogs.
        TestServer.start().setVersion("1.0", "1.0");
    }

    private MainActivity launchWithVersion(String version, String minVersion) {
        // The version must be set before launch because the check runs while the activity starts.
        TestServer.start().setVersion(version, minVersion);
        MainActivity activity = launch(null);
        // The field turning non-null marks that the answer has arrived. idle() then runs whatever
        // showing of a dialog was posted.
        waitUntil("the version answer", () -> ReflectionHelpers.getField(activity, "updateMessage") != null);
        idle();
        return activity;
    }

    /**
     * Both dialog classes are read through the same dialog_signed_text view.
     */
    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_signed_text)).getText().toString();
    }

    @Test
    public void newerVersionOffersOptionalUpdateThatCancelsQuietly() {
        MainActivity activity = launchWithVersion("1.1", "1.0");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Compares exact classes, so a subclass would fail the check.
        assertEquals(FuTsuDialog.class, dialog.getClass());
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本", title(dialog));
        // Back only cancels the optional dialog: it closes, and the activity keeps running.
        dialog.onBackPressed();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sameVersionShowsNothing() {
        launchWithVersion("1.0", "1.0");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void belowMinimumForcesUpdate_downloadIsCheckedAndCancelCloses() {
        // Mounted storage and an SDPATH inside the app's files directory give the download a
        // writable place in the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataConest.SDPATH = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        // With the app at 1.0, a minimum of 1.5 is above it, so the update is forced even though
        // 2.0 is what is offered.
        MainActivity activity = launchWithVersion("2.0", "1.5");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(ArmDialog.class, dialog.getClass());
        assertEquals("版本太旧了,必须更新了", title(dialog));

        // One tap, a down and an up event, starts one download.
        View button = dialog.findViewById(R.id.dialog_button);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        // Exactly one ProgressDialog must be among the shown dialogs. A tap that started the
        // download twice would show two.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitUntil("the signature check", () -> ShadowToast.showedToast("安装包校验失败"));
        // The served file is no signed archive: downloaded in full, then refused, never installed.
        assertTrue(progress.getMax() > 0);
        assertEquals(progress.getMax(), progress.getProgress());
        // No install activity was started after the refused package.
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog.onBackPressed();
        idle();
        // Back on the forced dialog finishes the activity instead of just closing the dialog.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedDownloadClosesItsProgress() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataConest.SDPATH = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        launchWithVersion("2.0", "1.5");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Points the dialog's private url field at a file the server does not have, so the
        // download fails. The forced dialog must stay open after its progress closes.
        ReflectionHelpers.setField(dialog, "url", DataConest.HOST + "static/download/gone.apk");
        click(dialog.findViewById(R.id.dialog_button));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitUntil("the progress closed", () -> !progress.isShowing());
        assertTrue(dialog.isShowing());
    }
}
