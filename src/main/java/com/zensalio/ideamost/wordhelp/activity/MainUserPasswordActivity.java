package com.zensalio.ideamost.wordhelp.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.zensalio.ideamost.wordhelp.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置密码
 * Opened after the SMS check of MainUserVerifyActivity. Both fields must hold the same non-empty
 * password before it is saved.
 */
public class MainUserPasswordActivity extends MainUserEditActivity {
    private EditText passwordEdit, passwordAgainEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate inflates the password layout that the two lookups below depend on.
        super.onCreate(savedInstanceState);
        passwordEdit = findViewById(R.id.passwordEdit);
        passwordAgainEdit = findViewById(R.id.passwordAgainEdit);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_user_password;
    }

    @Override
    protected int getTitleId() {
        return R.string.activityMainUserPasswordVerify;
    }

    @Override
    protected Map<String, Object> getSaveParams() {
        // Not trimmed, so spaces count. "abc " and "abc" differ and are refused as a mismatch.
        String password = passwordEdit.getText().toString();
        // Emptiness is checked first, so two empty fields give the password hint rather than the
        // mismatch toast.
        if (password.equals("")) {
            Toast.makeText(context, R.string.activityLoginPasswordHint, Toast.LENGTH_LONG).show();
            return null;
        }
        if (!password.equals(passwordAgainEdit.getText().toString())) {
            Toast.makeText(context, R.string.activityMainUserPasswordDiffer, Toast.LENGTH_LONG).show();
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        // Only the first field is sent, since the check above proved both are equal.
        map.put("password", password);
        return map;
    }

    @Override
    protected void onDestroy() {
        passwordEdit = null;
        passwordAgainEdit = null;
        super.onDestroy();
    }
}
