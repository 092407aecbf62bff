/*
 * Checks the storage rules that the feed, read history and saved-list screens rely on, going
 * through the data helpers and the content resolver to the app's DataProvider. Each test starts on
 * an empty database because AppTest clears the provider's helper before every test. The feed cache
 * keeps one row per pub_mktime for each feed id. History and saved-list rows are kept apart by
 * their kind, and a URI the provider does not know is refused.
 */
package com.selbetix.app;

import android.database.Cursor;
import android.net.Uri;

import com.selbetix.app.data.RecordDataHelper;
import com.selbetix.app.data.SubCollDataHelper;
import com.selbetix.app.data.TouTiaoDataHelper;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.mobel.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The store rules the feed, history and list jobs rest on, through the manifest's DataProvider. */
public class DataRulesTest extends AppTest {

    /**
     * Builds a TouTiao that carries only a pub_mktime and a title "t" + time, so a row read back
     * can be matched to its source.
     */
    private static TouTiao item(int mktime) {
        TouTiao t = new TouTiao();
        t.setPub_mktime(mktime);
        t.setTitle("t" + mktime);
        return t;
    }

    /**
     * Reads the column as ints in cursor order and closes the cursor, so a caller needs a new
     * cursor to read again.
     */
    private static List<Integer> keys(Cursor c, String column) {
        List<Integer> keys = new ArrayList<>();
        while (c.moveToNext()) keys.add(c.getInt(c.getColumnIndex(column)));
        c.close();
        return keys;
    }

    @Test
    public void feedCacheKeepsOneRowPerTimeNewestFirst() {
        TouTiaoDataHelper feed = new TouTiaoDataHelper(RuntimeEnvironment.getApplication());
        feed.bulkInsert(Arrays.asList(item(20), item(10)), 5);
        feed.bulkInsert(Arrays.asList(item(30), item(20)), 5);   // a refetched page
        feed.bulkInsert(Arrays.asList(item(20)), 6);             // another feed has its own rows

        // Inserting 20 twice under feed 5 leaves one row, while feed 6's 20 is a separate row;
        // rows come back newest first: 30, 20, 10.
        Cursor c = feed.getCursorLoader(5).loadInBackground();
        assertEquals(Arrays.asList(30, 20, 10), keys(c, "pub_mktime"));
        // A new cursor is needed because keys closed the last one; its first row, 30, must come
        // back as title "t30".
        c = feed.getCursorLoader(5).loadInBackground();
        c.moveToFirst();
        assertEquals("t30", TouTiao.fromCursor(c).getTitle());
        c.close();

        // Deleting time 20 for feed 5 leaves feed 6's row, so notHave(20, 6) is false.
        feed.delete(20, 5);
        assertEquals(Arrays.asList(30, 10), keys(feed.getCursorLoader(5).loadInBackground(), "pub_mktime"));
        assertFalse(feed.notHave(20, 6));
    }

    @Test
    public void readHistoryAndListKindsAnswerWhatWasStored() {
        RecordDataHelper record = new RecordDataHelper(RuntimeEnvironment.getApplication());
        // The second insert of 100 must not add a row: the history query counts one.
        record.bInsert(100, RecordDataHelper.TOUTIAO);
        record.bInsert(100, RecordDataHelper.TOUTIAO);
        assertTrue(record.have(100, RecordDataHelper.TOUTIAO));
        assertFalse(record.have(101, RecordDataHelper.TOUTIAO));
        assertEquals(1, keys(record.getCursorLoader(0).loadInBackground(), "String").size());

        SubCollDataHelper sc = new SubCollDataHelper(RuntimeEnvironment.getApplication());
        User u = new User();
        u.setUser_id(7);
        sc.bulkInsertSub(Arrays.asList(u));
        // Inserting the same user twice leaves one subscription, so getUser returns only 7.
        sc.bulkInsertSub(Arrays.asList(u));
        sc.bulkInsertColl(Arrays.asList(item(40)));
        sc.bulkInsertTag(Arrays.asList("科技", "体育"));
        sc.bulkInsertComment(Arrays.asList(7));

        assertEquals(Arrays.asList(7), sc.getUser());
        assertEquals(Arrays.asList("科技", "体育"), sc.getTag());
        assertEquals(Arrays.asList(40), keys(sc.getCursorLoader(SubCollDataHelper.Coll).loadInBackground(), "pub_mktime"));
        Cursor c = sc.getCursorLoader(SubCollDataHelper.Sub).loadInBackground();
        c.moveToFirst();
        assertEquals(7, User.fromCursor(c).getUser_id());
        c.close();

        // same key 7 in two kinds: deleting the subscription leaves the liked comment
        sc.delete(7, SubCollDataHelper.Sub);
        assertTrue(sc.notHave(7, SubCollDataHelper.Sub));
        assertFalse(sc.notHave(7, SubCollDataHelper.Comment));
        // Tag rows are looked up by the tag's String.hashCode, so the check passes
        // "体育".hashCode().
        assertFalse(sc.notHave("体育".hashCode(), SubCollDataHelper.Tag));
    }

    @Test
    public void unknownUriIsRefused() {
        // One path the provider does not know and one feed path with an id segment; each query
        // must throw IllegalArgumentException with a message starting "Unknown URI".
        Uri[] bad = {Uri.parse("content://com.selbetix.app.provider/nothing"),
                Uri.parse("content://com.selbetix.app.provider/toutiao/3")};
        for (Uri uri : bad) {
            try {
                RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
                // Reached only if the query returned instead of throwing.
                fail("query accepted " + uri);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().startsWith("Unknown URI"));
            }
        }
    }
}
