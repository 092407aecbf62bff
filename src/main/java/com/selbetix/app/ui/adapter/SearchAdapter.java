/*
 * Shows a list of plain strings, one per row in the listitem_string layout, each row's text taken
 * from the list at its position; setContent swaps the list and triggers a rebind.
 */
package com.selbetix.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;

import java.util.List;

public class SearchAdapter extends BaseAdapter {
	private LayoutInflater listContainer; // 视图容器
	private List<String> listItems; // 数据集合
	private MainActivity activity;

	/**
	 * The context must be a MainActivity or the cast throws; the list must not be null since
	 * getCount reads its size.
	 */
	public SearchAdapter(Context context, List<String> listItems) {
		activity = (MainActivity) context;
		this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.listItems = listItems;
	}

	public void setContent(List<String> listItems) {
		this.listItems = listItems;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listItems.size();

	}

	@Override
	public String getItem(int position) {
		// Returns null for a position at or past the end instead of throwing; any other position
		// goes straight to List.get.
		if (position >= getCount())
			return null;
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Rows are inflated and their text view found only once; recycled rows reuse the Holder
		// stored in their tag.
		if (convertView == null) {
			holder = new Holder();
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(R.layout.listitem_string, null);
			
			holder.title = (TextView) convertView
					.findViewById(R.id.listitem_string);

		

			
			
			// 设置控件集到convertView
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();

		}
		
		final String  term = listItems.get(position);

		// 设置title
		holder.title.setText(term);

		return convertView;
	}

	static class Holder {

		TextView title;
	}
}
