/*
 * Shows a list of strings, one per row in a single text view, with row backgrounds alternating
 * between two colours.
 */
package com.zensalio.ideamost.wordhelp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zensalio.ideamost.wordhelp.R;

import java.util.List;

public class MainReviewFinishAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<String> dataList;

    public MainReviewFinishAdapter(Context context, List<String> dataList) {
        this.context = context;
        this.dataList = dataList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.dataList.size();
    }

    @Override
    public String getItem(int position) {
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
            // A throwaway ListView serves as parent only so the row's layout attributes are
            // resolved; false keeps the row unattached.
            convertView = inflater.inflate(R.layout.activity_main_review_finish_adapter, new ListView(context), false);
            holder.wordText = convertView.findViewById(R.id.wordText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.wordText.setText(this.dataList.get(position));
        // Even positions get the first colour and odd ones the second, so rows 0 and 2 match and
        // row 1 differs. Setting a colour in both branches also resets recycled rows.
        if (position % 2 == 0) {
            holder.wordText.setBackgroundResource(R.color.mainReviewFinishWrongBg1);
        } else {
            holder.wordText.setBackgroundResource(R.color.mainReviewFinishWrongBg2);
        }

        return convertView;
    }

    /**
     * Kept as the row's tag, so findViewById runs only when a row is first created.
     */
    public final class ViewHolder {
        public TextView wordText;
    }
}
