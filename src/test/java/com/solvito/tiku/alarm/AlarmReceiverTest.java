package com.solvito.tiku.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.MoKaoInfo;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.wantiku.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private ExamApplication app;
	private NotificationManager notifications;

	@Before
	public void setUp() throws InterruptedException {
		app = (ExamApplication) RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The app's process state, kept in statics, starts anew for each test.
		ExamApplication.listAlarm.clear();
		ExamApplication.listLaterAlarm.clear();
		ExamApplication.mediaPlayer = null;
		ExamApplication.UserInPlay = ExamApplication.IsInMokaoConutDown = ExamApplication.IsInMoKaoPaper = false;
		ExamApplication.HadEntry = true;
		AlarmReceiver.mNotificationManager = null;
		// The host: the alarm sound is media it can play, and another app is in front while this
		// one has no task.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		inFront(false);
		// A tick and the test's own clock reading then fall in the same second.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
	}

	private void inFront(boolean thisApp) {
		ActivityManager.RunningAppProcessInfo process =
				new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		process.importance = thisApp ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(activityManager()).setProcesses(Collections.singletonList(process));
	}

	private ActivityManager activityManager() {
		return (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
	}

	private static TimerAlarm alarmNow(boolean state) {
		TimerAlarm alarm = new TimerAlarm();
		alarm.Hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		alarm.Minute = Calendar.getInstance().get(Calendar.MINUTE);
		alarm.isAlarm = true;
		alarm.state = state;
		return alarm;
	}

	private void tick() {
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent contentIntent(int id) {
		Notification notification = shadowOf(notifications).getNotification(id);
		assertNotNull("notification " + id, notification);
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void alarmWithAnotherAppInFrontRingsOpensWelcomeAndNotifies() {
		// This app's own task, left behind the other app: the platform lists only the caller's tasks.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app.getPackageName(), AlarmWelecome.class.getName());
		shadowOf(activityManager()).setTasks(Collections.singletonList(task));
		ExamApplication.listAlarm.add(alarmNow(true));
		tick();
		assertEquals(R.raw.wantiku1, shadowOf(ExamApplication.mediaPlayer).getSourceResId());
		assertTrue(ExamApplication.mediaPlayer.isPlaying());
		assertTrue(ExamApplication.mediaPlayer.isLooping());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmWelecome.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("State", false));
		assertEquals(AlarmWelecome.class.getName(), contentIntent(1).getComponent().getClassName());
	}

	@Test
	public void alarmWithThisAppInFrontOnlyNotifies() {
		inFront(true);
		ExamApplication.listAlarm.add(alarmNow(true));
		tick();
		assertNull(ExamApplication.mediaPlayer);
		assertNull(shadowOf(app).getNextStartedActivity());
		contentIntent(1);
	}

	@Test
	public void vibrateAlarmVibratesUntilStopped() {
		ExamApplication.listAlarm.add(alarmNow(false));
		tick();
		assertNull(ExamApplication.mediaPlayer);
		assertTrue(shadowOf(ExamApplication.mVibrator).isVibrating());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertFalse(started.getBooleanExtra("State", true));

		AlarmWelecome welcome = Robolectric.buildActivity(AlarmWelecome.class, started).setup().get();
		button(welcome, 1).performClick();
		assertFalse(shadowOf(ExamApplication.mVibrator).isVibrating());
		assertTrue(welcome.isFinishing());
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());
	}

	@Test
	public void laterButtonStopsTheSoundAndQueuesTheAlarmFiveMinutesOn() {
		ExamApplication.listAlarm.add(alarmNow(true));
		tick();
		Intent intent = shadowOf(app).getNextStartedActivity().putExtra("Hour", 23).putExtra("Minute", 58);

		AlarmWelecome welcome = Robolectric.buildActivity(AlarmWelecome.class, intent).setup().get();
		MediaPlayer sound = ExamApplication.mediaPlayer;
		button(welcome, 2).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
		assertNull(ExamApplication.mediaPlayer);
		assertTrue(welcome.isFinishing());
		TimerAlarm later = ExamApplication.listLaterAlarm.get(0);
		assertEquals(0, later.Hour);
		assertEquals(3, later.Minute);
		assertTrue(later.state && later.isAlarm);
	}

	private static View button(AlarmWelecome welcome, int index) {
		ViewGroup content = welcome.findViewById(android.R.id.content);
		return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
	}

	@Test
	public void laterAlarmRingsOnceAndLeavesTheList() {
		ExamApplication.listLaterAlarm.add(alarmNow(true));
		tick();
		assertTrue(ExamApplication.mediaPlayer.isPlaying());
		assertNotNull(shadowOf(app).getNextStartedActivity());
		contentIntent(1);
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());

		ExamApplication.mediaPlayer = null;
		tick();
		assertNull(ExamApplication.mediaPlayer);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void mockExamStartsWhenItsSecondComesAndTheAppIsFree() {
		inFront(true);
		app.getSharedPreferences("tiku", Context.MODE_PRIVATE).edit().putInt("SubjectID", 7)
				.putLong("MoKaoBeginDate_7", System.currentTimeMillis() / 1000).commit();
		ExamApplication.IsInMoKaoPaper = true;
		tick();
		assertEquals(0, mockExamBroadcasts());

		ExamApplication.IsInMoKaoPaper = false;
		tick();
		assertEquals(1, mockExamBroadcasts());
	}

	private int mockExamBroadcasts() {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (GlobalConsts.ACTION_MoKao_Match.equals(intent.getAction())) {
				MoKaoInfo info = (MoKaoInfo) intent.getSerializableExtra("MoKaoInfo");
				assertEquals(System.currentTimeMillis() / 1000, info.BeginDate);
				count++;
			}
		}
		return count;
	}

	@Test
	public void blessingReminderComesOnceItsHoursHavePassed() {
		app.getSharedPreferences("tiku", Context.MODE_PRIVATE).edit()
				.putString("LastBlessTime_0", String.valueOf(System.currentTimeMillis() - 2 * 3600 * 1000)).commit();
		tick();
		assertNull(shadowOf(notifications).getNotification(3));

		ExamApplication.setFrequency(0, "1.5");
		tick();
		assertEquals(TestGodActivity.class.getName(), contentIntent(3).getComponent().getClassName());
		assertEquals("0", ExamApplication.getFrequency(0));
	}

	@Test
	public void liveReminderOpensThePlayerWithItsInfo() {
		tick();
		AlarmReceiver receiver = (AlarmReceiver) shadowOf(app).getRegisteredReceivers().get(0).broadcastReceiver;
		LivePlayInfo info = new LivePlayInfo();
		info.slogan = "数学";
		receiver.setNotify(app, info);
		Notification notification = shadowOf(notifications).getNotification(2);
		assertEquals("数学直播马上开始~", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent intent = contentIntent(2);
		assertEquals(PlayerLiveActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("数学", ((LivePlayInfo) intent.getSerializableExtra("liveinfo")).getShortSlogan());
	}
}
