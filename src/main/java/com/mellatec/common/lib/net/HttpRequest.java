/*
 * Sends HTTP GET and POST requests through one shared, lazily built Apache HttpClient backed by a
 * thread-safe pooled connection manager, and wraps each response in an HttpRequestResult. The
 * public doGetRequest, doPostRequest, doPostStreamRequest and doPostFileRequest overloads build a
 * URL or request entity and then funnel into two execute paths. Each path adds headers with
 * addRequestHeader, turns the response into a result with createResultFromHttpResponse, and then
 * closes pooled connections idle longer than IDEL_TIMEOUT. Exceptions are caught and printed, and
 * the caller gets null instead. Statuses outside 200–399 also call, by reflection, a hook class
 * found under the application's package name.
 */
package com.mellatec.common.lib.net;

import android.util.Log;

import com.mellatec.common.lib.stream.OriginalByteArrayOutputStream;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.JSONUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.UrlUtils;
import com.mellatec.common.lib.utils.ZIPUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * http请求类；即访问网络的类
 */
public class HttpRequest {
    /**
     * 请求方法 get或post
     */
    public enum RequestMode {
        REQUEST_MODE_GET,
        REQUEST_MODE_POST
    }
    
    /**
     * Header names offered to callers for their header maps; within this class only
     * Accept-Encoding and Content-Encoding are used.
     */
    public static final String HEADER_RANGE = "Range";
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
    /**
     * Compared case-insensitively with the response's Content-Encoding value to decide whether the
     * body stream is unzipped.
     */
    public static final String CONTENT_ENCODING_GZIP = "gzip";
    public static final String CONTENT_ENCODING_DEFLATE = "deflate";

    //请求内容长度大于这个值时，对请求内容进行gzip压缩
    private static final int GZIP_BOUND_SIZE = 500;
    /**
     * Used only by the log call in the form-parameter POST overload.
     */
    private static final String TAG = HttpRequest.class.getSimpleName();
    //连接池中最大的连接数
    private static final int MAX_TOTAL_CONNECTIONS = 800;
    //连接池中每个路由的最大连接数
    private static final int MAX_ROUTE_CONNECTIONS = 400;
    //连接超时
    private static final int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 1 * 60 * 1000;
    //定义响应超时
    private static final int DEFAULT_SO_TIMEOUT_MILLIS = 1 * 60 * 1000;
    //从连接池取出连接的超时
    private static final int DEFAULT_TIMEOUT_MILLIS = 1 * 60 * 1000;
    //闲置超时
    private static final int IDEL_TIMEOUT = 50 * 1000;
    //http，端口号
    private static final int HTTP_PORT = 80;
    //https，端口号
    private static final int HTTPS_PORT = 443;
    /**
     * Installed through the client params, so it is the User-Agent of every request sent by the
     * shared client.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.3.6; en-us; "
            + "Nexus S Build/GRK39F) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
    /**
     * Built once by getHttpClient and then shared by all requests from all threads.
     */
    private static HttpClient mHttpClient = null;
    //连接管理器
    private static ThreadSafeClientConnManager mConnectionManager;
    
    /**
     * Double-checked locking on HttpClient.class, so callers that arrive together on first use
     * still create only one client.
     */
    private static HttpClient getHttpClient() {
        if (null == mHttpClient) {
            synchronized (HttpClient.class) {
                if (null == mHttpClient) {
                    mHttpClient = newHttpClient();
                }
            }
        }
        
        return mHttpClient;
    }
    
    /**
     * Collects pool limits, protocol settings, timeouts and schemes into one params object, which
     * both the connection manager and the client use.
     */
    private static HttpClient newHttpClient() {
        BasicHttpParams params = new BasicHttpParams();
        
        // 设置连接池中的最大的连接数
        ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
        
        // 设置每个路由的最大连接数
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(MAX_ROUTE_CONNECTIONS);
        
        // With these values a single host can hold up to 400 of the pool's 800 connections.
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        // Requests that carry a body send Expect: 100-continue and wait for the server's interim
        // reply before sending the body.
        HttpProtocolParams.setUseExpectContinue(params, true);
        
        HttpProtocolParams.setUserAgent(params, USER_AGENT);

        //从连接池中取出连接的超时时间
        ConnManagerParams.setTimeout(params, DEFAULT_TIMEOUT_MILLIS);
        //设定连接超时
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT_MILLIS);
        //设定读取数据超时
        HttpConnectionParams.setSoTimeout(params, DEFAULT_SO_TIMEOUT_MILLIS);

        // 设置HttpClient支持HTTP和HTTPS两种模式
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Plain sockets for http URLs and the default SSL factory for https URLs; URLs without an
        // explicit port use 80 or 443.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), HTTP_PORT));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), HTTPS_PORT));
        
        //连接管理器只创建一次，以便复用连接
        if (null == mConnectionManager) {
        	//创建线程安全的连接管理器
            mConnectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        }
        //创建HttpClient
        return new DefaultHttpClient(mConnectionManager, params);
    }
    
    /**
     * do a GET request
     * 
     * @param baseUrl
     *            不带参数的URL
     * @param header
     *            请求头
     * @param params
     *            URL参数
     * @return 响应结果，失败时为null
     */
    public static HttpRequestResult doGetRequest(String baseUrl, HashMap<String, Object> header,
            HashMap<String, Object> params) {
        
        // 按照get请求的方式构造地址，需要将参数编码到地址中
        String url = UrlUtils.buildUrl(baseUrl, params);
        // The logged URL already contains the encoded query parameters.
        LogUtils.i("HttpRequest", url);
        
        HttpRequestResult result = null;
        try {
            HttpGet httpRequest = new HttpGet(url);
            result = doGetRequest(httpRequest, header, params);
        } catch (Exception e) {
            e.printStackTrace();
        } 
        return result;
    }
    
    /**
     * do get一个请求的方法
     * @param header
     *            请求头
     * @param params
     *            参数列表
     * @return 响应结果，失败时为null
     */
    public static HttpRequestResult doGetRequest(HttpGet httpRequest, HashMap<String, Object> header,
            HashMap<String, Object> params) {
        //请求顺序：httpClient构建httpPost/httpGet/... 设置请求参数，发送请求获取相应，
        HttpRequestResult result = null;
        try {
            addRequestHeader(httpRequest, header);
            // The shared client is created here on first use, which also sets mConnectionManager,
            // so closeIdleConnections below finds it set.
            HttpResponse response = getHttpClient().execute(httpRequest);
            result = createResultFromHttpResponse(response, httpRequest);
           
            // Only idle pooled connections are closed; this response's body stream stays open for
            // the caller to read.
            closeIdleConnections();
        } catch (Exception e) {
            e.printStackTrace();
        } 
        return result;
    }
    
    /**
     * 释放不必要的连接
     */
    private static void closeIdleConnections() {
        // Connections unused for more than 50 000 ms are closed. Depends on getHttpClient having
        // run first to create the manager.
        mConnectionManager.closeIdleConnections(IDEL_TIMEOUT, TimeUnit.MILLISECONDS);
    }
    
    /**
     * do post请求
     * 
     * @param baseUrl
     *            请求的URL
     * @param header
     *            http header
     * @param httpEntity
     *            请求数据
     * @return 响应结果，失败时为null
     */
    public static HttpRequestResult doPostRequest(String baseUrl, HashMap<String, Object> header,
            HttpEntity httpEntity) {
        
        HttpRequestResult result = null;
        try {
            // 用url和请求方法构造一个HttpRequest
            HttpPost httpRequest = new HttpPost(baseUrl);
            // 设置数据
            httpRequest.setEntity(httpEntity);
            // 设置请求头
            addRequestHeader(httpRequest, header);
            // The entity is attached before the headers are added, so a Content-Encoding that
            // createPostEntity put into the map is sent with the body.
            HttpResponse response = getHttpClient().execute(httpRequest);
            result = createResultFromHttpResponse(response, httpRequest);
            
            closeIdleConnections();
        } catch (Exception e) {
            e.printStackTrace();
        }
      return result;
    }
    
    /**
     * do post请求，参数内容为普通参数，如包含array，则会被转换成json格式
     * @param baseUrl 请求地址
     * @param header 请求头
     * @param params 请求参数
     * @return 响应结果，失败时为null
     */
    public static HttpRequestResult doPostRequest(String baseUrl, HashMap<String, Object> header,
            HashMap<String, Object> params) {
        // A null params map fails here, outside the try block, so it raises NullPointerException
        // to the caller instead of returning null.
        Log.i(TAG, "地址:" + baseUrl + "参数:" + params.toString());
      
        HttpRequestResult result = null;
        try {
        	//参数值的拼接，将请求数据转换为HttpEntity。
            //doPostRequest将HttpEntity请求发送给HttpServer。
            HttpEntity httpEntity = createPostEntity(params);
            // Sent as application/x-www-form-urlencoded through the entity POST overload.
            result = doPostRequest(baseUrl, header, httpEntity);
            
        } catch (Exception e) {
            e.printStackTrace();
        } 
      return result;
    }
    
    /**
     * do post请求，以字符串作为请求内容，内容较长时进行gzip压缩
     * @param baseUrl
     * @param header
     * @param entity
     * @return 响应结果，失败时为null
     */
    public static HttpRequestResult doPostRequest(String baseUrl, HashMap<String, Object> header,
            String entity) {
        
        HttpRequestResult result = null;
        try {
            // 压缩时需要向请求头写入Content-Encoding
            if (null == header) {
                // Needed because createPostEntity may write Content-Encoding into the map; a map
                // supplied by the caller is changed in place and keeps that entry afterwards.
                header = new HashMap<String, Object>();
            }
            HttpEntity httpEntity = createPostEntity(entity, header);
            result = doPostRequest(baseUrl, header, httpEntity);
            
        } catch (Exception e) {
            e.printStackTrace();
        } 
      return result;
    }
    
    /**
     * 上传文件到服务器
     * @param url URL
     * @param inputStream 文件输入流
     * @return 响应，失败时为null
     */
    public static HttpRequestResult doPostStreamRequest(String url, InputStream inputStream) {
        HttpRequestResult result = null;
        try {
            // The value from available() is used as the entity length, so the stream must report
            // its full remaining size at this point.
            HttpEntity entity = new InputStreamEntity(inputStream, inputStream.available());
            // A null header map means the only added header is Accept-Encoding: gzip.
            result = doPostRequest(url, null, entity);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs after the response has been built or the call has failed, so the stream is
                // closed in both cases.
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * 上传文件到服务器
     * @param url url
     * @param filePath 文件路径
     * @return 响应，失败时为null
     */
    public static HttpRequestResult doPostFileRequest(String url, String filePath) {
        HttpRequestResult result = null;
        try {
            // If the file cannot be opened, the exception is caught and null is returned; once
            // opened, doPostStreamRequest closes it.
            InputStream is = new FileInputStream(filePath);
            result = doPostStreamRequest(url, is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 创建post提交数据体
     * @param params 参数列表
     * @return
     * @throws Exception
     */
    private static HttpEntity createPostEntity(HashMap<String, Object> params) throws Exception {
        List<NameValuePair> parmList = new ArrayList<NameValuePair>();
        // A null or empty map yields an empty form body instead of an error.
        if ((null != params) && (params.size() > 0)) {
            Iterator<String> it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                Object value = params.get(key);
                // Keys with null values are left out of the form entirely.
                if (null == value) {
                    continue;
                }
                // Arrays and collections become JSON array text, so a value like a list of 1 and 2
                // is sent as the text JSONUtils makes for it; any other value uses its toString.
                if (value.getClass().isArray() || value instanceof Collection) {
                    value = JSONUtils.toJsonArrayString(value);
                }
                String valueStr = value.toString();
                parmList.add(new BasicNameValuePair(key, valueStr));
            }
        }
        // Field order follows HashMap iteration, so the order of fields in the body is not fixed.
        return new UrlEncodedFormEntity(parmList, "UTF-8");
    }
    
    /**
     * 将字符串实体转换为需要发送的HttpEntity
     * @param content json字符串，或其他格式的数据
     * @param headers 请求头
     * @return HttpEntity实体对象
     * @throws Exception
     */
    private static HttpEntity createPostEntity(String content, Map<String, Object> headers) 
        throws Exception {
        //以指定的字符集将字符串数据封装成http实体
        HttpEntity entity = new StringEntity(content, "UTF-8");
        
        //大于压缩阀值，将内容进行gzip压缩
        if (entity.getContentLength() > GZIP_BOUND_SIZE) {
        	//将json字符串转换成压缩字节数组
            OriginalByteArrayOutputStream outStream = ZIPUtils.doZip(content);
            //将字节数组封装为输入流实体
            entity = new InputStreamEntity(new ByteArrayInputStream(outStream.byteArray()), outStream.size());
            // The threshold is compared with the UTF-8 byte length, so a 600-byte string is
            // gzipped and one of exactly 500 bytes is sent as is. Writing the header into the map
            // makes addRequestHeader send it with the compressed body.
            headers.put(HttpRequest.HEADER_CONTENT_ENCODING, CONTENT_ENCODING_GZIP);
        }
        
        // Either a plain UTF-8 StringEntity or an in-memory stream entity whose length is the
        // compressed size.
        return entity;
    }
    
    /**
     * 设置请求的头
     * @param httpRequest HttpRequest实例
     * @param header 请求头
     */
    private static void addRequestHeader(HttpRequestBase httpRequest, HashMap<String, Object> header) {
        // 告诉服务器支持gzip压缩
        httpRequest.addHeader(new BasicHeader(HEADER_ACCEPT_ENCODING, CONTENT_ENCODING_GZIP));
        
        // Accept-Encoding: gzip is added even when the caller gives no header map.
        if (null == header) {
            return;
        }
        
        Iterator<String> it = header.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            // String.valueOf turns a null value into the text "null". addHeader appends, so a
            // caller's own Accept-Encoding becomes a second header instead of replacing the first.
            httpRequest.addHeader(new BasicHeader(key, String.valueOf(header.get(key))));
        }
    }
    
    
    /**
     * 将响应封装成请求结果
     * 
     * @param httpResponse
     * @param httpRequest
     * @return HttpRequestResult
     * @throws Exception
     */
    private static HttpRequestResult createResultFromHttpResponse(HttpResponse httpResponse,
            HttpRequestBase httpRequest) throws Exception {
        //响应响应返回的数据封装成一个http请求辅助类实例。
        Header[] headers = httpResponse.getAllHeaders();
        // A response with no entity, such as a 204, leaves resEntity null, and each later use
        // checks for that.
        HttpEntity resEntity = httpResponse.getEntity();
        // A response without an entity (such as 204 or 304) gives a result with no content.
        Header contentEncoding = (resEntity != null ? resEntity.getContentEncoding() : null);
        
        // encoding is null when there is no entity or no Content-Encoding header, and then the raw
        // branch below is taken.
        String encoding = (contentEncoding != null ? contentEncoding.getValue() : null);
        InputStream content;
        // Matching gzip or deflate implies the entity exists, because the encoding value was read
        // from it.
        if (!CONTENT_ENCODING_GZIP.equalsIgnoreCase(encoding)
                && !CONTENT_ENCODING_DEFLATE.equalsIgnoreCase(encoding)) {
            content = (resEntity != null ? resEntity.getContent() : null);
        } else {
            // The caller reads decompressed bytes, and the stored content length still describes
            // the encoded bytes on the wire.
            content = ZIPUtils.doUnZip(resEntity.getContent());
        }
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // The length is the entity's declared length cast to int, negative when the length is
        // unknown and 0 when there is no entity.
        HttpRequestResult result = new HttpRequestResult(statusCode, headers, content, 
                (resEntity != null ? (int)resEntity.getContentLength() : 0), httpRequest);
        // getFirstHeader matches the header name case-sensitively, and ranges count as supported
        // only for the exact value bytes.
        String acceptRanges = result.getFirstHeader("Accept-Ranges");
        result.mAcceptRanges = "bytes".equals(acceptRanges);
        Header contentType = (resEntity != null ? resEntity.getContentType() : null);
        result.mContentType = contentType != null ? contentType.getValue() : null;
        result.mContentEncoding = encoding;
        // Chunked is false when there is no entity.
        result.mChunked = (resEntity != null && resEntity.isChunked());
        // HTTP_OK = 200; HTTP_PARTIAL = 206；HTTP_NOT_MODIFIED = 304；
        if (((statusCode >= 200) && (statusCode < 400))) {
           // Success and redirect statuses, for example 200, 206 or 304, are returned without
           // calling the error hook.
           return result;
        }
        
        // The query string is cut off before the hook sees the URL, so a URL ending in /p?a=1 is
        // reported with /p as its last part. A '?' at index 0 is not treated as a query start.
        String urlStr = httpRequest.getURI().toString();
        int idx = urlStr.indexOf('?');
        if (idx > 0) {
            urlStr = urlStr.substring(0, idx);
        }
        
        // The result is returned after the hook runs, so callers still get the error status and
        // body.
        invokeHttpErrorMethod(statusCode, urlStr);
        
        return result;
    }
    
    /**
     * 调用Http请求失败回调方法
     * @param statusCode HTTP请求错误码
     * @param url 请求的URI
     */
    private static void invokeHttpErrorMethod(int statusCode, String url) {
        // The hook class name is the application package plus ".HttpRequestErrorHook", for example
        // com.example.app.HttpRequestErrorHook.
        String packageName = EnvironmentUtils.getPackageName();
        try {
            Class<?> clazz = Class.forName(packageName + CLASS_HTTP_REQUEST_ERROR_HOOK);
            // getMethods lists public methods, including inherited ones, in no set order, so if
            // several take (int, String) which one runs is not fixed.
            Method[] methods = clazz.getMethods();
            for (Method method : methods) {
                Class<?>[] paramTypes = method.getParameterTypes();
                if ((paramTypes.length == 2) && (paramTypes[0] == int.class) && (paramTypes[1] == String.class)) {
                    // Called with a null receiver, so the matching method has to be static;
                    // otherwise the call fails and the exception is caught below.
                    method.invoke(null, statusCode, url);
                    return ;
                }
            }
        } catch (Exception e) {
            // A missing hook class lands here as ClassNotFoundException and is only printed.
            e.printStackTrace();
        }
    }
    
    private static final String CLASS_HTTP_REQUEST_ERROR_HOOK = ".HttpRequestErrorHook";
    
    /**
     * 请求的结果实体
     * 
     */
    public static final class HttpRequestResult {
        private int mResultCode;
        private Header[] mHeaders;
        /**
         * Null when the response had no entity; otherwise the raw or already unzipped body stream.
         */
        private InputStream mContentInputStream;
        private int mContentLength;
        
        private HttpRequestBase mHttpRequest;
        /**
         * This and the fields below are set directly by createResultFromHttpResponse after
         * construction, not through the constructor.
         */
        private boolean mAcceptRanges;
        private String mContentType;
        private String mContentEncoding;
        private boolean mChunked;    // 是否分块传输
        
        public HttpRequestResult(int resultCode, Header[] headers, InputStream contentInputStream, 
                int contentLength, HttpRequestBase httpRequest) {
            mResultCode = resultCode;
            mHeaders = headers;
            mContentInputStream = contentInputStream;
            mContentLength = contentLength;
            mHttpRequest = httpRequest;
        }
        
        public void setResultCode(int resultCode) {
            mResultCode = resultCode;
        }
        
        public int getResultCode() {
            return mResultCode;
        }
        
        public void setHeaders(Header[] headers) {
            mHeaders = headers;
        }
        
        public Header[] getHeaders() {
            return mHeaders;
        }
        
        /**
         * Returns the value of the first header whose name matches exactly, or null when there are
         * no headers or no match.
         */
        public String getFirstHeader(String name) {
            if ((null != mHeaders) && (mHeaders.length > 0)) {
                for (Header header : mHeaders) {
                    if (header.getName().equals(name)) {
                        return header.getValue();
                    }
                }
            }
            return null;
        }
        
        public InputStream getContentInputStream() {
            return mContentInputStream;
        }
        
        public int getContentLength() {
            return mContentLength;
        }
        
        public void setContentLength(int contentLength) {
            mContentLength = contentLength;
        }
        
        public HttpRequestBase getHttpRequest() {
            return mHttpRequest;
        }
        
        /**
         * Aborting the request ends the response and gives its connection back to the pool.
         * Clearing both fields makes a second call do nothing. When the result has no body stream,
         * the call does nothing at all.
         */
        public void close() {
            if (null != mContentInputStream) {
                try {
                    mHttpRequest.abort();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mContentInputStream = null;
                    mHttpRequest = null;
                }
            }
        }

        /**
         * 是否为chunk传输
         * @return true为chunk传输
         */
        public boolean isChunked() {
            return mChunked;
        }

        /**
         * 是否支持range方式下载
         * @return true支持
         */
        public boolean isAcceptRanges() {
            return mAcceptRanges;
        }

        /**
         * 得到响应内容类型
         * @return 类型
         */
        public String getContentType() {
            return mContentType;
        }

        /**
         * 内容编码方式
         * @return 编码方式
         */
        public String getContentEncoding() {
            // This holds the response's original Content-Encoding value, even when the body stream
            // has already been unzipped.
            return mContentEncoding;
        }
    }
}
