// Stand-in for xUtils 2's HttpUtils: a multipart/form-data request over HttpURLConnection on a worker thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpUtils {
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Returns nothing and starts a new Thread for each call. xUtils 2's HttpUtils.send returns an
     * HttpHandler that can cancel the request.
     */
    public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                     final RequestCallBack<String> callBack) {
        new Thread() {
            @Override
            public void run() {
                main.post(new Runnable() {
                    public void run() {
                        callBack.onStart();
                    }
                });
                try {
                    final String body = request(method, url, params, callBack);
                    main.post(new Runnable() {
                        public void run() {
                            callBack.onSuccess(new ResponseInfo<String>(body));
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        public void run() {
                            callBack.onFailure(new HttpException(e.getMessage(), e), e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }

    private String request(HttpRequest.HttpMethod method, String url, RequestParams params,
                           final RequestCallBack<String> callBack) throws IOException {
        // The body as a list of byte[] and File pieces, so its length is known before writing.
        String boundary = "----xUtilsBoundary" + System.nanoTime();
        List<Object> parts = new ArrayList<Object>();
        long length = 0;
        // Only body parameters are sent, always as multipart. Query-string parameters are never
        // added to the URL, unlike xUtils.
        for (Map.Entry<String, Object> e : params.getBodyParams().entrySet()) {
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"";
            if (e.getValue() instanceof File) {
                File f = (File) e.getValue();
                head += "; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream";
                parts.add((head + "\r\n\r\n").getBytes("UTF-8"));
                parts.add(f);
                length += f.length();
            } else {
                parts.add((head + "\r\n\r\n" + e.getValue()).getBytes("UTF-8"));
            }
            parts.add("\r\n".getBytes("UTF-8"));
        }
        parts.add(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        for (Object p : parts)
            if (p instanceof byte[]) length += ((byte[]) p).length;

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method.name());
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setFixedLengthStreamingMode(length);
            final long total = length;
            long sent = 0;
            OutputStream out = conn.getOutputStream();
            byte[] buf = new byte[8192];
            for (Object p : parts) {
                InputStream in = p instanceof File ? new FileInputStream((File) p) : new ByteArrayInputStream((byte[]) p);
                try {
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        sent += n;
                        final long current = sent;
                        main.post(new Runnable() {
                            public void run() {
                                callBack.onLoading(total, current, true);
                            }
                        });
                    }
                } finally {
                    in.close();
                }
            }
            out.close();
            int code = conn.getResponseCode();
            if (code >= 300) throw new IOException(code + " " + conn.getResponseMessage());
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
