/*
 * Base activity for the app's fragment screens: it applies the theme first in onCreate and sends
 * network requests to one Volley queue shared by every activity in the process. executeRequest
 * creates that queue on its first call. errorListener gives any request a ready-made failure
 * handler that shows the error as a short toast.
 */
package com.selbetix.app.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.selbetix.app.util.ViewUtils;

public class BaseActivity extends FragmentActivity {
    /**
     * Static, so one queue serves all activities and outlives each of them.
     */
    private static RequestQueue sRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the theme and ViewUtils' colours before any view is inflated.
        ViewUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
    }

    /** Adds the request to the one Volley queue of the process. */
    public void executeRequest(Request<?> request) {
        if (sRequestQueue == null) {
            // Built from the application context, not this activity, because the static queue
            // would otherwise keep the first activity alive.
            sRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        sRequestQueue.add(request);
    }

    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error.toString() shows the error's class name together with its message.
                Toast.makeText(BaseActivity.this, error.toString(), Toast.LENGTH_SHORT).show();
            }
        };
    }
}
