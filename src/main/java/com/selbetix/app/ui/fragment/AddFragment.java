/*
 * Runs a two-step interest picker inside R.id.frame_add_main. The schema list is fetched from
 * DataConest.SCHEMA and stored by a background AsyncTask; a message to handler then shows
 * SchemaFragment and sets state 0. Pressing next in state 0 copies App.home into App.hometmp, adds
 * entries for each newly chosen category, and shows PlusFragment in state 1. Pressing it again
 * drops the entries of deselected categories, publishes hometmp as App.home, and goes back. The
 * steps share their selections through the static fields App.home and App.hometmp and StringUtils'
 * someSchema, tmpSchema and allSchema.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.mobel.Schema;
import com.selbetix.app.tool.web.GsonRequest;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.TaskUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class AddFragment extends BaseFragment
{

    /**
     * These are the tags under which changeframe places PlusFragment and SchemaFragment in
     * R.id.frame_add_main.
     */
    public static String ADDUIFragmentString = "AddUIFragmentString";
    public static String ADDContainUIFragmentString = "AddContainUIFragmentString";
    MainActivity activity;
    TextView next;
    //当前所处状态0是schema，1是plus
    int state = -1;
    /**
     * Holds the server's category list with its first entry removed; the same list becomes
     * StringUtils.allSchema, whose indexes StringUtils.someSchema holds.
     */
    ArrayList<Schema> schemas;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.fragment_adds_main, container, false);
        next = (TextView) contentView.findViewById(R.id.button_add_main);
        // Reset to -1 on every view creation, so the next button does nothing until the schema
        // list arrives and changeframe(0) sets state 0.
        state = -1;
        //如果为空，就先创建一个
        if (App.home == null)
            App.home = new HashSet<String>();
        //如果点击下一步
        next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //如果当前处于选类别状态
                if (state == 0)
                {
                    //判断是否已经选了类别
                    if (StringUtils.someSchema.size() == 0)
                        activity.toastText("请必须选一个兴趣");
                    else
                    {
                        //如果为空，先声明一个
                        if (App.home == null)
                            App.hometmp = new HashSet<String>();
                        else
                            App.hometmp = new HashSet<String>(App.home);
                        // Each index in someSchema points into allSchema, and indexes that are
                        // also in tmpSchema are skipped here. For a category "A" with columns x
                        // and y, "A$&x" and "A$&y" go into hometmp.
                        for (int f : StringUtils.someSchema)
                        {
                            if (StringUtils.tmpSchema.contains(f))
                                continue;
                            Schema schema = StringUtils.allSchema.get(f);
                            for (String tmp : schema.getColumn_list())
                            {
                                // Each entry is stored as "category$&column"; the plus step later
                                // finds an entry's category by the name before "$&".
                                tmp = schema.getName() + "$&" + tmp;
                                App.hometmp.add(tmp);
                            }
                        }
                        // Switches to PlusFragment and sets state to 1, so the next press takes
                        // the pruning branch.
                        changeframe(1);
                    }
                }
                //如果当前是plus状态
                else if (state == 1)
                {
                    //先删除取消选择的类别
                    Iterator<String> it = App.hometmp.iterator();
                    // Removal goes through the Iterator, because removing from the HashSet inside
                    // a for-each loop would throw ConcurrentModificationException.
                    while (it.hasNext())
                    {
                        String entry = it.next();
                        boolean selected = false;
                        // The prefix includes "$&", so a selected category "A" keeps "A$&x" but
                        // does not keep "AB$&x".
                        for (int f : StringUtils.someSchema)
                            if (entry.startsWith(StringUtils.allSchema.get(f).getName() + "$&"))
                            {
                                selected = true;
                                break;
                            }
                        //取消了这个类别，就删除
                        if (!selected)
                            it.remove();
                    }
                    // App.home now refers to the hometmp set itself rather than a copy, so changes
                    // made through App.hometmp reach App.home until hometmp is reassigned.
                    App.home = App.hometmp;
                    activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
                }

            }
        });
        // Each view creation fetches the schema list again, and the response path ends in
        // changeframe(0).
        executeRequest(new GsonRequest<>(DataConest.SCHEMA, Schema.SchemaRequestData.class, responseListener(), errorListener()));
        return contentView;
    }

    private Response.Listener responseListener()
    {
        return new Response.Listener<Schema.SchemaRequestData>()
        {
            @Override
            public void onResponse(final Schema.SchemaRequestData response)
            {
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>()
                {
                    @Override
                    protected Object doInBackground(Object... params)
                    {
                        //获取所有类别，然后进行下一步任务
                        schemas = response.schema;
                        // The first entry is dropped before the list is published, so every index
                        // into allSchema refers to this shortened list.
                        schemas.remove(0);
                        StringUtils.allSchema = schemas;
                        if (App.home == null)
                            App.home = new HashSet<>();
                        // The message carries an empty bundle; only its arrival matters to the
                        // handler.
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        msg.setData(data);
                        handler.sendMessage(msg);
                        return null;
                    }
                });
            }
        };
    }

    /**
     * A Handler built without a Looper argument binds to the thread that constructs this fragment.
     * handleMessage, and the fragment transaction it starts, therefore run there rather than on
     * the AsyncTask's background thread.
     */
    Handler handler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // The user may have left the screen before the schemas arrived.
            if (isAdded())
                changeframe(0);
        }


    };

    private void changeframe(int frame)
    {
        if (frame == 0)
        {
            state = 0;
            FragmentManager fm = getFragmentManager();
            BaseFragment mContentFragment = new SchemaFragment();
            // commitAllowingStateLoss lets the swap go through even when it runs from an async
            // callback after the activity's state has been saved.
            fm.beginTransaction().replace(R.id.frame_add_main, mContentFragment, ADDContainUIFragmentString).commitAllowingStateLoss();
        } else if (frame == 1)
        {
            state = 1;
            FragmentManager fm = getFragmentManager();
            BaseFragment mContentFragment = new PlusFragment();
            fm.beginTransaction().replace(R.id.frame_add_main, mContentFragment, ADDUIFragmentString).commitAllowingStateLoss();

        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }
}
