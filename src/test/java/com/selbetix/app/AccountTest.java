/*
 * Robolectric tests of the account flows: the registration form's checks and avatar upload, failed
 * and successful login, changing the avatar and logging out on the Me tab, and the settings
 * switches and cache clearing. The helpers build on AppTest's launch, click, view, interests and
 * waitUntil. Each test checks what the UI shows, the SETTING_INFOS preferences and the local list
 * tables. The test that changes the demo account's avatar resets it to the default in finally, so
 * later runs start from the same data.
 */
package com.selbetix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.data.RecordDataHelper;
import com.selbetix.app.data.SubCollDataHelper;
import com.selbetix.app.ui.dialog.UploadDialog;
import com.selbetix.app.util.ImageWorkUtils;
import com.selbetix.app.util.LoginUtils;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, log in, the Me tab and settings. */
public class AccountTest extends AppTest {

    /** Starts on the tabs (interests saved) and opens the Me tab. */
    static MainActivity launchMe() {
        interests("科技$&数码");
        MainActivity a = launch(new Intent());
        click(view(a, R.id.main_linearLayout3));
        return a;
    }

    static SharedPreferences prefs() {
        // The same preferences file that LoginUtils writes, so the tests can check what sign-in
        // and logout stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    static void toast(String text) {
        // Waits instead of asserting at once, because the toast may come from a background task's
        // reply.
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in from the Me tab and waits for the header to change. */
    static void signIn(MainActivity a, String user, String password) {
        click(view(a, R.id.tv_login));
        type(a, R.id.username_et, user);
        type(a, R.id.password_et, password);
        click(view(a, R.id.user_confirm));
        // tv_login may be absent while the login form is showing, hence the null check before
        // reading its label.
        waitUntil("signed in", () -> view(a, R.id.tv_login) != null && "登出".equals(text(a, R.id.tv_login)));
        waitUntil("avatar shown", () -> imageWidth(a, R.id.iv_user_head) > 0);
    }

    /**
     * The shown image's bitmap width, 0 while it is no loaded bitmap. Volley's ImageLoader hands
     * over its answers 100 ms late, so the main looper's clock is moved on first.
     */
    static int imageWidth(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ImageView v = view(a, id);
        // A drawable built from a resource reports that resource's id; only a bitmap made from
        // loaded data reports -1. Placeholders therefore count as 0 here.
        return v.getDrawable() instanceof BitmapDrawable && shadowOf(v.getDrawable()).getCreatedFromResId() == -1
                ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** Answers the image picker the app started as Android would, with a real picture file. */
    static void pickImage(MainActivity a) throws IOException {
        // Takes the picker request the app started and checks that it is a pick carrying the
        // avatar request code before answering it.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ImageWorkUtils.ImageResult, pick.requestCode);
        File file = new File(a.getFilesDir(), "picked.png");
        // Copies a fixed picture into the app's files folder so the result URI points at a real,
        // readable file; the tests expect it to show 200 px wide.
        Files.copy(new File("stubs/server/image.png").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitUntil("upload dialog", () -> ShadowDialog.getLatestDialog() instanceof UploadDialog);
        // On the Me tab the avatar change's own toast may follow at once.
        waitUntil("toast 上传成功", () -> ShadowToast.showedToast("上传成功"));
        // By the time the success toast has shown, the upload dialog must already be dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A form POST straight to the stand-in server, only to give shared seed data back. */
    static void post(String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Only checks that the server accepted the request; the response body is not read.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void registerChecksInOrderThenUploadsAvatarAndSignsIn() throws IOException {
        MainActivity a = launchMe();
        click(view(a, R.id.tv_register));
        // Each form breaks its check and every later one; only the first check's message shows.
        String[][] forms = {
                {"abcdefghijk", "p1", "p2", "bad", "密码两次输入不一致"},
                {"abcdefghijk", "", "", "bad", "用户名必须小于等于10"},
                {"ab", "", "", "bad", "必须有密码"},
                {"ab", "p", "p", "bad", "用户名必须大于3"},
                {"abc", "p", "p", "a@b", "邮箱格式不正确"},
        };
        // Each row holds the username, password, repeated password, email and the toast expected
        // after submitting.
        for (String[] f : forms) {
            type(a, R.id.username_et, f[0]);
            type(a, R.id.password_et, f[1]);
            type(a, R.id.repassword_et, f[2]);
            type(a, R.id.email_et, f[3]);
            click(view(a, R.id.re_con));
            assertEquals(f[4], ShadowToast.getTextOfLatestToast());
            // re_con still being present shows that a rejected form stays open.
            assertNotNull(view(a, R.id.re_con));
        }

        click(view(a, R.id.regist_image_view));
        pickImage(a);
        ImageView avatar = view(a, R.id.regist_image_view);
        // The server path of the uploaded avatar is kept as the view's tag; after registration it
        // must equal the stored image preference.
        String url = (String) avatar.getTag();
        assertTrue(url, url.startsWith("static/uploads/avatars/"));
        // 200 is the decoded width of the picked picture.
        waitUntil("picked avatar shown", () -> imageWidth(a, R.id.regist_image_view) == 200);

        // Built from the clock so reruns against the same server do not reuse a name; the
        // remainder has at most 8 digits, so the name has at most 9 characters.
        String name = "u" + (System.nanoTime() % 100000000);
        type(a, R.id.username_et, name);
        type(a, R.id.password_et, "pw");
        type(a, R.id.repassword_et, "pw");
        type(a, R.id.email_et, "me.u@mail.example.info");
        click(view(a, R.id.re_con));
        toast("注册成功");
        waitUntil("back on Me", () -> view(a, R.id.re_con) == null && "登出".equals(text(a, R.id.tv_login)));
        assertEquals(name, text(a, R.id.tv_user_name));
        waitUntil("avatar shown", () -> imageWidth(a, R.id.iv_user_head) == 200);
        // The new account's id must be above 5, the demo account's id.
        assertTrue(prefs().getInt("userId3", -1) > 5);
        assertFalse(prefs().getString("token", "").isEmpty());
        assertEquals(url, prefs().getString("image", ""));
        assertEquals(name, prefs().getString("name", ""));
    }

    @Test
    public void loginFailsOnWrongPasswordThenStoresUserAndLists() {
        MainActivity a = launchMe();
        click(view(a, R.id.tv_login));
        type(a, R.id.username_et, "demo");
        type(a, R.id.password_et, "demo12");
        click(view(a, R.id.user_confirm));
        // A failed login leaves the form open and stores no user id.
        toast("用户名或密码错误");
        assertNotNull(view(a, R.id.user_confirm));
        assertFalse(LoginUtils.real());
        assertEquals(-1, prefs().getInt("userId3", -1));

        type(a, R.id.password_et, "demo123");
        click(view(a, R.id.user_confirm));
        toast("登录成功");
        waitUntil("back on Me", () -> view(a, R.id.user_confirm) == null && "登出".equals(text(a, R.id.tv_login)));
        assertEquals("demo", text(a, R.id.tv_user_name));
        waitUntil("avatar shown", () -> imageWidth(a, R.id.iv_user_head) > 0);
        // 5 is the demo account's id, the same one used in the avatar-reset POST.
        assertEquals(5, prefs().getInt("userId3", -1));
        assertFalse(prefs().getString("token", "").isEmpty());
        SubCollDataHelper lists = new SubCollDataHelper(a);
        // The lists the server sent at login have replaced the local tables: one subscribed
        // author, one tag and one collected item.
        assertEquals(Arrays.asList(1), lists.getUser());
        assertEquals(Arrays.asList("手机"), lists.getTag());
        assertFalse(lists.notHave(1717994600, SubCollDataHelper.Coll));
    }

    @Test
    public void meTabChangesAvatarAndLogsOut() throws IOException {
        MainActivity a = launchMe();
        signIn(a, "demo", "demo123");
        try {
            click(view(a, R.id.iv_user_head));
            pickImage(a);
            toast("头像已更换");
            // The reply's task sends the header refresh after its toast: let it land before logout.
            waitUntil("reply handled", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
            String url = prefs().getString("image", "");
            assertTrue(url, url.startsWith("static/uploads/avatars/"));
            waitUntil("new avatar shown", () -> imageWidth(a, R.id.iv_user_head) == 200);

            click(view(a, R.id.tv_login));
            // Logout takes effect at once: the label, the shown name and the stored id change
            // without any waiting.
            assertEquals("登录", text(a, R.id.tv_login));
            assertEquals("未登录", text(a, R.id.tv_user_name));
            // The default here is 0, so the assertion passes only if -1 was actually written.
            assertEquals(-1, prefs().getInt("userId3", 0));
            assertFalse(LoginUtils.real());

            // The server kept the new avatar: the next login brings it back.
            signIn(a, "demo", "demo123");
            assertEquals(url, LoginUtils.image);
        } finally {
            // Puts the demo account's avatar back to the default even when an assertion failed,
            // using the token from the latest sign-in.
            post(DataConest.URLIMAGEUP, "user=5&token=" + LoginUtils.token
                    + "&avatar_url=static/uploads/default_portrait.png");
        }
    }

    @Test
    public void settingsSwitchesKeepValuesAndClearReadHistory() {
        MainActivity a = launchMe();
        signIn(a, "demo", "demo123");
        RecordDataHelper records = new RecordDataHelper(a);
        // Seeds a read-history record so the test can show that clearing the cache removes it.
        records.bInsert(1717994600, RecordDataHelper.TOUTIAO);
        click(view(a, R.id.me_setting));
        int[] ids = {R.id.setting_yidong, R.id.setting_bofang, R.id.setting_tongzhi};
        String[] keys = {"yidong", "zidong", "tongzhi"};
        // Each switch starts on, turns off on click and writes false under its key; the second
        // switch's key is zidong.
        for (int i = 0; i < 3; i++) {
            assertEquals(R.drawable.sw_open, shadowOf(((ImageView) view(a, ids[i])).getDrawable()).getCreatedFromResId());
            click(view(a, ids[i]));
            assertFalse(prefs().getBoolean(keys[i], true));
            assertEquals(R.drawable.sw_close, shadowOf(((ImageView) view(a, ids[i])).getDrawable()).getCreatedFromResId());
        }
        // The App static flags must follow the stored preferences.
        assertFalse(App.yidong || App.zidong || App.tongzhi);
        // Reads the push agent's alias map by reflection. With notifications off, the PUJIA alias
        // is the string "null"; turned back on, it is the user id "5".
        Map<String, String> aliases = ReflectionHelpers.getField(PushAgent.getInstance(a), "aliases");
        assertEquals("null", aliases.get("PUJIA"));
        click(view(a, R.id.setting_tongzhi));
        assertTrue(prefs().getBoolean("tongzhi", false));
        assertEquals("5", aliases.get("PUJIA"));

        click(view(a, R.id.setting_huancun));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你确定要删除缓存吗！", shadowOf(dialog).getMessage().toString());
        // Confirming the dialog must delete the seeded read-history record.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(records.have(1717994600, RecordDataHelper.TOUTIAO));
    }
}
