package com.selbetix.app.util;

/**
 * Holds only the request code; AccountTest.pickImage asserts the picker used it.
 */
public class ImageWorkUtils {
    /** Request code of the avatar picker; MainActivity.onActivityResult matches it. */
    public static final int ImageResult = 1001;
}
