/*
 * ListView adapter that shows SongBean names in item_local_video rows. It recycles rows through a
 * holder kept in the view tag.
 */
package com.lanvelor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvelor.R;
import com.lanvelor.model.SongBean;

import java.util.ArrayList;
import java.util.List;

public class SongListAdapter extends ContextListAdapter<SongBean> {

	/**
	 * Empty list when the constructor gets null; setSongs stores the given list unchanged.
	 */
	private List<SongBean> songs;

	public SongListAdapter(Context c, List<SongBean> list) {
		super(c, list);
		if (list == null) {
			songs = new ArrayList<SongBean>();
		} else {
			songs = list;
		}
	}

	/**
	 * Gives null for a position at or beyond the list size.
	 */
	@Override
    public SongBean getItem(int position) {
		if(position < songs.size()){
			return songs.get(position);
		}
		return null;
    }

	/**
	 * Replaces the list and notifies the ListView so rows are rebuilt from it.
	 */
	public void setSongs(List<SongBean> songs) {
		this.songs = songs;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and caches the title view only for a new row; recycled rows reuse the holder
		// from their tag.
		if (view == null) {
			holder = new ViewHolder();

			view = inflater.inflate(R.layout.item_local_video, null);
			holder.titleView = view.findViewById(R.id.kind_name);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		SongBean item = songs.get(position);
		holder.titleView.setText(item.getName());
		return view;
	}

	private class ViewHolder {
		private TextView titleView;
	}
}
