/*
 * A static facade that picks one of two identifier backends during init and sends every later
 * request to it. init first looks for the legacy service package, whose name is stored encoded,
 * and records the result in IdHelper's flags. It looks for the com.oplus.stdid package only when
 * the legacy one is missing, and sets stdIDVersion if that package is found. Each getter branches
 * on stdIDVersion: the new path checks envValid and queries the StdIDClient instance, and the
 * legacy path checks IdHelper.checkEnv and queries LegacyIdClient. Before init runs, stdIDVersion
 * is false, so calls take the legacy path.
 */
package com.oplus.stdid.sdk;

import openid.util.IdHelper;
import openid.util.LegacyIdClient;
import openid.util.LegacyLog;
import openid.util.StringHelper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

public class StdIDSDK {
    /**
     * Only the branch of init that probes the new package sets this, so it stays false whenever
     * the legacy package is present.
     */
    public static boolean hasInit;
    public static boolean isSupported;
    /**
     * Selects the backend; it becomes true only when the legacy package is missing and
     * com.oplus.stdid has versionCode 1 or higher.
     */
    public static boolean stdIDVersion;

    public static void init(Context context) {
        Context legacyContext = IdHelper.getAppContext(context);
        LegacyLog.debug("2008" + StringHelper.decode("Y29tLmhleXRhcC5vcGVuaWQ="));
        boolean supported = false;
        boolean legacySupported;
        // The legacy service counts as present when its package is installed with versionCode >= 1
        try {
            PackageInfo packageInfo = legacyContext.getPackageManager()
                    .getPackageInfo(StringHelper.decode("Y29tLmhleXRhcC5vcGVuaWQ="), 0);
            legacySupported = packageInfo != null && packageInfo.versionCode >= 1;
        } catch (PackageManager.NameNotFoundException e) {
            legacySupported = false;
        }
        // The legacy flags are recorded before branching, so isSupported's legacy branch sees a
        // finished init whichever backend wins.
        IdHelper.supported = legacySupported;
        IdHelper.initialized = true;
        // The legacy backend wins when both packages are installed: stdIDVersion is cleared and
        // the new package is never probed.
        if (IdHelper.supported) {
            stdIDVersion = false;
        } else {
            Context applicationContext = getApplicationContext(context);
            DebugLog.debug("2008");
            try {
                PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo("com.oplus.stdid", 0);
                if (packageInfo != null && packageInfo.versionCode >= 1) {
                    supported = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Package missing: not supported
            }
            // hasInit and isSupported are written only here, so their values come from the
            // new-package probe alone.
            isSupported = supported;
            hasInit = true;
            if (supported) {
                stdIDVersion = true;
            }
        }
    }

    /**
     * Reads the flags of the active backend; when that backend's init flag is unset, it logs 1001
     * but still returns the stored value, which is false by default.
     */
    public static boolean isSupported() {
        if (stdIDVersion) {
            if (!hasInit) {
                Log.e("StdIDHelper", "1001");
            }
            return isSupported;
        }
        if (!IdHelper.initialized) {
            Log.e("IDHelper", "1001");
        }
        return IdHelper.supported;
    }

    /**
     * Three checks must pass in order: init done, package supported, and not on the main thread. A
     * call from the UI thread after a successful init returns false with code 1003, while a thread
     * with no Looper counts as not main and passes.
     */
    public static boolean envValid() {
        if (!hasInit) {
            Log.e("StdIDHelper", "1001");
            return false;
        } else if (!isSupported) {
            Log.e("StdIDHelper", "1002");
            return false;
        } else if (Looper.myLooper() != Looper.getMainLooper()) {
            return true;
        } else {
            Log.e("StdIDHelper", "1003");
            return false;
        }
    }

    /**
     * A null context comes back as null, and a context with no application context comes back
     * unchanged.
     */
    public static Context getApplicationContext(Context context) {
        return (context == null || context.getApplicationContext() == null) ? context : context.getApplicationContext();
    }

    /**
     * On either path a failed environment check gives "", otherwise the active client's query
     * result for the key GUID.
     */
    public static String getGUID(Context context) {
        if (stdIDVersion) {
            DebugLog.debug("2001");
            if (!envValid()) {
                return "";
            }
            return StdIDClient.Holder.instance.query(getApplicationContext(context), "GUID");
        }
        LegacyLog.debug("2001");
        if (!IdHelper.checkEnv()) {
            return "";
        }
        return LegacyIdClient.Holder.instance.query(IdHelper.getAppContext(context), "GUID");
    }

    /**
     * The new path always reports false; the legacy path compares the reply to TRUE ignoring case,
     * so a null reply also gives false.
     */
    public static boolean getOUIDStatus(Context context) {
        if (stdIDVersion) {
            DebugLog.debug("2002");
            return false;
        }
        LegacyLog.debug("2002");
        if (IdHelper.checkEnv()) {
            return "TRUE".equalsIgnoreCase(LegacyIdClient.Holder.instance.query(IdHelper.getAppContext(context), "OUID_STATUS"));
        }
        return false;
    }

    /**
     * The new path returns null without querying, while a failed legacy check returns "".
     */
    public static String getOUID(Context context) {
        if (stdIDVersion) {
            DebugLog.debug("2003");
            return null;
        }
        LegacyLog.debug("2003");
        if (!IdHelper.checkEnv()) {
            return "";
        }
        return LegacyIdClient.Holder.instance.query(IdHelper.getAppContext(context), "OUID");
    }

    /**
     * Same flow as getGUID, with the key DUID.
     */
    public static String getDUID(Context context) {
        if (stdIDVersion) {
            DebugLog.debug("2004");
            if (!envValid()) {
                return "";
            }
            return StdIDClient.Holder.instance.query(getApplicationContext(context), "DUID");
        }
        LegacyLog.debug("2004");
        if (!IdHelper.checkEnv()) {
            return "";
        }
        return LegacyIdClient.Holder.instance.query(IdHelper.getAppContext(context), "DUID");
    }

    /**
     * Same flow as getGUID, with the key AUID.
     */
    public static String getAUID(Context context) {
        if (stdIDVersion) {
            DebugLog.debug("2005");
            if (!envValid()) {
                return "";
            }
            return StdIDClient.Holder.instance.query(getApplicationContext(context), "AUID");
        }
        LegacyLog.debug("2005");
        if (!IdHelper.checkEnv()) {
            return "";
        }
        return LegacyIdClient.Holder.instance.query(IdHelper.getAppContext(context), "AUID");
    }

    /**
     * Same flow as getGUID, with the key APID.
     */
    public static String getAPID(Context context) {
        if (stdIDVersion) {
            DebugLog.debug("2006");
            if (!envValid()) {
                return "";
            }
            return StdIDClient.Holder.instance.query(getApplicationContext(context), "APID");
        }
        LegacyLog.debug("2006");
        if (!IdHelper.checkEnv()) {
            return "";
        }
        return LegacyIdClient.Holder.instance.query(IdHelper.getAppContext(context), "APID");
    }

    /**
     * Changes only the active backend's log switch, and only when its environment check passes, so
     * a call from the main thread on the new path leaves logging as it was.
     */
    public static void setLoggable(boolean loggable) {
        if (stdIDVersion) {
            if (!envValid()) {
                return;
            }
            DebugLog.enabled = loggable;
        } else if (IdHelper.checkEnv()) {
            LegacyLog.enabled = loggable;
        }
    }

    /**
     * Unbinds the active client's connection and clears its service field. context must be
     * non-null, because getPackageName runs before any check.
     */
    public static void clear(Context context) {
        if (stdIDVersion) {
            DebugLog.debug(context.getPackageName() + " 2007");
            if (envValid()) {
                StdIDClient client = StdIDClient.Holder.instance;
                Context applicationContext = getApplicationContext(context);
                // Holding the client's monitor keeps the check, the unbind and the reset together
                // against any other code that locks the same client.
                synchronized (client) {
                    try {
                        if (client.service != null) {
                            DebugLog.debug("2019");
                            applicationContext.unbindService(client.connection);
                            client.service = null;
                        }
                    } catch (Exception e) {
                        Log.e("StdIDHelper", "1010");
                    }
                }
            }
        } else {
            LegacyLog.debug(context.getPackageName() + " 2007");
            if (IdHelper.checkEnv()) {
                LegacyIdClient client = LegacyIdClient.Holder.instance;
                Context appContext = IdHelper.getAppContext(context);
                synchronized (client) {
                    try {
                        if (client.service != null) {
                            LegacyLog.debug("2019");
                            appContext.unbindService(client.connection);
                            client.service = null;
                        }
                    } catch (Exception e) {
                        Log.e("IDHelper", "1010");
                    }
                }
            }
        }
    }

    /**
     * A fixed string, the same whichever backend is active.
     */
    public static String getSDKVersion() {
        return "1.0.1";
    }
}
