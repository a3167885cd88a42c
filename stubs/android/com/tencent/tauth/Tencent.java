package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ sign-in SDK (com.tencent.tauth), which no registry serves: only the members
 * the app calls. login() asks the QQ authorisation screen for a result with an implicit intent
 * (nothing on these machines answers it); onActivityResultData() turns the answer handed back
 * into the listener's callback: RESULT_OK with the answer's JSON text in EXTRA_RESPONSE ->
 * onComplete(JSONObject), RESULT_CANCELED -> onCancel(), anything else -> onError().
 */
public class Tencent {
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    public static final String EXTRA_RESPONSE = "key_response";

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN);
        try {
            activity.startActivityForResult(intent, Constants.REQUEST_LOGIN);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError());
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        String response = data == null ? null : data.getStringExtra(EXTRA_RESPONSE);
        if (resultCode != Activity.RESULT_OK || response == null) {
            listener.onError(new UiError());
            return true;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError());
        }
        return true;
    }
}
