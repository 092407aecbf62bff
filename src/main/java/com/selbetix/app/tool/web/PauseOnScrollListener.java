package com.selbetix.app.tool.web;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pauses the app's Universal Image Loader (set up in App) while a list scrolls or flings.
 */
public class PauseOnScrollListener extends com.nostra13.universalimageloader.core.listener.PauseOnScrollListener {
    /**
     * This always uses the ImageLoader singleton, never a loader passed in.
     */
    public PauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
        super(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
    }
}
