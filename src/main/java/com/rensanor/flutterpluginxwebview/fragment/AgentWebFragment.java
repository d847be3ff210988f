package com.rensanor.flutterpluginxwebview.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.BaseIndicatorView;
import com.rensanor.flutterpluginxwebview.jsbridge.BridgeWebView;

import java.nio.charset.StandardCharsets;

/**
 * A page in a BridgeWebView through AgentWeb. Its arguments name the page: "url_key", and
 * "post_data" to load it with a POST of that body.
 */
public class AgentWebFragment extends Fragment {
    public static final String URL_KEY = "url_key";
    public static final String POST_DATA = "post_data";

    public AgentWeb mAgentWeb;
    public BridgeWebView mBridgeWebView;

    /** The Bundle is kept as the arguments, so values put into it before the fragment starts are read. */
    public static AgentWebFragment getInstance(Bundle bundle) {
        return withArguments(new AgentWebFragment(), bundle);
    }

    static <T extends AgentWebFragment> T withArguments(T fragment, Bundle bundle) {
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBridgeWebView = new BridgeWebView(requireActivity());
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent((ViewGroup) view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .setCustomIndicator(getIndicator())
                .setWebView(mBridgeWebView)
                .createAgentWeb();
        configure(mBridgeWebView.getSettings());
        String postData = getArguments() == null ? null : getArguments().getString(POST_DATA);
        if (TextUtils.isEmpty(postData)) {
            mAgentWeb.go(getUrl());
        } else {
            mAgentWeb.postUrl(getUrl(), postData.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The page to load. */
    protected String getUrl() {
        return getArguments() == null ? null : getArguments().getString(URL_KEY);
    }

    /** The loading indicator; none here. */
    protected BaseIndicatorView getIndicator() {
        return null;
    }

    /** Sets the WebView up before the page loads, beyond AgentWeb's own settings (JavaScript and DOM storage on). */
    protected void configure(WebSettings settings) {
    }

    /** The back key goes back in the page's history first. */
    public boolean onFragmentKeyDown(int keyCode, KeyEvent event) {
        return mAgentWeb != null && mAgentWeb.handleKeyEvent(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        mBridgeWebView.onResume();
    }

    @Override
    public void onPause() {
        mBridgeWebView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mBridgeWebView.destroy();
        super.onDestroyView();
    }
}
