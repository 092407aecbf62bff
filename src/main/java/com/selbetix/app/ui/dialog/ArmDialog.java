/*
 * Blocking update prompt that shows a message under a fixed title. Its button downloads an APK
 * from url on a background thread behind a horizontal progress dialog. The installer is launched
 * only if the file's package name and signatures match the installed app's. Cancelling the dialog
 * finishes the host activity.
 */
package com.selbetix.app.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.util.DownloadUtils;

import java.io.File;
import java.util.Arrays;

public class ArmDialog extends Dialog {
	String msg;
	MainActivity activity;
	String url;
	/**
	 * The context is cast, so it must be a MainActivity.
	 */
	public ArmDialog(Context context, int theme, String msg,String url) {
		super(context, theme);
		this.msg = msg;
		this.url = url;
		activity = (MainActivity) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_tsu);
		TextView title = (TextView) this.findViewById(R.id.dialog_signed_text);
		title.setText("版本太旧了,必须更新了");
		TextView message = (TextView) this.findViewById(R.id.dialog_message);
		message.setText(msg);
		TextView button = (TextView) this.findViewById(R.id.dialog_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downLoadApk();
			}
		});
		// Backing out of the dialog closes the activity instead of returning to it.
		this.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});
	}
	protected void downLoadApk() {
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					// A null result is reported as having no SD card. The progress dialog is
					// passed in so the download can update it.
					File file = DownloadUtils.getFileFromServer(url, pd);
					if (file == null) {
						activity.toastText("無sd卡请手动下载");
						pd.dismiss();
					} else if (!hasSameSignature(file)) {
						activity.toastText("安装包校验失败");
						pd.dismiss();
					} else {
						// Waits three seconds before handing the file to the installer.
						sleep(3000);
						installApk(file);
						pd.dismiss();
					}
				} catch (Exception e) {
					activity.toastText("失败 " + e.getMessage());
					pd.dismiss();
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Returns false if the archive cannot be parsed, has no signatures, or names a different
	 * package. Otherwise it compares both signature arrays element by element in order with
	 * Arrays.equals, and returns false if the running package cannot be found.
	 */
	private boolean hasSameSignature(File file) {
		PackageManager pm = activity.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !activity.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(activity.getPackageName(),
					PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * A VIEW intent with the file URI and the APK MIME type hands the file to the system package
	 * installer.
	 */
	protected void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		activity.startActivity(intent);
	}

}
