package com.solvito.tiku.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.info.TimerAlarm;

/**
 * 闹钟提醒界面：关闭，或五分钟后再提醒
 */
public class AlarmWelecome extends Activity implements View.OnClickListener {
	private Button later;
	private int hour;
	private int minute;
	private boolean state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hour = getIntent().getIntExtra("Hour", 0);
		minute = getIntent().getIntExtra("Minute", 0);
		state = getIntent().getBooleanExtra("State", true);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView time = new TextView(this);
		time.setText(String.format("%02d:%02d", hour, minute));
		layout.addView(time);
		Button stop = new Button(this);
		stop.setText("关闭");
		stop.setOnClickListener(this);
		layout.addView(stop);
		later = new Button(this);
		later.setText("稍后提醒");
		later.setOnClickListener(this);
		layout.addView(later);
		setContentView(layout);
	}

	/** 停止响铃或振动并关闭；稍后提醒时五分钟后再响 */
	@Override
	public void onClick(View v) {
		if (v == later) {
			TimerAlarm alarm = new TimerAlarm();
			alarm.Hour = (hour + (minute + 5) / 60) % 24;
			alarm.Minute = (minute + 5) % 60;
			alarm.isAlarm = true;
			alarm.state = state;
			ExamApplication.listLaterAlarm.add(alarm);
		}
		if (ExamApplication.mediaPlayer != null) {
			ExamApplication.mediaPlayer.stop();
			ExamApplication.mediaPlayer.release();
			ExamApplication.mediaPlayer = null;
		}
		ExamApplication.mVibrator.cancel();
		finish();
	}
}
