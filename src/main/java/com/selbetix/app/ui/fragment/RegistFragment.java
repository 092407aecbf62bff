/*
 * Registration form with an optional avatar. Tapping the image sets changePhoneHandle on the
 * activity and opens the gallery picker. The activity later sends the uploaded avatar's server
 * path back through that handler, which loads the preview and keeps the path as the view's tag.
 * Confirm validates the fields in order, posts username, password, email and avatar path, and
 * shows a progress dialog. On success the user data is stored, the screen goes back, and the
 * activity's Zihandle handler is notified.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.selbetix.app.tool.image.ImageCacheManager;
import com.selbetix.app.tool.web.GsonRequest;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.ImageWorkUtils;
import com.selbetix.app.util.LoginUtils;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.TaskUtils;

import java.util.HashMap;
import java.util.Map;

public class RegistFragment extends BaseFragment {

	MainActivity activity;
	EditText userNameET, passwordET, emailET, repasswordET;
	ImageView registerImage;

	/** 定义默认图片 */
	private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));

	Handler changePhoneHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The path under "context" is relative; it is loaded from DataConest.HOST and kept as
			// the tag for submission.
			String avatarPath = msg.getData().getString("context");
			ImageCacheManager.loadImage(DataConest.HOST + avatarPath, ImageCacheManager.getImageListener(registerImage,
					mDefaultImageDrawable, mDefaultImageDrawable, 2));
			registerImage.setTag(avatarPath);
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_regist, container, false);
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
		emailET = (EditText) contentView.findViewById(R.id.email_et);
		repasswordET = (EditText) contentView.findViewById(R.id.repassword_et);
		registerImage = (ImageView) contentView.findViewById(R.id.regist_image_view);
		// An empty tag means no avatar was picked; submit then substitutes the default portrait
		// path.
		registerImage.setTag("");
		registerImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The handler is set before the picker opens so that the activity's result
				// handling can reach this fragment.
				activity.setTuxiangHandle(changePhoneHandle);
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				activity.startActivityForResult(intent, ImageWorkUtils.ImageResult);
			}

		});
		TextView other = (TextView) contentView.findViewById(R.id.user_other);
		other.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.change5to5(new LoginFragment(), MainActivity.MainLoginFragmentString);
			}
		});
		TextView userConfirm = (TextView) contentView.findViewById(R.id.re_con);
		userConfirm.setOnClickListener(new View.OnClickListener() {
			// Shared by onClick and both callbacks. Volley delivers responses on the main thread,
			// so the callbacks run after this click has assigned it.
			ProgressDialog mydialog;

			@Override
			public void onClick(View v) {
				// The first failing check shows its toast and stops. Username lengths 3 to 10
				// pass; for example, "ab" passes the length-10 check and fails the minimum check.
				if (!passwordET.getText().toString().equals(repasswordET.getText().toString()))
					activity.toastText("密码两次输入不一致");
				else if (userNameET.getText().toString().length() > 10)
					activity.toastText("用户名必须小于等于10");
				else if (passwordET.getText().toString().length() == 0)
					activity.toastText("必须有密码");
				else if (userNameET.getText().toString().length() < 3)
					activity.toastText("用户名必须大于3");
				else if (!isEmail(emailET.getText().toString()))
					activity.toastText("邮箱格式不正确");
				else {
					// The tag holds the avatar path set by changePhoneHandle, or "" if none was
					// picked.
					String aURL = registerImage.getTag().toString();
					if(StringUtils.isEmpty(aURL))
						aURL = "/static/uploads/default_portrait.png";
					Map<String, String> map = new HashMap<>();
					map.put("username", userNameET.getText().toString());
					map.put("password", passwordET.getText().toString());
					map.put("email", emailET.getText().toString());
					if(StringUtils.isEmpty(aURL))
						aURL = "/static/uploads/default_portrait.png";
					map.put("avatar_url", aURL);
					activity.executeRequest(new GsonRequest<User.UserRegistData>(Request.Method.POST, DataConest.URLREGISTER,
							User.UserRegistData.class, null, map, resLoginListener(), errorListener()));
					mydialog = ProgressDialog.show(activity, "请稍等...", "正在注册...", true);
				}
			}

			private Response.Listener<User.UserRegistData> resLoginListener() {
				return new Response.Listener<User.UserRegistData>() {
					@Override
					public void onResponse(final User.UserRegistData response) {
						TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
							@Override
							protected Object doInBackground(Object... params) {
								return null;
							}

							@Override
							protected void onPostExecute(Object o) {
								super.onPostExecute(o);
								// This block runs in onPostExecute, so it changes the UI and
								// navigates back on the main thread.
								if (response.success) {
									LoginUtils.settingUser(response.user, response.token);
									LoginUtils.settingUserLikeLove(response.coll_list, response.subs_list,
											response.tag_list, response.comment_positive_list);
									LoginUtils.settingImage(response.user_info.getUser_avatar_url(), response.user_info.getUser_name());
									activity.toastText(response.msg);
									mydialog.dismiss();
									activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
									if (activity.getZihandle() != null) {
										Message msg = new Message();
										Bundle data = new Bundle();
										msg.setData(data);
										activity.getZihandle().sendMessage(msg);
									}
								} else {
									// On failure the server's message is shown and the dialog
									// closed, and the form stays open for another try.
									activity.toastText(response.msg);
									mydialog.dismiss();
								}
							}
						});
					}
				};
			}

			protected Response.ErrorListener errorListener() {
				return new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Transport errors only toast and close the dialog, so the user can submit
						// again.
						CLog.e("register " + error.toString());
						Toast.makeText(App.getContext(), error.toString(), Toast.LENGTH_SHORT).show();
						mydialog.dismiss();
					}
				};
			}
		});

		return contentView;
	}

	public boolean isEmail(String email) {
		String regex = "^[A-Za-z0-9._%+-]{1,40}@([A-Za-z0-9-]{1,40}\\.)+[A-Za-z]{2,}$";
		return email.matches(regex);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Button handlers rely on MainActivity methods, so the fragment must be attached to that
		// activity.
		this.activity = (MainActivity) activity;
	}
}
