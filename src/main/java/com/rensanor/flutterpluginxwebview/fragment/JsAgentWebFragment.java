/*
 * Adds a native object named "android" to the page from configure, which runs before the first
 * load, so the page can use it from the start. Each callAndroid call shows its text as a short
 * toast.
 */
package com.rensanor.flutterpluginxwebview.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Toast;

/** AgentWebFragment whose page calls native code directly: window.android.callAndroid(message). */
public class JsAgentWebFragment extends AgentWebFragment {
    public static AgentWebFragment getInstance(Bundle bundle) {
        return withArguments(new JsAgentWebFragment(), bundle);
    }

    @Override
    protected void configure(WebSettings settings) {
        mBridgeWebView.addJavascriptInterface(new AndroidInterface(), "android");
    }

    public class AndroidInterface {
        /** Shows the page's message. */
        @JavascriptInterface
        public void callAndroid(final String message) {
            // JavascriptInterface methods run on a WebView background thread, so the toast is
            // posted to the main looper. By the time it runs, the fragment may be detached, which
            // is why getActivity is checked.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
