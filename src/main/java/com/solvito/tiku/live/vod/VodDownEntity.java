package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * 下载列表中的一项，随 notifyWTKlist 广播发给列表界面
 */
public class VodDownEntity implements Serializable {
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
