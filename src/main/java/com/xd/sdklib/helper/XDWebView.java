/*
 * Shows a web page in a full-screen activity with JavaScript on and watches where it navigates.
 * When the page heads for an OAuth callback URL, the WebView's cookies are copied into the HTTP
 * client's persistent store, then XDPlatform.checkUser asks the server who logged in, and the
 * activity finishes. onDestroy hands the page's url to the registered callback, however the
 * activity ended.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.PersistentCookieStore;
import com.xd.sdk.Callback;
import com.xd.sdk.Callbacks;
import com.xd.sdk.ui.Res;
import com.xd.xdsdk.XDPlatform;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * A web page of ours, full screen. Extras: "url" the page; "callback" a Callbacks key, called back
 * when the page is closed; "userFeedback" marks the service page. A login page that reaches its OAuth
 * callback ends the login: the web session's cookies go to the kit's HTTP client and the server says
 * who logged in.
 */
public class XDWebView extends Activity {
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(this, "little_web"));
        findViewById(Res.id("back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The progress bar is hidden for the page's whole life; nothing here shows it again.
        findViewById(Res.id("webview_progressbar")).setVisibility(View.GONE);
        WebView web = (WebView) findViewById(Res.id("web"));
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("/m/oauth_callback") || url.contains("oauth/weixin_callback")) {
                    useWebSession();
                    XDPlatform.getInstance().checkUser();
                    finish();
                    // Returning true keeps the WebView from loading the callback URL itself.
                    return true;
                }
                return false;
            }
        });
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    private void useWebSession() {
        PersistentCookieStore store = new PersistentCookieStore(XDPlatform._context);
        // getCookie gives one string such as "a=1; b=2". Each pair is trimmed and split at its
        // first '=' only, so "t=x=y" becomes name t and value x=y.
        for (String keyValue : CookieManager.getInstance().getCookie("http://www.gamevendor.example/").split(";")) {
            String[] cookie = keyValue.trim().split("=", 2);
            BasicClientCookie clientCookie = new BasicClientCookie(cookie[0], cookie[1]);
            // The leading dot lets the cookie go to every subdomain as well.
            clientCookie.setDomain(".gamevendor.example");
            clientCookie.setPath("/");
            store.addCookie(clientCookie);
        }
        XDHTTPService.inistallize_client().setCookieStore(store);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A missing extra gives key 0.
        Callback callback = Callbacks.take(getIntent().getIntExtra("callback", 0));
        if (callback != null) {
            callback.onSuccess(getIntent().getStringExtra("url"));
        }
    }
}
