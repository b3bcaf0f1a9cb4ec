/*
 * Sends HTTP requests to the media server on a shared pool of daemon threads and reports each
 * outcome to a ResultCallback on that worker thread. request() only queues the work. execute()
 * opens an HttpURLConnection and applies the shared connect timeout, the method, the non-null
 * headers and an optional UTF-8 body. It then routes the result to onResponse, onFailure or
 * onError.
 */
package cn.rongcloud.rtc.media.http;

import cn.rongcloud.rtc.utils.FinLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 媒体服务器 HTTP 客户端：在后台线程发送请求，结果回调 {@link ResultCallback}。
 */
public class HttpClient {
    private static final String TAG = "HttpClient";
    /**
     * Connect timeout in ms for every request. RongMediaSignalClient lowers it when backup media
     * servers exist.
     */
    public static int CONNECT_TIME_OUT = 10000;
    private static final HttpClient DEFAULT = new HttpClient();

    /**
     * The cached pool starts a thread for each concurrent request and reuses idle ones. The
     * threads are daemons, so pending requests do not keep the process alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "RongRTC-http");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static HttpClient getDefault() {
        return DEFAULT;
    }

    /**
     * Sends the request off the caller's thread: onResponse for status 200, onFailure for another
     * status, onError when the request itself fails (e.g. SocketTimeoutException on connect).
     */
    public void request(final Request request, final ResultCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execute(request, callback);
            }
        });
    }

    private void execute(Request request, ResultCallback callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // The timeout is read as each request starts, so a change to CONNECT_TIME_OUT affects
            // only requests that begin after the change.
            connection.setConnectTimeout(CONNECT_TIME_OUT);
            connection.setRequestMethod(request.getMethod());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                // Headers whose value is null in the builder are skipped rather than sent.
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.getBody() != null) {
                // setDoOutput has to be called before getOutputStream, or opening the stream
                // fails.
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(request.getBody().getBytes("UTF-8"));
                os.close();
            }
            // getResponseCode sends the request if it has not been sent yet and blocks until the
            // status arrives. A connect that exceeds the timeout throws here and ends in onError.
            int code = connection.getResponseCode();
            // Any status other than exactly 200, such as 201 or 204, goes to onFailure, and the
            // response body is never read.
            if (code != HttpURLConnection.HTTP_OK) {
                FinLog.e(TAG, "request " + request.getUrl() + " status: " + code);
                callback.onFailure(code);
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop reads until read returns -1. The bytes are decoded as UTF-8 only once the
            // body is complete, so a multi-byte character split across two 4096-byte chunks is
            // still decoded correctly.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            callback.onResponse(out.toString("UTF-8"));
        } catch (IOException e) {
            FinLog.e(TAG, "request " + request.getUrl() + " error: " + e);
            callback.onError(e);
        } finally {
            if (connection != null) {
                // This runs on every path and releases the connection after a response, a failure
                // status or an I/O error.
                connection.disconnect();
            }
        }
    }

    public interface ResultCallback {
        void onResponse(String response);

        void onFailure(int code);

        void onError(IOException e);
    }
}
