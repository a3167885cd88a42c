/*
 * Edits the nickname. The field starts with the cached user's name, and getSaveParams sends the
 * trimmed text as "name", refusing a blank result.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改昵称
 */
public class MainUserNickActivity extends MainUserEditActivity {
    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is already set by super.onCreate, so the field can be found here.
        editText = findViewById(R.id.editText);

        //当前昵称
        editText.setText(ApplicationAttrs.getInstance().getUserInfo().getName());
        // Puts the cursor at the end of the current name.
        editText.setSelection(editText.getText().length());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_user_nick;
    }

    @Override
    protected int getTitleId() {
        return R.string.activityMainUserNickTitle;
    }

    @Override
    protected Map<String, Object> getSaveParams() {
        // Trimming turns "  abc  " into "abc", and a name of only spaces into "", which is
        // refused.
        String name = editText.getText().toString().trim();
        if (name.equals("")) {
            Toast.makeText(context, R.string.activityLoginProfileNick, Toast.LENGTH_LONG).show();
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        return map;
    }

    @Override
    protected void onDestroy() {
        editText = null;
        super.onDestroy();
    }
}
