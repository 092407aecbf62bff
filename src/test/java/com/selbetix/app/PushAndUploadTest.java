/*
 * Tests the push-tap handler that App registers and the avatar upload from the Me tab. tap hands a
 * notice's custom JSON to that handler and returns the intent it started. That intent goes either
 * to a freshly launched MainActivity or, through running, to one already set up. The resulting
 * article, video or comment fragment is then checked by its tag. pickAvatar answers the image
 * picker with a real file, and the upload tests check the dialog, the avatar's tag and the stored
 * setting. failedUploadSaysSo points the upload URL at a missing path and restores it in finally.
 */
package com.selbetix.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.ui.dialog.UploadDialog;
import com.selbetix.app.ui.fragment.CommentFragment;
import com.selbetix.app.ui.fragment.ContentFragment;
import com.selbetix.app.ui.fragment.ContentVideoFragment;
import com.selbetix.app.util.ImageWorkUtils;
import com.selbetix.app.util.VideoUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push taps through the handler App registers, and the avatar upload through the Me tab. */
public class PushAndUploadTest extends AppTest {

    @Before
    public void onTabs() {
        // A single column gives the home screen a fixed tab set for these tests.
        interests("科技$&科技");
    }

    /** Hands the notice to App's click handler as the push service would; returns what it started. */
    private static Intent tap(String noti) {
        // The notice travels in the message's custom field, as the push service delivers it.
        UMessage msg = new UMessage();
        msg.custom = noti;
        PushAgent.getInstance(RuntimeEnvironment.getApplication()).getNotificationClickHandler()
                .dealWithCustomAction(RuntimeEnvironment.getApplication(), msg);
        // Returns the intent the handler started on the application, or null if it started none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static MainActivity running(Intent intent) {
        // setup takes the activity through create, start and resume; the idle lets its first posts
        // run before newIntent delivers the notice to the existing activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controller.newIntent(intent);
        idle();
        return controller.get();
    }

    private static void waitForText(Activity activity, String text) {
        waitUntil(text, () -> texts(activity).contains(text));
    }

    private static Object top(MainActivity activity, String tag) {
        // The fragments are looked up by the tags MainActivity gives them, such as
        // ContentFragmentString0.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void tapStartingTheAppOpensTheArticle() {
        // Code 1 with an item id and pub_mktime opens the article, here on a cold start.
        MainActivity activity = launch(tap("{\"code\":1,\"id\":2,\"pub_mktime\":1717994600}"));
        assertTrue(top(activity, "ContentFragmentString0") instanceof ContentFragment);
        waitForText(activity, "三款旗舰手机横向评测");
    }

    @Test
    public void tapWhileRunningOpensTheVideoPage() {
        // A video field in the same notice opens the video page instead.
        MainActivity activity = running(tap(
                "{\"code\":1,\"id\":4,\"pub_mktime\":1717983800,\"video\":{\"cid\":\"10001\"}}"));
        assertTrue(top(activity, "ContentVideoFragmentString0") instanceof ContentVideoFragment);
        waitForText(activity, "年度科幻大片预告抢先看");
    }

    @Test
    public void aVideoWhoseDanmakuFileIsMissingStillGoesOnToPlay() {
        // With yunwifi false, playback asks before using mobile data. That dialog appears even
        // though cid 99999 has no danmaku file.
        VideoUtils.yunwifi = false;
        running(tap("{\"code\":1,\"id\":4,\"pub_mktime\":1717983800,\"video\":{\"cid\":\"99999\"}}"));
        waitUntil("the mobile-data question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void commentTapLoadsTheThreadAndOpensIt() {
        // Code 2 loads the comment thread first and pushes CommentFragment only once it is loaded,
        // so the wait polls for the fragment.
        MainActivity activity = running(tap("{\"code\":2,\"id\":1,\"comment_id\":1}"));
        waitUntil("the thread", () -> top(activity, "CommentFragmentString0") instanceof CommentFragment);
        waitForText(activity, "写得很好");
        assertTrue(texts(activity).contains("2"));
    }

    /** Me tab, tap the avatar, answer the picker with a real image. */
    private MainActivity pickAvatar() {
        // Mounted storage and an image directory under the app's files dir give the picked image
        // somewhere writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataConest.IMGSAVE = RuntimeEnvironment.getApplication().getFilesDir() + "/pujia/img/";
        MainActivity activity = launch(null);
        click(view(activity, R.id.main_linearLayout3));
        click(view(activity, R.id.iv_user_head));
        // Tapping the avatar must start a pick for a result, with ImageWorkUtils.ImageResult as
        // the request code.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ImageWorkUtils.ImageResult, pick.requestCode);
        // The relative path is resolved against the test's working directory.
        Uri image = Uri.fromFile(new File("stubs/server/image.png").getAbsoluteFile());
        // Sends RESULT_OK with the file's Uri back through the activity's result path, as the
        // picker would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        idle();
        return activity;
    }

    private static UploadDialog uploadDialog() {
        // Returns the first UploadDialog that was shown, or null if none was.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof UploadDialog) return (UploadDialog) d;
        }
        return null;
    }

    @Test
    public void avatarUploadShowsProgressAndReachesTheMeScreen() {
        MainActivity activity = pickAvatar();
        waitUntil("the upload", () -> ShadowToast.showedToast("上传成功"));
        UploadDialog dialog = uploadDialog();
        // The dialog is dismissed after success, but its last state stays readable.
        assertFalse(dialog.isShowing());
        // the image fades in with the progress and is opaque at 100 %
        assertEquals(255, ((ImageView) ((android.view.ViewGroup) dialog.findViewById(R.id.upload_sprogressbar))
                .getChildAt(0)).getImageAlpha());
        // On success the avatar's tag holds the server's relative path, and the same path is
        // stored under image in SETTING_INFOS.
        String url = (String) view(activity, R.id.iv_user_head).getTag();
        assertTrue(url, url.matches("static/uploads/avatars/\\d+\\.jpg"));
        assertEquals(url, activity.getSharedPreferences("SETTING_INFOS", 0).getString("image", null));
    }

    @Test
    public void failedUploadSaysSo() {
        // The real URL is saved so the finally can restore it for the tests that follow.
        String upload = DataConest.URLIMAGEUPLOAD;
        DataConest.URLIMAGEUPLOAD = DataConest.HOST + "api/nowhere/";
        try {
            MainActivity activity = pickAvatar();
            // Another toast (e.g. a feed's) may come before or after this one.
            waitUntil("the failure toast", () -> ShadowToast.showedToast("update fail 404 Not Found"));
            // On failure the dialog closes and the avatar gets no tag.
            assertFalse(uploadDialog().isShowing());
            assertNull(view(activity, R.id.iv_user_head).getTag());
        } finally {
            DataConest.URLIMAGEUPLOAD = upload;
        }
    }
}
