/*
 * Shows topics one per row, with a popup menu on each row's button. Choosing info, delete or share
 * from the menu passes the row's topic id to FragmentTopic. Each call inflates a new row view.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.TreeMap;

public class AdapterTopics extends SimpleAdapter {
	
	private Context context;
	private FragmentTopic fragmentTopic;
	private LinkedList<TreeMap<String, String>> list;
	private int resource;
	
	AdapterTopics(FragmentTopic fragmentTopic, Context context, LinkedList<TreeMap<String, String>> list, int resource, String[] from, int[] to) {
		super(context, list, resource, from, to);
		
		this.context = context;
		this.list = list;
		this.fragmentTopic = fragmentTopic;
		this.resource = resource;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View item = inflater.inflate(resource, parent, false);
		
		TextView tvId = item.findViewById(R.id.tvTopicId);
		Button tvName = item.findViewById(R.id.tvTopicTitle);
		ImageButton ibPopUp = item.findViewById(R.id.textPop);
		
		tvId.setText(list.get(position).get("id"));
		tvName.setText(list.get(position).get("name"));
		
		tvName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		ibPopUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View anchor) {
				// The menu is anchored to this row's button. ibPopUp is captured by the anonymous
				// class as an effectively final local.
				PopupMenu popup = new PopupMenu(context, ibPopUp);
				popup.getMenuInflater().inflate(R.menu.topic_popup_menu, popup.getMenu());

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						// The id is read when a menu item is chosen, from the row at the position
						// that was bound.
						String topicId = list.get(position).get("id");

						// Each of the three known items passes the topic id to the fragment. Any
						// other item does nothing, but the method still returns true, which marks
						// the click as handled.
						switch (item.getItemId()) {
							case R.id.popTopicInfo:
								fragmentTopic.info(topicId);
								break;
							case R.id.popTopicDelete:
								fragmentTopic.delete(topicId);
								break;
							case R.id.popTopicShare:
								fragmentTopic.share(topicId);
								break;
						}

						return true;
					}
				});
				popup.show();
			}
		});
		
		return item;
	}
}
