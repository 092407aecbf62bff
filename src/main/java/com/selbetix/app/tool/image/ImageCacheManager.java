package com.selbetix.app.tool.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Loads images through a Volley ImageLoader on its own request queue, keeping decoded bitmaps in
 * a memory cache of an eighth of the heap.
 */
public class ImageCacheManager {
    /**
     * Null until init runs; calling loadImage before that throws NullPointerException.
     */
    private static ImageLoader imageLoader;

    public static void init(Context context) {
        final LruCache<String, Bitmap> cache =
                new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        // The decoded size, for example 4 bytes per pixel in ARGB_8888.
                        return value.getByteCount();
                    }
                };
        // This queue is separate from BaseActivity's.
        imageLoader = new ImageLoader(Volley.newRequestQueue(context), new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /** Must be called on the main thread; cancel the returned container when the view is reused. */
    public static ImageLoader.ImageContainer loadImage(String url, ImageLoader.ImageListener listener) {
        return imageLoader.get(url, listener);
    }

    /**
     * Shows defaultImage until the bitmap arrives and errorImage if it fails. kind tells what the
     * picture is (0 article head, 1 list picture, 2 avatar, 8 picture in an article); all are
     * shown the same way.
     */
    public static ImageLoader.ImageListener getImageListener(final ImageView view,
            final Drawable defaultImage, final Drawable errorImage, int kind) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // When a fetch is needed, Volley first calls onResponse with a null bitmap and
                // calls again once the bitmap arrives. The first call shows defaultImage.
                if (response.getBitmap() != null) {
                    view.setImageBitmap(response.getBitmap());
                } else {
                    view.setImageDrawable(defaultImage);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                view.setImageDrawable(errorImage);
            }
        };
    }
}
