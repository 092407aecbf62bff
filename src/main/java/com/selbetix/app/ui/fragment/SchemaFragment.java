/*
 * Rebuilds StringUtils.someSchema as the indexes in StringUtils.allSchema whose names appear in
 * App.home. It copies that set into StringUtils.tmpSchema, then shows every schema in a grid
 * through a card-animated SchemaAdapter.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.ui.adapter.CardsAnimationAdapter;
import com.selbetix.app.ui.adapter.SchemaAdapter;
import com.selbetix.app.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;

public class SchemaFragment extends BaseFragment {

	MainActivity activity;
	GridView listView;
	SchemaAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_schema, container, false);
		StringUtils.someSchema = new HashSet<>();

		// 按首页配置中的名称找出对应栏目的下标
		Iterator<String> it = App.home.iterator();
		while (it.hasNext()) {
			String tmp = it.next();
			// Each home entry must contain "$&"; otherwise indexOf returns -1 and substring
			// throws. For "News$&x" the name is "News".
			int kaishi = tmp.indexOf("$&");
			String name = tmp.substring(0, kaishi);
			String rest = tmp.substring(kaishi + 2);

			for (int i = 0; i < StringUtils.allSchema.size(); i++) {
				if (StringUtils.allSchema.get(i).getName().equals(name)) {
					StringUtils.someSchema.add(i);
					// Only the first schema with a matching name is taken; repeated names in
					// App.home collapse in the set.
					break;
				}
			}
		}
		// A separate copy, so later changes to tmpSchema leave someSchema untouched.
		StringUtils.tmpSchema = new HashSet<>(StringUtils.someSchema);
		listView = (GridView) contentView.findViewById(R.id.add_gridview);
		mAdapter = new SchemaAdapter(getActivity(), StringUtils.allSchema);
		AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
		animationAdapter.setAbsListView(listView);
		listView.setAdapter(animationAdapter);

		return contentView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
	}
}
