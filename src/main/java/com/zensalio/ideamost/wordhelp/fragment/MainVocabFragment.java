/*
 * Shows a fixed word list that arrives through the arguments Bundle. The view is built once in
 * onCreate and returned by onCreateView, and the empty-state layout appears when the list is null
 * or empty. The adapter is told to pause playback when the fragment is destroyed.
 */
package com.zensalio.ideamost.wordhelp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.adapter.MainVocabAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @title MainVocabFragment
 */
public class MainVocabFragment extends BaseFragment {
    private MainVocabAdapter adapter;
    private View view;

    /**
     * The list goes into the Bundle as a Serializable, so its maps and their values must be
     * serializable when the Bundle is parcelled.
     */
    public static MainVocabFragment newInstance(ArrayList<HashMap<String, Object>> wordList) {
        MainVocabFragment fragment = new MainVocabFragment();
        Bundle args = new Bundle();
        args.putSerializable("wordList", wordList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts as an empty list so the adapter gets a list when no arguments were set; a Bundle
        // without the key yields null, which the check below covers.
        ArrayList<HashMap<String, Object>> wordList = new ArrayList<>();
        Bundle bundle = getArguments();
        if (bundle != null) {
            wordList = (ArrayList<HashMap<String, Object>>) bundle.getSerializable("wordList");
        }
        FragmentActivity activity = getActivity();
        view = LayoutInflater.from(activity).inflate(R.layout.activity_main_vocab_fragment, new LinearLayout(activity), false);
        ListView listView = view.findViewById(R.id.listView);
        RelativeLayout noneLayout = view.findViewById(R.id.noneLayout);
        adapter = new MainVocabAdapter(activity, wordList);
        listView.setAdapter(adapter);

        if (wordList == null || wordList.size() == 0) {
            noneLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return view;
    }

    @Override
    public void onDestroy() {
        // Stops the adapter's playback before the adapter is dropped.
        adapter.pausePlay();
        adapter = null;
        super.onDestroy();
    }
}
