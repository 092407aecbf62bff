/*
 * Adapts a cursor of followed tags to a list. Each row is the OTHERS column's text in a
 * listitem_alltag view, and getItem returns that same string. The cursor starts null, so the list
 * stays empty until one is swapped in.
 */
package com.selbetix.app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetix.app.R;
import com.selbetix.app.data.SubCollDataHelper.SubCollDBInfo;

/**
 * The followed tags: `subcoll` rows of kind Tag, whose others column is the tag itself.
 */
public class ALLTagAdapter extends CursorAdapter {
    private final LayoutInflater mLayoutInflater;

    public ALLTagAdapter(Context context, ListView listView) {
        // No initial cursor and no auto-requery.
        super(context, null, false);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public String getItem(int position) {
        // Moves the adapter's own cursor without checking the result, so position must be below
        // getCount().
        mCursor.moveToPosition(position);
        return tag(mCursor);
    }

    private static String tag(Cursor cursor) {
        // The column is looked up by name on every call, so the cursor must select OTHERS.
        return cursor.getString(cursor.getColumnIndex(SubCollDBInfo.OTHERS));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // bindView casts this root to TextView, so the layout's root must be one.
        return mLayoutInflater.inflate(R.layout.listitem_alltag, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(tag(cursor));
    }
}
