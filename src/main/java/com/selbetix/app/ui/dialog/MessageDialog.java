/*
 * Comment box for a post. Send rejects empty text; otherwise it posts the user id, token, post id,
 * comment id and content to COMMENTURL. On success it clears the box, shows the reply message,
 * sends the new comment count to the caller's handler under "commentnum", and dismisses itself. On
 * failure it only shows a toast and keeps the text.
 */
package com.selbetix.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.TaskUtils;

import java.util.HashMap;
import java.util.Map;

public class MessageDialog extends Dialog{
	
	TextView fasong;
	EditText editText;
	MainActivity activity;
	int touTiaoid;
	String commint_id;
	Handler mainhandler;
	/**
	 * requestWindowFeature runs here because window features must be requested before
	 * setContentView in onCreate.
	 */
	public MessageDialog(Context context, int theme,int touTiaoid,String commint_id,Handler mainhandler) {
		
		super(context, theme);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.touTiaoid=touTiaoid;
		this.commint_id=commint_id;
		activity=(MainActivity) context;
		this.mainhandler=mainhandler;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_message);
		fasong=(TextView)this.findViewById(R.id.message_textview);
		editText=(EditText)this.findViewById(R.id.message_edittext);
		editText.requestFocus();
		editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		fasong.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String tmp=editText.getText().toString();
				if(StringUtils.isEmpty(tmp))
				{
					activity.toastText("请填写内容");
				}
				else{
					Map<String, String> params=new HashMap<String, String>();
					params.put("user", String.valueOf(LoginUtils.userId));
					params.put("token", LoginUtils.token);
					params.put("flow_id", String.valueOf(touTiaoid));
					params.put("comment_id", commint_id);
					// Line breaks are sent as CRLF, so "a\nb" becomes "a\r\nb".
					params.put("content", tmp.replace("\n", "\r\n"));
					activity.executeRequest(new GsonRequest<User.UserSendingRequestData>(
						Request.Method.POST,DataConest.COMMENTURL,
						User.UserSendingRequestData.class, null, params, resLoginListener, errorListener
					));
				}
			}
		});
		
		// The keyboard is requested only once the dialog is visible. The edit text already holds
		// focus from onCreate.
		this.setOnShowListener(new OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) MessageDialog.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				 imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	
	}
	
	/**
	 * Logs the error and toasts its text. The dialog stays open with its text.
	 */
	Response.ErrorListener errorListener=new Response.ErrorListener() {
		
		@Override
		public void onErrorResponse(VolleyError error) {
		CLog.e("loginu "+error.toString());
		Toast.makeText(App.getContext(),
				error.toString(),
				Toast.LENGTH_SHORT
		).show();
		}
	};
	@SuppressWarnings("unchecked")
	Response.Listener resLoginListener = new Response.Listener<User.UserSendingRequestData>() {

		@Override
		public void onResponse(final User.UserSendingRequestData response) {
			TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
				
				@Override
				protected Object doInBackground(Object... params) {
					return null;
				}
				
				@Override
				protected void onPostExecute(Object result) {
					if(response.success)
					{
						MessageDialog.this.editText.setText("");
						activity.toastText(response.msg);
						// The message carries no what code, so the handler has to read the count
						// from the bundle.
						Message msg=new Message();
						Bundle bData=new Bundle();
						bData.putInt("commentnum", response.comment_num);
						msg.setData(bData);
						mainhandler.sendMessage(msg);
						MessageDialog.this.dismiss();
					}
					else
					{
						activity.toastText(response.msg);
					}
					
					super.onPostExecute(result);
				}
			});
		}
	};
}
