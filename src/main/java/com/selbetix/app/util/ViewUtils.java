/*
 * Holds app-wide theme state and view helpers in static fields. onActivityCreateSetTheme reads the
 * index in theme, applies the matching style to an activity and fills the shared colors and the
 * round drawable. changeToTheme saves a new index under "Theme", updates the field and restarts
 * the activity so that setup runs again. The static initializers call App.getContext() when the
 * class first loads, so the app context must exist by then. createScaledBitmap pairs a source rect
 * and a destination rect, both chosen by scale mode, to draw one bitmap into another.
 */
package com.selbetix.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.data.RecordDataHelper;

public class ViewUtils {
	/**
	 * Only values 1 to 12 match a case below; any other value leaves the activity's own theme in
	 * place and keeps m500, m200 and m700 as they were, which is 0 if they were never set.
	 */
	public static int theme;//0为主题色
	public static RecordDataHelper recordDataHelper;
	/**
	 * Primary, light and dark colors of the current theme; only onActivityCreateSetTheme writes
	 * them.
	 */
	public static int m500;
	public static int m200;
	public static int m700;
	public static int mwhite;
	public static int mblack;
	/**
	 * Oval shape filled with m500, replaced on every onActivityCreateSetTheme call.
	 */
	public static Drawable roundBack;
	private static Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));
	private static LinearLayout.LayoutParams wrapContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * quan and qua2n both hold one dip in pixels, because both helpers do the same conversion; at
	 * density 3.0 each is 3.
	 */
	public static int quan=ViewUtils.pxTodip(App.getContext(), 1);
	public static int qua2n=dipTopx(App.getContext(),1);
	static WindowManager wm=(WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);  
	/**
	 * Width and height are read once at class load, so they keep the orientation of that moment
	 * and are not updated on rotation.
	 */
	public static int width=wm.getDefaultDisplay().getWidth();
	public static int height=wm.getDefaultDisplay().getHeight();
	/**
	 * Converts dipValue from dip to pixels by the display density and truncates; 1.5 dip at
	 * density 1.5 gives 2.25, stored as 2.
	 */
	public static int pxTodip(Context context,float dipValue){
		Resources r=context.getResources();
		int px=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
		return px;
	}
	public static int dipTopx(Context context,float dipValue){
		Resources r=context.getResources();
		// Scales by display density and truncates toward zero, as pxTodip does.
		int px=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
		return px;
	}
	// Stores the chosen theme and restarts the activity so it takes effect
	public static void changeToTheme(Activity act, int sel) {
		SharedPreferences settings = App.getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("Theme", sel);
		// commit writes synchronously, so the new index is saved before the activity restarts.
		editor.commit();
		// Setting the static field as well lets the restarted activity pick up the new theme
		// without rereading preferences.
		ViewUtils.theme = sel;
        act.finish();
		act.startActivity(new Intent(act, act.getClass()));
	}
	
	/**
	 * setTheme only affects views inflated afterwards, so this must run before the activity sets
	 * its content view. It also replaces the shared RecordDataHelper on every call.
	 */
	public static void onActivityCreateSetTheme(Activity act) {
		recordDataHelper=new RecordDataHelper(App.getContext());
		switch (ViewUtils.theme) {
			case 1:
				act.setTheme(R.style.AppTheme_SAND);
				m500=App.getContext().getResources().getColor(R.color.sand_primary);
				m200=App.getContext().getResources().getColor(R.color.sand_light);
				m700=App.getContext().getResources().getColor(R.color.sand_dark);
				break;
			case 2:
				act.setTheme(R.style.AppTheme_ORANGE);
				m500=App.getContext().getResources().getColor(R.color.orange_primary);
				m200=App.getContext().getResources().getColor(R.color.orange_light);
				m700=App.getContext().getResources().getColor(R.color.orange_dark);
				break;
			case 3:
				act.setTheme(R.style.AppTheme_CANDY);
				m500=App.getContext().getResources().getColor(R.color.candy_primary);
				m200=App.getContext().getResources().getColor(R.color.candy_light);
				m700=App.getContext().getResources().getColor(R.color.candy_dark);
				break;
			case 4:
				act.setTheme(R.style.AppTheme_BLOSSOM);
				m500=App.getContext().getResources().getColor(R.color.blossom_primary);
				m200=App.getContext().getResources().getColor(R.color.blossom_light);
				m700=App.getContext().getResources().getColor(R.color.blossom_dark);
				break;
			case 5:
				act.setTheme(R.style.AppTheme_GRAPE);
				m500=App.getContext().getResources().getColor(R.color.grape_primary);
				m200=App.getContext().getResources().getColor(R.color.grape_light);
				m700=App.getContext().getResources().getColor(R.color.grape_dark);
				break;
			case 6:
				act.setTheme(R.style.AppTheme_DEEP);
				m500=App.getContext().getResources().getColor(R.color.deep_primary);
				m200=App.getContext().getResources().getColor(R.color.deep_light);
				m700=App.getContext().getResources().getColor(R.color.deep_dark);
				break;
			case 7:
				act.setTheme(R.style.AppTheme_SKY);
				m500=App.getContext().getResources().getColor(R.color.sky_primary);
				m200=App.getContext().getResources().getColor(R.color.sky_light);
				m700=App.getContext().getResources().getColor(R.color.sky_dark);
				break;
			case 8:
				act.setTheme(R.style.AppTheme_GRASS);
				m500=App.getContext().getResources().getColor(R.color.grass_primary);
				m200=App.getContext().getResources().getColor(R.color.grass_light);
				m700=App.getContext().getResources().getColor(R.color.grass_dark);
				break;
			case 9:
				act.setTheme(R.style.AppTheme_DARK);
				m500=App.getContext().getResources().getColor(R.color.dark_primary);
				m200=App.getContext().getResources().getColor(R.color.dark_light);
				m700=App.getContext().getResources().getColor(R.color.dark_dark);
				break;
			case 10:
				act.setTheme(R.style.AppTheme_SNOW);
				m500=App.getContext().getResources().getColor(R.color.snow_primary);
				m200=App.getContext().getResources().getColor(R.color.snow_light);
				m700=App.getContext().getResources().getColor(R.color.snow_dark);
				break;
			case 11:
				act.setTheme(R.style.AppTheme_SEA);
				m500=App.getContext().getResources().getColor(R.color.sea_primary);
				m200=App.getContext().getResources().getColor(R.color.sea_light);
				m700=App.getContext().getResources().getColor(R.color.sea_dark);
				break;
			case 12:
				act.setTheme(R.style.AppTheme_BLOOD);
				m500=App.getContext().getResources().getColor(R.color.blood_primary);
				m200=App.getContext().getResources().getColor(R.color.blood_light);
				m700=App.getContext().getResources().getColor(R.color.blood_dark);
				break;
		}
		// Built after the switch so it takes the color of the chosen case, or the previous m500 if
		// no case matched.
		ShapeDrawable rb = new ShapeDrawable(new OvalShape());
		rb.getPaint().setColor(m500);
		ViewUtils.roundBack=rb;
		// These two do not follow the theme: black is always dark_primary and white always
		// snow_light.
		mblack=App.getContext().getResources().getColor(R.color.dark_primary);
		mwhite=App.getContext().getResources().getColor(R.color.snow_light);
	}

	/**
	 * Any mode other than FIT or CROP, NONE included, stretches the whole source over the full
	 * target size.
	 */
	public static final int FIT = 1;
	public static final int CROP = 2;
	public static final int NONE = 0;

	/**
	 * Returns a new ARGB_8888 bitmap sized by dstRect, drawn with filtering. Scaling 400x200 into
	 * 100x100 with FIT gives a 100x50 result; with CROP it copies the centered 200x200 region into
	 * a 100x100 result.
	 */
	public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, int scaleMode) {
		Rect srcRect = calculateSrcRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scaleMode);
		Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scaleMode);

		Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaledBitmap);
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		p.setAntiAlias(true);
		canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, p);

		return scaledBitmap;
	}

	// FIT shrinks the target to the source's aspect ratio
	private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int scaleMode) {
		Rect dstRect;
		if (scaleMode == FIT) {
			float srcAspectRatio = (float) srcWidth / srcHeight;
			float dstAspectRatio = (float) dstWidth / dstHeight;
			// A wider source keeps the target width and shrinks the height: 400x200 into 100x100
			// has ratios 2 and 1, so the result is 100 by 100/2 = 50. Otherwise the height stays
			// and the width shrinks.
			if (srcAspectRatio > dstAspectRatio) {
				dstRect = new Rect(0, 0, dstWidth, (int) (dstWidth / srcAspectRatio));
			} else {
				dstRect = new Rect(0, 0, (int) (dstHeight * srcAspectRatio), dstHeight);
			}
		} else {
			dstRect = new Rect(0, 0, dstWidth, dstHeight);
		}

		return dstRect;
	}

	// CROP takes a centered part of the source with the target's aspect ratio
	private static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int scaleMode) {
		Rect srcRect;
		if (scaleMode == CROP) {
			float srcAspectRatio = (float) srcWidth / srcHeight;
			float dstAspectRatio = (float) dstWidth / dstHeight;

			// A wider source keeps its full height and trims the width equally on both sides:
			// 400x200 into 100x100 gives width 200 and left 100, so Rect(100,0,300,200). A taller
			// source keeps its full width and trims top and bottom in the same way.
			if (srcAspectRatio > dstAspectRatio) {
				int srcRectWidth = (int) (srcHeight * dstAspectRatio);
				int srcRectLeft = (srcWidth - srcRectWidth) / 2;
				srcRect = new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
			} else {
				int srcRectHeight = (int) (srcWidth / dstAspectRatio);
				int scrRectTop = (srcHeight - srcRectHeight) / 2;
				srcRect = new Rect(0, scrRectTop, srcWidth, scrRectTop + srcRectHeight);
			}
		} else {
			// FIT and NONE read the whole source; only the destination rect differs between them.
			srcRect = new Rect(0, 0, srcWidth, srcHeight);
		}
		return srcRect;
	}
	
	/**
	 * Color.parseColor throws IllegalArgumentException on a string it cannot parse, so callers get
	 * no default color.
	 */
	public static int getColor(String st){
		// "#RRGGBB" is opaque and "#AARRGGBB" keeps its alpha, so "#FF0000" gives 0xFFFF0000.
		return Color.parseColor(st);
	}

}
