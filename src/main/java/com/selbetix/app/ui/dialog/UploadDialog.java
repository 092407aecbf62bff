/*
 * Non-cancellable dialog that shows the given bitmap inside a square progress bar, starting at
 * zero with centred percent text in the ViewUtils.m500 colour. Callers advance it with setPro.
 */
package com.selbetix.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.ImageView;

import com.selbetix.app.R;
import com.selbetix.app.ui.progress.PercentStyle;
import com.selbetix.app.ui.progress.SquareProgressBar;
import com.selbetix.app.util.ViewUtils;

public class UploadDialog extends Dialog {

	SquareProgressBar squareProgressBar;
	Bitmap bitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_dialog);
		squareProgressBar = (SquareProgressBar) findViewById(R.id.upload_sprogressbar);
		squareProgressBar.setImage(bitmap);
		squareProgressBar.setProgress(0.0);
		squareProgressBar.setColorRGB(ViewUtils.m500);
		squareProgressBar.setOpacity(true, false);
		this.setCancelable(false);
		squareProgressBar.showProgress(true);
		PercentStyle percentStyle = new PercentStyle(Paint.Align.CENTER, 40, true);
		 percentStyle.setTextColor(ViewUtils.m500);
		squareProgressBar.setImageScaleType(ImageView.ScaleType.CENTER);
		squareProgressBar.setPercentStyle(percentStyle);
		
		
	}
	/**
	 * With a null bitmap, dismiss is called at construction, before the dialog has ever been
	 * shown.
	 */
	public UploadDialog(Context context, int theme,Bitmap bitmap) {
        super(context, theme);
        this.bitmap=bitmap;
        if(bitmap==null)
        {
        	this.dismiss();
        }
    }

	/**
	 * Works only after onCreate has run, since the progress bar is looked up there. The long is
	 * cast to int before being passed on.
	 */
	public void setPro(long percent)
	{
		squareProgressBar.setProgress((int)percent);
		
	}
}
