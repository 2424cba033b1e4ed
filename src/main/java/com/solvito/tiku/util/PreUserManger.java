package com.solvito.tiku.util;

import android.content.SharedPreferences;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.info.MoKaoInfo;

/**
 * 用户数据（应用的 SharedPreferences）
 */
public class PreUserManger {
	private static final PreUserManger preUserManger = new PreUserManger();

	public static PreUserManger getPreUserManger() {
		return preUserManger;
	}

	/** 科目的模考，键 MoKaoBeginDate_科目；没有时为 null */
	public MoKaoInfo getMoKaoInfo(String subjectId) {
		SharedPreferences sp = ExamApplication.getPreferences();
		String key = "MoKaoBeginDate_" + subjectId;
		if (!sp.contains(key)) {
			return null;
		}
		MoKaoInfo info = new MoKaoInfo();
		info.BeginDate = sp.getLong(key, 0);
		return info;
	}
}
