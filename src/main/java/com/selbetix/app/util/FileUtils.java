/*
 * Compresses a bitmap to JPEG at quality 90 into a folder created on demand. The stream is closed
 * even if compression throws.
 */
package com.selbetix.app.util;

import android.graphics.Bitmap;

import com.selbetix.app.data.DataConest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    /** Saves the bitmap as DataConest.IMGSAVE/name.jpg and returns that path. */
    public static String writeImgToFile(Bitmap bitmap, String name) throws IOException {
        File dir = new File(DataConest.IMGSAVE);
        dir.mkdirs();
        // A file that already has this name is replaced.
        File file = new File(dir, name + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }
}
