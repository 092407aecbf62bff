package com.selbetix.app.ui.listview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.lang.reflect.Field;

/**
 * A ViewPager that honours setOffscreenPageLimit(0): only the current page is created, so
 * neighbouring feeds load when they are shown. The stock one raises anything below 1 to 1.
 */
public class NoCacheViewPager extends ViewPager {

    public NoCacheViewPager(Context context) {
        super(context);
    }

    public NoCacheViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOffscreenPageLimit(int limit) {
        // super stores the raised limit of 1 first; the field is then overwritten with 0.
        super.setOffscreenPageLimit(limit);
        if (limit < 1) {
            // r7's populate() keeps pages within mOffscreenPageLimit of the current one.
            try {
                Field field = ViewPager.class.getDeclaredField("mOffscreenPageLimit");
                field.setAccessible(true);
                field.setInt(this, 0);
            } catch (ReflectiveOperationException e) {
                // The reflective failure is rethrown unchecked, so the limit never quietly stays
                // at 1.
                throw new IllegalStateException(e);
            }
        }
    }
}
