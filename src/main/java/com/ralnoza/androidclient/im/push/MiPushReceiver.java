/*
 * Connects Xiaomi push callbacks to the IM service. A successful "register" result stores its
 * first command argument as the user's push token. A clicked notification passes its "type" extra
 * to the IM service for processing. Pass-through and arrival callbacks are only logged. The same
 * token-saving step appears in both onCommandResult and onReceiveRegisterResult, and both check
 * for a zero result code and the "register" command.
 */
package com.ralnoza.androidclient.im.push;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.ralnoza.androidclient.services.ServiceFactory;

import java.util.List;

/**
 * 接收推送消息
 *
 */
public class MiPushReceiver extends PushMessageReceiver {
	
	public MiPushReceiver() {
		super();
	}
	
	@Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) { 
		Log.i("MiPushReceiver", "receive pass through message " + miPushMessage.toString());
	}
	
	@Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) { 
		Log.i("MiPushReceiver", "notification message " + miPushMessage.toString() + " clicked");
		try {
        	// getExtra() returns a map of custom keys; if there is no "type" key, null is passed
        	// to processReceivedPushMessage.
        	ServiceFactory.getIMService().processReceivedPushMessage(miPushMessage.getExtra().get("type"));
        }
        catch(Exception e) {
        	Log.e("MiPushReceiver" , "processReceivedPushMessage", e);
        }
    }
	
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) { 
    	Log.i("MiPushReceiver", "notification message " + miPushMessage.toString() + " arrived");
    }
    
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) { 
    	Log.i("MiPushReceiver", "onCommandResult is called, message is " + miPushCommandMessage.toString());
    	// A result code of 0 means success. Failed commands are only logged by the line above.
    	if(miPushCommandMessage.getResultCode() == 0L) {
	    	String command = miPushCommandMessage.getCommand();
	        List<String> cmdArgs = miPushCommandMessage.getCommandArguments();
	        // Only the first argument is used. It becomes null when the SDK sends no arguments,
	        // and that null is then passed to saveUserPushToken.
	        String cmdArg1 = ((cmdArgs != null && cmdArgs.size() > 0) ? cmdArgs.get(0) : null);
	        if("register".equals(command)) {
	        	try {
	            	//保存推送用户标识
	            	ServiceFactory.getIMService().saveUserPushToken(cmdArg1);
	            }
	            catch(Throwable t) {
	            	Log.e("MiPushReceiver", "onPushMsg", t);
	            }
	        }
    	}
    }
    
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) { 
        Log.i("MiPushReceiver", "onReceiveRegisterResult is called, message is " + miPushCommandMessage.toString());
        String command = miPushCommandMessage.getCommand();
        List<String> cmdArgs = miPushCommandMessage.getCommandArguments();
        String cmdArg1 = ((cmdArgs != null && cmdArgs.size() > 0) ? cmdArgs.get(0) : null);
        // Both checks are needed: other commands, or a register that failed, are logged and then
        // ignored.
        if("register".equals(command) && miPushCommandMessage.getResultCode() == 0L) {
        	try {
            	//保存推送用户标识
            	ServiceFactory.getIMService().saveUserPushToken(cmdArg1);
            }
            catch(Throwable t) {
            	Log.e("MiPushReceiver", "onPushMsg", t);
            }
        }
    } 
}
