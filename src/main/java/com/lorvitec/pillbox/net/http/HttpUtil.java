package com.lorvitec.pillbox.net.http;

import android.util.Base64;

import com.lorvitec.pillbox.common.ConstantValue;
import com.bribevex.pillbox.lib.util.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests to the cloud server. Headers set with setHeader go with every later request. Each
 * request leaves the HTTP status in statusCode (0 when no answer came) and the session token in
 * nztoken: the "nztoken" header of the answer, else the one sent if the request succeeded.
 * Blocking: call it off the UI thread.
 */
public class HttpUtil {

	private static final String TAG = "HttpUtil";
	private static final int TIMEOUT = 15000;

	public int statusCode;
	public String nztoken;
	private Map<String, String> mHeaders = new HashMap<String, String>();

	/**
	 * The value of an Authorization header for user and password (HTTP Basic).
	 */
	public String getAuthorization(String user, String password) {
		String pair = user + ":" + password;
		try {
			return "Basic " + Base64.encodeToString(pair.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A header for every later request; a null value drops it.
	 */
	public void setHeader(String name, String value) {
		if (value == null) {
			mHeaders.remove(name);
		} else {
			mHeaders.put(name, value);
		}
	}

	public String sendPost(String url) {
		return send("POST", url, null, null);
	}

	public String sendPost(String url, String json) {
		return send("POST", url, "application/json;charset=UTF-8", toBytes(json));
	}

	public String sendGet(String url) {
		return send("GET", url, null, null);
	}

	/**
	 * Uploads the file as the multipart form field "file".
	 */
	public String sendPostAvatar(String url, File file) {
		if (file == null) {
			return null;
		}
		String boundary = "----pillbox" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			body.write(toBytes("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n"));
			InputStream in = new FileInputStream(file);
			copy(in, body);
			in.close();
			body.write(toBytes("\r\n--" + boundary + "--\r\n"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return send("POST", url, "multipart/form-data; boundary=" + boundary,
				body.toByteArray());
	}

	/**
	 * Posts the sign-in rpToken to the token server; its answer names the user.
	 */
	public String HuaLingPostToken(String rpToken) {
		JSONObject json = new JSONObject();
		try {
			json.put("rpToken", rpToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendPost(ConstantValue.url_postToken, json.toString());
	}

	private String send(String method, String url, String contentType, byte[] body) {
		statusCode = 0;
		nztoken = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(escape(url)).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			for (Map.Entry<String, String> header : mHeaders.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			if (contentType != null) {
				conn.setRequestProperty("Content-Type", contentType);
			}
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			} else if ("POST".equals(method)) {
				conn.setDoOutput(true);
				conn.getOutputStream().close();
			}
			statusCode = conn.getResponseCode();
			nztoken = conn.getHeaderField("nztoken");
			if (nztoken == null && statusCode / 100 == 2) {
				nztoken = mHeaders.get("nztoken");
			}
			InputStream in = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			if (in != null) {
				copy(in, result);
				in.close();
			}
			return result.toString("UTF-8");
		} catch (IOException e) {
			MyLog.e(TAG, method + " " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The URL as Android's HttpURLConnection sends it: a space, a control character or a character
	 * outside ASCII as its UTF-8 bytes, each %XX.
	 */
	private static String escape(String url) {
		StringBuilder escaped = new StringBuilder();
		for (byte b : toBytes(url)) {
			if (b <= ' ' || b == 0x7f) {
				escaped.append(String.format("%%%02X", b & 0xff));
			} else {
				escaped.append((char) b);
			}
		}
		return escaped.toString();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	private static byte[] toBytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (IOException e) {
			return new byte[0];
		}
	}
}
