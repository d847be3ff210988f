package com.quick.core.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.quick.jsbridge.manager.FloatWindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that tracks activities through lifecycle callbacks. activityList keeps creation order,
 * and the started count tells whether the app is in the foreground.
 */
public class HActivityManager {
	private final static String LOGIN_CLASSNAME = "LOGIN_CLASSNAME";
	public static List<Activity> activityList = new ArrayList<Activity>();
	public  boolean isWaittingQuit=false;
	public static HActivityManager instance;
	private int startedCount;
	private static Application application;
	private String loginClassName;
	private static boolean isActive=true;
	private long lastActiveTime=0L;
	public  static Application getApplication(){
		return application;
	}
	/**
	 * The last entry is the newest activity that has not been destroyed yet. This throws if no
	 * activity is alive.
	 */
	public Activity getCurrentActivity(){
		return activityList.get(activityList.size() - 1);
	}
	/**
	 * Only the first caller's Application is used. Later arguments are ignored once the instance
	 * exists.
	 */
	public static synchronized HActivityManager getInstance(Application application) {
		if (instance == null) {
			instance = new HActivityManager(application);
		}
		return instance;
	}
	
	private HActivityManager(Application application) {
		this.application=application;
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				activityList.add(activity) ;				 
			}
			
			@Override
			public void onActivityStarted(Activity activity) {
				// startedCount is the number of started but not yet stopped activities across the
				// whole app.
				startedCount ++;
				if(startedCount >= 0){
					isActive=true;
				}
			}
			/**
			 * 程序恢复调用
			 * @param activity
			 */
			@Override
			public void onActivityResumed(Activity activity) {
				String name = activity.getComponentName()
						.getClassName();
				// Cached float windows are shown again only when an activity whose class name
				// contains "MainActivity" resumes.
				if(name.contains("MainActivity")){
					if (FloatWindowManager.cachedBeans != null && FloatWindowManager.cachedBeans.size() > 0) {
						FloatWindowManager.shared().onFloatShow();
					}
				}
			}
			/**
			 * 程序在后台
			 * @param activity
			 */
			@Override
			public void onActivityPaused(Activity activity) {
				
			}
			@Override
			public void onActivityStopped(Activity activity) {
				startedCount --;
				// no started activity left: the app went to the background
				if(startedCount <= 0){
					isActive=false;
					lastActiveTime = System.currentTimeMillis();
				}
			}
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
			@Override
			public void onActivityDestroyed(Activity activity) {
				activityList.remove(activity) ;
			}
		});
	
	}
	
	public boolean getIsActive(){
		Log.d("ScreenShotUtil", "startedCount = "+startedCount);
		return isActive;
	}
	/**
	 * Forces the active flag on regardless of startedCount. It stays on until a stop brings the
	 * count back to zero.
	 */
	public boolean setActive(){
		isActive= true;
		return  isActive;
	}
	public long getLastActiveTime(){
		return lastActiveTime;
	}


}
