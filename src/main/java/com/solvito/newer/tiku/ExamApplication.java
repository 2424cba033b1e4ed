package com.solvito.newer.tiku;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.solvito.tiku.alarm.AlarmReceiver;
import com.solvito.tiku.info.TimerAlarm;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：保存实例和振动器，注册每分钟一次的闹钟广播
 */
public class ExamApplication extends Application {
	public static List<TimerAlarm> listAlarm = new ArrayList<TimerAlarm>();
	public static List<TimerAlarm> listLaterAlarm = new ArrayList<TimerAlarm>();
	public static MediaPlayer mediaPlayer;
	public static Vibrator mVibrator;
	/** 其他界面设置：正在做题、模考倒计时中、模考答题中、已进入主界面 */
	public static boolean UserInPlay;
	public static boolean IsInMokaoConutDown;
	public static boolean IsInMoKaoPaper;
	public static boolean HadEntry;

	private static ExamApplication instance;
	private static TimerAlarm tAlarm;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		registerReceiver(new AlarmReceiver(), new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	public static ExamApplication getInstance() {
		return instance;
	}

	/** 应用的 SharedPreferences，其他界面写入科目等数据 */
	public static SharedPreferences getPreferences() {
		return instance.getSharedPreferences("tiku", Context.MODE_PRIVATE);
	}

	public static int getSubjectID() {
		return getPreferences().getInt("SubjectID", 0);
	}

	/** 拜考神提醒间隔（小时），"0" 为不提醒 */
	public static String getFrequency(int subjectId) {
		return getPreferences().getString("Frequency_" + subjectId, "0");
	}

	public static void setFrequency(int subjectId, String frequency) {
		getPreferences().edit().putString("Frequency_" + subjectId, frequency).apply();
	}

	/** 上次拜考神的时间（毫秒） */
	public static String getLastBlessTime(int subjectId) {
		return getPreferences().getString("LastBlessTime_" + subjectId, "0");
	}

	public static void settAlarm(TimerAlarm alarm) {
		tAlarm = alarm;
	}
}
