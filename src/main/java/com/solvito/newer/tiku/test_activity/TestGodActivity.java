package com.solvito.newer.tiku.test_activity;

import android.app.Activity;

/**
 * 拜考神界面（拜考神提醒打开）
 */
public class TestGodActivity extends Activity {
}
