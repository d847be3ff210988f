package com.rensanor.flutterpluginxwebview.fragment;

import android.os.Bundle;

/**
 * AgentWebFragment with AgentWeb's plain settings. Without a "url_key" argument it loads the
 * "url_key" extra of the hosting activity's intent.
 */
public class EasyWebFragment extends AgentWebFragment {
    public static EasyWebFragment getInstance(Bundle bundle) {
        return withArguments(new EasyWebFragment(), bundle);
    }

    @Override
    protected String getUrl() {
        String url = super.getUrl();
        return url != null ? url : requireActivity().getIntent().getStringExtra(URL_KEY);
    }
}
