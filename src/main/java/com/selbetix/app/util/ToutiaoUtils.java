/*
 * Builds a list-row View for a TouTiao feed item, choosing one of seven layouts from the item's
 * show type and whether it carries a video. getShowTypefrom maps the item to a type code from 0 to
 * 6. getToutiaoView inflates the matching layout, collects its child views into the matching
 * Holder class stored as the view's tag, then in a second pass reads that holder back to fill in
 * text and start image loads through ImageCacheManager. Each image URL is DataConest.HOST followed
 * by a path from the feed, and every load shares one gray drawable.
 */
package com.selbetix.app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.selbetix.app.R;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.tool.image.ImageCacheManager;

/**
 * All members are static, so callers use the class without creating an instance.
 */
public class ToutiaoUtils {
	/**
	 * Opaque gray built from alpha 0xff and 0xc9 on each colour channel. It is passed twice to
	 * every ImageCacheManager.getImageListener call below, so one Drawable instance is shared by
	 * all rows.
	 */
	private static Drawable mDefaultImageDrawable = new ColorDrawable(Color
			.argb(0xff, 0xc9, 0xc9, 0xc9));

	/**
	 * Returns the layout type code for a feed item. An item counts as a video when getVideo_arg()
	 * is non-null and its cid passes StringUtils.isNotEmpty. A video gives 6 when show_type is "0"
	 * and 5 for any other show_type. Otherwise show_type "0", "1", "2" and "3" map to the same
	 * number, and any other value, such as "n" or "7", gives the default 4. A null show_type
	 * throws NullPointerException at the first equals call, in either branch.
	 */
	public static int getShowTypefrom(TouTiao feed) {
		int type = 4;
		String showType = feed.getShow_type();
		// The video test runs first, so a video item with show_type "1" becomes type 5, not type
		// 1.
		if (feed.getVideo_arg() != null&&StringUtils.isNotEmpty(feed.getVideo_arg().getCid())) {
			if (showType.equals("0")) {
				type = 6;
			} else {
				type = 5;
			}
		} else {
			if (showType.equals("0")) {
				type = 0;
			} else if (showType.equals("1")) {
				type = 1;
			} else if (showType.equals("3")) {
				type = 3;
			} else if (showType.equals("2")) {
				type = 2;
			} else if (showType.equals("n")) {
				type = 4;
			}
		}
		return type;
	}

	/**
	 * Inflates and binds a new row for feed, creating a new view and a new holder on every call.
	 * The result is never null, because getShowTypefrom returns only 0 to 6 and each of those
	 * codes has a branch in both passes. The feed's user info is dereferenced without a check for
	 * every type, and its pics list for types 0 to 3.
	 */
	public static View getToutiaoView(TouTiao feed, Context context) {
		View view = null;
		int type = getShowTypefrom(feed);

		LayoutInflater listContainer = LayoutInflater.from(context);// 创建视图容器并设置上下文

		// 获取list_item布局文件的视图
		if (type == 1) {
			// Inflating with a null parent returns the layout's root view, but the layout
			// parameters in its XML are not applied until a parent attaches it.
			view = listContainer.inflate(R.layout.listitem_toutiao1, null);

			Holder1 holder = new Holder1();
			// 获取控件对象
			holder.title = (TextView) view.findViewById(R.id.toutiao_texttitle);
			holder.zuozhe = (TextView) view
					.findViewById(R.id.toutiao_textzuozhe);
			holder.image0 = (ImageView) view.findViewById(R.id.toutiao_image0);
			holder.imagezuozhe = (ImageView) view
					.findViewById(R.id.toutiao_imagezuozhe);
			holder.duojiu = (TextView) view
					.findViewById(R.id.toutiao_fabushijian);
			holder.pinglun = (TextView) view
					.findViewById(R.id.toutiao_pinglunshu);

			// The holder travels as the view's tag. The second pass casts the tag back using the
			// same type code, so the holder class chosen here must match the one cast there, or
			// the cast throws ClassCastException.
			view.setTag(holder);
		} else if (type == 0) {
			view = listContainer.inflate(R.layout.listitem_toutiao0, null);

			Holder0 holder = new Holder0();
			// 获取控件对象
			holder.title = (TextView) view.findViewById(R.id.toutiao_texttitle);
			holder.zuozhe = (TextView) view
					.findViewById(R.id.toutiao_textzuozhe);
			holder.image0 = (ImageView) view.findViewById(R.id.toutiao_image0);
			holder.imagezuozhe = (ImageView) view
					.findViewById(R.id.toutiao_imagezuozhe);
			holder.duojiu = (TextView) view
					.findViewById(R.id.toutiao_fabushijian);
			holder.pinglun = (TextView) view
					.findViewById(R.id.toutiao_pinglunshu);

			view.setTag(holder);
		} else if (type == 2) {
			// Type 2 has its own layout with the two picture slots, toutiao_image0 and
			// toutiao_image1.
			view = listContainer.inflate(R.layout.listitem_toutiao2, null);

			Holder2 holder = new Holder2();
			// 获取控件对象
			holder.title = (TextView) view.findViewById(R.id.toutiao_texttitle);
			holder.zuozhe = (TextView) view
					.findViewById(R.id.toutiao_textzuozhe);
			holder.image0 = (ImageView) view.findViewById(R.id.toutiao_image0);
			holder.image1 = (ImageView) view.findViewById(R.id.toutiao_image1);
			holder.imagezuozhe = (ImageView) view
					.findViewById(R.id.toutiao_imagezuozhe);
			holder.duojiu = (TextView) view
					.findViewById(R.id.toutiao_fabushijian);
			holder.pinglun = (TextView) view
					.findViewById(R.id.toutiao_pinglunshu);

			view.setTag(holder);
		} else if (type == 3) {
			view = listContainer.inflate(R.layout.listitem_toutiao3, null);

			Holder3 holder = new Holder3();
			// 获取控件对象
			holder.title = (TextView) view.findViewById(R.id.toutiao_texttitle);
			holder.zuozhe = (TextView) view
					.findViewById(R.id.toutiao_textzuozhe);
			holder.image0 = (ImageView) view.findViewById(R.id.toutiao_image0);
			holder.image1 = (ImageView) view.findViewById(R.id.toutiao_image1);
			holder.image2 = (ImageView) view.findViewById(R.id.toutiao_image2);
			holder.imagezuozhe = (ImageView) view
					.findViewById(R.id.toutiao_imagezuozhe);
			holder.duojiu = (TextView) view
					.findViewById(R.id.toutiao_fabushijian);
			holder.pinglun = (TextView) view
					.findViewById(R.id.toutiao_pinglunshu);

			view.setTag(holder);
		} else if (type == 4) {
			// Type 4 has no picture slot, so the only image it binds is imagezuozhe.
			view = listContainer.inflate(R.layout.listitem_toutiao4, null);

			Holder4 holder = new Holder4();
			// 获取控件对象
			holder.title = (TextView) view.findViewById(R.id.toutiao_texttitle);
			holder.zuozhe = (TextView) view
					.findViewById(R.id.toutiao_textzuozhe);
			holder.imagezuozhe = (ImageView) view
					.findViewById(R.id.toutiao_imagezuozhe);
			holder.duojiu = (TextView) view
					.findViewById(R.id.toutiao_fabushijian);
			holder.pinglun = (TextView) view
					.findViewById(R.id.toutiao_pinglunshu);
			view.setTag(holder);
		} else if (type == 5) {
			view = listContainer.inflate(R.layout.listitem_toutiao5, null);
			Holder5 holder = new Holder5();
			// 获取控件对象
			holder.title = (TextView) view.findViewById(R.id.toutiao_texttitle);
			holder.zuozhe = (TextView) view
					.findViewById(R.id.toutiao_textzuozhe);
			holder.image0 = (ImageView) view.findViewById(R.id.toutiao_image0);
			holder.imagezuozhe = (ImageView) view
					.findViewById(R.id.toutiao_imagezuozhe);
			// The video layouts add shijian, which receives the video duration in the second pass.
			holder.shijian = (TextView) view.findViewById(R.id.toutiao_textview);
			holder.duojiu = (TextView) view
					.findViewById(R.id.toutiao_fabushijian);
			holder.pinglun = (TextView) view
					.findViewById(R.id.toutiao_pinglunshu);
			view.setTag(holder);
		} else if (type == 6) {
			view = listContainer.inflate(R.layout.listitem_toutiao6, null);
			Holder6 holder = new Holder6();
			// 获取控件对象
			holder.title = (TextView) view.findViewById(R.id.toutiao_texttitle);
			holder.zuozhe = (TextView) view
					.findViewById(R.id.toutiao_textzuozhe);
			holder.image0 = (ImageView) view.findViewById(R.id.toutiao_image0);
			holder.imagezuozhe = (ImageView) view
					.findViewById(R.id.toutiao_imagezuozhe);
			// hot exists only in the type 6 layout, and its visibility is set from pub_mktime in
			// the second pass.
			holder.hot = (TextView) view.findViewById(R.id.textview_hot);
			holder.shijian = (TextView) view.findViewById(R.id.toutiao_textview);
			holder.duojiu = (TextView) view
					.findViewById(R.id.toutiao_fabushijian);
			holder.pinglun = (TextView) view
					.findViewById(R.id.toutiao_pinglunshu);
			view.setTag(holder);
		}

		// Second pass: get the holder back from the tag and bind the feed's data. Any
		// ImageContainer still recorded in the holder is cancelled before a new load replaces it
		// in the same field.
		if (type == 0) {
			Holder0 holder = (Holder0) view.getTag();

			if (holder.imageRequest != null) {
				holder.imageRequest.cancelRequest();
			}
			if (holder.imagezuozheRequest != null) {
				holder.imagezuozheRequest.cancelRequest();
			}
			// Only the first picture is used. With an empty pics list no load starts for image0.
			if (feed.getPics().size() > 0) {
				// The URL is DataConest.HOST joined directly to the picture path, with no
				// separator added. The returned container is stored in the holder so it can be
				// cancelled later.
				holder.imageRequest = ImageCacheManager.loadImage(
						DataConest.HOST + feed.getPics().get(0),
						ImageCacheManager.getImageListener(holder.image0,
								mDefaultImageDrawable, mDefaultImageDrawable,
								1));
			}
			// The avatar load is skipped only when the URL is null.
			if (feed.getUser_info().getUser_avatar_url() != null) {
				holder.imagezuozheRequest = ImageCacheManager.loadImage(
						DataConest.HOST
								+ feed.getUser_info().getUser_avatar_url(),
						ImageCacheManager.getImageListener(
								holder.imagezuozhe, mDefaultImageDrawable,
								mDefaultImageDrawable, 2));
			}

			holder.title.setText(feed.getTitle());
			holder.zuozhe.setText(feed.getUser_info().getUser_name());
			
			
			holder.duojiu = (TextView) view
					.findViewById(R.id.toutiao_fabushijian);
			holder.pinglun = (TextView) view
					.findViewById(R.id.toutiao_pinglunshu);
		} else if (type == 1) {
			Holder1 holder = (Holder1) view.getTag();

			if (holder.imageRequest != null) {
				holder.imageRequest.cancelRequest();
			}
			if (holder.imagezuozheRequest != null) {
				holder.imagezuozheRequest.cancelRequest();
			}
			if (feed.getPics().size() > 0) {
				holder.imageRequest = ImageCacheManager.loadImage(
						DataConest.HOST + feed.getPics().get(0),
						ImageCacheManager.getImageListener(holder.image0,
								mDefaultImageDrawable, mDefaultImageDrawable,
								1));
			}
			if (feed.getUser_info().getUser_avatar_url() != null) {
				holder.imagezuozheRequest = ImageCacheManager.loadImage(
						DataConest.HOST
								+ feed.getUser_info().getUser_avatar_url(),
						ImageCacheManager.getImageListener(
								holder.imagezuozhe, mDefaultImageDrawable,
								mDefaultImageDrawable, 2));
			}
            
			holder.title.setText(feed.getTitle());
			holder.zuozhe.setText(feed.getUser_info().getUser_name());
			holder.duojiu = (TextView) view
					.findViewById(R.id.toutiao_fabushijian);
			holder.pinglun = (TextView) view
					.findViewById(R.id.toutiao_pinglunshu);
		} else if (type == 2) {
			Holder2 holder = (Holder2) view.getTag();

			if (holder.imagezuozheRequest != null) {
				holder.imagezuozheRequest.cancelRequest();
			}
			if (holder.imageRequest != null) {
				holder.imageRequest.cancelRequest();
			}
			if (holder.imageRequest1 != null) {
				holder.imageRequest1.cancelRequest();
			}
			// Both pictures load only when pics has at least two entries. With exactly one
			// picture, size 1 fails the > 1 test and neither slot gets a request.
			if (feed.getPics().size() > 1) {
				holder.imageRequest = ImageCacheManager.loadImage(
						DataConest.HOST + feed.getPics().get(0),
						ImageCacheManager.getImageListener(holder.image0,
								mDefaultImageDrawable, mDefaultImageDrawable,
								1));
				holder.imageRequest1 = ImageCacheManager.loadImage(
						DataConest.HOST + feed.getPics().get(1),
						ImageCacheManager.getImageListener(holder.image1,
								mDefaultImageDrawable, mDefaultImageDrawable,
								1));
			}
			if (feed.getUser_info().getUser_avatar_url() != null) {
				holder.imagezuozheRequest = ImageCacheManager.loadImage(
						DataConest.HOST
								+ feed.getUser_info().getUser_avatar_url(),
						ImageCacheManager.getImageListener(
								holder.imagezuozhe, mDefaultImageDrawable,
								mDefaultImageDrawable, 2));
			}

			holder.title.setText(feed.getTitle());
			holder.zuozhe.setText(feed.getUser_info().getUser_name());
			holder.duojiu = (TextView) view
					.findViewById(R.id.toutiao_fabushijian);
			holder.pinglun = (TextView) view
					.findViewById(R.id.toutiao_pinglunshu);
		} else if (type == 3) {
			Holder3 holder = (Holder3) view.getTag();

			if (holder.imageRequest != null) {
				holder.imageRequest.cancelRequest();
			}
			if (holder.imageRequest1 != null) {
				holder.imageRequest1.cancelRequest();
			}
			if (holder.imageRequest2 != null) {
				holder.imageRequest2.cancelRequest();
			}
			if (holder.imagezuozheRequest != null) {
				holder.imagezuozheRequest.cancelRequest();
			}
			// All three slots load only when at least three pictures exist. With two pictures,
			// none of the three is requested.
			if (feed.getPics().size() > 2) {
				holder.imageRequest = ImageCacheManager.loadImage(
						DataConest.HOST + feed.getPics().get(0),
						ImageCacheManager.getImageListener(holder.image0,
								mDefaultImageDrawable, mDefaultImageDrawable,
								1));
				holder.imageRequest1 = ImageCacheManager.loadImage(
						DataConest.HOST + feed.getPics().get(1),
						ImageCacheManager.getImageListener(holder.image1,
								mDefaultImageDrawable, mDefaultImageDrawable,
								1));
				holder.imageRequest2 = ImageCacheManager.loadImage(
						DataConest.HOST + feed.getPics().get(2),
						ImageCacheManager.getImageListener(holder.image2,
								mDefaultImageDrawable, mDefaultImageDrawable,
								1));
			}
			if (feed.getUser_info().getUser_avatar_url() != null) {
				holder.imagezuozheRequest = ImageCacheManager.loadImage(
						DataConest.HOST
								+ feed.getUser_info().getUser_avatar_url(),
						ImageCacheManager.getImageListener(
								holder.imagezuozhe, mDefaultImageDrawable,
								mDefaultImageDrawable, 2));
			}
            
			holder.title.setText(feed.getTitle());
			holder.zuozhe.setText(feed.getUser_info().getUser_name());
			holder.duojiu = (TextView) view
					.findViewById(R.id.toutiao_fabushijian);
			holder.pinglun = (TextView) view
					.findViewById(R.id.toutiao_pinglunshu);
		} else if (type == 4) {
			// Type 4 binds no content picture, even when pics is non-empty; only the avatar is
			// loaded.
			Holder4 holder = (Holder4) view.getTag();

			if (holder.imagezuozheRequest != null) {
				holder.imagezuozheRequest.cancelRequest();
			}
			if (feed.getUser_info().getUser_avatar_url() != null) {
				holder.imagezuozheRequest = ImageCacheManager.loadImage(
						DataConest.HOST
								+ feed.getUser_info().getUser_avatar_url(),
						ImageCacheManager.getImageListener(
								holder.imagezuozhe, mDefaultImageDrawable,
								mDefaultImageDrawable, 2));
			}

			holder.title.setText(feed.getTitle());
			holder.zuozhe.setText(feed.getUser_info().getUser_name());
			holder.duojiu = (TextView) view
					.findViewById(R.id.toutiao_fabushijian);
			holder.pinglun = (TextView) view
					.findViewById(R.id.toutiao_pinglunshu);
		} else if (type == 5) {
			Holder5 holder = (Holder5) view.getTag();

			if (holder.imagezuozheRequest != null) {
				holder.imagezuozheRequest.cancelRequest();
			}
			;
			if (holder.imageRequest != null) {
				holder.imageRequest.cancelRequest();
			}
          // getVideo_arg() is non-null here, because getShowTypefrom returns 5 only for items that
          // have a video_arg. The video cover takes the place of pics as the picture source, and a
          // null cover skips the load.
          if (feed.getVideo_arg().getCover() != null) {
				holder.imageRequest = ImageCacheManager.loadImage(
						DataConest.HOST + feed.getVideo_arg().getCover(),
						ImageCacheManager.getImageListener(holder.image0,
								mDefaultImageDrawable, mDefaultImageDrawable,
								1));
			}
			if (feed.getUser_info().getUser_avatar_url() != null) {
				holder.imagezuozheRequest = ImageCacheManager.loadImage(
						DataConest.HOST
								+ feed.getUser_info().getUser_avatar_url(),
						ImageCacheManager.getImageListener(
								holder.imagezuozhe, mDefaultImageDrawable,
								mDefaultImageDrawable, 2));
			}
            
			holder.title.setText(feed.getTitle());
			holder.zuozhe.setText(feed.getUser_info().getUser_name());
			holder.shijian.setText(feed.getVideo_arg().getDuration());
			holder.duojiu = (TextView) view
					.findViewById(R.id.toutiao_fabushijian);
			holder.pinglun = (TextView) view
					.findViewById(R.id.toutiao_pinglunshu);
		} else if (type == 6) {
			Holder6 holder = (Holder6) view.getTag();

			if (holder.imagezuozheRequest != null) {
				holder.imagezuozheRequest.cancelRequest();
			}
			;
			if (holder.imageRequest != null) {
				holder.imageRequest.cancelRequest();
			}
          if (feed.getVideo_arg().getCover() != null) {
				holder.imageRequest = ImageCacheManager.loadImage(
						DataConest.HOST + feed.getVideo_arg().getCover(),
						ImageCacheManager.getImageListener(holder.image0,
								mDefaultImageDrawable, mDefaultImageDrawable,
								1));
			}
			if (feed.getUser_info().getUser_avatar_url() != null) {
				holder.imagezuozheRequest = ImageCacheManager.loadImage(
						DataConest.HOST
								+ feed.getUser_info().getUser_avatar_url(),
						ImageCacheManager.getImageListener(
								holder.imagezuozhe, mDefaultImageDrawable,
								mDefaultImageDrawable, 2));
			}
            
			holder.title.setText(feed.getTitle());
			holder.zuozhe.setText(feed.getUser_info().getUser_name());
			holder.shijian.setText(feed.getVideo_arg().getDuration());
			
			// The hot label shows only when pub_mktime equals Integer.MAX_VALUE exactly. Any other
			// value hides it with GONE, so it takes no space in the row.
			if (feed.getPub_mktime()==Integer.MAX_VALUE) {
				holder.hot.setVisibility(View.VISIBLE);
			}else {
				holder.hot.setVisibility(View.GONE);
			}
			
			
			holder.duojiu = (TextView) view
					.findViewById(R.id.toutiao_fabushijian);
			holder.pinglun = (TextView) view
					.findViewById(R.id.toutiao_pinglunshu);
		}

		return view;
	}

	/**
	 * Caches the child views of a type 0 row, together with the ImageContainer of its picture load
	 * and of its avatar load.
	 */
	static class Holder0 {
		// image
		public ImageLoader.ImageContainer imageRequest;
		public ImageLoader.ImageContainer imagezuozheRequest;
		// text
		TextView title;
		TextView pinglun;
		TextView zuozhe;
		TextView duojiu;
		// view
		ImageView image0;
		ImageView imagezuozhe;
	}

	/**
	 * Same fields as Holder0, used for the type 1 layout.
	 */
	static class Holder1 {
		// image
		public ImageLoader.ImageContainer imageRequest;
		public ImageLoader.ImageContainer imagezuozheRequest;
		// text
		TextView title;
		TextView pinglun;
		TextView zuozhe;
		TextView duojiu;
		// view
		ImageView image0;
		ImageView imagezuozhe;
	}

	/**
	 * Adds a second picture slot and its request to the Holder0 shape: image1 is paired with
	 * imageRequest1.
	 */
	static class Holder2 {
		// image
		public ImageLoader.ImageContainer imageRequest;
		public ImageLoader.ImageContainer imageRequest1;

		public ImageLoader.ImageContainer imagezuozheRequest;
		// text
		TextView title;
		TextView pinglun;
		TextView zuozhe;
		TextView duojiu;
		// view
		ImageView image0;
		ImageView image1;

		ImageView imagezuozhe;
	}

	/**
	 * Three picture slots, each paired by index with its own request field: image0 with
	 * imageRequest, image1 with imageRequest1 and image2 with imageRequest2.
	 */
	static class Holder3 {
		// image
		public ImageLoader.ImageContainer imageRequest;
		public ImageLoader.ImageContainer imageRequest1;
		public ImageLoader.ImageContainer imageRequest2;

		public ImageLoader.ImageContainer imagezuozheRequest;
		// text
		TextView title;
		TextView pinglun;
		TextView zuozhe;
		TextView duojiu;
		// view
		ImageView image0;
		ImageView image1;
		ImageView image2;

		ImageView imagezuozhe;
	}

	/**
	 * Has no picture slot, so the only request it tracks is the avatar's.
	 */
	static class Holder4 {
		// image
		public ImageLoader.ImageContainer imagezuozheRequest;
		// text
		TextView title;
		TextView pinglun;
		TextView zuozhe;
		TextView duojiu;
		// view
		ImageView imagezuozhe;
	}

	/**
	 * Video row: image0 shows the video cover instead of a feed picture, and shijian shows the
	 * duration.
	 */
	static class Holder5 {
		// image
		public ImageLoader.ImageContainer imageRequest;
		public ImageLoader.ImageContainer imagezuozheRequest;
		// text
		TextView title;
		TextView pinglun;
		TextView zuozhe;
		TextView shijian;
		TextView duojiu;
		// view
		ImageView image0;
		ImageView imagezuozhe;
	}
	
	/**
	 * Same as Holder5, plus the hot label that the second pass shows or hides from pub_mktime.
	 */
	static class Holder6 {
		// image
		public ImageLoader.ImageContainer imageRequest;
		public ImageLoader.ImageContainer imagezuozheRequest;
		// text
		TextView title;
		TextView pinglun;
		TextView hot;
		TextView zuozhe;
		TextView shijian;
		TextView duojiu;
		// view
		ImageView image0;
		ImageView imagezuozhe;
	}
}
