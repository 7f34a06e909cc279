/*
 * Builds one shared AsyncHttpClient on first use and sends every kit request through it. post adds
 * the app id and puts the API base in front of the call name; getImage fetches and decodes an
 * image. Both pass their handler through hold, which keeps the last 32 handlers referenced.
 * setServer drops the client, so the next request builds a new one.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.xd.xdsdk.XDPlatform;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;

import java.util.LinkedList;

/**
 * The kit's one HTTP client. Every request names the maker's own address; setServer points them all at
 * another server instead (the stand-in server in stubs/ on this machine, during tests and the example).
 */
public class XDHTTPService {
    public static final String API = "https://www.gamevendor.example/api/";

    private static String server;
    private static AsyncHttpClient client;
    /**
     * The handlers of the last requests. android-async-http 1.4.4 reaches a handler from the UI thread
     * only through a weak reference, so a handler nothing else holds could be collected, and its
     * answer lost, before the UI thread gets to it.
     */
    private static final LinkedList<ResponseHandlerInterface> handlers = new LinkedList<ResponseHandlerInterface>();

    /**
     * "host:port" of a server that answers for the maker's addresses: every request then goes to it in
     * plain HTTP, as to a proxy, still naming the maker's address. null (the default): the maker's
     * own servers.
     */
    public static void setServer(String hostAndPort) {
        server = hostAndPort;
        // Clearing the client makes the next request build one for the new server.
        client = null;
    }

    public static AsyncHttpClient inistallize_client() {
        if (client == null) {
            if (server == null) {
                client = new AsyncHttpClient();
            } else {
                SchemeRegistry plain = new SchemeRegistry();
                plain.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                // https also gets a plain socket factory, so no TLS handshake is made with the
                // proxy.
                plain.register(new Scheme("https", PlainSocketFactory.getSocketFactory(), 443));
                client = new AsyncHttpClient(plain);
                int colon = server.lastIndexOf(':');
                client.setProxy(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
            }
        }
        return client;
    }

    /** Posts params, with the game's app id, to the kit's API call of that name. */
    public static void post(String api, RequestParams params, ResponseHandlerInterface handler) {
        // Written into the caller's own params object, replacing any app_id the caller put there.
        params.put("app_id", XDPlatform.getAppid());
        inistallize_client().post(API + api, params, hold(handler));
    }

    public static void getImage(String url, final bitmapHandler handler) {
        // bitmapHandler hears only of an image that decodes. Other content types, request failures
        // and bytes that do not decode call nothing on it.
        inistallize_client().get(url, hold(new BinaryHttpResponseHandler(new String[]{"image/png", "image/jpeg", "image/gif"}) {
            @Override
            public void onSuccess(byte[] binaryData) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                if (bitmap != null) {
                    handler.onSuccess(bitmap);
                }
            }
        }));
    }

    private static synchronized ResponseHandlerInterface hold(ResponseHandlerInterface handler) {
        handlers.addLast(handler);
        // Keeps at most 32 handlers: the 33rd request drops the oldest. synchronized keeps the
        // list consistent when requests start on several threads.
        if (handlers.size() > 32) {
            handlers.removeFirst();
        }
        return handler;
    }

    public interface bitmapHandler {
        void onSuccess(Bitmap bitmap);
    }
}
