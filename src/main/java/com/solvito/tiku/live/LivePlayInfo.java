package com.solvito.tiku.live;

import java.io.Serializable;

/**
 * 直播信息
 */
public class LivePlayInfo implements Serializable {
	public String slogan;

	public String getShortSlogan() {
		return slogan;
	}
}
