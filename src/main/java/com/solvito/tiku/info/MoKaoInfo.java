package com.solvito.tiku.info;

import java.io.Serializable;

/**
 * 模考信息
 */
public class MoKaoInfo implements Serializable {
	/** 开始时间（秒） */
	public long BeginDate;
}
