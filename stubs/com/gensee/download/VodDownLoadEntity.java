/*
 * Stand-in for the recordings SDK's download list entry (see VodDownLoader).
 */
package com.gensee.download;

public class VodDownLoadEntity {
	private final String downLoadId;
	volatile int nStatus = VodDownLoadStatus.WAIT.getStatus();
	volatile int nPercent;
	volatile long nLength;

	VodDownLoadEntity(String downLoadId) {
		this.downLoadId = downLoadId;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public String getNickName() {
		return downLoadId;
	}

	/** The recording's name: here its id, as the server gives no other. */
	public String getVodSubject() {
		return downLoadId;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}
}
