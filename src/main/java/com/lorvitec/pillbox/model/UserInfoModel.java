package com.lorvitec.pillbox.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's profile as the server's user info sends it, under the keys the profile update
 * writes (pname, idcard, nickname, sex, birthday, homephone, email, height, weight). The keys
 * may sit at the top level or in a "data" object.
 */
public class UserInfoModel {

	private String mUserName = "";
	private String mUserID = "";
	private String mNickname = "";
	private int mSex;
	private String mBirthday = "";
	private String mHomephone = "";
	private String mEmail = "";
	private String mHeight = "";
	private String mWeight = "";

	/**
	 * Takes the fields from the user info JSON; text that is not JSON leaves them as they are.
	 */
	public void setDate(String json) {
		if (json == null) {
			return;
		}
		try {
			JSONObject obj = new JSONObject(json);
			if (obj.optJSONObject("data") != null) {
				obj = obj.getJSONObject("data");
			}
			mUserName = obj.optString("pname");
			mUserID = obj.optString("idcard");
			mNickname = obj.optString("nickname");
			mSex = obj.optInt("sex");
			mBirthday = obj.optString("birthday");
			mHomephone = obj.optString("homephone");
			mEmail = obj.optString("email");
			mHeight = obj.optString("height");
			mWeight = obj.optString("weight");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getUserName() {
		return mUserName;
	}

	public String getUserID() {
		return mUserID;
	}

	public String getNickname() {
		return mNickname;
	}

	public int getSex() {
		return mSex;
	}

	public String getBirthday() {
		return mBirthday;
	}

	public String getHomephone() {
		return mHomephone;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getHeight() {
		return mHeight;
	}

	public String getWeight() {
		return mWeight;
	}
}
