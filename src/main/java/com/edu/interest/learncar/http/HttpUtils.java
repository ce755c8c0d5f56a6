/*
 * Provides blocking HTTP helpers that share one OkHttp client. get, delete, post and upload each
 * build a request and run it with execute() on the calling thread. Each returns the response body
 * as a String, or ERROR_MESSAGE's JSON text when an IOException is thrown. A non-2xx answer is not
 * turned into an error: its body is returned unchanged. download instead copies a 2xx body into a
 * file and reports success as a boolean. get, delete and post pass their headers through
 * addHeaders; upload and download skip it.
 */
package com.edu.interest.learncar.http;

import com.edu.interest.learncar.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    /**
     * Connect timeout in milliseconds (5 s); read only once, when getHttpClient builds the shared
     * client.
     */
    public static final int connectTimeout = 5 * 1000;
    /**
     * Read timeout in milliseconds (60 s): if a server accepts the connection but sends nothing
     * for 60 s, execute throws and the caller gets ERROR_MESSAGE.
     */
    public static final int socketTimeout = 60 * 1000;
    /**
     * Created on the first getHttpClient call and then reused by every request method here.
     */
    private static OkHttpClient INSTANCE = null;
    /**
     * JSON text returned in place of a response body when the request throws; its code is the
     * string "-1", not a number.
     */
    public static String ERROR_MESSAGE = "{\"code\":\"-1\", \"msg\":\"网络错误\"}";
    // body type for values that must stay out of the URL (passwords, codes, ID numbers)
    public static final String FORM = "application/x-www-form-urlencoded";


    /**
     * Sends a GET whose only added header is Connection: close.
     */
    public static String get(String url) {
        return get(url, null);
    }

    /**
     * Returns true only after the whole body of a 2xx response has been written to path. It
     * returns false for a non-2xx status or for any IOException, including failure to open the
     * file. A read error partway through leaves the bytes copied so far in the file.
     */
    public static boolean download(String url, String path) {
        LogUtil.D("url = " + url);
        LogUtil.D("path = " + path);
        OkHttpClient httpClient = getHttpClient();
        Request.Builder builder = new Request.Builder().url(url).get();
        Request request = builder.build();

        // only a 2xx answer is the file; closing the response closes its stream
        try (Response response = httpClient.newCall(request).execute()) {
            if (null != response && response.isSuccessful()) {
                InputStream inputStream = response.body().byteStream();
                try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
                    // Copies in 1 KB chunks until read returns -1, which marks the end of the
                    // stream.
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, len);
                        fileOutputStream.flush();
                    }
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * headers is a JSON object string. If it is null or empty, the request goes out with
     * Connection: close as its only added header. If the JSON is malformed, addHeaders catches the
     * error and the request is still sent.
     */
    public static String get(String url, String headers) {
        LogUtil.D("url = " + url);
        LogUtil.D("headers = " + headers);
        String result;
        OkHttpClient httpClient = getHttpClient();
        Request.Builder builder = new Request.Builder().url(url).get();
        addHeaders(builder, headers);
        Request request = builder.build();
        try {
            Response response = httpClient.newCall(request).execute();
            if (null == response) {
                result = ERROR_MESSAGE;
            } else {
                // string() reads the entire body into memory and closes it, which frees the
                // connection; the body is returned whatever the status code.
                result = response.body().string();
                LogUtil.D("result = " + result);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = ERROR_MESSAGE;
        }
        return result;
    }

    public static String delete(String url) {
        return delete(url, null);
    }

    /**
     * Works like get(url, headers), but sends a DELETE without a body.
     */
    public static String delete(String url, String headers) {
        LogUtil.D("url = " + url);
        LogUtil.D("headers = " + headers);
        String result;
        OkHttpClient httpClient = getHttpClient();
        Request.Builder builder = new Request.Builder().url(url).delete();

        addHeaders(builder, headers);
        Request request = builder.build();
        try {
            Response response = httpClient.newCall(request).execute();
            if (null == response) {
                result = ERROR_MESSAGE;
            } else {
                result = response.body().string();
                LogUtil.D("result = " + result);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = ERROR_MESSAGE;
        }
        return result;
    }

    /**
     * Sends a zero-length body typed as JSON, because OkHttp needs a body object for a POST.
     */
    public static String post(String url) {
        return post(url, "", null);
    }

    public static String post(String url, String body) {
        return post(url, body, null);
    }

    public static String upload(String url, String filePath) {
        String result;
        OkHttpClient httpClient = getHttpClient();
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);

        File file = new File(filePath);
        if (file != null) {
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"), file);
            requestBody.addFormDataPart("file", file.getName(), fileBody);
        }

        Request.Builder builder = new Request.Builder().url(url).post(requestBody.build());
        Request request = builder.build();
        LogUtil.D(request.headers().toString());
        try {
            Response response = httpClient.newCall(request).execute();
            if (null == response) {
                result = ERROR_MESSAGE;
            } else {
                result = response.body().string();
                LogUtil.D("result = " + result);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = ERROR_MESSAGE;
        }
        return result;
    }

    /**
     * Uses "application/json; charset=utf-8" as the default type, so body is expected to be JSON
     * text.
     */
    public static String post(String url, String body, String headers) {
        return post(url, body, headers, "application/json; charset=utf-8");
    }

    /**
     * The body string is sent exactly as given. With FORM, for example, the caller passes text
     * already encoded as "a=1&b=2", because nothing here encodes it.
     */
    public static String post(String url, String body, String headers, String mediaType) {
        LogUtil.D("url = " + url);
        LogUtil.D("headers = " + headers);
        String result;
        OkHttpClient httpClient = getHttpClient();

        RequestBody requestBody = RequestBody.create(MediaType.parse(mediaType), body);
        Request.Builder builder = new Request.Builder().url(url).post(requestBody);

        addHeaders(builder, headers);
        Request request = builder.build();
        LogUtil.D(request.headers().toString());
        try {
            Response response = httpClient.newCall(request).execute();
            if (null == response) {
                result = ERROR_MESSAGE;
            } else {
                result = response.body().string();
                LogUtil.D("result = " + result);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = ERROR_MESSAGE;
        }
        return result;
    }

    // headers is a JSON object whose keys and values become request headers
    private static void addHeaders(Request.Builder request, String headers) {
        // Sent on every get, delete and post, so a connection is not kept for reuse. addHeader
        // appends rather than replaces, so a "Connection" key in the JSON adds a second header
        // line.
        request.addHeader("Connection", "close");
        if (headers == null || "".equals(headers)) {
        } else {
            try {
                // Example: {"token":"abc"} adds the header token: abc. Keys are added in the order
                // the iterator yields them.
                JSONObject jsonObject = new JSONObject(headers);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    request.addHeader(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the client on the first call and returns that same instance on every later call.
     */
    public static OkHttpClient getHttpClient() {
        if (INSTANCE == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
            builder.readTimeout(socketTimeout, TimeUnit.MILLISECONDS);
            INSTANCE = builder.build();
        }
        return INSTANCE;
    }
}
