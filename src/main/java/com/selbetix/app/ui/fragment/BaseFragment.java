/*
 * Base for the app's fragments. It offers empty hooks for subclasses, sends requests through the
 * host BaseActivity, and provides an error listener that toasts the error text.
 */
package com.selbetix.app.ui.fragment;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selbetix.app.App;
import com.selbetix.app.activity.BaseActivity;

public class BaseFragment extends Fragment {

    /** Hands the fragment a command string; fragments that take one override it. */
    public void doit(String command) {
    }

    /**
     * Does nothing unless overridden.
     */
    public void scrollTopAndRefresh() {
    }

    /**
     * Needs the fragment attached to a BaseActivity; otherwise the cast or the null activity
     * fails.
     */
    public void executeRequest(Request<?> request) {
        ((BaseActivity) getActivity()).executeRequest(request);
    }

    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Uses the application context, so the toast still works if the fragment was
                // detached before the error arrived.
                Toast.makeText(App.getContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        };
    }
}
