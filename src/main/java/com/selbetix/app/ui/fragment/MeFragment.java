/*
 * Builds the profile tab: a pull-to-zoom scroll view with a header (register, login/logout,
 * avatar, name), a zoom view, and a content list whose rows each open another fragment through
 * MainActivity.changeto5. The initial header state comes from LoginUtils. handler, registered
 * through setZihandle and also fired after a successful upload, reloads the header from
 * LoginUtils. changePhoneHandle receives a picked avatar path, shows it, stores it locally and
 * posts it to DataConest.URLIMAGEUP. activity is set in onAttach and used in onCreateView, so
 * attach must come first.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.mobel.User;
import com.selbetix.app.tool.image.ImageCacheManager;
import com.selbetix.app.tool.web.GsonRequest;
import com.selbetix.app.util.ImageWorkUtils;
import com.selbetix.app.util.LoginUtils;
import com.selbetix.app.util.TaskUtils;

import java.util.HashMap;
import java.util.Map;

public class MeFragment extends BaseFragment {
    MainActivity activity;
    PullToZoomScrollViewEx scrollView;

    /**
     * sectionNumber is ignored; each call returns a new instance with no arguments.
     */
    public static MeFragment newInstance(int sectionNumber) {
        MeFragment fragment = new MeFragment();
        return fragment;
    }

    public MeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_me, container, false);
        // scrollView must be assigned before loadHeadViewForCode, which attaches the three
        // inflated views to it.
        scrollView = (PullToZoomScrollViewEx) contentView.findViewById(R.id.scroll_view);

        loadHeadViewForCode(inflater, contentView);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        // The header is sized to 16:9 of the screen width: at 1080 px, 1080 / 16.0 = 67.5, times 9
        // = 607.5, truncated to 607.
        scrollView.setHeaderLayoutParams(new LinearLayout.LayoutParams(screenWidth, (int) (9.0F * (screenWidth / 16.0F))));
        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    /**
     * Used as the success listener for the avatar upload. The response is handled in
     * doInBackground on a worker thread through TaskUtils. Both outcomes toast response.msg, and
     * only success also messages handler so the header reloads from LoginUtils. onPostExecute adds
     * nothing beyond super.
     */
    private Response.Listener<User.UserSendingRequestData> resLoginListener() {
        return new Response.Listener<User.UserSendingRequestData>() {
            @Override
            public void onResponse(final User.UserSendingRequestData response) {
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        if (response.success) {
                            activity.toastText(response.msg);

                            // The bundle stays empty, since handler never reads the message.
                            Message msg = new Message();
                            Bundle b = new Bundle();

                            msg.setData(b);
                            handler.sendMessage(msg);
                        } else {
                            activity.toastText(response.msg);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                    }
                });

            }
        };
    }

    private void loadHeadViewForCode(LayoutInflater inflater, View contentView) {
        // Inflated with no parent; the scroll view's setters place all three views.
        View headView = inflater.inflate(R.layout.profile_head_view, null, false);
        View zoomView = inflater.inflate(R.layout.profile_zoom_view, null, false);
        View content = inflater.inflate(R.layout.profile_content_view, null, false);

        TextView tvRegister = (TextView) headView.findViewById(R.id.tv_register);
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.changeto5(new RegistFragment(), activity.MainRegistFragmentString, true);
            }
        });
        // tvLogin, ivUserHead and tvUserName are kept in fields because the click listeners and
        // both handlers update them later.
        tvLogin = (TextView) headView.findViewById(R.id.tv_login);
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle. When LoginUtils.real() is true, it logs out locally by
                // resetting the label, portrait and name and calling LoginUtils.settingUser(-1,
                // null), with no request sent. Otherwise it opens LoginFragment.
                if (LoginUtils.real()) {
                    tvLogin.setText("登录");
                    ivUserHead.setImageDrawable(getResources().getDrawable(R.drawable.default_portrait));
                    tvUserName.setText("未登录");
                    LoginUtils.settingUser(-1, null);
                } else
                    activity.changeto5(new LoginFragment(), activity.MainLoginFragmentString, true);
            }
        });
        ivUserHead = (ImageView) headView.findViewById(R.id.iv_user_head);
        ivUserHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // changePhoneHandle is registered before the picker starts. It reads the chosen
                // path from the "context" key of its message data.
                activity.setTuxiangHandle(changePhoneHandle);
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The picker is started from the activity with request code
                // ImageWorkUtils.ImageResult, so the result is delivered to the activity and not
                // to this fragment.
                activity.startActivityForResult(i, ImageWorkUtils.ImageResult);
            }
        });
        tvUserName = (TextView) headView.findViewById(R.id.tv_user_name);

        // When not logged in, the layout's default header text and image stay as inflated.
        if (LoginUtils.real()) {
            ImageCacheManager.loadImage(DataConest.HOST + LoginUtils.image, ImageCacheManager.getImageListener(ivUserHead, mDefaultImageDrawable, mDefaultImageDrawable, 2));
            tvUserName.setText(LoginUtils.name);
            tvLogin.setText("登出");
        }
        activity.setZihandle(handler);

        scrollView.setHeaderView(headView);
        scrollView.setZoomView(zoomView);
        scrollView.setScrollContentView(content);

        LinearLayout medingyue = (LinearLayout) content.findViewById(R.id.me_dingyue);
        LinearLayout meshoucang = (LinearLayout) content.findViewById(R.id.me_shoucang);
        LinearLayout metag = (LinearLayout) content.findViewById(R.id.me_tagding);
        LinearLayout meSetting = (LinearLayout) content.findViewById(R.id.me_setting);

        meSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.changeto5(new SettingFragment(), activity.MainSettingFragmentString, true);
            }
        });

        meshoucang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.changeto5(new CollFragment(), activity.MainCollFragmentString, true);
            }
        });
        medingyue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.changeto5(new SubFragment(), activity.MainSubFragmentString, true);
            }
        });

        metag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.changeto5(new ALLTagFragment(), activity.MainALLTagFragmentString, true);
            }
        });
    }

    ImageView ivUserHead;
    TextView tvUserName;
    TextView tvLogin;

    /**
     * The picked path is relative and always loaded as DataConest.HOST + path. It is stored
     * through LoginUtils.settingImage2 before the server replies, so the local value changes even
     * if the POST fails.
     */
    Handler changePhoneHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final String avatarPath = msg.getData().getString("context");

            ImageCacheManager.loadImage(DataConest.HOST + avatarPath,
                    ImageCacheManager.getImageListener(ivUserHead, mDefaultImageDrawable, mDefaultImageDrawable, 2));
            ivUserHead.setTag(avatarPath);
            Map<String, String> map = new HashMap<>();
            map.put("user", String.valueOf(LoginUtils.userId));
            map.put("token", LoginUtils.token);
            map.put("avatar_url", avatarPath);
            LoginUtils.settingImage2(avatarPath);
            // The form fields are user, token and avatar_url. Replies go to resLoginListener, and
            // failures go to BaseFragment's errorListener.
            executeRequest(new GsonRequest<User.UserSendingRequestData>(com.android.volley.Request.Method.POST, DataConest.URLIMAGEUP, User.UserSendingRequestData.class, null, map, resLoginListener(), errorListener()));
        }
    };

    /**
     * Flat gray placeholder passed as both drawables to every avatar image listener in this class.
     */
    private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));


    /**
     * Redraws the header for a logged-in user from LoginUtils.image and LoginUtils.name, and sets
     * the same logout label as the logged-in branch of loadHeadViewForCode.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ImageCacheManager.loadImage(DataConest.HOST + LoginUtils.image,
                    ImageCacheManager.getImageListener(ivUserHead, mDefaultImageDrawable, mDefaultImageDrawable, 2));
            tvUserName.setText(LoginUtils.name);
            tvLogin.setText("登出");

        }
    };
}
