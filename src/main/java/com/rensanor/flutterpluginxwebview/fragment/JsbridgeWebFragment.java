/*
 * Loads the page like AgentWebFragment and adds one bridge handler that the page reaches by name
 * through BridgeWebView.
 */
package com.rensanor.flutterpluginxwebview.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** AgentWebFragment whose page calls the bridge handler "submitFromWeb", which shows and echoes its data. */
public class JsbridgeWebFragment extends AgentWebFragment {
    public static AgentWebFragment getInstance(Bundle bundle) {
        return withArguments(new JsbridgeWebFragment(), bundle);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering after super.onViewCreated still works. BridgeWebView looks a handler up only
        // when a page call arrives on the main thread, which is after this method returns.
        mBridgeWebView.registerHandler("submitFromWeb", (data, function) -> {
            Toast.makeText(requireActivity(), data, Toast.LENGTH_SHORT).show();
            // Sends the same data back as the answer to the page's callback.
            function.onCallBack(data);
        });
    }
}
