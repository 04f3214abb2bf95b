/*
 * Sends a local file as a multipart POST and reports the parsed reply to a listener. Each method
 * builds the URL on the calling thread with version and device query values, then queues the
 * network work on mAPIRequestPool. The worker posts the file under the field Filedata, reads the
 * body into a string and parses it as UploadResult. Every outcome reaches the listener through
 * mMainHandler.post. The two methods differ only in the target URL and the log tag.
 */
package com.melmenex.koreanclass.core.api;

import com.melmenex.koreanclass.core.data.UploadResult;
import com.mellatec.common.Env;
import com.mellatec.common.lib.net.HttpRequest;
import com.mellatec.common.lib.utils.JSONUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.StringUtils;
import com.mellatec.common.lib.utils.UrlUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public class UploadAPI extends BaseAPI {
	static final String TAG = UploadAPI.class.getSimpleName();
	private static final String KEY_UPLOAD_FILE = "Filedata";

	public static void upload(final String filePath, final APIRequestListener<UploadResult> listener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("version", Env.APP_VERSION);
		// Both mac and device_id carry the same device id value.
		params.put("mac", Env.DEVICE_ID);
		params.put("device_id", Env.DEVICE_ID);
		final String url = UrlUtils.buildUrl(URLList.UPLOAD_URL, params);
		System.out.println("url=================================:" + url + "filePath===" + filePath);
		mAPIRequestPool.addTask(new Runnable() {
			@Override
			public void run() {
				MultipartEntity entity = new MultipartEntity();
				entity.addPart(KEY_UPLOAD_FILE, new FileBody(new File(filePath)));
				HttpRequest.HttpRequestResult result = HttpRequest.doPostRequest(url, null, entity);

				// A null result means no response was obtained and is reported as connect error.
				// Otherwise the body is read inside try, so any read or parse exception becomes a
				// failure with null data.
				if (result != null) {
					try {
						InputStream is = result.getContentInputStream();

						String response = StringUtils.stringFromInputStream(is);
						LogUtils.i(TAG, "上传头像返回:" + response);
						final UploadResult data = JSONUtils.fromJsonString(response, UploadResult.class);

						// The parsed reply is final so that the posted runnable can read it when
						// it runs.
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									// Only a non-null reply with code 200 counts as success. For
									// example, a reply with code 500 reaches onAPIRequestFail with
									// that reply and the text illegal data, and a null parse
									// result reaches it with null data.
									if (data != null && 200 == data.getCode()) {
										listener.onAPIRequestSuccess(data);
									} else {
										listener.onAPIRequestFail(data, "illegal data");
									}
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						if (listener != null) {
							mMainHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onAPIRequestFail(null, "illegal data");
								}
							});
						}
					} finally {
						// The stream is closed whether parsing succeeded or not; a failure to
						// close is only printed.
						try {
							result.getContentInputStream().close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					if (listener != null) {
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onAPIRequestFail(null, "connect error");
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Same flow as upload, but posts to UPLOAD_VOICE_URL and logs the reply under the tag API.
	 */
	public static void uploadVoice(final String filePath, final APIRequestListener<UploadResult> listener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("version", Env.APP_VERSION);
		params.put("mac", Env.DEVICE_ID);
		params.put("device_id", Env.DEVICE_ID);
		final String url = UrlUtils.buildUrl(URLList.UPLOAD_VOICE_URL, params);
		mAPIRequestPool.addTask(new Runnable() {
			@Override
			public void run() {
				MultipartEntity entity = new MultipartEntity();
				entity.addPart(KEY_UPLOAD_FILE, new FileBody(new File(filePath)));
				HttpRequest.HttpRequestResult result = HttpRequest.doPostRequest(url, null, entity);

				if (result != null) {
					try {
						InputStream is = result.getContentInputStream();

						String response = StringUtils.stringFromInputStream(is);
						LogUtils.i("API", response);
						final UploadResult data = JSONUtils.fromJsonString(response, UploadResult.class);

						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									if (data != null && 200 == data.getCode()) {
										listener.onAPIRequestSuccess(data);
									} else {
										listener.onAPIRequestFail(data, "illegal data");
									}
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						if (listener != null) {
							mMainHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onAPIRequestFail(null, "illegal data");
								}
							});
						}
					} finally {
						try {
							result.getContentInputStream().close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					if (listener != null) {
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onAPIRequestFail(null, "connect error");
							}
						});
					}
				}
			}
		});
	}
}
