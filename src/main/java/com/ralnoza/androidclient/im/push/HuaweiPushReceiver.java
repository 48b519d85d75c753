/*
 * Handles callbacks from the Huawei push agent. A new token is passed to the IM service to be
 * saved. A pass-through payload is only decoded and logged. A tapped notification, or a tap on one
 * of its buttons, first has its system notification cancelled and then has its message type sent
 * to the IM service. Failures inside these callbacks are caught and logged rather than thrown back
 * to the push agent.
 */
package com.ralnoza.androidclient.im.push;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;

/**
 * 接收推送消息
 *
 */
public class HuaweiPushReceiver extends PushEventReceiver {
	
	public HuaweiPushReceiver() {
		super();
	}
	
	@Override
    public void onToken(Context context, String token, Bundle extras) { 
        try {
        	Log.i("HuaweiPushReceiver", "receive token " + token);
        	//保存推送用户标识
        	ServiceFactory.getIMService().saveUserPushToken(token);
        }
        catch(Throwable t) {
        	Log.e("HuaweiPushReceiver", "onPushMsg", t);
        }
	}
	
	@Override
	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {          
		try {
			// The payload is decoded as UTF-8 only so it can be logged; nothing from it reaches
			// the IM service.
			String content = new String(msg, "UTF-8");            	
         	Log.i("HuaweiPushReceiver", "receive message " + content);
         	return false;
		}
        catch(Throwable t) {
        	Log.e("HuaweiPushReceiver", "onPushMsg", t);
        }
        return false;
    } 
	
	@Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) { 
        if(PushReceiver.Event.NOTIFICATION_OPENED.equals(event) || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // 0 is both the fallback when the key is missing and the value that skips the cancel,
            // so only a real notification id is cancelled.
            int notifyid = extras.getInt("pushNotifyId", 0);  
            if(notifyid != 0){
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
                nm.cancel(notifyid);  
            }
            String extrasJson = extras.getString("pushMsg");
            Log.i("HuaweiPushReceiver", "open notification " + extrasJson);
            try {
            	// The pushMsg string is parsed as a JSON array, and entry 1 must be an object with
            	// a "type" field. For example, [x, {"type":"t"}] forwards "t". A parse failure
            	// goes to the catch below, and no message is processed.
            	String type = JSONUtils.getString(JSONUtils.getJSONObject(JSONUtils.parseJSONArray(extrasJson), 1), "type");           	
            	ServiceFactory.getIMService().processReceivedPushMessage(type);
            }
            catch(Exception e) {
            	Log.e("HuaweiPushReceiver" , "processReceivedPushMessage", e);
            }
        }
        else if(PushReceiver.Event.PLUGINRSP.equals(event)) { //上报LBS和TAG信息结果  
            // -1 is the fallback when the key is missing. 1 labels an LBS result and 2 a TAG
            // result; any other value logs the success flag with an empty prefix.
            final int reportType = extras.getInt("reportType", -1);  
            boolean isSuccess = extras.getBoolean("isReportSuccess", false);  
            String message = "";  
            if (1 == reportType) {
            	message = "LBS report result :";  
            }
            else if (2 == reportType) {
            	message = "TAG report result :";  
            }  
            Log.i("HuaweiPushReceiver", message + isSuccess);  
        }
        // Runs for every event type after the branches above, so the base receiver still does its
        // own handling.
        super.onEvent(context, event, extras);  
    } 
}
