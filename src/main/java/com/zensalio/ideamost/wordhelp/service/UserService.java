/*
 * Fetches the current user's details from the server and, on a zero state, stores them in the
 * shared application attributes.
 */
package com.zensalio.ideamost.wordhelp.service;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.zensalio.ideamost.wordhelp.model.UserInfo;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;

public class UserService {
	
	private Context context;

	public void getMyself(Context context) {
		try {
			JSONObject json = new MainService().doPost(context, "/wx/getUserInfo", null);
			if(json!=null) {
				// Only state 0 counts as success; any other state leaves the stored user
				// unchanged.
				if(json.getIntValue("state")==0) {
					UserInfo userInfo = json.getObject("userInfo", UserInfo.class);
					ApplicationAttrs.getInstance().setUserInfo(userInfo);
				}
			}
		}catch(Exception e) {
			// Errors are only printed, so callers never learn the refresh failed.
			e.printStackTrace();
		}
	}
}
