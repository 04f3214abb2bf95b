/*
 * Sends user-related requests to a chat server on background threads and reports the results
 * through a DataCallback. Each public method wraps its arguments in a Runnable task and submits it
 * to a pool of four threads. Each task puts its arguments in a form-parameter map with a "method"
 * key and posts it to AppSettings.baseUrl + "/user" through postRequest. It then reads the JSON
 * "status" and calls the callback. The tasks call the callback field directly, so setCallback has
 * to run before any request is submitted.
 */
package com.taldelor.service;

import com.taldelor.set.AppSettings;
import com.taldelor.set.Globals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserService {
	/**
	 * Static, so it is shared by every instance; each constructor call replaces it.
	 */
	public static ChatSdk sdk;
	
	/**
	 * Tag each task passes to postRequest: CreateToken for token requests, RootOperation for the
	 * user-info tasks.
	 */
	public static enum RequestType2 {
		/**
		 * create user
		 */
		RegisteUser,
		RootOperation,
		/**
		 * get users' permission
		 */
		GetUsersPermission, 
		/**
		 * get room's permission
		 */
		GetRoomPermission,		
		CreateToken;		
	}
	
	/**
	 * Up to four requests run at once; later submissions wait in the pool's queue.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(4);
	/**
	 * Written by setCallback on the caller's thread and read by the tasks on pool threads.
	 */
	private DataCallback callback;

	class CreateTokenTask implements Runnable {
		private String appKey;
		private String roomId;
		private String packageName;
		private String platform;
		
		public CreateTokenTask(String appKey, String roomId, String packageName, String platform) {
			this.appKey = appKey;
			this.packageName = packageName;
			this.roomId = roomId;
			this.platform = platform;
		}
		
		@Override
		public void run() {
			Map<String,String> params = new HashMap<String,String>();
			params.put("method", "createToken");
            params.put("appKey", appKey);
            params.put("roomId", roomId);
            params.put("packageName", packageName);
            params.put("platform", platform);
            String retData = postRequest(AppSettings.baseUrl + "/user", params, RequestType2.CreateToken, packageName);
    		// A null reply means the URL, connection or read failed; the error is reported with a
    		// null detail.
    		if (retData == null) 
    			callback.onError(CallbackCode.ErrorCode.ALSDKErrorMsgCreateToken, null);
    		else {
    			try {
    				JSONObject jsonObject = new JSONObject(retData);
		            String status = jsonObject.getString("status");
		            // The server sends status as text, so it is parsed; for example "404" leads to
		            // onError with 404.
		            int iStatus = Integer.parseInt(status);
		            if (iStatus==200) {
			            JSONObject token = jsonObject.getJSONObject("token");
			            // On status 200 the callback gets the token object as JSON text, not as a
			            // JSONObject.
			            callback.onMessage(CallbackCode.MessageCode.ALSDKMsgCreateToken, token.toString());	
		            } else {
		            	callback.onError(CallbackCode.ErrorCode.ALSDKErrorMsgCreateToken, iStatus);	
		            }
    			} catch (JSONException e) {
		    		// A malformed reply is reported with the ConnectionTrust code and 500, not the
		    		// CreateToken code.
		    		callback.onError(CallbackCode.ErrorCode.ALSDKErrorMsgConnectionTrust, 500);
		    	}
    		}
		}
	}
	
	class ModifyUserInfoTask implements Runnable {
		String appKey;
		String userGameName;
		String packageName;
		String platform;
		String nickname;
		
		public ModifyUserInfoTask(String appKey, String userGameName, String packageName, String platform, String nickname) {
			this.appKey = appKey;
    		this.userGameName = userGameName;
    		this.packageName = packageName;
    		this.platform = platform;
    		this.nickname = nickname;
		}
		
		@Override
        public final void run() {
    		Map<String, String> params = new HashMap<String, String>();  
            params.put("method", "modifyUserInfo");  
            params.put("appKey", appKey);
            params.put("userGameName", userGameName);
            params.put("platform", platform);
            params.put("packageName", packageName);
            params.put("nickname", nickname);
            
            String retData = postRequest(AppSettings.baseUrl + "/user", params, RequestType2.RootOperation, packageName);
    		if (retData != null) {
		    	try {
		            JSONObject jsonObject = new JSONObject(retData); 
		            String status = jsonObject.getString("status");
		            int iStatus = Integer.parseInt(status);
		            // Success sends no message; only a non-200 status, bad JSON or no reply
		            // reaches the callback.
		            if (iStatus!=200) {
		            	callback.onError(CallbackCode.ErrorCode.ALSDKErrorMsgConnectionTrust, iStatus);				        	
		            }
		    	} catch (JSONException e) {
		    		callback.onError(CallbackCode.ErrorCode.ALSDKErrorMsgConnectionTrust, 500);
		    	}
            } else {
            	callback.onError(CallbackCode.ErrorCode.ALSDKErrorMsgConnectionTrust, null);
            }
		}
	}
	
	class GetUserInfoTask implements Runnable {
		String appKey;
		String userGameName;
		String packageName;
		String platform;
		JSONArray userInfo;
		
		public GetUserInfoTask(String appKey, String userGameName, String packageName, String platform, JSONArray userInfo) {
			this.appKey = appKey;
    		this.userGameName = userGameName;
    		this.packageName = packageName;
    		this.platform = platform;
    		this.userInfo = userInfo;
		}
		
		@Override
        public final void run() {
    		Map<String, String> params = new HashMap<String, String>();  
            params.put("method", "getUserInfo");  
            params.put("appKey", appKey);
            params.put("userGameName", userGameName);
            params.put("platform", platform);
            params.put("packageName", packageName);
            // The names go to the server as one JSON array string, e.g. ["a","b"].
            params.put("userList", userInfo.toString());
            
            String retData = postRequest(AppSettings.baseUrl + "/user", params, RequestType2.RootOperation, packageName);
            if (retData != null) {
            	Globals.logDebug(this, "get userinfo: " + retData);
		    	// Maps each returned userGameName to its nickname; if a name repeats, the later
		    	// entry wins.
		    	Map<String, String> memberInfo = new HashMap<String, String>();  
		    	// No initial value is needed, because every path that skips the parse leaves
		    	// through the catch's return before the check below.
		    	int iStatus;
		    	try {
		            JSONObject jsonObject = new JSONObject(retData); 
		            String status = jsonObject.getString("status");
		            String userData = jsonObject.getString("userinfoList");
		            iStatus = Integer.parseInt(status);
		            if (iStatus==200) {
		            	JSONArray userinfoList = new JSONArray(userData);
		            	// An empty list ends the task without calling the callback at all.
		            	if (userinfoList.length()<1)
		            		return;
		            	for (int i=0; i<userinfoList.length(); ++i) {
		            		JSONObject userPermisson = userinfoList.getJSONObject(i);
							String userGameName = userPermisson.getString("userGameName");
		            		String nickname = userPermisson.getString("nickname");
	                    	memberInfo.put(userGameName, nickname);		            		
		            	}
		            }
		    	} catch (JSONException e) {
		    		callback.onError(CallbackCode.ErrorCode.ALSDKErrorMsgConnectionTrust, 500);
		    		return;
		    	}
            	// A 200 reply sends the filled map; any other status is passed as the error
            	// detail.
            	if (iStatus==200)
            		callback.onMessage(CallbackCode.MessageCode.ALSDKMsgChannelGetMembersInfo, memberInfo);
            	else
            		callback.onError(CallbackCode.ErrorCode.ALSDKErrorMsgConnectionTrust, iStatus);
            } else {
            	callback.onError(CallbackCode.ErrorCode.ALSDKErrorMsgConnectionTrust, null);
            }
		}
	}
	
	public UserService(ChatSdk sdk) {
		this.sdk = sdk;
	}
	
	public void createToken(String appKey, String roomId, String packageName, String platform) {
		executor.submit(new CreateTokenTask(appKey, roomId, packageName, platform));
	}
	
	public void modifyUserInfo(String appKey, String userGameName, String packageName, String platform, String nickname) {
		executor.submit(new ModifyUserInfoTask(appKey, userGameName, packageName, platform, nickname));
	}
	
	public void getUserInfo(String appKey, String userGameName, String packageName, String platform, List<String> userInfo) {
		// The list is turned into a JSONArray on the caller's thread before the task is queued.
		JSONArray users = new JSONArray(userInfo);   
		executor.submit(new GetUserInfoTask(appKey, userGameName, packageName, platform, users));
	}
	
	public void setCallback(DataCallback dataCallback) {
		this.callback = dataCallback;
	}
	
	private static String encodeParam(String value) {
		try {
			// String.valueOf turns a null value into the text "null" before encoding; "a b&c"
			// becomes "a+b%26c".
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * post请求
	 * 
	 * @param url URL地址
	 * @param params 请求的参数
	 * @param requestType operation
	 * @param packageName 请求头中的包名
	 * @return 请求的结果
	 */
	public String postRequest(String url, Map<String, String> params, RequestType2 requestType, String packageName) {
		// Starts as null so the finally block disconnects only if a connection was opened.
		HttpURLConnection con = null;
	    /** 创建StringBuffer对象用来操作字符串 */
	    StringBuffer sb = new StringBuffer();

	    /** 判断请求参数是否为空 */
	    if (params != null) {
	    	/** 遍历参数 */
	    	for (Map.Entry<String, String> entry : params.entrySet()) {
	    		// Pairs follow HashMap iteration order, not the order they were put in, and each
	    		// pair is followed by "&".
	    		sb.append(encodeParam(entry.getKey())).append("=")
	    		.append(encodeParam(entry.getValue())).append("&");
	    	}
	    	sb.substring(0, sb.length() - 1);
	    } 

		try {
		    URL u = null;
		    try {
		      u = new URL(url);
		    } catch (Exception ex) {
		      ex.printStackTrace();
		      // A bad URL gives the same null result as a network failure, so callers cannot tell
		      // them apart.
		      return null;
		    }
		    /** 创建HttpURLConnection对象 */
		    con = (HttpURLConnection) u.openConnection();
	
		    /** 设置请求方式 */
		    con.setRequestMethod("POST");
		    /** 设置是否向httpUrlConnection输出 */
		    con.setDoOutput(true);
		    /** 设置是否从httpUrlConnection读入 */
		    con.setDoInput(true);
		    /** Post请求不能使用缓存 */
		    con.setUseCaches(false);
		    // The body is form-encoded; Version, Platform and PackageName travel as custom
		    // headers.
		    con.setRequestProperty("Content-Type", 
		    		"application/x-www-form-urlencoded");
		    con.setRequestProperty("Version", "1.2");
		    con.setRequestProperty("Platform", "Android");
		    con.setRequestProperty("PackageName", packageName);
	
		    /** 得到请求的输出流对象 */
		    OutputStreamWriter wr = new OutputStreamWriter(con
		        .getOutputStream(), "UTF-8");
		    // The writer is flushed and closed before the response is read, which ends the request
		    // body.
		    wr.write(sb.toString());
		    /** 把数据写入到OutputStreamWriter */
		    wr.flush();
		    /** 关闭OutputStreamWriter */
		    wr.close();
	
		    // HttpURLConnection throws here for HTTP error codes such as 404 or 500, so those
		    // replies also end as null rather than as a JSON status.
		    InputStream inStream = con.getInputStream();
		    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		    // Reads in 1024-byte chunks into memory, so the whole response is held before it is
		    // decoded as UTF-8.
		    byte[] buffer = new byte[1024];
		    int len = 0;
		    /**循环读入信息*/
		    while ((len = inStream.read(buffer)) != -1) {
		      outStream.write(buffer, 0, len);
		    }
		    
		    /** 返回指定的字符串 */
		    return new String(outStream.toByteArray(), "utf-8");
		} catch (Exception ex) {
		    ex.printStackTrace();
		    // Any I/O or connection error is printed and turned into null for the task to report.
		    return null;
	    } finally {
	  	  // Runs on every path once a connection exists, including early returns and exceptions.
	  	  if (con != null)
	  		con.disconnect();
	    }
    }
}
