/*
 * Subclasses the Getui PushService unchanged, giving the app its own push service class.
 */
package com.telteza.yushu.getui;

import com.igexin.sdk.PushService;

public class MsgPushService extends PushService {
}
