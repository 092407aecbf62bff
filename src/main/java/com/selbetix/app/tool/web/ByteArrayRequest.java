/*
 * Volley request that does no decoding. parseNetworkResponse wraps the body in a stream on
 * Volley's worker thread, and deliverResponse hands that stream to the listener. The cache headers
 * parsed from the response decide how Volley's cache keeps it.
 */
package com.selbetix.app.tool.web;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;

/** A GET whose answer is handed over as the raw body bytes. */
public class ByteArrayRequest extends Request<ByteArrayInputStream> {
    private final Response.Listener<ByteArrayInputStream> listener;

    public ByteArrayRequest(String url, Response.Listener<ByteArrayInputStream> listener,
                            Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<ByteArrayInputStream> parseNetworkResponse(NetworkResponse response) {
        // Any body, including an empty one, counts as success; ByteArrayInputStream reads straight
        // from the response's array.
        return Response.success(new ByteArrayInputStream(response.data),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(ByteArrayInputStream response) {
        listener.onResponse(response);
    }
}
