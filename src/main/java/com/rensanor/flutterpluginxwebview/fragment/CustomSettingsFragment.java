/*
 * Loads the page like AgentWebFragment, but configure runs in onViewCreated before the first load.
 * It turns on database storage and file access, fits wide pages to the screen, allows pinch zoom
 * without on-screen buttons, and lets HTTPS pages load some HTTP content.
 */
package com.rensanor.flutterpluginxwebview.fragment;

import android.os.Bundle;
import android.webkit.WebSettings;

/** AgentWebFragment with the settings that web apps need: storage, file access, zoom and mixed content. */
public class CustomSettingsFragment extends AgentWebFragment {
    public static AgentWebFragment getInstance(Bundle bundle) {
        return withArguments(new CustomSettingsFragment(), bundle);
    }

    @Override
    protected void configure(WebSettings settings) {
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }
}
