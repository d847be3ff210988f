/*
 * Routes an incoming push message string to one handler, trying in order: an intent URI that some
 * installed activity can resolve, then a JSON object payload, then a string starting with
 * "command"; anything else is only logged. dispatch parses the intent first so isSupportByIntent
 * can query the PackageManager, and a parse failure leaves the intent null, which falls through to
 * the later checks. Exceptions raised inside the branches are caught and printed rather than
 * passed to the caller.
 */
package com.belribex.opush;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.belribex.opush.utils.AppUtils;
import com.belribex.opush.utils.LogUtil;

import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDispatcher {
    private static final String COMMAND = "command";
    public static void dispatch(Context context, final String messageStr) {
        Intent intent = null;
        try {
            intent = Intent.parseUri(messageStr, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            // A malformed URI is only printed; intent stays null, and isSupportByIntent then
            // returns false.
            e.printStackTrace();
        }
        try {
            // Order matters: a message that resolves to an activity is opened directly, even if it
            // would also parse as JSON.
            if (isSupportByIntent(context, intent)) {
                CallActivity.start(context,messageStr,"");
            } else if(isJson(messageStr)) {
                handleSptMsg(context,messageStr);
            }else if(messageStr.startsWith(COMMAND)){
                LogUtil.d("Run Command:"+messageStr);
                handleCustomerMsg(context,messageStr);
            } else {
                LogUtil.d("Unknown Command:"+messageStr);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleCustomerMsg(Context context, String messageStr) {

    }

    /**
     * actionUrl and title are what get passed on; missing keys give empty strings from optString,
     * so a payload without actionUrl still calls CallActivity.start with "".
     */
    private static void handleSptMsg(Context context, String messageStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(messageStr);
        // 内涵链接应用打开的URL
        String actionUrl = jsonObject.optString("actionUrl");
        // 内涵链接指定应用打开的Activity
        String actionActivity = jsonObject.optString("actionActivity");
        // 推送StatusBar展示的图标
        String logoUrl = jsonObject.optString("logoUrl");
        // 推送的Title
        String title = jsonObject.optString("title");
        // 推送的Content
        String content = jsonObject.optString("content");
        // 推送链接应用打开的URL传自己的参数
        JSONObject actionParams = jsonObject.optJSONObject("actionParams");

        // While the app is in the background the message is dropped after logging; it is not kept
        // for later.
        if (AppUtils.isApplicationInBackground(context)){
            // 应用在后台
            LogUtil.i("应用在后台，暂时不处理透传消息");
        } else{
            // 应用在前台
            LogUtil.i("应用在前台，打开透传消息指定的网页");
            CallActivity.start(context,actionUrl,title);
        }


    }


    /**
     * Check if there is any applications can handle the intent.
     */
    private static boolean isSupportByIntent(Context context,final Intent intent) {
        if (intent == null) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // A null or empty list means no activity accepts the intent with CATEGORY_DEFAULT, so
        // dispatch moves on to the JSON check.
        return (list != null && list.size() > 0);
    }

    /**
     * True when the string parses as a JSON object; a JSON array or plain text throws, prints its
     * stack trace and yields false.
     */
    private static boolean isJson(String str){
        try{
            JSONObject jsonObject = new JSONObject(str);
            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return  false;

    }

}
