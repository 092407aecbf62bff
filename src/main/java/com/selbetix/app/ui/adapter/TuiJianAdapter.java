/*
 * Supplies rows for a list of TouTiao feed items, picking one of seven row layouts for each item
 * from the display type that ToutiaoUtils.getShowTypefrom returns. When getView gets no recycled
 * view, it inflates the layout for that type. It looks up the row's child views once, stores them
 * in a matching HolderN and attaches that holder to the row as its tag. Each call then binds the
 * item: it cancels the image requests the holder kept from the row's previous item and starts new
 * loads through ImageCacheManager for the pictures or video cover and the avatar. It also fills in
 * the title, author, elapsed time and comment count. setContent replaces the backing list and asks
 * the list to redraw.
 */
package com.selbetix.app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.data.RecordDataHelper;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.tool.image.ImageCacheManager;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.ToutiaoUtils;
import com.selbetix.app.util.ViewUtils;

import java.util.List;

/**
 * Keeps the item list by reference rather than copying it, so every count, item and view answer
 * comes from whatever list was last handed to the constructor or setContent.
 */
public class TuiJianAdapter extends BaseAdapter {


    /**
     * Set by casting the constructor's Context, so building this adapter with any Context that is
     * not a MainActivity throws ClassCastException at construction.
     */
    private MainActivity activity;

    /**
     * Must be non-null: getCount calls size() on it directly, and the list widget calls getCount
     * as soon as the adapter is attached.
     */
    private List<TouTiao> listItems;// 数据集合
    /**
     * Built once from the constructor's Context and reused for every inflate in getView.
     */
    private LayoutInflater listContainer;// 视图容器

    /**
     * Swaps in the new list, then calls notifyDataSetChanged so the attached list asks again for
     * count, view types and row views. Call it on the UI thread, like any adapter notification.
     */
    public void setContent(List<TouTiao> listItems){
        this.listItems = listItems;
        notifyDataSetChanged();
    }
    /**
     * The cast of context happens first, so a wrong Context fails before any field is set.
     */
    public TuiJianAdapter(Context context, List<TouTiao> listItems) {
        this.activity = (MainActivity)context;
        this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
        this.listItems = listItems;
    }

    @Override
    public int getCount() {
        // The number of rows equals the list size, so an empty list shows no rows and getView is
        // never called.
        return listItems.size();
    }

    @Override
    public TouTiao getItem(int position) {
        // Reads straight from the backing list, so a position outside 0..size-1 throws
        // IndexOutOfBoundsException.
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Gives 0 for every position, so row ids do not tell items apart.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay at least one above the highest value ToutiaoUtils.getShowTypefrom can return
        // (6). Otherwise the list recycles rows across layouts and a Holder cast in getView fails.
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same helper as getView, so the type the list uses to choose a recycled view is
        // the same type getView binds for. A convertView passed in therefore already carries the
        // holder class that matches this item.
        TouTiao feed = listItems.get(position);
        int type = ToutiaoUtils.getShowTypefrom(feed);
        return type;
    }

    /**
     * An opaque light gray (red, green and blue each 201) used as the loading image, the error
     * image and the image for missing pictures. It is one instance shared by every row of this
     * adapter.
     */
    private Drawable mDefaultImageDrawable = new ColorDrawable(Color
            .argb(255, 201, 201, 201));

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TouTiao feed = listItems.get(position);
        // Recomputed here instead of taken from getItemViewType. Both calls must give the same
        // value for the cast of the tag below to match.
        int type = ToutiaoUtils.getShowTypefrom(feed);
        // Only new rows are built here. A recycled row from the list already has its holder as its
        // tag, because rows are recycled only within the same view type.
        if (convertView == null) {
            if (type == 1) {
                // 获取list_item布局文件的视图
                convertView = listContainer.inflate(
                        R.layout.listitem_toutiao1, null);

                // Caching the child views in the holder means findViewById runs once per inflated
                // row, not on every bind.
                Holder1 listHolder = new Holder1();
                listHolder.title= (TextView) convertView
                        .findViewById(R.id.toutiao_texttitle);
                listHolder.zuozhe= (TextView) convertView
                        .findViewById(R.id.toutiao_textzuozhe);
                listHolder.image0 = (ImageView) convertView
                        .findViewById(R.id.toutiao_image0);
                listHolder.imagezuozhe = (ImageView) convertView
                        .findViewById(R.id.toutiao_imagezuozhe);
                listHolder.duojiu= (TextView) convertView
                        .findViewById(R.id.toutiao_fabushijian);

                listHolder.pinglun= (TextView) convertView
                        .findViewById((R.id.toutiao_pinglunshu));
                        // The tag carries the holder to the binding step below, which reads it
                        // back and casts it to the class for this type.
                        convertView.setTag(listHolder);
            }else if(type == 0){
                // 获取list_item布局文件的视图
                convertView = listContainer.inflate(
                        R.layout.listitem_toutiao0, null);

                // Type 0 uses the same fields as type 1, with its own layout listitem_toutiao0.
                Holder0 listHolder = new Holder0();
                listHolder.title= (TextView) convertView
                        .findViewById(R.id.toutiao_texttitle);
                listHolder.zuozhe= (TextView) convertView
                        .findViewById(R.id.toutiao_textzuozhe);
                listHolder.image0 = (ImageView) convertView
                        .findViewById(R.id.toutiao_image0);
                listHolder.imagezuozhe = (ImageView) convertView
                        .findViewById(R.id.toutiao_imagezuozhe);
                listHolder.duojiu= (TextView) convertView
                        .findViewById(R.id.toutiao_fabushijian);

                listHolder.pinglun= (TextView) convertView
                        .findViewById((R.id.toutiao_pinglunshu));

                convertView.setTag(listHolder);
            }else if(type== 2){
                // 获取list_item布局文件的视图
                convertView = listContainer.inflate(
                        R.layout.listitem_toutiao2, null);

                // Type 2 rows add a second picture view, image1, next to image0.
                Holder2 listHolder = new Holder2();
                listHolder.title= (TextView) convertView
                        .findViewById(R.id.toutiao_texttitle);
                listHolder.zuozhe= (TextView) convertView
                        .findViewById(R.id.toutiao_textzuozhe);
                listHolder.image0 = (ImageView) convertView
                        .findViewById(R.id.toutiao_image0);
                listHolder.image1 = (ImageView) convertView
                        .findViewById(R.id.toutiao_image1);
                listHolder.imagezuozhe = (ImageView) convertView
                        .findViewById(R.id.toutiao_imagezuozhe);
                listHolder.duojiu= (TextView) convertView
                        .findViewById(R.id.toutiao_fabushijian);

                listHolder.pinglun= (TextView) convertView
                        .findViewById((R.id.toutiao_pinglunshu));

                convertView.setTag(listHolder);
            }else if(type== 3){
                // 获取list_item布局文件的视图
                convertView = listContainer.inflate(
                        R.layout.listitem_toutiao3, null);

                // Type 3 rows hold three picture views, image0 to image2.
                Holder3 listHolder = new Holder3();
                listHolder.title= (TextView) convertView
                        .findViewById(R.id.toutiao_texttitle);
                listHolder.zuozhe= (TextView) convertView
                        .findViewById(R.id.toutiao_textzuozhe);
                listHolder.image0 = (ImageView) convertView
                        .findViewById(R.id.toutiao_image0);
                listHolder.image1 = (ImageView) convertView
                        .findViewById(R.id.toutiao_image1);
                listHolder.image2 = (ImageView) convertView
                        .findViewById(R.id.toutiao_image2);
                listHolder.imagezuozhe = (ImageView) convertView
                        .findViewById(R.id.toutiao_imagezuozhe);
                listHolder.duojiu= (TextView) convertView
                        .findViewById(R.id.toutiao_fabushijian);

                listHolder.pinglun= (TextView) convertView
                        .findViewById((R.id.toutiao_pinglunshu));


                convertView.setTag(listHolder);
            }else if(type== 4){
                // 获取list_item布局文件的视图
                convertView = listContainer.inflate(
                        R.layout.listitem_toutiao4, null);

                // Type 4 rows have no content picture, only the avatar and text views.
                Holder4 listHolder = new Holder4();
                listHolder.title= (TextView) convertView
                        .findViewById(R.id.toutiao_texttitle);
                listHolder.zuozhe= (TextView) convertView
                        .findViewById(R.id.toutiao_textzuozhe);

                listHolder.imagezuozhe = (ImageView) convertView
                        .findViewById(R.id.toutiao_imagezuozhe);
                listHolder.duojiu= (TextView) convertView
                        .findViewById(R.id.toutiao_fabushijian);

                listHolder.pinglun= (TextView) convertView
                        .findViewById((R.id.toutiao_pinglunshu));

                convertView.setTag(listHolder);
            }else if(type== 5){
                // 获取list_item布局文件的视图
                convertView = listContainer.inflate(
                        R.layout.listitem_toutiao5, null);

                // Type 5 rows add shijian (toutiao_textview), which the binding step fills with
                // the video duration.
                Holder5 listHolder = new Holder5();
                listHolder.title= (TextView) convertView
                        .findViewById(R.id.toutiao_texttitle);
                listHolder.zuozhe= (TextView) convertView
                        .findViewById(R.id.toutiao_textzuozhe);

                listHolder.image0 = (ImageView) convertView
                        .findViewById(R.id.toutiao_image0);
                listHolder.imagezuozhe = (ImageView) convertView
                        .findViewById(R.id.toutiao_imagezuozhe);
                listHolder.shijian= (TextView) convertView
                        .findViewById(R.id.toutiao_textview);
                listHolder.duojiu= (TextView) convertView
                        .findViewById(R.id.toutiao_fabushijian);

                listHolder.pinglun= (TextView) convertView
                        .findViewById((R.id.toutiao_pinglunshu));

                convertView.setTag(listHolder);
            }else if(type== 6){
                // 获取list_item布局文件的视图
                convertView = listContainer.inflate(
                        R.layout.listitem_toutiao6, null);

                // Type 6 rows have the type 5 views plus hot (textview_hot).
                Holder6 listHolder = new Holder6();
                listHolder.title= (TextView) convertView
                        .findViewById(R.id.toutiao_texttitle);
                listHolder.zuozhe= (TextView) convertView
                        .findViewById(R.id.toutiao_textzuozhe);
                listHolder.hot= (TextView) convertView
                        .findViewById(R.id.textview_hot);

                listHolder.image0 = (ImageView) convertView
                        .findViewById(R.id.toutiao_image0);
                listHolder.imagezuozhe = (ImageView) convertView
                        .findViewById(R.id.toutiao_imagezuozhe);
                listHolder.shijian= (TextView) convertView
                        .findViewById(R.id.toutiao_textview);
                listHolder.duojiu= (TextView) convertView
                        .findViewById(R.id.toutiao_fabushijian);
                listHolder.pinglun= (TextView) convertView
                        .findViewById((R.id.toutiao_pinglunshu));
                convertView.setTag(listHolder);
            }
        }
        // Binding runs for both new and recycled rows. Each branch casts the tag to the holder
        // class that the matching branch above created for the same type.
        if(type==0) {
            final Holder0 listHolder = (Holder0) convertView.getTag();

            // A recycled row may still have requests running for the item it showed before.
            // Cancelling them first keeps a late response from putting the old item's image into
            // this row.
            if (listHolder.imageRequest != null) {
                listHolder.imageRequest.cancelRequest();
            }
            if (listHolder.imagezuozheRequest != null) {
                listHolder.imagezuozheRequest.cancelRequest();
            }

            // Only the first picture is shown. An empty list leaves the placeholder, and getPics
            // must not return null.
            if(feed.getPics().size()>0) {
                // The URL is DataConest.HOST with the item's path appended as is. Across this
                // adapter, content images pass 1 as the last listener argument and avatars pass 2.
                listHolder.imageRequest = ImageCacheManager.loadImage(
                        DataConest.HOST+feed.getPics().get(0),
                        ImageCacheManager.getImageListener(
                                listHolder.image0, mDefaultImageDrawable,
                                mDefaultImageDrawable, 1));
            } else {
                // Set directly so a recycled row does not keep showing the previous item's
                // picture.
                listHolder.image0.setImageDrawable(mDefaultImageDrawable);
            }
            // A null avatar starts no new request and shows the placeholder. The earlier one was
            // cancelled above.
            if(feed.getUser_info().getUser_avatar_url()!=null) {
                listHolder.imagezuozheRequest = ImageCacheManager.loadImage(
                        DataConest.HOST+feed.getUser_info().getUser_avatar_url(),
                        ImageCacheManager.getImageListener(
                                listHolder.imagezuozhe, mDefaultImageDrawable,
                                mDefaultImageDrawable, 2));
            } else {
                listHolder.imagezuozhe.setImageDrawable(mDefaultImageDrawable);
            }

            // The title color comes from whether RecordDataHelper has this item's pub_mktime under
            // TOUTIAO: a lighter gray (0xffbbbbbb) if it does, dark gray (0xff444444) if not. Both
            // branches set a color so a recycled row never keeps the previous item's color.
            listHolder.title.setText(feed.getTitle());
                if (ViewUtils.recordDataHelper.have(feed.getPub_mktime(), RecordDataHelper.TOUTIAO)) {
                    listHolder.title.setTextColor(0xffbbbbbb);
                } else {
                    listHolder.title.setTextColor(0xff444444);;
                }
            listHolder.zuozhe.setText(feed.getUser_info().getUser_name());
            // StringUtils.dateDiff turns the publish time into the elapsed-time text shown on the
            // row.
            listHolder.duojiu.setText(StringUtils.dateDiff(feed.getPub_time()));
            // The count is joined with the suffix "评论", so a comment_num of 12 shows as "12评论".
            listHolder.pinglun.setText(feed.getComment_num()+"评论");
        }else if(type==1) {
            // Binds exactly like type 0; only the inflated layout differs.
            final Holder1 listHolder = (Holder1) convertView.getTag();

            if (listHolder.imageRequest != null) {
                listHolder.imageRequest.cancelRequest();
            }
            if (listHolder.imagezuozheRequest != null) {
                listHolder.imagezuozheRequest.cancelRequest();
            }
            if(feed.getPics().size()>0) {
                listHolder.imageRequest = ImageCacheManager.loadImage(
                        DataConest.HOST + feed.getPics().get(0),
                        ImageCacheManager.getImageListener(
                                listHolder.image0, mDefaultImageDrawable,
                                mDefaultImageDrawable, 1));
            } else {
                listHolder.image0.setImageDrawable(mDefaultImageDrawable);
            }
            if(feed.getUser_info().getUser_avatar_url()!=null) {
                listHolder.imagezuozheRequest = ImageCacheManager.loadImage(
                        DataConest.HOST + feed.getUser_info().getUser_avatar_url(),
                        ImageCacheManager.getImageListener(
                                listHolder.imagezuozhe, mDefaultImageDrawable,
                                mDefaultImageDrawable, 2));
            } else {
                listHolder.imagezuozhe.setImageDrawable(mDefaultImageDrawable);
            }

                listHolder.title.setText(feed.getTitle());
                if (ViewUtils.recordDataHelper.have(feed.getPub_mktime(), RecordDataHelper.TOUTIAO)) {
                    listHolder.title.setTextColor(0xffbbbbbb);
                } else {
                    listHolder.title.setTextColor(0xff444444);;
                }
            listHolder.zuozhe.setText(feed.getUser_info().getUser_name());
            listHolder.duojiu.setText(StringUtils.dateDiff(feed.getPub_time()));
            listHolder.pinglun.setText(feed.getComment_num()+"评论");
        }else if(type==2) {
            final Holder2 listHolder = (Holder2) convertView.getTag();

            // All three requests are cancelled before new ones start, including the avatar
            // request, whether or not this item has pictures.
            if (listHolder.imagezuozheRequest != null) {
                listHolder.imagezuozheRequest.cancelRequest();
            }
            if (listHolder.imageRequest != null) {
                listHolder.imageRequest.cancelRequest();
            }
            if (listHolder.imageRequest1 != null) {
                listHolder.imageRequest1.cancelRequest();
            }
            // At least two pictures are needed to load any. With exactly one picture the else
            // branch runs, and both slots show the placeholder instead of one image.
            if (feed.getPics().size() > 1) {
                listHolder.imageRequest = ImageCacheManager.loadImage(
                        DataConest.HOST + feed.getPics().get(0),
                        ImageCacheManager.getImageListener(
                                listHolder.image0, mDefaultImageDrawable,
                                mDefaultImageDrawable, 1));
                // The second picture goes into image1 with its own container, so each slot can be
                // cancelled on its own later.
                listHolder.imageRequest1 = ImageCacheManager.loadImage(
                        DataConest.HOST + feed.getPics().get(1),
                        ImageCacheManager.getImageListener(
                                listHolder.image1, mDefaultImageDrawable,
                                mDefaultImageDrawable, 1));
            } else {
                // Both slots are reset, so neither keeps a previous item's image.
                listHolder.image0.setImageDrawable(mDefaultImageDrawable);
                listHolder.image1.setImageDrawable(mDefaultImageDrawable);
            }
            if(feed.getUser_info().getUser_avatar_url()!=null) {
                listHolder.imagezuozheRequest = ImageCacheManager.loadImage(
                        DataConest.HOST + feed.getUser_info().getUser_avatar_url(),
                        ImageCacheManager.getImageListener(
                                listHolder.imagezuozhe, mDefaultImageDrawable,
                                mDefaultImageDrawable, 2));
            } else {
                listHolder.imagezuozhe.setImageDrawable(mDefaultImageDrawable);
            }

                listHolder.title.setText(feed.getTitle());
                if (ViewUtils.recordDataHelper.have(feed.getPub_mktime(), RecordDataHelper.TOUTIAO)) {
                    listHolder.title.setTextColor(0xffbbbbbb);
                } else {
                    listHolder.title.setTextColor(0xff444444);;
                }
            listHolder.zuozhe.setText(feed.getUser_info().getUser_name());
            listHolder.duojiu.setText(StringUtils.dateDiff(feed.getPub_time()));
            listHolder.pinglun.setText(feed.getComment_num()+"评论");
        }else if(type==3) {
            // Same steps as type 2, extended to three picture slots.
            final Holder3 listHolder = (Holder3) convertView.getTag();

            if (listHolder.imageRequest != null) {
                listHolder.imageRequest.cancelRequest();
            }
            if (listHolder.imageRequest1 != null) {
                listHolder.imageRequest1.cancelRequest();
            }
            if (listHolder.imageRequest2 != null) {
                listHolder.imageRequest2.cancelRequest();
            }
            if (listHolder.imagezuozheRequest != null) {
                listHolder.imagezuozheRequest.cancelRequest();
            }
            // All three pictures must be present. For example, a size of 2 fails the check, and
            // all three slots show the placeholder.
            if (feed.getPics().size() > 2) {
                listHolder.imageRequest = ImageCacheManager.loadImage(
                        DataConest.HOST+feed.getPics().get(0),
                        ImageCacheManager.getImageListener(
                                listHolder.image0, mDefaultImageDrawable,
                                mDefaultImageDrawable, 1));
                listHolder.imageRequest1 = ImageCacheManager.loadImage(
                        DataConest.HOST+feed.getPics().get(1),
                        ImageCacheManager.getImageListener(
                                listHolder.image1, mDefaultImageDrawable,
                                mDefaultImageDrawable, 1));
                listHolder.imageRequest2 = ImageCacheManager.loadImage(
                        DataConest.HOST+feed.getPics().get(2),
                        ImageCacheManager.getImageListener(
                                listHolder.image2, mDefaultImageDrawable,
                                mDefaultImageDrawable, 1));
            } else {
                // All three slots are reset together, matching the all-or-nothing check above.
                listHolder.image0.setImageDrawable(mDefaultImageDrawable);
                listHolder.image1.setImageDrawable(mDefaultImageDrawable);
                listHolder.image2.setImageDrawable(mDefaultImageDrawable);
            }

            if(feed.getUser_info().getUser_avatar_url()!=null) {
                listHolder.imagezuozheRequest = ImageCacheManager.loadImage(
                        DataConest.HOST + feed.getUser_info().getUser_avatar_url(),
                        ImageCacheManager.getImageListener(
                                listHolder.imagezuozhe, mDefaultImageDrawable,
                                mDefaultImageDrawable, 2));
            } else {
                listHolder.imagezuozhe.setImageDrawable(mDefaultImageDrawable);
            }

                listHolder.title.setText(feed.getTitle());
                if (ViewUtils.recordDataHelper.have(feed.getPub_mktime(), RecordDataHelper.TOUTIAO)) {
                    listHolder.title.setTextColor(0xffbbbbbb);
                } else {
                    listHolder.title.setTextColor(0xff444444);;
                }
            listHolder.zuozhe.setText(feed.getUser_info().getUser_name());
            listHolder.duojiu.setText(StringUtils.dateDiff(feed.getPub_time()));
            listHolder.pinglun.setText(feed.getComment_num()+"评论");
        }else if(type==4) {
            // With no content picture, only the avatar request has to be cancelled and restarted.
            final Holder4 listHolder = (Holder4) convertView.getTag();

            if (listHolder.imagezuozheRequest != null) {
                listHolder.imagezuozheRequest.cancelRequest();
            }

            if(feed.getUser_info().getUser_avatar_url()!=null) {
                listHolder.imagezuozheRequest = ImageCacheManager.loadImage(
                        DataConest.HOST + feed.getUser_info().getUser_avatar_url(),
                        ImageCacheManager.getImageListener(
                                listHolder.imagezuozhe, mDefaultImageDrawable,
                                mDefaultImageDrawable, 2));
            } else {
                listHolder.imagezuozhe.setImageDrawable(mDefaultImageDrawable);
            }

                listHolder.title.setText(feed.getTitle());
                if (ViewUtils.recordDataHelper.have(feed.getPub_mktime(), RecordDataHelper.TOUTIAO)) {
                    listHolder.title.setTextColor(0xffbbbbbb);
                } else {
                    listHolder.title.setTextColor(0xff444444);;
                }
            listHolder.zuozhe.setText(feed.getUser_info().getUser_name());
            listHolder.duojiu.setText(StringUtils.dateDiff(feed.getPub_time()));
            listHolder.pinglun.setText(feed.getComment_num()+"评论");
        }else if(type==5) {
            // Binds like the picture rows, but the single image comes from the video cover, and
            // the duration is shown as well.
            final Holder5 listHolder = (Holder5) convertView.getTag();

            if (listHolder.imagezuozheRequest != null) {
                listHolder.imagezuozheRequest.cancelRequest();
            }
            if (listHolder.imageRequest != null) {
                listHolder.imageRequest.cancelRequest();
            }

            // Video types only exist when getVideo_arg is non-null, as checked in
            // ToutiaoUtils.getShowTypefrom, so it can be dereferenced here. The cover replaces the picture list as the image for
            // these rows.
            if (feed.getVideo_arg().getCover() != null) {
                // Cover loads use the same host prefix and listener argument as picture loads.
                listHolder.imageRequest = ImageCacheManager.loadImage(
                        DataConest.HOST+ feed.getVideo_arg().getCover(),
                        ImageCacheManager.getImageListener(
                                listHolder.image0, mDefaultImageDrawable,
                                mDefaultImageDrawable, 1));
            } else {
                listHolder.image0.setImageDrawable(mDefaultImageDrawable);
            }

            if(feed.getUser_info().getUser_avatar_url()!=null) {
                listHolder.imagezuozheRequest = ImageCacheManager.loadImage(
                        DataConest.HOST + feed.getUser_info().getUser_avatar_url(),
                        ImageCacheManager.getImageListener(
                                listHolder.imagezuozhe, mDefaultImageDrawable,
                                mDefaultImageDrawable, 2));
            } else {
                listHolder.imagezuozhe.setImageDrawable(mDefaultImageDrawable);
            }

                listHolder.title.setText(feed.getTitle());
                if (ViewUtils.recordDataHelper.have(feed.getPub_mktime(), RecordDataHelper.TOUTIAO)) {
                    listHolder.title.setTextColor(0xffbbbbbb);
                } else {
                    listHolder.title.setTextColor(0xff444444);;
                }
            listHolder.zuozhe.setText(feed.getUser_info().getUser_name());
            // The duration is passed to setText exactly as getDuration returns it.
            listHolder.shijian.setText(feed.getVideo_arg().getDuration());
            listHolder.duojiu.setText(StringUtils.dateDiff(feed.getPub_time()));
            listHolder.pinglun.setText(feed.getComment_num()+"评论");
        }else if(type==6) {
            // Bound the same way as type 5: cover, avatar, title, author, duration, elapsed time
            // and comment count.
            final Holder6 listHolder = (Holder6) convertView.getTag();

            if (listHolder.imagezuozheRequest != null) {
                listHolder.imagezuozheRequest.cancelRequest();
            }
            if (listHolder.imageRequest != null) {
                listHolder.imageRequest.cancelRequest();
            }
            // A null cover shows the placeholder. getVideo_arg itself is dereferenced without a
            // check.
            if (feed.getVideo_arg().getCover() != null) {
                listHolder.imageRequest = ImageCacheManager.loadImage(
                        DataConest.HOST + feed.getVideo_arg().getCover(),
                        ImageCacheManager.getImageListener(
                                listHolder.image0, mDefaultImageDrawable,
                                mDefaultImageDrawable, 1));
            } else {
                listHolder.image0.setImageDrawable(mDefaultImageDrawable);
            }


            if(feed.getUser_info().getUser_avatar_url()!=null) {
                listHolder.imagezuozheRequest = ImageCacheManager.loadImage(
                        DataConest.HOST + feed.getUser_info().getUser_avatar_url(),
                        ImageCacheManager.getImageListener(
                                listHolder.imagezuozhe, mDefaultImageDrawable,
                                mDefaultImageDrawable, 2));
            } else {
                listHolder.imagezuozhe.setImageDrawable(mDefaultImageDrawable);
            }

                listHolder.title.setText(feed.getTitle());
                if (ViewUtils.recordDataHelper.have(feed.getPub_mktime(), RecordDataHelper.TOUTIAO)) {
                    listHolder.title.setTextColor(0xffbbbbbb);
                } else {
                    listHolder.title.setTextColor(0xff444444);;
                }
            listHolder.zuozhe.setText(feed.getUser_info().getUser_name());
            // Fills shijian with the video duration, as in type 5.
            listHolder.shijian.setText(feed.getVideo_arg().getDuration());
            listHolder.duojiu.setText(StringUtils.dateDiff(feed.getPub_time()));
            listHolder.pinglun.setText(feed.getComment_num()+"评论");
        }

        // Returns the row that was inflated or recycled above, now bound to this item.
        return convertView;
    }



    /**
     * The base holder holds only the title view that every row type has.
     */
    public static class Holder {
        public TextView title;
    }
    /**
     * The ImageContainer fields remember the last load started for this row, so the next bind can
     * cancel it. They are null on a new holder, which the checks in getView allow for.
     */
    static class Holder0 extends Holder {
        TextView zuozhe;
        public ImageLoader.ImageContainer imageRequest;
        public ImageLoader.ImageContainer imagezuozheRequest;
        ImageView image0;
        ImageView imagezuozhe;
        TextView  duojiu;
        TextView pinglun;
    }
    /**
     * Has the same fields as Holder0, for type 1 rows.
     */
    static class Holder1 extends Holder {
        TextView zuozhe;
        public ImageLoader.ImageContainer imageRequest;
        public ImageLoader.ImageContainer imagezuozheRequest;
        ImageView image0;
        ImageView imagezuozhe;
        TextView  duojiu;
        TextView pinglun;
    }
    /**
     * imageRequest1 tracks the load into image1, alongside imageRequest for image0.
     */
    static class Holder2 extends Holder {
        TextView zuozhe;
        public ImageLoader.ImageContainer imageRequest;
        public ImageLoader.ImageContainer imagezuozheRequest;
        public ImageLoader.ImageContainer imageRequest1;
        ImageView image0;
        ImageView image1;
        ImageView imagezuozhe;
        TextView  duojiu;
        TextView pinglun;
    }
    /**
     * imageRequest, imageRequest1 and imageRequest2 pair with image0, image1 and image2.
     */
    static class Holder3 extends Holder {
        TextView zuozhe;
        public ImageLoader.ImageContainer imageRequest;
        public ImageLoader.ImageContainer imagezuozheRequest;
        public ImageLoader.ImageContainer imageRequest1;
        public ImageLoader.ImageContainer imageRequest2;
        ImageView image0;
        ImageView image1;
        ImageView image2;
        ImageView imagezuozhe;
        TextView  duojiu;
        TextView pinglun;
    }
    /**
     * Only the avatar load needs tracking, since these rows have no content picture.
     */
    static class Holder4 extends Holder {
        TextView zuozhe;
        public ImageLoader.ImageContainer imagezuozheRequest;

        ImageView imagezuozhe;
        TextView  duojiu;
        TextView pinglun;
    }
    /**
     * Adds shijian for the video duration. imageRequest tracks the cover load.
     */
    static class Holder5 extends Holder {
        TextView zuozhe;
        public ImageLoader.ImageContainer imageRequest;
        public ImageLoader.ImageContainer imagezuozheRequest;
        ImageView image0;
        ImageView imagezuozhe;
        TextView shijian;
        TextView  duojiu;
        TextView pinglun;
    }
    /**
     * Has the Holder5 fields plus the hot text view.
     */
    static class Holder6 extends Holder {
        TextView zuozhe;
        public ImageLoader.ImageContainer imageRequest;
        public ImageLoader.ImageContainer imagezuozheRequest;

        ImageView image0;
        ImageView imagezuozhe;
        TextView shijian;
        TextView hot;
        TextView  duojiu;
        TextView pinglun;
    }

}
