package com.belribex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import devices.BadgeProvider;
import devices.StdIdDevice;

/**
 * Installs the devices that opush asks (stubs/devices): the "com.oplus.stdid" package with its ID
 * service bound to the StdIdDevice binder, and the launcher's badge provider. Example input: "setup".
 */
public class PushDevices implements Runnable {
    @Override
    public void run() {
        install();
    }

    public static BadgeProvider install() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo stdid = new PackageInfo();
        stdid.packageName = "com.oplus.stdid";
        stdid.versionCode = 1;
        shadowOf(app.getPackageManager()).installPackage(stdid);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.oplus.stdid.IStdID").setPackage("com.oplus.stdid"),
                new ComponentName("com.oplus.stdid", StdIdDevice.class.getName()), new StdIdDevice());
        return Robolectric.setupContentProvider(BadgeProvider.class, "com.android.badge");
    }
}
