/*
 * Streams an HTTP download to a fixed file on external storage and reports the bytes written to a
 * ProgressDialog as it goes. The dialog's maximum comes from the response's Content-Length, read
 * before any body byte. The output, input and connection are closed in finally, even when a read
 * or a write throws.
 */
package com.selbetix.app.util;

import android.app.ProgressDialog;
import android.os.Environment;

import com.selbetix.app.data.DataConest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtils {
    /**
     * Downloads url to DataConest.SDPATH/pujia/update.apk, moving the dialog's bar in bytes; null
     * when there is no external storage. Runs on the caller's (worker) thread.
     */
    public static File getFileFromServer(String url, ProgressDialog pd) throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        pd.setMax(conn.getContentLength());
        File dir = new File(DataConest.SDPATH + "/pujia");
        // The result of mkdirs is not checked; if the folder is missing, opening the
        // FileOutputStream below throws.
        dir.mkdirs();
        // The name is fixed, so each download overwrites the previous file.
        File file = new File(dir, "update.apk");
        InputStream in = conn.getInputStream();
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int total = 0;
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                total += n;
                // Progress is counted in bytes, the same unit as the maximum set from the content
                // length.
                pd.setProgress(total);
            }
        } finally {
            out.close();
            in.close();
            conn.disconnect();
        }
        return file;
    }
}
