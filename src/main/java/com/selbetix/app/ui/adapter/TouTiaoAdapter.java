/*
 * Feeds a ListView from a cursor of TouTiao rows and draws each row with one of seven layouts,
 * chosen by ToutiaoUtils.getShowTypefrom. getItemViewType and newView both compute that type from
 * the current cursor row. The ListView therefore recycles a view only into rows of the same
 * layout, and bindView can cast the view's tag back to the matching holder. On each bind it
 * cancels any image load still pending on the recycled holder, starts new loads through
 * ImageCacheManager against DataConest.HOST, and fills the text, title color and hot marker. A row
 * that is checked in the ListView is drawn disabled.
 */
package com.selbetix.app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.selbetix.app.R;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.data.RecordDataHelper;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.tool.image.ImageCacheManager;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.ToutiaoUtils;
import com.selbetix.app.util.ViewUtils;

/**
 * Holds no cursor until one is supplied through the CursorAdapter cursor methods. Until then
 * getItem returns null and getItemViewType reports type 0.
 */
public class TouTiaoAdapter extends CursorAdapter {

    /**
     * Taken from the Activity in the constructor and reused for every inflation in newView.
     */
    private LayoutInflater mLayoutInflater;
    /**
     * Opaque light gray placeholder, one instance shared by all rows. It is passed as both
     * drawable arguments to ImageCacheManager.getImageListener, and it is set directly when a row
     * has no URL for an image slot.
     */
    private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));
    /**
     * Queried in bindView for checked state and header count, so it must be the list this adapter
     * backs, or the position offset computed there points at the wrong item.
     */
    private ListView mListView;

    public TouTiaoAdapter(Context context, ListView listView) {
        // Starts with no cursor and with auto-requery off, so rows appear only once a cursor is
        // handed over later, e.g. through changeCursor or swapCursor.
        super(context, null, false);
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        mLayoutInflater = ((Activity) context).getLayoutInflater();
        mListView = listView;
    }

    @Override
    public TouTiao getItem(int i) {
        TouTiao result = null;
        // Guards against a missing cursor and positions past the end by returning null instead,
        // e.g. with 10 rows getItem(10) is null.
        if (mCursor != null && mCursor.getCount() > i) {
            // Moves the shared mCursor. CursorAdapter positions it again itself before newView and
            // bindView, so callers must not rely on it staying where this left it.
            mCursor.moveToPosition(i);
            result = TouTiao.fromCursor(mCursor);
        }
        return result;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Stays null unless the computed type is one of 0 through 6.
        View view = null;

        // Computes the type exactly as getItemViewType does, so the layout inflated here matches
        // the type under which ListView recycles the view. CursorAdapter has already moved the
        // cursor onto this row.
        int type = ToutiaoUtils.getShowTypefrom(TouTiao.fromCursor(cursor));
        // Each branch inflates one layout, finds its child views once and stores them in a holder
        // set as the view's tag, so bindView does not repeat findViewById on every bind.
        if (type == 1) {
            view = mLayoutInflater.inflate(R.layout.listitem_toutiao1, null);
            Holder1 holder = new Holder1();
            holder.title = (TextView) view.findViewById(R.id.toutiao_texttitle);
            holder.zuozhe = (TextView) view.findViewById(R.id.toutiao_textzuozhe);
            holder.image0 = (ImageView) view.findViewById(R.id.toutiao_image0);
            holder.imagezuozhe = (ImageView) view.findViewById(R.id.toutiao_imagezuozhe);
            holder.hot = (TextView) view.findViewById(R.id.textview_hot);
            holder.duojiu = (TextView) view.findViewById(R.id.toutiao_fabushijian);
            holder.pinglun = (TextView) view.findViewById(R.id.toutiao_pinglunshu);
            view.setTag(holder);
        } else if (type == 0) {
            view = mLayoutInflater.inflate(R.layout.listitem_toutiao0, null);
            Holder0 holder = new Holder0();
            holder.title = (TextView) view.findViewById(R.id.toutiao_texttitle);
            holder.zuozhe = (TextView) view.findViewById(R.id.toutiao_textzuozhe);
            holder.image0 = (ImageView) view.findViewById(R.id.toutiao_image0);
            holder.imagezuozhe = (ImageView) view.findViewById(R.id.toutiao_imagezuozhe);
            holder.hot = (TextView) view.findViewById(R.id.textview_hot);
            holder.duojiu = (TextView) view.findViewById(R.id.toutiao_fabushijian);
            holder.pinglun = (TextView) view.findViewById(R.id.toutiao_pinglunshu);
            view.setTag(holder);
        } else if (type == 2) {
            // Type 2 layout adds a second content image view, image1, beside image0.
            view = mLayoutInflater.inflate(R.layout.listitem_toutiao2, null);
            Holder2 holder = new Holder2();
            holder.title = (TextView) view.findViewById(R.id.toutiao_texttitle);
            holder.zuozhe = (TextView) view.findViewById(R.id.toutiao_textzuozhe);
            holder.image0 = (ImageView) view.findViewById(R.id.toutiao_image0);
            holder.image1 = (ImageView) view.findViewById(R.id.toutiao_image1);
            holder.imagezuozhe = (ImageView) view.findViewById(R.id.toutiao_imagezuozhe);
            holder.hot = (TextView) view.findViewById(R.id.textview_hot);
            holder.duojiu = (TextView) view.findViewById(R.id.toutiao_fabushijian);
            holder.pinglun = (TextView) view.findViewById(R.id.toutiao_pinglunshu);
            view.setTag(holder);
        } else if (type == 3) {
            // Type 3 layout carries three content image views, image0 to image2.
            view = mLayoutInflater.inflate(R.layout.listitem_toutiao3, null);
            Holder3 holder = new Holder3();
            holder.title = (TextView) view.findViewById(R.id.toutiao_texttitle);
            holder.zuozhe = (TextView) view.findViewById(R.id.toutiao_textzuozhe);
            holder.image0 = (ImageView) view.findViewById(R.id.toutiao_image0);
            holder.image1 = (ImageView) view.findViewById(R.id.toutiao_image1);
            holder.image2 = (ImageView) view.findViewById(R.id.toutiao_image2);
            holder.imagezuozhe = (ImageView) view.findViewById(R.id.toutiao_imagezuozhe);
            holder.duojiu = (TextView) view.findViewById(R.id.toutiao_fabushijian);
            holder.pinglun = (TextView) view.findViewById(R.id.toutiao_pinglunshu);
            holder.hot = (TextView) view.findViewById(R.id.textview_hot);
            view.setTag(holder);
        } else if (type == 4) {

            // Type 4 layout has no content image view; only the avatar image is looked up.
            view = mLayoutInflater.inflate(R.layout.listitem_toutiao4, null);

            Holder4 holder = new Holder4();
            holder.title = (TextView) view.findViewById(R.id.toutiao_texttitle);
            holder.zuozhe = (TextView) view.findViewById(R.id.toutiao_textzuozhe);
            holder.imagezuozhe = (ImageView) view.findViewById(R.id.toutiao_imagezuozhe);
            holder.duojiu = (TextView) view.findViewById(R.id.toutiao_fabushijian);
            holder.pinglun = (TextView) view.findViewById(R.id.toutiao_pinglunshu);
            holder.hot = (TextView) view.findViewById(R.id.textview_hot);
            view.setTag(holder);
        } else if (type == 5) {
            // Types 5 and 6 add shijian, bound to toutiao_textview, which bindView fills with the
            // video duration.
            view = mLayoutInflater.inflate(R.layout.listitem_toutiao5, null);
            Holder5 holder = new Holder5();
            holder.title = (TextView) view.findViewById(R.id.toutiao_texttitle);
            holder.zuozhe = (TextView) view.findViewById(R.id.toutiao_textzuozhe);
            holder.image0 = (ImageView) view.findViewById(R.id.toutiao_image0);
            holder.imagezuozhe = (ImageView) view.findViewById(R.id.toutiao_imagezuozhe);
            holder.duojiu = (TextView) view.findViewById(R.id.toutiao_fabushijian);
            holder.pinglun = (TextView) view.findViewById(R.id.toutiao_pinglunshu);
            holder.shijian = (TextView) view.findViewById(R.id.toutiao_textview);
            holder.hot = (TextView) view.findViewById(R.id.textview_hot);
            view.setTag(holder);
        } else if (type == 6) {
            view = mLayoutInflater.inflate(R.layout.listitem_toutiao6, null);
            Holder6 holder = new Holder6();
            holder.title = (TextView) view.findViewById(R.id.toutiao_texttitle);
            holder.zuozhe = (TextView) view.findViewById(R.id.toutiao_textzuozhe);
            holder.image0 = (ImageView) view.findViewById(R.id.toutiao_image0);
            holder.imagezuozhe = (ImageView) view.findViewById(R.id.toutiao_imagezuozhe);
            holder.duojiu = (TextView) view.findViewById(R.id.toutiao_fabushijian);
            holder.pinglun = (TextView) view.findViewById(R.id.toutiao_pinglunshu);
            holder.hot = (TextView) view.findViewById(R.id.textview_hot);
            holder.shijian = (TextView) view.findViewById(R.id.toutiao_textview);
            view.setTag(holder);
        }

        // The returned view carries the holder subclass matching its type, and the cast in
        // bindView depends on that pairing.
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The row is rebuilt from the cursor and its type recomputed. ListView only hands back a
        // view recycled from the same type, so the holder cast in each branch matches the one
        // newView stored.
        TouTiao toutiao = TouTiao.fromCursor(cursor);
        int type = ToutiaoUtils.getShowTypefrom(toutiao);

        if (type == 0) {

            Holder0 holder = (Holder0) view.getTag();
            // Cancels a load the recycled view may still have pending for its previous row, so a
            // late response cannot put the old row's image onto this one.
            if (holder.imageRequest != null) {
                holder.imageRequest.cancelRequest();
            }

            if (holder.imagezuozheRequest != null) {
                holder.imagezuozheRequest.cancelRequest();
            }
            // ListView positions count header views but cursor positions do not, so the header
            // count is added. For example, with 1 header, cursor row 3 is list position 4. A
            // checked row is drawn disabled.
            view.setEnabled(!mListView.isItemChecked(cursor.getPosition() + mListView.getHeaderViewsCount()));

            // Needs at least one picture, and the first is loaded by prefixing DataConest.HOST to
            // its stored path. Without one the placeholder is set directly, which replaces
            // whatever the recycled view last showed.
            if (toutiao.getPics().size() > 0) {
                holder.imageRequest = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getPics().get(0)
                        , ImageCacheManager.getImageListener(holder.image0
                        , mDefaultImageDrawable
                        , mDefaultImageDrawable
                        , 1));
            } else {
                holder.image0.setImageDrawable(mDefaultImageDrawable);
            }

            // The avatar request is skipped when there is no avatar URL, and the placeholder shows.
            if (toutiao.getUser_info().getUser_avatar_url() != null)
                holder.imagezuozheRequest = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getUser_info().getUser_avatar_url()
                        , ImageCacheManager.getImageListener(holder.imagezuozhe
                        , mDefaultImageDrawable, mDefaultImageDrawable
                        , 2));
            else
                holder.imagezuozhe.setImageDrawable(mDefaultImageDrawable);

            holder.title.setText(toutiao.getTitle());
            // Title color depends on whether ViewUtils.recordDataHelper has an entry for this
            // row's pub_mktime under RecordDataHelper.TOUTIAO. Recorded rows get the lighter
            // 0xffbbbbbb gray and others the darker 0xff444444. Both branches set a color, so a
            // recycled view never keeps the previous row's.
            if (ViewUtils.recordDataHelper.have(toutiao.getPub_mktime(), RecordDataHelper.TOUTIAO))
                holder.title.setTextColor(0xffbbbbbb);
            else
                holder.title.setTextColor(0xff444444);
            holder.zuozhe.setText(toutiao.getUser_info().getUser_name());

            // The hot marker shows only when pub_mktime equals Integer.MAX_VALUE. The else branch
            // hides it again on recycled views that showed it before.
            if (toutiao.getPub_mktime() == Integer.MAX_VALUE) {
                holder.hot.setVisibility(View.VISIBLE);
            } else {
                holder.hot.setVisibility(View.GONE);
            }
            // Fills duojiu with whatever text StringUtils.dateDiff derives from pub_time.
            holder.duojiu.setText(StringUtils.dateDiff(toutiao.getPub_time()));
            // The comment count is concatenated with a fixed suffix, e.g. a count of 12 gives "12"
            // directly followed by that suffix.
            holder.pinglun.setText(toutiao.getComment_num() + "评论");
        } else if (type == 1) {
            // Type 1 binds exactly as type 0 does; only the layout that newView inflated differs.
            Holder1 holder = (Holder1) view.getTag();
            if (holder.imageRequest != null) {
                holder.imageRequest.cancelRequest();
            }

            if (holder.imagezuozheRequest != null) {
                holder.imagezuozheRequest.cancelRequest();
            }
            view.setEnabled(!mListView.isItemChecked(cursor.getPosition()+mListView.getHeaderViewsCount()));

            if (toutiao.getPics().size() > 0) {
                holder.imageRequest = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getPics().get(0)
                        , ImageCacheManager.getImageListener(holder.image0
                        , mDefaultImageDrawable
                        , mDefaultImageDrawable
                        , 1));
            } else {
                holder.image0.setImageDrawable(mDefaultImageDrawable);
            }

            if (toutiao.getUser_info().getUser_avatar_url() != null)
                holder.imagezuozheRequest = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getUser_info().getUser_avatar_url()
                        , ImageCacheManager.getImageListener(holder.imagezuozhe
                        , mDefaultImageDrawable
                        , mDefaultImageDrawable
                        , 2));
            else
                holder.imagezuozhe.setImageDrawable(mDefaultImageDrawable);
            holder.title.setText(toutiao.getTitle());
            if (ViewUtils.recordDataHelper.have(toutiao.getPub_mktime(), RecordDataHelper.TOUTIAO))
                holder.title.setTextColor(0xffbbbbbb);
            else
                holder.title.setTextColor(0xff444444);
            holder.zuozhe.setText(toutiao.getUser_info().getUser_name());

            if (toutiao.getPub_mktime() == Integer.MAX_VALUE) {
                holder.hot.setVisibility(View.VISIBLE);
            } else {
                holder.hot.setVisibility(View.GONE);
            }
            holder.duojiu.setText(StringUtils.dateDiff(toutiao.getPub_time()));
            holder.pinglun.setText(toutiao.getComment_num() + "评论");

        } else if (type == 2) {
            Holder2 holder = (Holder2) view.getTag();

            // Type 2 can have three loads in flight (avatar and two pictures), and all of them are
            // cancelled before new ones start.
            if (holder.imagezuozheRequest != null) {
                holder.imagezuozheRequest.cancelRequest();
            }
            if (holder.imageRequest != null) {
                holder.imageRequest.cancelRequest();
            }
            if (holder.imageRequest1 != null) {
                holder.imageRequest1.cancelRequest();
            }

            view.setEnabled(!mListView.isItemChecked(cursor.getPosition()+mListView.getHeaderViewsCount()));
            // Needs at least two pictures. With only one, neither is loaded and both slots show
            // the placeholder; for example, pics of size 1 fails size() > 1 and takes the else
            // branch.
            if (toutiao.getPics().size() > 1) {
                holder.imageRequest = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getPics().get(0)
                        , ImageCacheManager.getImageListener(holder.image0
                        , mDefaultImageDrawable
                        , mDefaultImageDrawable
                        , 1));

                // The second picture goes into image1, and its container is kept in imageRequest1
                // so it can be cancelled on its own when the view is recycled.
                holder.imageRequest1 = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getPics().get(1)
                        , ImageCacheManager.getImageListener(holder.image1
                        , mDefaultImageDrawable
                        , mDefaultImageDrawable
                        , 1));
            } else {
                holder.image0.setImageDrawable(mDefaultImageDrawable);
                holder.image1.setImageDrawable(mDefaultImageDrawable);
            }

            if (toutiao.getUser_info().getUser_avatar_url() != null)
                holder.imagezuozheRequest = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getUser_info().getUser_avatar_url()
                        , ImageCacheManager.getImageListener(holder.imagezuozhe
                        , mDefaultImageDrawable
                        , mDefaultImageDrawable
                        , 2));
            else
                holder.imagezuozhe.setImageDrawable(mDefaultImageDrawable);

            holder.title.setText(toutiao.getTitle());
            if (ViewUtils.recordDataHelper.have(toutiao.getPub_mktime(), RecordDataHelper.TOUTIAO))
                holder.title.setTextColor(0xffbbbbbb);
            else
                holder.title.setTextColor(0xff444444);
            holder.zuozhe.setText(toutiao.getUser_info().getUser_name());

            if (toutiao.getPub_mktime() == Integer.MAX_VALUE) {
                holder.hot.setVisibility(View.VISIBLE);
            } else {
                holder.hot.setVisibility(View.GONE);
            }
            holder.duojiu.setText(StringUtils.dateDiff(toutiao.getPub_time()));
            holder.pinglun.setText(toutiao.getComment_num() + "评论");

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
            view.setEnabled(!mListView.isItemChecked(cursor.getPosition()+mListView.getHeaderViewsCount()));
            // Needs three or more pictures. With fewer, all three slots get the placeholder, e.g.
            // two pictures still give three placeholders.
            if (toutiao.getPics().size() > 2) {
                holder.imageRequest = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getPics().get(0)
                        , ImageCacheManager.getImageListener(holder.image0
                        , mDefaultImageDrawable
                        , mDefaultImageDrawable
                        , 1));

                holder.imageRequest1 = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getPics().get(1)
                        , ImageCacheManager.getImageListener(holder.image1
                        , mDefaultImageDrawable
                        , mDefaultImageDrawable
                        , 1));

                // The third container is held in imageRequest2 for the same cancel-on-recycle
                // reason as the other two.
                holder.imageRequest2 = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getPics().get(2)
                        , ImageCacheManager.getImageListener(holder.image2
                        , mDefaultImageDrawable
                        , mDefaultImageDrawable
                        , 1));
            } else {
                holder.image0.setImageDrawable(mDefaultImageDrawable);
                holder.image1.setImageDrawable(mDefaultImageDrawable);
                holder.image2.setImageDrawable(mDefaultImageDrawable);
            }

            if (toutiao.getUser_info().getUser_avatar_url() != null)
                holder.imagezuozheRequest = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getUser_info().getUser_avatar_url()
                        , ImageCacheManager.getImageListener(holder.imagezuozhe
                        , mDefaultImageDrawable
                        , mDefaultImageDrawable
                        , 2));
            else
                holder.imagezuozhe.setImageDrawable(mDefaultImageDrawable);

            holder.title.setText(toutiao.getTitle());
            if (ViewUtils.recordDataHelper.have(toutiao.getPub_mktime(), RecordDataHelper.TOUTIAO))
                holder.title.setTextColor(0xffbbbbbb);
            else
                holder.title.setTextColor(0xff444444);
            holder.zuozhe.setText(toutiao.getUser_info().getUser_name());

            if (toutiao.getPub_mktime() == Integer.MAX_VALUE) {
                holder.hot.setVisibility(View.VISIBLE);
            } else {
                holder.hot.setVisibility(View.GONE);
            }
            holder.duojiu.setText(StringUtils.dateDiff(toutiao.getPub_time()));
            holder.pinglun.setText(toutiao.getComment_num() + "评论");

        } else if (type == 4) {

            // Type 4 tracks only the avatar load, because its layout has no content image.
            Holder4 holder = (Holder4) view.getTag();

            if (holder.imagezuozheRequest != null) {
                holder.imagezuozheRequest.cancelRequest();
            }
            view.setEnabled(!mListView.isItemChecked(cursor.getPosition()+mListView.getHeaderViewsCount()));
            // The avatar loads as in the other types; with no avatar URL the placeholder replaces
            // the recycled view's image.
            if (toutiao.getUser_info().getUser_avatar_url() != null)
                holder.imagezuozheRequest = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getUser_info().getUser_avatar_url()
                        , ImageCacheManager.getImageListener(holder.imagezuozhe
                        , mDefaultImageDrawable
                        , mDefaultImageDrawable
                        , 2));
            else
                holder.imagezuozhe.setImageDrawable(mDefaultImageDrawable);

            holder.title.setText(toutiao.getTitle());
            if (ViewUtils.recordDataHelper.have(toutiao.getPub_mktime(), RecordDataHelper.TOUTIAO))
                holder.title.setTextColor(0xffbbbbbb);
            else
                holder.title.setTextColor(0xff444444);
            holder.zuozhe.setText(toutiao.getUser_info().getUser_name());

            if (toutiao.getPub_mktime() == Integer.MAX_VALUE) {
                holder.hot.setVisibility(View.VISIBLE);
            } else {
                holder.hot.setVisibility(View.GONE);
            }
            holder.duojiu.setText(StringUtils.dateDiff(toutiao.getPub_time()));
            holder.pinglun.setText(toutiao.getComment_num() + "评论");

        } else if (type == 5) {

            Holder5 holder = (Holder5) view.getTag();

            if (holder.imagezuozheRequest != null) {
                holder.imagezuozheRequest.cancelRequest();
            }

            if (holder.imageRequest != null) {
                holder.imageRequest.cancelRequest();
            }
            view.setEnabled(!mListView.isItemChecked(cursor.getPosition()+mListView.getHeaderViewsCount()));
            // Video rows use the video cover instead of pics. getVideo_arg is non-null here
            // because ToutiaoUtils.getShowTypefrom only returns 5 or 6 when it is.
            if (toutiao.getVideo_arg().getCover() != null) {
                // The cover path is prefixed with DataConest.HOST just like picture paths, and its
                // container goes into imageRequest so the next bind can cancel it.
                holder.imageRequest = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getVideo_arg().getCover()
                        , ImageCacheManager.getImageListener(holder.image0
                        , mDefaultImageDrawable
                        , mDefaultImageDrawable
                        , 1));
            } else {
                holder.image0.setImageDrawable(mDefaultImageDrawable);
            }

            if (toutiao.getUser_info().getUser_avatar_url() != null) {
                holder.imagezuozheRequest = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getUser_info().getUser_avatar_url()
                        , ImageCacheManager.getImageListener(holder.imagezuozhe
                        , mDefaultImageDrawable
                        , mDefaultImageDrawable
                        , 2));
            } else {
                holder.imagezuozhe.setImageDrawable(mDefaultImageDrawable);
            }
            holder.title.setText(toutiao.getTitle());
            if (ViewUtils.recordDataHelper.have(toutiao.getPub_mktime(), RecordDataHelper.TOUTIAO)) {
                holder.title.setTextColor(0xffbbbbbb);
            } else {
                holder.title.setTextColor(0xff444444);
            }
            holder.zuozhe.setText(toutiao.getUser_info().getUser_name());

            // Only types 5 and 6 have shijian, and it is filled from getVideo_arg().getDuration().
            holder.shijian.setText(toutiao.getVideo_arg().getDuration());

            if (toutiao.getPub_mktime() == Integer.MAX_VALUE) {
                holder.hot.setVisibility(View.VISIBLE);
            } else {
                holder.hot.setVisibility(View.GONE);
            }
            holder.duojiu.setText(StringUtils.dateDiff(toutiao.getPub_time()));
            holder.pinglun.setText(toutiao.getComment_num() + "评论");

        } else if (type == 6) {

            // Type 6 binds the same fields as type 5, against its own layout.
            Holder6 holder = (Holder6) view.getTag();

            if (holder.imagezuozheRequest != null) {
                holder.imagezuozheRequest.cancelRequest();
            }

            if (holder.imageRequest != null) {
                holder.imageRequest.cancelRequest();
            }
            view.setEnabled(!mListView.isItemChecked(cursor.getPosition()+mListView.getHeaderViewsCount()));
            // A null cover sets the placeholder directly, as in type 5.
            if (toutiao.getVideo_arg().getCover() != null) {
                holder.imageRequest = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getVideo_arg().getCover()
                        , ImageCacheManager.getImageListener(holder.image0
                        , mDefaultImageDrawable
                        , mDefaultImageDrawable
                        , 1));
            } else {
                holder.image0.setImageDrawable(mDefaultImageDrawable);
            }

            if (toutiao.getUser_info().getUser_avatar_url() != null) {
                holder.imagezuozheRequest = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getUser_info().getUser_avatar_url()
                        , ImageCacheManager.getImageListener(holder.imagezuozhe
                        , mDefaultImageDrawable
                        , mDefaultImageDrawable
                        , 2));
            } else {
                holder.imagezuozhe.setImageDrawable(mDefaultImageDrawable);
            }
            holder.title.setText(toutiao.getTitle());
            if (ViewUtils.recordDataHelper.have(toutiao.getPub_mktime(), RecordDataHelper.TOUTIAO)) {
                holder.title.setTextColor(0xffbbbbbb);
            } else {
                holder.title.setTextColor(0xff444444);
            }
            holder.zuozhe.setText(toutiao.getUser_info().getUser_name());

            holder.shijian.setText(toutiao.getVideo_arg().getDuration());

            if (toutiao.getPub_mktime() == Integer.MAX_VALUE) {
                holder.hot.setVisibility(View.VISIBLE);
            } else {
                holder.hot.setVisibility(View.GONE);
            }

            holder.duojiu.setText(StringUtils.dateDiff(toutiao.getPub_time()));
            holder.pinglun.setText(toutiao.getComment_num() + "评论");
        }
    }

    /**
     * This must stay greater than the largest value ToutiaoUtils.getShowTypefrom can return.
     * ListView sizes its recycle pool by this count, and a type at or above it breaks view
     * recycling.
     */
    @Override
    public int getViewTypeCount() {
        // Seven covers types 0 through 6, one per layout branch in newView.
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        // Same bounds check as getItem. With no cursor or a position past the end, type 0 is
        // reported.
        if (mCursor != null && mCursor.getCount() > position) {
            // Moves the shared cursor as a side effect. CursorAdapter repositions it before
            // binding, so this does not disturb bindView.
            mCursor.moveToPosition(position);
            TouTiao toutiao = TouTiao.fromCursor(mCursor);
            // Must agree with the type used in newView and bindView, since ListView only passes a
            // recycled view back for rows of the type it was created under.
            int type = ToutiaoUtils.getShowTypefrom(toutiao);

            return type;
        }
        return 0;
    }

    /**
     * Base holder carries only title, the one view that every layout binds; the subclasses add the
     * views of each layout.
     */
    static public class Holder {

        public TextView title;

    }

    /**
     * Holder for type 0. The two containers remember in-flight loads so bindView can cancel them
     * when the view is reused.
     */
    static class Holder0 extends Holder {
        TextView zuozhe;
        ImageView image0;
        public ImageLoader.ImageContainer imageRequest;
        public ImageLoader.ImageContainer imagezuozheRequest;
        ImageView imagezuozhe;
        TextView pinglun;
        TextView duojiu;
        TextView hot;
    }

    /**
     * Holder1 has the same fields as Holder0. Having its own class ties the tag cast in bindView
     * to type 1.
     */
    static class Holder1 extends Holder {
        TextView zuozhe;
        ImageView image0;
        public ImageLoader.ImageContainer imageRequest;
        public ImageLoader.ImageContainer imagezuozheRequest;
        ImageView imagezuozhe;
        TextView pinglun;
        TextView duojiu;
        TextView hot;
    }

    /**
     * Holder for type 2, where imageRequest pairs with image0 and imageRequest1 with image1.
     */
    static class Holder2 extends Holder {
        TextView zuozhe;
        ImageView image0;
        ImageView image1;
        public ImageLoader.ImageContainer imageRequest;
        public ImageLoader.ImageContainer imageRequest1;
        public ImageLoader.ImageContainer imagezuozheRequest;
        ImageView imagezuozhe;
        TextView pinglun;
        TextView duojiu;
        TextView hot;
    }

    /**
     * Holder for type 3, with one container per image view: imageRequest, imageRequest1 and
     * imageRequest2 for image0 to image2, plus the avatar's.
     */
    static class Holder3 extends Holder {
        TextView zuozhe;
        ImageView image0;
        ImageView image1;
        ImageView image2;
        ImageView imagezuozhe;
        TextView pinglun;
        TextView duojiu;
        TextView hot;
        public ImageLoader.ImageContainer imageRequest;
        public ImageLoader.ImageContainer imageRequest1;
        public ImageLoader.ImageContainer imageRequest2;
        public ImageLoader.ImageContainer imagezuozheRequest;
    }

    /**
     * Holder for type 4, which has no content image and so keeps only the avatar container.
     */
    static class Holder4 extends Holder {
        TextView zuozhe;
        ImageView imagezuozhe;
        TextView pinglun;
        TextView duojiu;
        TextView hot;
        public ImageLoader.ImageContainer imagezuozheRequest;
    }

    /**
     * Holder for type 5, where imageRequest tracks the cover load into image0.
     */
    static class Holder5 extends Holder {
        ImageView image0;
        public ImageLoader.ImageContainer imagezuozheRequest;
        public ImageLoader.ImageContainer imageRequest;
        ImageView imagezuozhe;
        TextView pinglun;
        TextView zuozhe;
        TextView shijian;
        TextView duojiu;
        TextView hot;
    }

    /**
     * Holder for type 6, with the same fields as Holder5.
     */
    static class Holder6 extends Holder {
        ImageView image0;
        public ImageLoader.ImageContainer imagezuozheRequest;
        public ImageLoader.ImageContainer imageRequest;
        ImageView imagezuozhe;
        TextView pinglun;
        TextView zuozhe;
        TextView shijian;
        TextView duojiu;
        TextView hot;
    }

}
