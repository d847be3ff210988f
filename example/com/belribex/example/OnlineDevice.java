/*
 * Makes Robolectric's ConnectivityManager report the active network as a validated Wi-Fi network
 * with internet access. It first grants the network-state permission so the app may query
 * connectivity. Example instantiates it by class name from the "setup" list and runs it before
 * MainActivity starts.
 */
package com.belribex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The device online on Wi-Fi, with the app's normal network permission granted as at install.
 * Example input: "setup".
 */
public class OnlineDevice implements Runnable {
    @Override
    public void run() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities attach to whichever network Robolectric reports as active at this
        // moment, so asking for that network's capabilities then yields Wi-Fi, internet and
        // validated.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }
}
