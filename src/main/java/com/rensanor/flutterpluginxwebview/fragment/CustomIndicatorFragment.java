/*
 * Loads the page the same way AgentWebFragment does. getInstance builds this subclass, so
 * onViewCreated gets a new CommonIndicator from getIndicator as its loading bar.
 */
package com.rensanor.flutterpluginxwebview.fragment;

import android.os.Bundle;

import com.just.agentweb.BaseIndicatorView;
import com.rensanor.flutterpluginxwebview.widget.CommonIndicator;

/** AgentWebFragment showing CommonIndicator while a page loads. */
public class CustomIndicatorFragment extends AgentWebFragment {
    public static AgentWebFragment getInstance(Bundle bundle) {
        return withArguments(new CustomIndicatorFragment(), bundle);
    }

    @Override
    protected BaseIndicatorView getIndicator() {
        return new CommonIndicator(requireActivity());
    }
}
