package com.solvito.tiku.json;

/**
 * 录制件下载记录（数据库中的一行）
 */
public class LiveVod {
	public String status;
	public String localPath;
}
