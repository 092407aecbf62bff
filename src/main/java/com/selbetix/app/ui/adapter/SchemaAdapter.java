/*
 * Binds a list of Schema entries into grid cells that show each entry's name and toggle a
 * selection when tapped. Selection is held in the static StringUtils.someSchema collection, keyed
 * by position rather than by entry. getView reads that collection on each bind to pick white text
 * and a pressed background, or black text and the normal one. The click listener changes the
 * collection and repaints the tapped cell at once. Backgrounds come from six normal and six
 * pressed drawables chosen by position.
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
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.mobel.Schema;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.ViewUtils;

import java.util.List;

public class SchemaAdapter extends BaseAdapter {
	private LayoutInflater listContainer; // 视图容器
	private List<Schema> listItems; // 数据集合
	private MainActivity activity;
	private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255,
			201, 201, 201));

	/**
	 * Swaps in the caller's list reference, not a copy, and asks the grid to rebind; the list must
	 * not be null because getCount reads its size.
	 */
	public void setContent(List<Schema> listItems) {
		this.listItems = listItems;
		notifyDataSetChanged();
	}

	public SchemaAdapter(Context context, List<Schema> listItems) {
		// The context must be a MainActivity; any other Context fails this cast with a
		// ClassCastException.
		activity = (MainActivity) context;
		this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.listItems = listItems;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null, and getItemId always returns 0, so no Schema can be looked up through the
		// adapter itself.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();

			// 获取布局文件的视图
			convertView = listContainer.inflate(R.layout.girditem_schema, null);
			holder.text = (TextView) convertView
					.findViewById(R.id.schema_main_text);
			// 设置控件集到convertView
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();

		}
		final Schema schema = listItems.get(position);
		// 设置schema的title
		holder.text.setText(schema.getName());
		// A new listener is attached on every bind, so a recycled cell toggles the position it now
		// shows, not the one it was first built for.
		convertView.setOnClickListener(new onClickListen(position));
		// Because selection is stored in a static collection by position, it survives rebinding
		// and outlives this adapter; selected cells get the pressed drawable and white text.
		if (StringUtils.someSchema.contains(position)) {
			convertView.setBackgroundResource(getRePress(position));
			holder.text.setTextColor(ViewUtils.mwhite);
		} else {
			convertView.setBackgroundResource(getRe(position));
			holder.text.setTextColor(ViewUtils.mblack);
		}

		return convertView;
	}
	 /**
	  * Maps positions 0 to 5 to their normal drawables, e.g. position 2 gives add_b3; any other
	  * position leaves re at 0, which setBackgroundResource treats as removing the background.
	  */
	 private  int getRe(int position){
		 
		  int re=0;
		  switch(position){
		  case 0:
			  re=R.drawable.add_b1;
			  break;
		  case 1:
			  re=R.drawable.add_b2;
			  break;
		  case 2:
			  re=R.drawable.add_b3;
			  break;
		  case 3:
			  re=R.drawable.add_b4;
			  break;
		  case 4:
			  re=R.drawable.add_b5;
			  break;
		  case 5:
			  re=R.drawable.add_b6;
			  break;
		  default:
			  break;
		  }
		  
		  return re;
	  }
	  /**
	   * Same mapping as getRe but to the pressed variants, e.g. position 5 gives add_b6_press;
	   * outside 0 to 5 it also returns 0.
	   */
	  private  int getRePress(int position){
		 
		  int re=0;
		  switch(position){
		  case 0:
			  re=R.drawable.add_b1_press;
			  break;
		  case 1:
			  re=R.drawable.add_b2_press;
			  break;
		  case 2:
			  re=R.drawable.add_b3_press;
			  break;
		  case 3:
			  re=R.drawable.add_b4_press;
			  break;
		  case 4:
			  re=R.drawable.add_b5_press;
			  break;
		  case 5:
			  re=R.drawable.add_b6_press;
			  break;
		  default:
			  break;
		  }
		  
		  return re;
	  }


	static class Holder {
		TextView text;

		public ImageLoader.ImageContainer imageRequest;
	}

	class onClickListen implements View.OnClickListener {
		int position;

		public onClickListen(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The listener sits on the cell view itself, whose tag getView set to its Holder, so
			// this cast reaches the cell's text view.
			Holder holder = (Holder) v.getTag();
			// Repaints with the same drawable and color pairs getView uses, so the cell looks the
			// same after a later rebind.
			if (StringUtils.someSchema.contains(position)) {
				StringUtils.someSchema.remove(position);
				v.setBackgroundResource(getRe(position));
				holder.text.setTextColor(ViewUtils.mblack);
			} else {
				v.setBackgroundResource(getRePress(position));
				StringUtils.someSchema.add(position);
				holder.text.setTextColor(ViewUtils.mwhite);
			}
		}

	}
}
