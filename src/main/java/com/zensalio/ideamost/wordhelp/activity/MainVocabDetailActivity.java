/*
 * Shows one word's detail from a JSON string in the "word" extra: the word, its phonetic, its
 * description and at most one example sentence. Words in the sentence wrapped in '#' marks are
 * shown in the main color. Tapping the play icon shows an animation and plays the word's audio
 * from its URL, and the player's completion listener puts the still icon back. onDestroy stops
 * playback.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.util.MusicPlayer;

/**
 * 词汇详情
 */
public class MainVocabDetailActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    /**
     * Owns the audio player for this screen; its completion listener is set in onCreate and its
     * playback is stopped in onDestroy.
     */
    private MusicPlayer musicPlayer = new MusicPlayer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_vocab_detail);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColorBg));
        context = this;

        JSONObject object = JSON.parseObject(getIntent().getStringExtra("word"));

        ImageView  returnImg = findViewById(R.id.returnImg);
        ImageView playImg = findViewById(R.id.playImg);
        TextView wordText = findViewById(R.id.wordText);
        TextView phoneticText = findViewById(R.id.phoneticText);
        LinearLayout sentenceLayout = findViewById(R.id.sentenceLayout);
        TextView sentenceText = findViewById(R.id.sentenceText);
        TextView translateText = findViewById(R.id.translateText);

        // The audio address is kept in the play icon's tag so onClick can read it from the tapped
        // view.
        playImg.setTag(object.getString("audioPath"));
        wordText.setText(object.getString("word"));
        translateText.setText(object.getString("description"));

        String phonetic = object.getString("phonetic");
        // A null or empty phonetic hides its line; otherwise it is shown in square brackets.
        if(phonetic == null || phonetic.equals("")){
            phoneticText.setVisibility(View.GONE);
        }else{
            phoneticText.setVisibility(View.VISIBLE);
            phoneticText.setText("[" + phonetic + "]");
        }

        JSONArray jsonArray = object.getJSONArray("sentenceList");
        // Only the first entry of sentenceList is shown; a missing or empty list, or a first entry
        // with no sentence text, hides the whole sentence block.
        if(jsonArray == null || jsonArray.size() == 0){
            sentenceLayout.setVisibility(View.GONE);
            sentenceText.setText(null);
        }else{
            String sentence = jsonArray.getJSONObject(0).getString("sentence");
            if(sentence == null){
                sentenceLayout.setVisibility(View.GONE);
                sentenceText.setText(null);
            }else{
                sentenceLayout.setVisibility(View.VISIBLE);
                sentence = sentence.replace("#","");
                SpannableString title = new SpannableString(sentence);
                // Splits the raw sentence, not the stripped one; odd-indexed segments lie between
                // a pair of '#', and their lengths advance strPos through the stripped text.
                String[] s = jsonArray.getJSONObject(0).getString("sentence").split("#");
                int strPos = 0;
                for (int k = 0; k < s.length; k++) {
                    int end = s[k].length();
                    if (k % 2 != 0) {
                        title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.mainColor)),
                                strPos, strPos + end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    strPos += end;
                }
                sentenceText.setText(title);
            }
        }

        playImg.setOnClickListener(this);
        returnImg.setOnClickListener(this);

        // Turns the animated icon back into the still image when playback finishes.
        musicPlayer.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playImg.setImageResource(R.drawable.activity_main_start_play_0);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.returnImg:
                finish();
                break;
            case R.id.playImg:
                ImageView playImg = (ImageView)view;
                // The animated drawable must be set before getDrawable is cast to
                // AnimationDrawable and started.
                playImg.setImageResource(R.drawable.activity_main_start_play);
                AnimationDrawable drawable = (AnimationDrawable)playImg.getDrawable();
                drawable.start();
                musicPlayer.playWebAudio(context, view.getTag().toString());
                break;
        }
    }

    @Override
    protected void onDestroy() {
        context = null;
        // Stops playback before the player reference is dropped, so audio does not keep playing
        // after the screen closes.
        musicPlayer.stopPlay();
        musicPlayer = null;

        super.onDestroy();
    }
}
