/*
 * A full-screen dialog whose content is a ViewPager built in code, with one ImageView page per
 * URL. The pager asks for pages as they come into range, and each is created and starts loading
 * only then; pages leaving the range are removed. Tapping any image dismisses the dialog, and
 * index picks the first page shown.
 */
package com.selbetix.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbetix.app.tool.image.ImageCacheManager;

import java.util.ArrayList;

/**
 * The article's pictures full screen, one page each, opened at the tapped one; a tap closes it.
 */
public class PhotoDialog extends Dialog {
    /**
     * Held as given, not copied; its size is the page count.
     */
    private final ArrayList<String> urls;
    /**
     * ViewPager clamps an out-of-range value to the first or last page.
     */
    private final int index;

    public PhotoDialog(Context context, int theme, ArrayList<String> urls, int index) {
        super(context, theme);
        this.urls = urls;
        this.index = index;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(getContext());
        pager.setBackgroundColor(0xFF000000);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so identity comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A new ImageView is made for each instantiation, and destroyItem simply drops it;
                // nothing is reused.
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                // Kind 8 as in LylHtmlView, so the article's cached picture is reused.
                ImageCacheManager.loadImage(urls.get(position),
                        ImageCacheManager.getImageListener(image, null, null, 8));
                // The adapter must add the page to the container itself before returning it.
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // This comes after setAdapter because ViewPager ignores setCurrentItem while it has no
        // adapter.
        pager.setCurrentItem(index);
        setContentView(pager);
        // Stretches the window over the whole screen, whatever size the theme would give it.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
