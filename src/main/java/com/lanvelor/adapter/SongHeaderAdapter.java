/*
 * ListView adapter that shows SongBean names, where only the first row shows its header view.
 * getView inflates a row once, keeps its views in a holder stored as the view tag, and reuses both
 * for recycled rows.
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

public class SongHeaderAdapter extends ContextListAdapter<SongBean> {

	/**
	 * Replaced with an empty list when the constructor gets null; setSongs stores whatever list it
	 * receives.
	 */
	private List<SongBean> songs;
	
	public SongHeaderAdapter(Context c, List<SongBean> list) {
		super(c, list);
		if (list == null) {
			songs = new ArrayList<SongBean>();
		} else {
			songs = list;
		}
	}
	
	/**
	 * Returns null for a position at or past the end instead of throwing.
	 */
	@Override
    public SongBean getItem(int position) {
		if(position < songs.size()){
			return songs.get(position);
		}
		return null;
    }

	/**
	 * Swaps in the new list and calls notifyDataSetChanged so the ListView asks for counts and
	 * rows again.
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
		ItemViewHolder holder;
		// A new row is inflated without a parent, and its holder is attached as the tag so later
		// recycled calls skip findViewById.
		if (view == null) {
			holder = new ItemViewHolder();

			view = inflater.inflate(R.layout.item_song_header, null);
			holder.titleView = view.findViewById(R.id.kind_name);
		    holder.headerView = view.findViewById(R.id.header);

			view.setTag(holder);
		} else {
			holder = (ItemViewHolder) view.getTag();
		}

		// Only the first row shows the header
		if(position == 0){
		  holder.headerView.setVisibility(View.VISIBLE);
		}else{
		  holder.headerView.setVisibility(View.GONE);
		}

		// Unlike getItem, this reads the list directly, relying on the ListView to pass only
		// positions below getCount.
		SongBean item = songs.get(position);
		holder.titleView.setText(item.getName());
		return view;
	}

	private class ItemViewHolder {
		private TextView titleView;
		private TextView headerView;
	}
}
