/*
 * Shows one row per schema: its name and a WordWrapView of tappable column chips. Each chip stands
 * for the key schemaName + "$&" + column. Its highlighted look mirrors whether App.hometmp holds
 * that key, and a tap toggles both the set entry and the look. The schema list is held by
 * reference, not copied.
 */
package com.selbetix.app.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.mobel.Schema;
import com.selbetix.app.ui.listview.WordWrapView;
import com.selbetix.app.util.ViewUtils;

import java.util.ArrayList;

/**
 * The second step of choosing interests: one row per picked schema with its columns. A tap on a
 * column adds or removes its "schema$&column" entry in App.hometmp, which AddFragment makes the
 * home tabs.
 */
public class Add2Adapter extends BaseAdapter {
    private final LayoutInflater mLayoutInflater;
    private final ArrayList<Schema> schemas;

    public Add2Adapter(Context context, ArrayList<Schema> schemas) {
        mLayoutInflater = LayoutInflater.from(context);
        this.schemas = schemas;
    }

    @Override
    public int getCount() {
        return schemas.size();
    }

    @Override
    public Schema getItem(int position) {
        return schemas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids shift if the schema list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.listitem_add2, parent, false);
        }
        Schema schema = schemas.get(position);
        ((TextView) convertView.findViewById(R.id.add2_name)).setText(schema.getName());
        WordWrapView columns = (WordWrapView) convertView.findViewById(R.id.add2_columns);
        // A recycled row still holds the previous schema's chips, so they are cleared before this
        // schema's are added.
        columns.removeAllViews();
        // 6dp in pixels. At density 2.0 this is 12, giving chips 24px side padding and 12px top
        // and bottom.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                parent.getResources().getDisplayMetrics());
        for (String column : schema.getColumn_list()) {
            // For example, schema "news" with column "sport" gives the key "news$&sport".
            final String entry = schema.getName() + "$&" + column;
            TextView chip = new TextView(parent.getContext());
            chip.setText(column);
            chip.setPadding(2 * pad, pad, 2 * pad, pad);
            // The starting look comes from the shared set, so a row rebuilt after scrolling still
            // shows earlier taps.
            mark(chip, App.hometmp.contains(entry));
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the set at tap time rather than the chip's selected state, so the
                    // toggle follows the set even if it changed elsewhere.
                    boolean on = !App.hometmp.contains(entry);
                    if (on) {
                        App.hometmp.add(entry);
                    } else {
                        App.hometmp.remove(entry);
                    }
                    mark((TextView) v, on);
                }
            });
            columns.addView(chip);
        }
        return convertView;
    }

    /**
     * Selected chips get ViewUtils.m500 with white text; the others get light grey with dark grey
     * text.
     */
    private static void mark(TextView chip, boolean on) {
        chip.setSelected(on);
        chip.setBackgroundColor(on ? ViewUtils.m500 : 0xFFEEEEEE);
        chip.setTextColor(on ? 0xFFFFFFFF : 0xFF555555);
    }
}
