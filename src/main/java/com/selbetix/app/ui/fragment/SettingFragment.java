/*
 * Shows a settings screen with three on/off switches backed by the static flags App.yidong,
 * App.zidong and App.tongzhi, plus a row that clears the record store. Each switch draws its open
 * or closed image from App's flag when the view is built. A tap calls the matching App setter with
 * the negated flag and then redraws from the flag read back, so the image follows whatever App
 * stored. The clear row asks for confirmation in a dialog and deletes all RecordDataHelper rows
 * only on the positive button. Both back controls send a back key to the hosting MainActivity.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.RecordDataHelper;

public class SettingFragment extends BaseFragment {


    MainActivity activity;
    ImageView yidong,zidong,tongzhi;
    /**
     * sectionNumber is not read: each call returns a new fragment with no arguments.
     */
    public static SettingFragment newInstance(int sectionNumber) {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_setting, container,
                false);
        // The back layout and the back button both forward a back key with a null event to the
        // activity.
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
        yidong = (ImageView) contentView.findViewById(R.id.setting_yidong);
        zidong = (ImageView) contentView.findViewById(R.id.setting_bofang);
        tongzhi = (ImageView) contentView.findViewById(R.id.setting_tongzhi);
        // The initial images come from App's current flags, so the switches match the stored
        // settings when the screen opens.
        if(App.yidong){
            yidong.setImageResource(R.drawable.sw_open);
        }else{
            yidong.setImageResource(R.drawable.sw_close);
        }
        if(App.zidong){
            zidong.setImageResource(R.drawable.sw_open);
        }else{
            zidong.setImageResource(R.drawable.sw_close);
        }
        if(App.tongzhi){
            tongzhi.setImageResource(R.drawable.sw_open);
        }else{
            tongzhi.setImageResource(R.drawable.sw_close);
        }
        yidong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image is redrawn from App.yidong read after the setter, not from the value
                // passed in.
                App.settingyidong(!App.yidong);
                if(App.yidong){
                    yidong.setImageResource(R.drawable.sw_open);
                }else{
                    yidong.setImageResource(R.drawable.sw_close);
                }
            }
        });
        zidong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern as above, for App.zidong.
                App.settingzidong(!App.zidong);
                if(App.zidong){
                    zidong.setImageResource(R.drawable.sw_open);
                }else{
                    zidong.setImageResource(R.drawable.sw_close);
                }
            }
        });
        tongzhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern as above, for App.tongzhi.
                App.settingtongzhi(!App.tongzhi);
                if(App.tongzhi){
                    tongzhi.setImageResource(R.drawable.sw_open);
                }else{
                    tongzhi.setImageResource(R.drawable.sw_close);
                }
            }
        });
        LinearLayout huancun = (LinearLayout) contentView.findViewById(R.id.setting_huancun);
        huancun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built on the attached activity. Only the positive button deletes;
                // the negative button's listener is empty, so that button only closes the dialog.
                new AlertDialog.Builder(activity).setTitle("删除缓存").setMessage("你确定要删除缓存吗！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A fresh RecordDataHelper on the application context deletes all of its
                        // rows.
                        new RecordDataHelper(App.getContext()).deleteAll();
                    }
                }).setNegativeButton("返回",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).show();
            }
        });

        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a MainActivity; any other host throws a
        // ClassCastException here.
        this.activity = (MainActivity)activity;
    }
}
