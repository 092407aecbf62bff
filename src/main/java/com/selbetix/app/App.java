/*
 * Boots the application: onCreate registers a push notification click handler, stores the
 * application context in a static field, loads saved settings and login data from the
 * "SETTING_INFOS" preferences into static fields, and configures image loading. The static setting
 * methods later write single values back to that same preferences file, and settingtongzhi also
 * keeps the push alias in step with the login state and the tongzhi flag. All static helpers
 * depend on onCreate having stored the context first.
 */
package com.selbetix.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.CommentDataHelper;
import com.selbetix.app.data.TouTiaoDataHelper;
import com.selbetix.app.tool.image.ImageCacheManager;
import com.selbetix.app.util.LoginUtils;
import com.selbetix.app.util.VideoUtils;
import com.selbetix.app.util.ViewUtils;

import java.util.HashSet;
import java.util.Set;

public class App extends Application{


    /**
     * Set once in onCreate; getContext returns null before that, so the static setters and
     * settingHome must not run earlier.
     */
    private static Context sContext;

    public static boolean yidong;
    public static boolean zidong;
    public static boolean tongzhi;
    /**
     * Loaded from "allset" with a null default, so it stays null until that key has been saved
     * once.
     */
    public static Set<String> home;
    public static Set<String> hometmp;
    public static boolean tellUpdate = false;

    @Override
    public void onCreate() {
        super.onCreate();

        PushAgent mPushAgent = PushAgent.getInstance(this);
        // Turns a custom-action notification into an opened MainActivity, passing status "1" and
        // the message's custom payload under the "context" extra.
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler()
        {
            @Override
            public void dealWithCustomAction(Context context, UMessage msg)
            {
                String id = msg.extra.get("id");
                Intent intent = new Intent(context, MainActivity.class);
                // The activity is started from the Application rather than from an Activity, so
                // Android requires the new-task flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("status","1");
                intent.putExtra("context" ,msg.custom);
                startActivity(intent);

            }
        };
        mPushAgent.setNotificationClickHandler(notificationClickHandler);


        // Must come before workShare, which reads preferences through getContext.
        sContext=getApplicationContext();
        workShare();

        initImageLoader(getApplicationContext());
    }

    /**
     * Resets the same two flags that workShare clears, without reading or writing any preferences.
     */
    public static void wShare(){
        VideoUtils.yunwifi = false;
        App.tellUpdate = false;
    }
    public void workShare(){
        App.tellUpdate = false;
        SharedPreferences setting =getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE);
        ViewUtils.theme = setting.getInt("Theme", 7);
        home = setting.getStringSet("allset", null);
        LoginUtils.userId = setting.getInt("userId3", -1);
        LoginUtils.token  = setting.getString("token", "");
        LoginUtils.image = setting.getString("image","");
        LoginUtils.name = setting.getString("name","");
        App.yidong    = setting.getBoolean("yidong",true);
        App.zidong    = setting.getBoolean("zidong", true);
        App.tongzhi    = setting.getBoolean("tongzhi",true);
        // The alias is the numeric user id only when someone is logged in (userId is not the -1
        // default) and tongzhi is on; for example, user 42 with tongzhi off gets the text "null"
        // as alias instead.
        if(LoginUtils.userId!=-1&&App.tongzhi){
            PushAgent mPushAgent = PushAgent.getInstance(this);
            mPushAgent.setAlias(String.valueOf(LoginUtils.userId), "PUJIA");
        }else{
            PushAgent mPushAgent = PushAgent.getInstance(this);
            mPushAgent.setAlias(String.valueOf("null"), "PUJIA");
        }
        // Cached rows from both data helpers are wiped on every start, so none survive an app
        // restart.
        new TouTiaoDataHelper(getContext()).deleteAll();
        new CommentDataHelper(getContext()).deleteAll();
        VideoUtils.yunwifi = false;
    }
    public static void settingHome(){
        SharedPreferences setting=getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=setting.edit();
        // Copies home into a new set before storing it; home must not be null here, since the
        // HashSet copy constructor throws on null.
        editor.putStringSet("allset", new HashSet<String>(App.home));
        // commit writes synchronously and blocks until the preferences are saved.
        editor.commit();
    }
    public static void settingyidong(boolean tmp){
        App.yidong=tmp;
        SharedPreferences setting=getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=setting.edit();
        editor.putBoolean("yidong", tmp);
        editor.commit();
    }
    public static void settingzidong(boolean tmp){
        App.zidong=tmp;
        SharedPreferences setting=getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=setting.edit();
        editor.putBoolean("zidong", tmp);
        editor.commit();
    }
    public static void settingtongzhi(boolean tmp){
        App.tongzhi=tmp;
        // Applies the same alias rule as workShare, using the new flag before it is persisted.
        if(LoginUtils.userId!=-1&&App.tongzhi){
            PushAgent mPushAgent = PushAgent.getInstance(getContext());
            mPushAgent.setAlias(String.valueOf(LoginUtils.userId),"PUJIA");
        }else{
            PushAgent mPushAgent = PushAgent.getInstance(getContext());
            mPushAgent.setAlias(String.valueOf("null"),"PUJIA");
        }
        SharedPreferences setting=getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=setting.edit();
        editor.putBoolean("tongzhi", tmp);
        editor.commit();
    }

    public static Context getContext() {
        return sContext;
    }


    public static void initImageLoader(Context context) {
        // Thread priority works out to 3 (NORM_PRIORITY 5 minus 2); a 2 MB LRU memory cache, a 50
        // MB disk cache with MD5-hashed file names, and LIFO order so the most recently requested
        // images load first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .discCacheSize(50 * 1024 * 1024)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);

        // A second cache manager is initialised after the universal image loader, using the same
        // context.
        ImageCacheManager.init(context);
    }
}
