/*
 * List adapter for stored songs that shows name, singer, a count and a favorite icon in each row.
 * The list lives in this adapter's own field and setSongs swaps it out. The showExtras flag, fixed
 * at construction, decides for every row whether the count and the icon are visible.
 */
package com.lanvelor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvelor.R;
import com.lanvelor.model.SongDbBean;

import java.util.ArrayList;
import java.util.List;

public class SongDbAdapter extends ContextListAdapter<SongDbBean> {

    private boolean showExtras;
    private List<SongDbBean> songs;

    public SongDbAdapter(Context context, List<SongDbBean> songs, boolean showExtras) {
        super(context, songs);
        this.showExtras = showExtras;
        // Null becomes an empty list, so the adapter reports zero rows rather than failing.
        if(songs == null) {
            this.songs = new ArrayList<>();
        }else {
            this.songs = songs;
        }
    }

    @Override
    public SongDbBean getItem(int position) {
        if(position < songs.size()) {
            return songs.get(position);
        }else {
            return null;
        }
    }

    public void setSongs(List<SongDbBean> songs) {
        this.songs = songs;
        notifyDataSetChanged();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            holder = new ViewHolder();
            // A row is inflated only when no recycled view is offered; its four child views are
            // cached in a ViewHolder stored as the tag, so recycled rows skip findViewById.
            convertView = inflater.inflate(R.layout.item_song_db, null);
            holder.nameView = convertView.findViewById(R.id.song_name);
            holder.singerView = convertView.findViewById(R.id.singer_name);
            holder.countView = convertView.findViewById(R.id.sing_count);
            holder.iconView = convertView.findViewById(R.id.favorite_icon);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Visibility is set on every bind, not only at inflation, because a recycled row must
        // match the flag whatever state it was left in.
        if(showExtras) {
            holder.countView.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);
        }else {
            holder.countView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);
        }

        SongDbBean song = songs.get(position);
        holder.nameView.setText(song.getName());
        holder.singerView.setText(song.getSingerName());
        // Appending an empty string turns the count into text; it is set even when the view is
        // hidden.
        holder.countView.setText(song.getSingCount()+"");
        return convertView;
    }

    private class ViewHolder {
        private TextView nameView;
        private TextView singerView;
        private TextView countView;
        private ImageView iconView;
    }

}
