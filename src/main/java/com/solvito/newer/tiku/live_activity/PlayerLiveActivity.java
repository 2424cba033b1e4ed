package com.solvito.newer.tiku.live_activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.solvito.tiku.live.LivePlayInfo;

/**
 * 直播界面（直播提醒打开），显示直播标语
 */
public class PlayerLiveActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView slogan = new TextView(this);
		LivePlayInfo info = (LivePlayInfo) getIntent().getSerializableExtra("liveinfo");
		if (info != null) {
			slogan.setText(info.getShortSlogan());
		}
		setContentView(slogan);
	}
}
