package com.selbetix.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbetix.app.App;
import com.selbetix.app.data.SearchDetailDataHelper;
import com.selbetix.app.data.SubCollDataHelper;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.mobel.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The signed-in user (kept in SETTING_INFOS, read back by App.workShare) and the user's local
 * lists: subscribed authors, collected items, followed tags and liked comments in the subcoll
 * table, search history in the searchdetail table.
 */
public class LoginUtils {
    /** -1 when nobody is signed in. */
    public static int userId = -1;
    /**
     * In-memory copies of what the setters below store in SETTING_INFOS; each setter updates both.
     */
    public static String token;
    public static String image;
    public static String name;

    /**
     * Signed in means any user id other than -1; the token is not looked at.
     */
    public static boolean real() {
        return userId != -1;
    }

    /**
     * Every setter uses commit, so the values are on disk before the setter returns.
     */
    private static SharedPreferences.Editor edit() {
        return App.getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE).edit();
    }

    /**
     * A new helper on each call; nothing is kept between calls.
     */
    private static SubCollDataHelper subColl() {
        return new SubCollDataHelper(App.getContext());
    }

    private static SearchDetailDataHelper search() {
        return new SearchDetailDataHelper(App.getContext());
    }

    /** Signs in, or out with (-1, null). */
    public static void settingUser(int user, String tok) {
        userId = user;
        token = tok;
        // Stored under the key userId3, which anything reading the id back must use too.
        edit().putInt("userId3", user).putString("token", tok).commit();
    }

    public static void settingImage(String avatarUrl, String userName) {
        image = avatarUrl;
        name = userName;
        edit().putString("image", avatarUrl).putString("name", userName).commit();
    }

    /**
     * Changes only the avatar; the stored name stays as it was.
     */
    public static void settingImage2(String avatarUrl) {
        image = avatarUrl;
        edit().putString("image", avatarUrl).commit();
    }

    /** Replaces the local lists with the ones the server sent at sign-in. */
    public static void settingUserLikeLove(ArrayList<TouTiao> coll, ArrayList<User> subs,
                                           ArrayList<String> tags, ArrayList<Integer> comments) {
        SubCollDataHelper helper = subColl();
        // Runs before the inserts, so a list the server sends empty ends up empty here.
        helper.deleteAll();
        helper.bulkInsertColl(coll);
        helper.bulkInsertSub(subs);
        helper.bulkInsertTag(tags);
        helper.bulkInsertComment(comments);
    }

    public static void setLike(User user) {
        // One author at a time through the same bulk insert used at sign-in.
        subColl().bulkInsertSub(Collections.singletonList(user));
    }

    public static void delLike(User user) {
        subColl().delete(user.getUser_id(), SubCollDataHelper.Sub);
    }

    public static boolean getLike(int id) {
        return !subColl().notHave(id, SubCollDataHelper.Sub);
    }

    public static void setLove(TouTiao toutiao) {
        subColl().bulkInsertColl(Collections.singletonList(toutiao));
    }

    public static void delLove(TouTiao toutiao) {
        // Collected items are keyed by pub_mktime, which is why getLove takes that value.
        subColl().delete(toutiao.getPub_mktime(), SubCollDataHelper.Coll);
    }

    public static boolean getLove(int pubMktime) {
        return !subColl().notHave(pubMktime, SubCollDataHelper.Coll);
    }

    public static void setTag(String tag) {
        subColl().bulkInsertTag(Collections.singletonList(tag));
    }

    public static void delTag(String tag) {
        subColl().delete(tag.hashCode(), SubCollDataHelper.Tag);
    }

    /** Tags are keyed by their hashCode. */
    public static boolean getTag(int hash) {
        return !subColl().notHave(hash, SubCollDataHelper.Tag);
    }

    public static void addComment(Integer commentId) {
        subColl().bulkInsertComment(Collections.singletonList(commentId));
    }

    public static boolean haveComment(int commentId) {
        return !subColl().notHave(commentId, SubCollDataHelper.Comment);
    }

    /** The followed tags and subscribed author ids, sent to the server as the interest feed's dat. */
    public static User.UpInterest getInter() {
        SubCollDataHelper helper = subColl();
        User.UpInterest inter = new User.UpInterest();
        inter.tag_list = helper.getTag();
        inter.user_list = helper.getUser();
        return inter;
    }

    /** Newest first, at most 11. */
    public static List<String> getSearch() {
        return search().getBase();
    }

    public static void enterSearch(String word) {
        search().bInsert(word);
    }

    public static void deleteSearch() {
        search().deleteAll();
    }
}
