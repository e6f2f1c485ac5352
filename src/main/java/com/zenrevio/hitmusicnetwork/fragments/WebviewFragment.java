package com.zenrevio.hitmusicnetwork.fragments;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.zenrevio.hitmusicnetwork.R;

/* Shows the page at the "url" argument; links open in the same view. */
public class WebviewFragment extends Fragment {

    public WebviewFragment() {
        super(R.layout.fragment_webview);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        WebView webView = (WebView) view;
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(requireArguments().getString("url"));
    }
}
