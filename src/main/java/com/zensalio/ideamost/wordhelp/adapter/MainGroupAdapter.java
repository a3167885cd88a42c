/*
 * Shows one list row per Group, with its grade, title, text name, minimum count, group price and
 * buy count. The cover image is loaded with Glide from the upload address plus the group's image
 * path, and the request carries the current session id as a Cookie header. When addType is
 * "added", every row shows the state image. Tapping a row opens WebViewActivity on the group's
 * detail page, whose address is built from the group id and the current user's id.
 */
package com.zensalio.ideamost.wordhelp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.activity.WebViewActivity;
import com.zensalio.ideamost.wordhelp.model.Group;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.util.GlideApp;

import java.util.List;

public class MainGroupAdapter extends BaseAdapter {
    private Context context;
    private List<Group> dataList;
    private LayoutInflater inflater;
    /**
     * Compared with "added" on every bind, so it must not be null.
     */
    private String addType;

    public final class ViewHolder {
        public ImageView coverImg;
        public ImageView stateImg;
        public TextView gradeText;
        public TextView nameText;
        public TextView textText;
        public TextView timeText;
        public TextView timeHintText;
        public TextView numText;
        public TextView priceText;
        public TextView buyText;
    }

    public MainGroupAdapter(Context context, List<Group> dataList, String addType) {
        this.context = context;
        this.dataList = dataList;
        this.addType = addType;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Group getItem(int position) {
        return dataList.get(position);
    }

    public List<Group> getDataList() {
        return dataList;
    }

    /**
     * The list is swapped without a refresh; BaseAdapter shows the new data only after
     * notifyDataSetChanged is called.
     */
    public void setDataList(List<Group> dataList) {
        this.dataList = dataList;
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
            // The temporary ListView only supplies layout parameters for inflation; the row is not
            // attached to it.
            convertView = inflater.inflate(R.layout.activity_main_group_adapter, new ListView(context), false);
            holder.coverImg = convertView.findViewById(R.id.coverImg);
            holder.stateImg = convertView.findViewById(R.id.stateImg);
            holder.gradeText = convertView.findViewById(R.id.gradeText);
            holder.nameText = convertView.findViewById(R.id.nameText);
            holder.textText = convertView.findViewById(R.id.textText);
            holder.timeText = convertView.findViewById(R.id.timeText);
            holder.timeHintText = convertView.findViewById(R.id.timeHintText);
            holder.numText = convertView.findViewById(R.id.numText);
            holder.priceText = convertView.findViewById(R.id.priceText);
            holder.buyText = convertView.findViewById(R.id.buyText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.gradeText.setText(dataList.get(position).getGradeName());
        holder.nameText.setText(dataList.get(position).getTitle());
        holder.textText.setText(dataList.get(position).getTextName());
        // timeText is given the Group itself as its tag; no text is set on it in this method.
        holder.timeText.setTag(dataList.get(position));
        // The minimum count and the group price are passed as format arguments to their string
        // resources.
        holder.numText.setText(context.getString(R.string.activityMainGroupAdapterNum, dataList.get(position).getMinNum()));
        holder.priceText.setText(context.getString(R.string.activityMainGroupAdapterPrice, dataList.get(position).getGroupPrice()));
        // Prefixing an empty string hands setText a CharSequence, so a numeric count is not taken
        // as a resource id.
        holder.buyText.setText("" + dataList.get(position).getBuySum());
        String imgUrl = context.getString(R.string.appIpUpload) + dataList.get(position).getImg();
        // The session id is sent as the Cookie header, so the image request carries the same
        // session as the user.
        GlideUrl picUri = new GlideUrl(imgUrl, new LazyHeaders.Builder().addHeader("Cookie", ApplicationAttrs.getInstance().getSessionId()).build());
        GlideApp.with(context)
                .load(picUri)
                .into(holder.coverImg);
        if (addType.equals("added")) {
            holder.stateImg.setVisibility(View.VISIBLE);
        } else {
            holder.stateImg.setVisibility(View.GONE);
        }
        // A new listener is attached on every bind and captures this call's position, so a
        // recycled row opens the group it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title", context.getString(R.string.activityMainGroupDetail));
                intent.putExtra("textName", dataList.get(position).getTextName());
                intent.putExtra("gradeName", dataList.get(position).getGradeName());
                // The detail URL is built from the website base, the group id and the logged-in
                // user's id.
                intent.putExtra("url", context.getString(R.string.appWebsite) + "DanCiBangGroupBuy/appGroupIndex?groupID=" + dataList.get(position).getId() + "&userID=" + ApplicationAttrs.getInstance().getUserInfo().getId());
                context.startActivity(intent);
            }
        });
        return convertView;
    }
}
