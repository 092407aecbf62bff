/*
 * Offers five share targets, two through Weixin, two through Tecent and one through Weibo, all
 * sharing the ShareObject given at construction. Each handler checks a precondition first: for
 * Weixin and Weibo that the app is available, for Tecent that external storage is mounted. It then
 * shows an indeterminate progress dialog, runs the share call on a new thread, and dismisses the
 * progress once that call returns. If the check fails, it only shows a toast.
 */
package com.selbetix.app.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.tool.share.ShareObject;
import com.selbetix.app.tool.share.Tecent;
import com.selbetix.app.tool.share.Weibo;
import com.selbetix.app.tool.share.Weixin;

public class ShareDialog extends Dialog {

	/**
	 * One progress dialog field is shared by all handlers. Each click overwrites it, so the thread
	 * dismisses whichever dialog the field holds when its share call returns.
	 */
	ProgressDialog mydialog;
	private LinearLayout wx;
	private LinearLayout pq;
	private LinearLayout qq;
	private LinearLayout qqz;
	private LinearLayout wb;
	MainActivity activity;
	ShareObject shareObject;
	
	
	public ShareDialog(Context context, int theme, ShareObject shareObject) {
		super(context, theme);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity = (MainActivity) context;
		this.shareObject = shareObject;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share);
		wx = (LinearLayout) this.findViewById(R.id.sharewx);
		wx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Weixin.isWeixinAvilible(App.getContext())) {
					mydialog = ProgressDialog.show(activity, "请稍等...",
							"正在分享...", true);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Same path as the next target, except that wechatShare gets 0 here
							// and 1 there.
							Weixin.getInstance(activity).wechatShare(0,shareObject);
							mydialog.dismiss();
						}
					}).start();

				} else {
					activity.toastText("没有装微信");
				}
			}
		});
		pq = (LinearLayout) this.findViewById(R.id.sharepq);
		pq.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Weixin.isWeixinAvilible(App.getContext())) {
					mydialog = ProgressDialog.show(activity, "请稍等...",
							"正在分享...", true);
					new Thread(new Runnable() {
						@Override
						public void run() {
							Weixin.getInstance(activity).wechatShare(1,shareObject);
							mydialog.dismiss();
						}
					}).start();

				} else {
					activity.toastText("没有装微信");
				}
			}
		});
		qq = (LinearLayout) this.findViewById(R.id.shareqq);
		qq.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both Tecent targets require mounted external storage rather than an installed
				// app.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					mydialog = ProgressDialog.show(activity, "请稍等...",
							"正在分享...", true);
					new Thread(new Runnable() {
						@Override
						public void run() {
							Tecent.getInstance(activity).shareQQ(shareObject);
							mydialog.dismiss();
						}
					}).start();

				} else {
					activity.toastText("qq的api没sd卡无法运行");
				}
			}
		});
		qqz = (LinearLayout) this.findViewById(R.id.shareqqz);
		qqz.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					mydialog = ProgressDialog.show(activity, "请稍等...",
							"正在分享...", true);
					new Thread(new Runnable() {
						@Override
						public void run() {
							Tecent.getInstance(activity).shareQQZ(shareObject);
							mydialog.dismiss();
						}
					}).start();

				} else {
					activity.toastText("qq的api没sd卡无法运行");
				}
			}
		});
		wb = (LinearLayout) this.findViewById(R.id.sharewb);
		wb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Weibo.isWeiboAvilible(App.getContext())) {
					mydialog = ProgressDialog.show(activity, "请稍等...",
							"正在分享...", true);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Weibo is checked with its own availability helper before this call.
							Weibo.getInstance(activity).share(shareObject);
							mydialog.dismiss();
						}
					}).start();

				} else {
					activity.toastText("没有装新浪微博");
				}
			}
		});
	}

}
