/*
 * Runs every server call in the app. A subclass builds an APIRequest, and execute stamps it with
 * device, app-version and session-token query parameters, then queues it on a shared background
 * pool. It parses the JSON reply into the requested BaseData subtype and posts at most one
 * listener callback to the main thread. A reply counts as success only when it parses to a
 * non-null object whose code is 200; a null HTTP result, an exception while reading or parsing, or
 * any other code leads to onAPIRequestFail. The pool and the main-thread handler are static, so
 * every subclass shares them.
 */
package com.melmenex.koreanclass.core.api;

import android.os.Handler;
import android.os.Looper;

import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.Env;
import com.mellatec.common.lib.net.HttpRequest;
import com.mellatec.common.lib.thread.ThreadPool;
import com.mellatec.common.lib.utils.JSONUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.StringUtils;

public class BaseAPI {

    /**
     * 是否使用模拟数据
     */
    public static final boolean IS_MOCK_DATA = false;

    /**
     * Query-parameter names shared by all subclasses; each request method adds PARAM_ACTION to
     * choose the server operation it calls.
     */
    public static final String PARAM_APP_VERSION = "version";
    public static final String PARAM_MAC = "mac";
    public static final String PARAM_DEVICE_ID = "device_id";
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_CHANNEL = "source";
    public static final String PARAM_MQQ_VERSION = "SY_version";
    public static final String PARAM_MQQ_TOKEN = "SY_token";
    public static final String PARAM_OFFSET_ID = "offsetid";

    /**
     * Both methods are invoked on the main thread. On failure, resultData is the parsed reply when
     * one exists; otherwise it is a fresh instance carrying the message, or null if that type
     * could not be instantiated.
     */
    public interface APIRequestListener<Data> {
        public void onAPIRequestSuccess(Data data);

        public void onAPIRequestFail(Data resultData, String errorMessage);
    }

    /**
     * Shared by every subclass so the blocking HTTP calls run off the UI thread.
     */
    protected static ThreadPool mAPIRequestPool = new ThreadPool("api_request_pool");
    /**
     * Bound to the main looper, so every listener callback posted through it runs on the UI
     * thread.
     */
    protected static Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Adds the common parameters synchronously on the caller's thread before queuing, so they are
     * in place before the pool thread sends the request. resultDataType needs a no-arg constructor
     * reachable by newInstance for the fallback objects built on failure.
     */
    protected static <D extends BaseData> void execute(final APIRequest apiRequest,
                                                       final Class<D> resultDataType,
                                                       final APIRequestListener<D> listener) {
        // Both the mac and device_id parameters carry Env.DEVICE_ID.
        apiRequest.addQueryParam(PARAM_MAC, Env.DEVICE_ID)
                .addQueryParam(PARAM_DEVICE_ID, Env.DEVICE_ID)
                .addQueryParam(PARAM_MQQ_VERSION, Env.APP_VERSION);


        // When nobody is logged in, a fixed literal token is sent, so the token parameter is
        // present on every request either way.
        if (!AccountManager.instance().isLogin()) {
            apiRequest.addQueryParam(PARAM_MQQ_TOKEN, "123");
        } else {
            apiRequest.addQueryParam(PARAM_MQQ_TOKEN, AccountManager.instance().getUserInfo().getToken());
        }
        mAPIRequestPool.addTask(new Runnable() {
            @Override
            public void run() {
                // Blocks on the pool thread. A null result is handled before the try block, so the
                // finally block below never runs for it.
                HttpRequest.HttpRequestResult result = apiRequest.request();
                if (result == null) {
                    if (listener != null) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Stays null if reflection fails; the listener is still called
                                // with the failure message.
                                D instance = null;
                                try {
                                    instance = resultDataType.newInstance();
                                    instance.setMessage("连接网络失败");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                listener.onAPIRequestFail(instance, "连接网络失败");
                            }
                        });
                    }
                    return;
                }
                try {
                    // Reads the whole body into one string before parsing; the stream is closed in
                    // the finally block whether or not parsing succeeds.
                    String jsonString = StringUtils.stringFromInputStream(result.getContentInputStream());
                    LogUtils.i("API", jsonString);
                    System.out.println("BaseAPI===Json返回:" + jsonString);
                    // The parse may yield null, which the callback treats as a failure with a
                    // fallback object.
                    final D data = JSONUtils.fromJsonString(jsonString, resultDataType);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                // Only code 200 counts as success; for example, a parsed reply
                                // with code 500 goes to the failure branch and its own object is
                                // passed on.
                                if (data != null && data.getCode() == 200) {
                                    System.out.println("BaseAPI===回调正确");
                                    listener.onAPIRequestSuccess(data);
                                } else {
                                    System.out.println("BaseAPI===回调失败");
                                    // A reply flagged as logged in elsewhere logs the local
                                    // account out before the failure callback runs, so the
                                    // listener already sees the logged-out state.
                                    if (data!=null&&data.isLoginAtSomewhereElse()) {
                                        AccountManager.instance().logout();
                                    }
                                    // The server's own object is kept so the listener can read its
                                    // code and message; only a null parse gets a fallback
                                    // instance.
                                    D instance = data;
                                    if (instance == null) {
                                        try {
                                            instance = resultDataType.newInstance();
                                            instance.setMessage("请求数据失败");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    listener.onAPIRequestFail(instance, "请求数据失败");
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catches errors from reading the stream or parsing the JSON, and turns them
                    // into a failure callback with a fresh instance.
                    e.printStackTrace();
                    if (listener != null) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                D instance = null;
                                try {
                                    instance = resultDataType.newInstance();
                                    instance.setMessage("请求数据失败");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                listener.onAPIRequestFail(instance, "请求数据失败");
                            }
                        });
                    }
                } finally {
                    try {
                        // Closes both the content stream and the result; any error here is only
                        // printed, so cleanup never reaches the listener.
                        result.getContentInputStream().close();
                        result.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
