/*
 * List adapter that shows songs as rows of name and singer. It keeps its own reference to the song
 * list, which setSongs replaces wholesale, and count, item lookup and row binding all read that
 * same list, so the view always reflects the list most recently supplied.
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

public class SongAdapter extends ContextListAdapter<SongBean> {

    private List<SongBean> songs;

    /**
     * A null list is replaced by an empty one so getCount and getItem work before any data
     * arrives.
     */
    public SongAdapter(Context context, List<SongBean> songs) {
        super(context, songs);
        if(songs == null) {
            this.songs = new ArrayList<>();
        }else {
            this.songs = songs;
        }
    }

    @Override
    public SongBean getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        if(position < songs.size()) {
            return songs.get(position);
        }else {
            return null;
        }
    }

    public void setSongs(List<SongBean> songs) {
        // Notifying after the swap makes the list view query getCount again and rebind the visible
        // rows.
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
            convertView = inflater.inflate(R.layout.item_song, null);
            holder.nameView = convertView.findViewById(R.id.song_name);
            holder.singerView = convertView.findViewById(R.id.singer_name);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        SongBean song = songs.get(position);
        holder.nameView.setText(song.getName());
        holder.singerView.setText(song.getSingerName());
        return convertView;
    }

    private class ViewHolder {
        private TextView nameView;
        private TextView singerView;
    }

}
