package openid.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.util.Log;

import java.security.MessageDigest;

/**
 * Static helpers for a client that must be marked initialized and supported before use. checkEnv
 * gates calls on both flags and on running off the main thread, logging a numeric code for the
 * first check that fails. getAppContext and signDigest supply the application context and a
 * signing-certificate digest.
 */
public class IdHelper {
	public static boolean initialized = false;
	public static boolean supported = false;


	public static Context getAppContext(Context context) {
		// Falls back to the given context when it has no application context; a null input returns
		// null.
		if (context != null && context.getApplicationContext() != null) {
			context = context.getApplicationContext();
		}
		return context;
	}


	public static boolean checkEnv(){
		if(!initialized) {
			Log.e("IDHelper", "1001");
			return false;
		}

		if(!supported) {
			Log.e("IDHelper", "1002");
			return false;
		}

		// Calls made on the main looper thread are refused, so callers must run on a background
		// thread.
		if(Looper.myLooper() == Looper.getMainLooper()){
			Log.e("IDHelper", "1003");
			return false;
		}
		return true;
	}

	/**
	 * Hex digest of the app's first signing certificate, or "" when it has none.
	 */
	public static String signDigest(Context context, String algorithm) {
		try {
			Signature[] signatures = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null || signatures.length == 0) {
				return "";
			}
			StringBuilder hex = new StringBuilder();
			// Each byte becomes two lowercase hex digits, e.g. a byte of -1 formats as "ff", so a
			// SHA-1 digest yields 40 characters.
			for (byte b : MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray())) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

}
