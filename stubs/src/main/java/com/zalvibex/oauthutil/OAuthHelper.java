package com.zalvibex.oauthutil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's sign-in library (com.zalvibex.oauthutil), which is not published.
 * Sign-in is not rebuilt: there is no sign-in service, so loginForAuthentication answers with a
 * failure and no token. get and post make the real HTTP request through loopj's AsyncHttpClient
 * and answer on the main thread: the UTF-8 body on a 2xx, else the status and the body (or the
 * error's message).
 */
public final class OAuthHelper {

    /** Turns loopj's request logging on or off for the following requests. */
    public static boolean isDebugable = false;

    /** The failure code given when a request could not be made or sign-in is unavailable. */
    private static final int NO_RESPONSE = 0;

    private static AsyncHttpClient client;

    private OAuthHelper() {
    }

    public static void loginForAuthentication(Context context, OAuthCallback callback) {
        failLater(callback, NO_RESPONSE, "sign-in is not available: no sign-in service");
    }

    public static void get(String url, OAuthCallback callback) {
        try {
            client().get(encode(url), new Responder(callback));
        } catch (RuntimeException e) {
            failLater(callback, NO_RESPONSE, describe(e));
        }
    }

    public static void post(String url, RequestParams params, OAuthCallback callback) {
        try {
            client().post(encode(url), params, new Responder(callback));
        } catch (RuntimeException e) {
            failLater(callback, NO_RESPONSE, describe(e));
        }
    }

    private static synchronized AsyncHttpClient client() {
        if (client == null) {
            client = new AsyncHttpClient() {
                // loopj runs all requests in one shared HttpContext, where a request in parallel
                // can take another's released connection ("Connection has been shut down"), so
                // each request gets a context of its own on top of the shared one.
                @Override
                protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client,
                        HttpContext httpContext, HttpUriRequest uriRequest, String contentType,
                        ResponseHandlerInterface responseHandler, Context context) {
                    return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext),
                            uriRequest, contentType, responseHandler, context);
                }
            };
            client.setURLEncodingEnabled(false); // encode(url) does it
        }
        client.setLoggingEnabled(isDebugable);
        return client;
    }

    /**
     * An encoded URL goes as it is (non-ASCII characters encoded). loopj's encoding, which first
     * decodes the whole URL and so turns an encoded "&" or "#" back, is kept for one that is not.
     */
    private static String encode(String url) {
        try {
            return URI.create(url).toASCIIString();
        } catch (IllegalArgumentException e) {
            return AsyncHttpClient.getUrlWithQueryString(true, url, null);
        }
    }

    private static void failLater(final OAuthCallback callback, final int code, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(code, message);
            }
        });
    }

    private static String describe(Throwable error) {
        if (error == null) {
            return "request failed";
        }
        String message = error.getMessage();
        return message != null && message.length() > 0 ? message : error.toString();
    }

    private static String text(byte[] body) {
        if (body == null) {
            return "";
        }
        String s = new String(body, StandardCharsets.UTF_8);
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

    /** Hands loopj's answer to the callback on the main looper. */
    private static final class Responder extends AsyncHttpResponseHandler {
        private final OAuthCallback callback;

        Responder(OAuthCallback callback) {
            super(Looper.getMainLooper());
            this.callback = callback;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] body) {
            callback.onSuccess(text(body));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            String message = text(body);
            callback.onFailure(statusCode, message.length() > 0 ? message : describe(error));
        }
    }
}
