/*
 * Shows a flat list of books as a grid of three per row, read from the "wordHelperGradeNameList"
 * array of the given JSON object. Each slot shows a title, grade and word count, a purchase badge
 * and a status button. When a book has no "addedBookID", its button is red and clickable. Tapping
 * it stores the book id on the hosting MainBookActivity and posts an add request through
 * MainFileService, whose reply reaches myHandler under the code whatAdd. The context must be a
 * MainBookActivity, because the shared click listener casts it to that type.
 */
package com.zensalio.ideamost.wordhelp.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.activity.MainBookActivity;
import com.zensalio.ideamost.wordhelp.service.MainFileService;

import java.util.HashMap;
import java.util.Map;

public class MainBookItemAdapter extends BaseAdapter {
    private Context context;
    /**
     * Flat array of book objects; row p shows the entries at p*3, p*3+1 and p*3+2.
     */
    private JSONArray dataList;
    private LayoutInflater inflater;
    /**
     * Handler and message code passed on to MainFileService, so the reply to an add request is
     * delivered back to the activity.
     */
    private MainBookActivity.MyHandler myHandler;
    private int whatAdd;

    /*发送添加书籍请求按钮的点击事件*/
    private View.OnClickListener itemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer index = (Integer) v.getTag();
            ((MainBookActivity) context).setAddBookID(dataList.getJSONObject(index).getString("id"));
            Map<String, Object> reqMap = new HashMap<>();
            reqMap.put("bookID", dataList.getJSONObject(index).getString("id"));
            // The request body holds only bookID; the result comes back to myHandler as a message
            // with the code whatAdd.
            new MainFileService().post(context, "/data/user/addUserBook", null, reqMap, myHandler, whatAdd);
        }
    };

    /**
     * Caches the views of the three slots of one row, so a recycled row skips the findViewById
     * lookups.
     */
    public final class ViewHolder {
        public ImageView imageView1, imageView2, imageView3;
        public TextView textView1, textView2, textView3, buyText1, buyText2, buyText3, statusText1, statusText2, statusText3;
    }

    public MainBookItemAdapter(Context context, MainBookActivity.MyHandler myHandler, int what, JSONObject dataJson) {
        this.context = context;
        // Only this array is kept from dataJson; no other key of the object is read.
        this.dataList = dataJson.getJSONArray("wordHelperGradeNameList");
        this.myHandler = myHandler;
        this.whatAdd = what;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Row count is the ceiling of size / 3: 7 books give 7 % 3 = 1, so 2 + 1 = 3 rows; 6 books
        // give 2 rows; an empty list gives 0 rows.
        int k = dataList.size() % 3;
        if (k == 0) {
            return dataList.size() / 3;
        } else {
            return (dataList.size() / 3 + 1);
        }
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Binds row position by filling each of its three slots from its own book, or hiding the slot
     * when the list runs out before it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The throwaway ListView only lets the inflater resolve the root's layout parameters;
            // attachToRoot false leaves the row unattached so the list can add it itself.
            convertView = inflater.inflate(R.layout.activity_main_book_item_adapter, new ListView(context), false);
            holder.imageView1 = convertView.findViewById(R.id.imageView1);
            holder.imageView2 = convertView.findViewById(R.id.imageView2);
            holder.imageView3 = convertView.findViewById(R.id.imageView3);
            holder.textView1 = convertView.findViewById(R.id.textView1);
            holder.textView2 = convertView.findViewById(R.id.textView2);
            holder.textView3 = convertView.findViewById(R.id.textView3);
            holder.buyText1 = convertView.findViewById(R.id.buyText1);
            holder.buyText2 = convertView.findViewById(R.id.buyText2);
            holder.buyText3 = convertView.findViewById(R.id.buyText3);
            holder.statusText1 = convertView.findViewById(R.id.statusText1);
            holder.statusText2 = convertView.findViewById(R.id.statusText2);
            holder.statusText3 = convertView.findViewById(R.id.statusText3);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // For example, position 2 covers books 6, 7 and 8.
        int index1 = position * 3;
        int index2 = position * 3 + 1;
        int index3 = position * 3 + 2;
        // The indexes are set again on every bind, because a recycled row still carries the tags
        // of the row it showed before.
        holder.statusText1.setTag(index1);
        holder.statusText2.setTag(index2);
        holder.statusText3.setTag(index3);
        // True only when this slot has a book. With 7 books, row 2 fills slot 1 with book 6 and
        // hides slots 2 and 3.
        if (index1 <= dataList.size() - 1) {
            /*显示book*/
            holder.imageView1.setVisibility(View.VISIBLE);
            holder.textView1.setVisibility(View.VISIBLE);
            holder.statusText1.setVisibility(View.VISIBLE);
            String title = dataList.getJSONObject(index1).getString("textName");
            // Three lines of text: the title, the grade, and the word count followed by a string
            // resource.
            SpannableString spannableString = new SpannableString(title + "\n" + dataList.getJSONObject(index1).getString("gradeName") + "\n" + dataList.getJSONObject(index1).getString("wordNum") + context.getString(R.string.fragmentBookWord));
            /*如果书名长度大于等于6,则将其字体缩小为0.7倍*/
            if (title.length() >= 6) {
                // The span covers only the title's characters, from 0 to title.length(), so the
                // grade and count lines keep full size.
                spannableString.setSpan(new RelativeSizeSpan(0.7f), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.textView1.setText(spannableString);
            /*显示是否团购标识*/
            if (dataList.getJSONObject(index1).getIntValue("isBuy") > 0) {
                holder.buyText1.setVisibility(View.VISIBLE);
            } else {
                holder.buyText1.setVisibility(View.INVISIBLE);
            }
            /*按钮提示信息*/
            if (dataList.getJSONObject(index1).getString("addedBookID") == null) {
                holder.imageView1.setImageResource(R.drawable.fragment_tab_book_gray);
                holder.statusText1.setText(R.string.activityBookAdd);
                holder.statusText1.setTextColor(ContextCompat.getColor(context, R.color.mainColorRed));
                holder.statusText1.setBackgroundResource(R.drawable.activity_main_book_item_btn_red);
                holder.statusText1.setOnClickListener(itemListener);
            } else {
                holder.imageView1.setImageResource(R.drawable.fragment_tab_book_gray);
                holder.statusText1.setText(R.string.activityBookAdded);
                holder.statusText1.setTextColor(ContextCompat.getColor(context, R.color.bookGray));
                holder.statusText1.setBackgroundResource(R.drawable.activity_main_book_item_btn_gray);
                // The listener is cleared so that a recycled view, last bound to a book not yet
                // added, no longer sends add requests.
                holder.statusText1.setOnClickListener(null);
            }
        } else {
            // INVISIBLE rather than GONE keeps the empty slot's space, so the books before it stay
            // in their columns.
            holder.imageView1.setVisibility(View.INVISIBLE);
            holder.textView1.setVisibility(View.INVISIBLE);
            holder.buyText1.setVisibility(View.INVISIBLE);
            holder.statusText1.setVisibility(View.INVISIBLE);
        }
        // Second slot, bound by the same rules as the first.
        if (index2 <= dataList.size() - 1) {
            holder.imageView2.setVisibility(View.VISIBLE);
            holder.textView2.setVisibility(View.VISIBLE);
            holder.statusText2.setVisibility(View.VISIBLE);
            String title = dataList.getJSONObject(index2).getString("textName");
            SpannableString spannableString = new SpannableString(title + "\n" + dataList.getJSONObject(index2).getString("gradeName") + "\n" + dataList.getJSONObject(index2).getString("wordNum") + context.getString(R.string.fragmentBookWord));
            /*如果书名长度大于等于6,则将其字体缩小为0.7倍*/
            if (title.length() >= 6) {
                spannableString.setSpan(new RelativeSizeSpan(0.7f), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.textView2.setText(spannableString);
            /*显示是否团购标识*/
            if (dataList.getJSONObject(index2).getIntValue("isBuy") > 0) {
                holder.buyText2.setVisibility(View.VISIBLE);
            } else {
                holder.buyText2.setVisibility(View.INVISIBLE);
            }
            /*按钮提示信息*/
            if (dataList.getJSONObject(index2).getString("addedBookID") == null) {
                holder.imageView2.setImageResource(R.drawable.fragment_tab_book_gray);
                holder.statusText2.setText(R.string.activityBookAdd);
                holder.statusText2.setTextColor(ContextCompat.getColor(context, R.color.mainColorRed));
                holder.statusText2.setBackgroundResource(R.drawable.activity_main_book_item_btn_red);
                holder.statusText2.setOnClickListener(itemListener);
            } else {
                holder.imageView2.setImageResource(R.drawable.fragment_tab_book_gray);
                holder.statusText2.setText(R.string.activityBookAdded);
                holder.statusText2.setTextColor(ContextCompat.getColor(context, R.color.bookGray));
                holder.statusText2.setBackgroundResource(R.drawable.activity_main_book_item_btn_gray);
                holder.statusText2.setOnClickListener(null);
            }
        } else {
            holder.imageView2.setVisibility(View.INVISIBLE);
            holder.textView2.setVisibility(View.INVISIBLE);
            holder.buyText2.setVisibility(View.INVISIBLE);
            holder.statusText2.setVisibility(View.INVISIBLE);
        }
        // Third slot, bound by the same rules as the first.
        if (index3 <= dataList.size() - 1) {
            holder.imageView3.setVisibility(View.VISIBLE);
            holder.textView3.setVisibility(View.VISIBLE);
            holder.statusText3.setVisibility(View.VISIBLE);
            String title = dataList.getJSONObject(index3).getString("textName");
            SpannableString spannableString = new SpannableString(title + "\n" + dataList.getJSONObject(index3).getString("gradeName") + "\n" + dataList.getJSONObject(index3).getString("wordNum") + context.getString(R.string.fragmentBookWord));
            /*如果书名长度大于等于6,则将其字体缩小为0.7倍*/
            if (title.length() >= 6) {
                spannableString.setSpan(new RelativeSizeSpan(0.7f), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.textView3.setText(spannableString);
            /*显示是否团购标识*/
            if (dataList.getJSONObject(index3).getIntValue("isBuy") > 0) {
                holder.buyText3.setVisibility(View.VISIBLE);
            } else {
                holder.buyText3.setVisibility(View.INVISIBLE);
            }
            /*按钮提示信息*/
            if (dataList.getJSONObject(index3).getString("addedBookID") == null) {
                holder.imageView3.setImageResource(R.drawable.fragment_tab_book_gray);
                holder.statusText3.setText(R.string.activityBookAdd);
                holder.statusText3.setTextColor(ContextCompat.getColor(context, R.color.mainColorRed));
                holder.statusText3.setBackgroundResource(R.drawable.activity_main_book_item_btn_red);
                holder.statusText3.setOnClickListener(itemListener);
            } else {
                holder.imageView3.setImageResource(R.drawable.fragment_tab_book_gray);
                holder.statusText3.setText(R.string.activityBookAdded);
                holder.statusText3.setTextColor(ContextCompat.getColor(context, R.color.bookGray));
                holder.statusText3.setBackgroundResource(R.drawable.activity_main_book_item_btn_gray);
                holder.statusText3.setOnClickListener(null);
            }
        } else {
            holder.imageView3.setVisibility(View.INVISIBLE);
            holder.textView3.setVisibility(View.INVISIBLE);
            holder.buyText3.setVisibility(View.INVISIBLE);
            holder.statusText3.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
}
