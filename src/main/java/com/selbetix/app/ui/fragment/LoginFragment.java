/*
 * Login screen: a username field, a password field, a confirm button, and a link that switches to
 * registration. Confirm posts both fields as a form map to DataConest.URLLOGIN and then shows a
 * progress dialog. On success the login handler stores the user, the token, the saved lists and
 * the avatar through LoginUtils. It then closes the screen with a back key press and sends a
 * signal to the activity's getZihandle handler if one is set. A refused login or a network error
 * shows a message and closes the dialog.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.mobel.User;
import com.selbetix.app.tool.web.GsonRequest;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.LoginUtils;
import com.selbetix.app.util.TaskUtils;

import java.util.HashMap;
import java.util.Map;

public class LoginFragment extends BaseFragment {

    MainActivity activity;
    EditText userNameET;
    EditText passwordET;
    TextView userConfirm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_login, container, false);
        LinearLayout im = (LinearLayout) contentView.findViewById(R.id.image_back);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
        ImageButton imb = (ImageButton) contentView.findViewById(R.id.imagebutton_back);
        imb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
        userNameET = (EditText) contentView.findViewById(R.id.username_et);
        passwordET = (EditText) contentView.findViewById(R.id.password_et);
        userConfirm = (TextView) contentView.findViewById(R.id.user_confirm);
        TextView other = (TextView) contentView.findViewById(R.id.user_other);
        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // change5to5 swaps this screen for RegistFragment.
                activity.change5to5(new RegistFragment(), MainActivity.MainRegistFragmentString);
            }
        });
        userConfirm.setOnClickListener(new View.OnClickListener() {
            // Kept in the anonymous listener so onClick and the response callbacks share one
            // dialog; each click replaces it with a new one.
            ProgressDialog mydialog;

            @Override
            public void onClick(View v) {
                // The form keys are "username" and "password", filled from the two fields as
                // typed.
                Map<String, String> map = new HashMap<>();
                map.put("username", userNameET.getText().toString());
                map.put("password", passwordET.getText().toString());
                // The request is queued before the dialog is created. Volley delivers results on
                // the main thread, which is busy in this onClick, so mydialog is assigned before
                // any callback can read it.
                activity.executeRequest(new GsonRequest<>(
                        Request.Method.POST, DataConest.URLLOGIN, User.UserRequestData.class,
                        null, map, resLoginListener(), errorListener()
                ));
                mydialog = ProgressDialog.show(activity, "请稍等...", "正在登录...", true);

            }

            private Response.Listener<User.UserRequestData> resLoginListener() {
                return new Response.Listener<User.UserRequestData>() {
                    @Override
                    public void onResponse(final User.UserRequestData response) {
                        // The empty background step only moves the handling into onPostExecute on
                        // the UI thread.
                        com.selbetix.app.util.TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

                            @Override
                            protected Object doInBackground(Object... params) {
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                super.onPostExecute(o);
                                // On success the response's user_info must not be null, because
                                // its avatar URL and name are read directly.
                                if (response.success) {
                                    LoginUtils.settingUser(response.user, response.token);
                                    LoginUtils.settingUserLikeLove(response.coll_list
                                            ,response.subs_list
                                            ,response.tag_list
                                            ,response.comment_positive_list);
                                    LoginUtils.settingImage(response.user_info.getUser_avatar_url(),response.user_info.getUser_name());
                                    activity.toastText(response.msg);
                                    mydialog.dismiss();
                                    // The back press closes the login screen before the waiting
                                    // handler is signalled.
                                    activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
                                    if (activity.getZihandle() != null) {
                                        Message msg = new Message();
                                        Bundle data = new Bundle();
                                        // The message carries an empty bundle; it only tells the
                                        // receiver that login finished.
                                        msg.setData(data);
                                        activity.getZihandle().sendMessage(msg);
                                    }

                                } else {
                                    // A refused login shows the server's msg and closes the
                                    // dialog, keeping the form open for another try.
                                    activity.toastText(response.msg);
                                    mydialog.dismiss();
                                }
                            }
                        });
                    }
                };
            }

            private Response.Listener<User.UserExtraRequestData> resGetUserListener() {
                return new Response.Listener<User.UserExtraRequestData>() {
                    @Override
                    public void onResponse(final User.UserExtraRequestData response) {
                        com.selbetix.app.util.TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

                            @Override
                            protected Object doInBackground(Object... params) {
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                super.onPostExecute(o);
                                if (response.success) {
                                     LoginUtils.settingImage(response.user_info.getUser_avatar_url(),response.user_info.getUser_name());
                                    mydialog.dismiss();
                                    activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
                                    if (activity.getZihandle() != null) {
                                        Message msg = new Message();
                                        Bundle data = new Bundle();
                                        msg.setData(data);
                                        activity.getZihandle().sendMessage(msg);
                                    }
                                } else {
                                    activity.toastText("登录信息失败请重新登录");
                                    mydialog.dismiss();
                                }
                            }
                        });
                    }
                };
            }

            // Network or parse errors log and show the error text, then close the progress dialog
            // so the form can be used again.
            protected Response.ErrorListener errorListener() {
                return new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CLog.e("logind " + error.toString());
                        Toast.makeText(App.getContext(), error.toString(), Toast.LENGTH_SHORT).show();
                        mydialog.dismiss();
                    }
                };
            }
        });
        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is cast to MainActivity here; every click handler above relies on this field.
        this.activity = (MainActivity) activity;
    }
}
