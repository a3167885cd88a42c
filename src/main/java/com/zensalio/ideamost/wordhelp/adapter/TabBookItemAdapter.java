/*
 * Shows a user's books in a list whose rows each hold three book tiles, built from a fastjson
 * array of book objects. getCount groups the flat array into rows of three, and getView maps row i
 * to entries 3i, 3i+1 and 3i+2, filling each tile as a book, as the final add slot or as a hidden
 * blank. Tapping a book cover or a delete label sends a request whose reply goes to the fragment's
 * handler with the matching message code, while tapping the add tile opens MainBookActivity. Apart
 * from the array, the only shared state is the index tags on the views, which the click listeners
 * read back.
 */
package com.zensalio.ideamost.wordhelp.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.zensalio.ideamost.wordhelp.fragment.TabBookFragment;
import com.zensalio.ideamost.wordhelp.service.MainFileService;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;

import java.util.HashMap;
import java.util.Map;

public class TabBookItemAdapter extends BaseAdapter {
    private Context context;
    private TabBookFragment.MyHandler myHandler;
    /**
     * whatEdit and whatDelete are the handler message codes for the edit and delete replies; type
     * 1 makes the last slot an add tile, and any other value leaves that slot blank.
     */
    private int whatEdit, whatDelete, type;
    /**
     * The final entry is never drawn as a book: getView reserves position size - 1 for the add
     * slot, so the books occupy positions 0 to size - 2.
     */
    private JSONArray dataList;
    private LayoutInflater inflater;

    public TabBookItemAdapter(Context context, TabBookFragment.MyHandler myHandler, int whatEdit, int whatDelete, int type, JSONArray dataList) {
        this.context = context;
        this.myHandler = myHandler;
        this.whatEdit = whatEdit;
        this.whatDelete = whatDelete;
        this.type = type;
        this.dataList = dataList;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Takes the new array and appends an empty JSONObject to it as the reserved last entry, then
     * redraws. The caller's array gains this entry as well, because the adapter now holds that
     * same object.
     */
    public void replace(JSONArray dataList) {
        this.dataList = dataList;
        dataList.add(new JSONObject());
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Rounds up to whole rows of three, with the reserved entry counted: 6 books plus it gives
        // size 7, and since 7 % 3 = 1 the result is 7 / 3 + 1 = 3 rows; 5 books plus it gives size
        // 6 and exactly 2 rows.
        return dataList.size() % 3 == 0 ? dataList.size() / 3 : dataList.size() / 3 + 1;
    }

    @Override
    public Object getItem(int i) {
        // Returns the entry at flat position i, not the three entries that row i shows.
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public boolean isEnabled(int index) {
        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        // Recycled rows keep their holder, so each branch below resets the view properties that a
        // previous row may have changed.
        if (view == null) {
            //使用自定义的布局文件作为Listview的条目
            holder = new ViewHolder();
            // The throwaway ListView only supplies layout parameters for the inflated root;
            // because attachToRoot is false, the view is not added to it.
            view = inflater.inflate(R.layout.fragment_tab_book_item_adapter, new ListView(context), false);

            //实例化布局中的图片型控件
            holder.imageView1 = view.findViewById(R.id.imageView1);
            holder.imageView2 = view.findViewById(R.id.imageView2);
            holder.imageView3 = view.findViewById(R.id.imageView3);

            //实例化布局中的文字型控件
            holder.textView1 = view.findViewById(R.id.textView1);
            holder.textView2 = view.findViewById(R.id.textView2);
            holder.textView3 = view.findViewById(R.id.textView3);

            //实例化布局中的购买型控件
            holder.buyText1 = view.findViewById(R.id.buyText1);
            holder.buyText2 = view.findViewById(R.id.buyText2);
            holder.buyText3 = view.findViewById(R.id.buyText3);

            //实例化布局中的状态型控件
            holder.statusText1 = view.findViewById(R.id.statusText1);
            holder.statusText2 = view.findViewById(R.id.statusText2);
            holder.statusText3 = view.findViewById(R.id.statusText3);

            //以绑定的方式降低减少findViewById的执行
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Each row covers three consecutive entries; row 2, for example, covers entries 6, 7 and
        // 8.
        final int index1 = i * 3, index2 = index1 + 1, index3 = index2 + 1;

        // One listener instance serves every tile, so these tags are how the listeners find which
        // entry was tapped.
        holder.imageView1.setTag(index1);
        holder.imageView2.setTag(index2);
        holder.imageView3.setTag(index3);
        //适配内部控件内容
        if (index1 < dataList.size() - 1) {
            holder.imageView1.setVisibility(View.VISIBLE);
            holder.textView1.setVisibility(View.VISIBLE);
            holder.statusText1.setVisibility(View.VISIBLE);
            holder.statusText1.setTag(index1);
            // The book whose id matches the user's current book is drawn red with the in-use label
            // and takes no clicks, so it cannot be deleted here. Any other book gets the gray icon
            // and a delete label wired to deleteListener.
            if (dataList.getJSONObject(index1).getString("id").equals(ApplicationAttrs.getInstance().getUserInfo().getNowBookID())) {
                holder.imageView1.setImageResource(R.drawable.fragment_tab_book_red);
                holder.statusText1.setText(R.string.fragmentBookIng);
                holder.statusText1.setTextColor(ContextCompat.getColor(context, R.color.mainColorRed));
                holder.statusText1.setCompoundDrawables(null, null, null, null);
                holder.statusText1.setOnClickListener(null);
            } else {
                holder.imageView1.setImageResource(R.drawable.fragment_tab_book_gray);
                holder.statusText1.setText(R.string.fragmentBookDelete);
                holder.statusText1.setTextColor(ContextCompat.getColor(context, R.color.bookGray));
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.fragment_tab_book_delete);
                // A drawable set through setCompoundDrawables needs explicit bounds, here 30 by 30
                // pixels, or it is not drawn.
                drawable.setBounds(0, 0, 30, 30);
                holder.statusText1.setCompoundDrawables(drawable, null, null, null);
                holder.statusText1.setOnClickListener(deleteListener);
            }
            // fastjson's getIntValue yields 0 when the key is missing, so a book without isBuy
            // shows no purchase mark.
            if (dataList.getJSONObject(index1).getIntValue("isBuy") > 0) {
                holder.buyText1.setVisibility(View.VISIBLE);
            } else {
                holder.buyText1.setVisibility(View.INVISIBLE);
            }
            String textName = dataList.getJSONObject(index1).getString("textName");
            // Builds three lines: the name, the grade, and the word count followed by the word
            // suffix string.
            SpannableString ss = new SpannableString(
                    textName + "\n" +
                            dataList.getJSONObject(index1).getString("gradeName") + "\n" +
                            dataList.getJSONObject(index1).getString("wordNum") + context.getString(R.string.fragmentBookWord)
            );
            //书籍名字过长时缩小字号
            if (textName.length() >= 6)
                ss.setSpan(new RelativeSizeSpan(0.7f), 0, textName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A name of 6 or more characters has only its first line, characters 0 to the name's
            // length, drawn at 70% size; a 5-character name keeps full size.
            holder.textView1.setText(ss);
            // Tapping a book's cover makes that book the current one through itemListener.
            holder.imageView1.setOnClickListener(itemListener);
        } else if (index1 == dataList.size() - 1) {
            // When type is 1, the reserved slot shows only the add icon, with no text.
            if (type == 1) {
                holder.imageView1.setVisibility(View.VISIBLE);
                holder.textView1.setVisibility(View.INVISIBLE);
                holder.imageView1.setImageResource(R.drawable.fragment_tab_book_add);
                holder.imageView1.setOnClickListener(addListener);
            } else {
                holder.imageView1.setVisibility(View.INVISIBLE);
                holder.textView1.setVisibility(View.INVISIBLE);
                // Clearing the listener drops any listener left over from a previous row that used
                // this view.
                holder.imageView1.setOnClickListener(null);
            }
            holder.buyText1.setVisibility(View.INVISIBLE);
            holder.statusText1.setVisibility(View.INVISIBLE);
        } else if (index1 > dataList.size() - 1) {
            // Past the end of the array, as in the last row when the entry count is not a multiple
            // of three, every view of the tile is hidden.
            holder.imageView1.setVisibility(View.INVISIBLE);
            holder.textView1.setVisibility(View.INVISIBLE);
            holder.buyText1.setVisibility(View.INVISIBLE);
            holder.statusText1.setVisibility(View.INVISIBLE);
        }

        // The second and third tiles repeat the first tile's logic with their own views and
        // indices.
        if (index2 < dataList.size() - 1) {
            holder.imageView2.setVisibility(View.VISIBLE);
            holder.textView2.setVisibility(View.VISIBLE);
            holder.statusText2.setVisibility(View.VISIBLE);
            holder.statusText2.setTag(index2);
            if (dataList.getJSONObject(index2).getString("id").equals(ApplicationAttrs.getInstance().getUserInfo().getNowBookID())) {
                holder.imageView2.setImageResource(R.drawable.fragment_tab_book_red);
                holder.statusText2.setText(R.string.fragmentBookIng);
                holder.statusText2.setTextColor(ContextCompat.getColor(context, R.color.mainColorRed));
                holder.statusText2.setCompoundDrawables(null, null, null, null);
                holder.statusText2.setOnClickListener(null);
            } else {
                holder.imageView2.setImageResource(R.drawable.fragment_tab_book_gray);
                holder.statusText2.setText(R.string.fragmentBookDelete);
                holder.statusText2.setTextColor(ContextCompat.getColor(context, R.color.bookGray));
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.fragment_tab_book_delete);
                drawable.setBounds(0, 0, 30, 30);
                holder.statusText2.setCompoundDrawables(drawable, null, null, null);
                holder.statusText2.setOnClickListener(deleteListener);
            }
            if (dataList.getJSONObject(index2).getIntValue("isBuy") > 0) {
                holder.buyText2.setVisibility(View.VISIBLE);
            } else {
                holder.buyText2.setVisibility(View.INVISIBLE);
            }
            String textName = dataList.getJSONObject(index2).getString("textName");
            SpannableString ss = new SpannableString(
                    textName + "\n" +
                            dataList.getJSONObject(index2).getString("gradeName") + "\n" +
                            dataList.getJSONObject(index2).getString("wordNum") + context.getString(R.string.fragmentBookWord)
            );
            if (textName.length() >= 6)
                ss.setSpan(new RelativeSizeSpan(0.7f), 0, textName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.textView2.setText(ss);
            holder.imageView2.setOnClickListener(itemListener);
        } else if (index2 == dataList.size() - 1) {
            if (type == 1) {
                holder.imageView2.setVisibility(View.VISIBLE);
                holder.textView2.setVisibility(View.INVISIBLE);
                holder.imageView2.setImageResource(R.drawable.fragment_tab_book_add);
                holder.imageView2.setOnClickListener(addListener);
            } else {
                holder.imageView2.setVisibility(View.INVISIBLE);
                holder.textView2.setVisibility(View.INVISIBLE);
                holder.imageView2.setOnClickListener(null);
            }
            holder.buyText2.setVisibility(View.INVISIBLE);
            holder.statusText2.setVisibility(View.INVISIBLE);
        } else if (index2 > dataList.size() - 1) {
            holder.imageView2.setVisibility(View.INVISIBLE);
            holder.textView2.setVisibility(View.INVISIBLE);
            holder.buyText2.setVisibility(View.INVISIBLE);
            holder.statusText2.setVisibility(View.INVISIBLE);
        }

        if (index3 < dataList.size() - 1) {
            holder.imageView3.setVisibility(View.VISIBLE);
            holder.textView3.setVisibility(View.VISIBLE);
            holder.statusText3.setVisibility(View.VISIBLE);
            holder.statusText3.setTag(index3);
            if (dataList.getJSONObject(index3).getString("id").equals(ApplicationAttrs.getInstance().getUserInfo().getNowBookID())) {
                holder.imageView3.setImageResource(R.drawable.fragment_tab_book_red);
                holder.statusText3.setText(R.string.fragmentBookIng);
                holder.statusText3.setTextColor(ContextCompat.getColor(context, R.color.mainColorRed));
                holder.statusText3.setCompoundDrawables(null, null, null, null);
                holder.statusText3.setOnClickListener(null);
            } else {
                holder.imageView3.setImageResource(R.drawable.fragment_tab_book_gray);
                holder.statusText3.setText(R.string.fragmentBookDelete);
                holder.statusText3.setTextColor(ContextCompat.getColor(context, R.color.bookGray));
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.fragment_tab_book_delete);
                drawable.setBounds(0, 0, 30, 30);
                holder.statusText3.setCompoundDrawables(drawable, null, null, null);
                holder.statusText3.setOnClickListener(deleteListener);
            }
            if (dataList.getJSONObject(index3).getIntValue("isBuy") > 0) {
                holder.buyText3.setVisibility(View.VISIBLE);
            } else {
                holder.buyText3.setVisibility(View.INVISIBLE);
            }
            String textName = dataList.getJSONObject(index3).getString("textName");
            SpannableString ss = new SpannableString(
                    textName + "\n" +
                            dataList.getJSONObject(index3).getString("gradeName") + "\n" +
                            dataList.getJSONObject(index3).getString("wordNum") + context.getString(R.string.fragmentBookWord)
            );
            if (textName.length() >= 6)
                ss.setSpan(new RelativeSizeSpan(0.7f), 0, textName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.textView3.setText(ss);
            holder.imageView3.setOnClickListener(itemListener);
        } else if (index3 == dataList.size() - 1) {
            if (type == 1) {
                holder.imageView3.setVisibility(View.VISIBLE);
                holder.textView3.setVisibility(View.INVISIBLE);
                holder.imageView3.setImageResource(R.drawable.fragment_tab_book_add);
                holder.imageView3.setOnClickListener(addListener);
            } else {
                holder.imageView3.setVisibility(View.INVISIBLE);
                holder.textView3.setVisibility(View.INVISIBLE);
                holder.imageView3.setOnClickListener(null);
            }
            holder.buyText3.setVisibility(View.INVISIBLE);
            holder.statusText3.setVisibility(View.INVISIBLE);
        } else if (index3 > dataList.size() - 1) {
            holder.imageView3.setVisibility(View.INVISIBLE);
            holder.textView3.setVisibility(View.INVISIBLE);
            holder.buyText3.setVisibility(View.INVISIBLE);
            holder.statusText3.setVisibility(View.INVISIBLE);
        }
        // The same view is returned whether it was freshly inflated or recycled.
        return view;
    }

    /**
     * Sends the tapped book's id as nowBookID to the edit-user endpoint through MainFileService.
     * The adapter changes nothing locally; the reply reaches myHandler under whatEdit.
     */
    private final View.OnClickListener itemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer index = (Integer) v.getTag();
            Map<String, Object> params = new HashMap<>();
            params.put("nowBookID", dataList.getJSONObject(index).getString("id"));
            new MainFileService().post(context, "/data/user/editUser", null, params, myHandler, whatEdit);
        }
    };

    private final View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens MainBookActivity using this adapter's context.
            context.startActivity(new Intent(context, MainBookActivity.class));
        }
    };

    /**
     * Attached only to the status labels of books other than the current one. It posts the tapped
     * book's id as bookID to the delete endpoint and leaves the reply to myHandler under
     * whatDelete.
     */
    private final View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer index = (Integer) v.getTag();
            Map<String, Object> params = new HashMap<>();
            params.put("bookID", dataList.getJSONObject(index).getString("id"));
            new MainService().post(context, "/data/user/deleteUserBook", params, myHandler, whatDelete);
        }
    };

    /**
     * Holds the views of one row: three tiles, each made of a cover image, a text block, a
     * purchase mark and a status label.
     */
    public final class ViewHolder {
        public ImageView imageView1, imageView2, imageView3;
        public TextView textView1, textView2, textView3;
        public TextView buyText1, buyText2, buyText3;
        public TextView statusText1, statusText2, statusText3;
    }
}
