/*
 * Shows the schemas whose indexes are held in StringUtils.someSchema through Add2Adapter. While
 * collecting them, it stamps each chosen Schema with its index in wei. It also registers one push
 * alias per schema in StringUtils.allSchema, whose value is the string "true" or "false" for that
 * index's selection.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.umeng.message.PushAgent;
import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.mobel.Schema;
import com.selbetix.app.ui.adapter.Add2Adapter;
import com.selbetix.app.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class PlusFragment extends BaseFragment {

	MainActivity activity;
	ListView listView;
	Add2Adapter mAdapter;
	ArrayList<Schema> schemas;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_adds, container,
				false);

		ArrayList<Schema> selectedSchemas = new ArrayList<Schema>();
		Iterator<Integer> it = StringUtils.someSchema.iterator();
		// Each index in someSchema must be below allSchema.size(), or both the array write and the
		// list lookup throw.
		boolean selected[] = new boolean[StringUtils.allSchema.size()];
		for (int i = 0; i < StringUtils.allSchema.size(); i++)
			selected[i] = false;
		while (it.hasNext()) {
			int wei = it.next();
			selected[wei] = true;
			Schema schema = StringUtils.allSchema.get(wei);
			// The shared Schema object from allSchema is modified in place.
			schema.wei = wei;
			selectedSchemas.add(schema);
		}
		for (int i = 0; i < StringUtils.allSchema.size(); i++) {
			// Every schema gets an alias, unselected ones included; for example, index 2
			// unselected sends "false" under the type "PUJIA2".
			PushAgent mPushAgent = PushAgent.getInstance(App.getContext());
			mPushAgent.setAlias(String.valueOf(selected[i]), "PUJIA" + i);
		}
		listView = (ListView) contentView.findViewById(R.id.add_listview);
		mAdapter = new Add2Adapter(getActivity(), selectedSchemas);
		listView.setAdapter(mAdapter);

		return contentView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
	}
}
