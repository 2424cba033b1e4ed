/*
 * Stand-in for the live SDK's ChatResource: its chat assets are not used by this code.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {

	public static void initChatResource(Context context) {
	}
}
