// Stand-in for the Huawei push SDK, which no package registry serves: the receiver base class apps extend.
package com.huawei.android.pushagent.api;

import com.huawei.android.pushagent.PushReceiver;

/**
 * 推送事件接收器
 */
public class PushEventReceiver extends PushReceiver {

	public PushEventReceiver() {
		super();
	}
}
