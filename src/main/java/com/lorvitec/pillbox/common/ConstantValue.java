package com.lorvitec.pillbox.common;

/**
 * The cloud server's URLs, all under one base URL. The base comes from the system property
 * "pillbox.server" (default http://127.0.0.1:8080, this machine) when the class is first used;
 * setServerUrl points every URL at another base later.
 */
public class ConstantValue {

	public static String url_login;
	public static String url_logout;
	public static String url_userInfo;
	public static String url_userInfoUpdate;
	public static String url_uploadingAvatar;
	public static String url_upload_bp;
	public static String url_uploadingRecord;
	public static String url_listRecord;
	public static String url_listMedicine;
	public static String url_saveMedicine;
	public static String url_delMedicine;
	public static String url_listByPagePlan;
	public static String url_savePlan;
	public static String url_delPlan;
	public static String url_uploadingProfile;
	/** The token server HttpUtil.HuaLingPostToken posts the sign-in rpToken to. */
	public static String url_postToken;

	static {
		setServerUrl(System.getProperty("pillbox.server", "http://127.0.0.1:8080"));
	}

	public static void setServerUrl(String base) {
		url_login = base + "/api/login";
		url_logout = base + "/api/logout";
		url_userInfo = base + "/api/user/info";
		url_userInfoUpdate = base + "/api/user/update";
		url_uploadingAvatar = base + "/api/user/avatar";
		url_upload_bp = base + "/api/bp/upload";
		url_uploadingRecord = base + "/api/record/upload";
		url_listRecord = base + "/api/record/list";
		url_listMedicine = base + "/api/medicine/list";
		url_saveMedicine = base + "/api/medicine/save";
		url_delMedicine = base + "/api/medicine/del";
		url_listByPagePlan = base + "/api/plan/listByPage";
		url_savePlan = base + "/api/plan/save";
		url_delPlan = base + "/api/plan/del";
		url_uploadingProfile = base + "/api/profile/upload";
		url_postToken = base + "/api/token";
	}
}
