package com.zalvibex.oauthutil.interfaces;

/**
 * Stand-in for the maker's sign-in library callback (not published): the answer to a sign-in or
 * a request made through OAuthHelper, always given on the main thread, never with a null string.
 */
public interface OAuthCallback {

    void onSuccess(String response);

    void onFailure(int code, String message);
}
