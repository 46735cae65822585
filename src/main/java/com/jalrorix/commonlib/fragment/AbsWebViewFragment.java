package com.jalrorix.commonlib.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.jalrorix.commonlib.event.ScoreRefreshEvent;
import com.jalrorix.commonlib.view.CustomWebView;

import org.greenrobot.eventbus.EventBus;

/**
 * A page that shows the web page of a url. The mode is the WebView cache mode
 * (android.webkit.WebSettings LOAD_*; e.g. 2 = LOAD_NO_CACHE, always fresh from the server).
 * Both are kept in the arguments, so a fragment the system recreates shows the same page.
 * The page reaches the fragment as the script object "app".
 */
public class AbsWebViewFragment extends AbsFragment {
    public void setMode(int mode) {
        arguments().putInt("mode", mode);
    }

    public void setOriginUrl(String url) {
        arguments().putString("origin_url", url);
    }

    private Bundle arguments() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        CustomWebView webView = new CustomWebView(inflater.getContext());
        Bundle args = arguments();
        if (args.containsKey("mode")) {
            webView.getSettings().setCacheMode(args.getInt("mode"));
        }
        webView.addJavascriptInterface(this, "app");
        String url = args.getString("origin_url");
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    /**
     * Called by the page (app.workSubmitted()) once its work is handed in: the score is to be fetched again.
     */
    @JavascriptInterface
    public void workSubmitted() {
        EventBus.getDefault().post(new ScoreRefreshEvent());
    }
}
