/*
 * Lists vocabulary words with their descriptions. Each row has a play icon that streams the word's
 * audio, and tapping the row opens a detail screen with the word passed as a JSON string. One
 * MusicPlayer and the index lastPlayPosition are shared by all rows. A tap sets or clears the
 * index, each change calls notifyDataSetChanged, and getView animates the icon only on the row
 * whose position matches.
 */
package com.zensalio.ideamost.wordhelp.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.activity.MainVocabDetailActivity;
import com.zensalio.ideamost.wordhelp.util.MusicPlayer;

import java.util.HashMap;
import java.util.List;

public class MainVocabAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<HashMap<String, Object>> dataList;
    private MusicPlayer musicPlayer;
    /**
     * Row whose audio is playing, or -1 when none; it starts at -1 and is reset by pausing or when
     * playback completes.
     */
    private int lastPlayPosition;

    public MainVocabAdapter(Context context, List<HashMap<String, Object>> dataList) {
        this.musicPlayer = new MusicPlayer();
        this.lastPlayPosition = -1;
        this.context = context;
        this.dataList = dataList;
        this.inflater = LayoutInflater.from(context);
        // When the audio ends, the index is cleared and the list is redrawn, so the animated icon
        // goes back to the still one.
        musicPlayer.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                lastPlayPosition = -1;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return this.dataList.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return this.dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.activity_main_vocab_adapter, new ListView(context), false);
            holder.wordText = convertView.findViewById(R.id.wordText);
            holder.descriptionText = convertView.findViewById(R.id.descriptionText);
            holder.playImg = convertView.findViewById(R.id.playImg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.wordText.setText((String) this.dataList.get(position).get("word"));
        holder.descriptionText.setText((String) this.dataList.get(position).get("description"));

        if (lastPlayPosition == position) {
            // The play drawable must be an AnimationDrawable for this cast; it is restarted each
            // time the playing row is bound.
            holder.playImg.setImageResource(R.drawable.activity_main_vocab_play);
            ((AnimationDrawable) holder.playImg.getDrawable()).start();
        } else {
            holder.playImg.setImageResource(R.drawable.activity_main_vocab_play_0);
        }

        holder.playImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the playing row pauses it. Tapping another row moves the index there and
                // plays that row's audioPath, so only one row shows as playing.
                if (lastPlayPosition == position) {
                    lastPlayPosition = -1;
                    musicPlayer.pausePlay();
                } else {
                    lastPlayPosition = position;
                    musicPlayer.playWebAudio(context, (String) dataList.get(position).get("audioPath"));
                }

                notifyDataSetChanged();
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MainVocabDetailActivity.class);
                // The whole row map is serialized, so the detail screen receives every key of the
                // row, not just the word.
                intent.putExtra("word", JSON.toJSONString(dataList.get(position)));
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Lets the owner stop the audio and reset every row's icon from outside the list.
     */
    public void pausePlay() {
        lastPlayPosition = -1;
        this.musicPlayer.pausePlay();
        this.notifyDataSetChanged();
    }

    public final class ViewHolder {
        public TextView wordText;
        public TextView descriptionText;
        public ImageView playImg;
    }
}
