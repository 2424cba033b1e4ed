/*
 * Stand-in for the push SDK's JPushInterface: there is no push server here, so it only
 * clears the notifications this app has posted.
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;

public class JPushInterface {

	public static void clearAllNotifications(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
