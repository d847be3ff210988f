package openid.util;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

public class IdHelper {
	public static boolean initDone = false;
	public static boolean configured = false;


	/**
	 * Prefers the application context; a null context is returned unchanged.
	 */
	public static Context getAppContext(Context context) {
		if (context != null && context.getApplicationContext() != null) {
			context = context.getApplicationContext();
		}
		return context;
	}


	/**
	 * True only after init and configuration and off the main thread; each failed check logs its
	 * own code.
	 */
	public static boolean checkEnv(){
		if(!initDone) {
			Log.e("IDHelper", "1001");
			return false;
		}

		if(!configured) {
			Log.e("IDHelper", "1002");
			return false;
		}

		if(Looper.myLooper() == Looper.getMainLooper()){
			Log.e("IDHelper", "1003");
			return false;
		}
		return true;
	}

}
