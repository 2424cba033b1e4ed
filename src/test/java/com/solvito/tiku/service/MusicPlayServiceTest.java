package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import com.solvito.newer.tiku.tools.GlobalConsts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String LOCAL = "/sdcard/tiku/question1.mp3";
	private static final String NETWORK = "http://127.0.0.1/tiku/question2.mp3";
	private static final String SECURE = "https://127.0.0.1/tiku/question3.mp3";

	private Application app;
	private ServiceController<MusicPlayService> service;
	private MediaPlayer player;
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() throws InterruptedException {
		app = RuntimeEnvironment.getApplication();
		// The host's media: ten seconds each, the network one prepared after 500 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new ShadowMediaPlayer.MediaInfo(10000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NETWORK), new ShadowMediaPlayer.MediaInfo(10000, 500));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE), new ShadowMediaPlayer.MediaInfo(10000, 500));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		IntentFilter filter = new IntentFilter(GlobalConsts.ACTION_PLAY_STATE);
		filter.addAction(GlobalConsts.ACTION_UPDATE_PROGRESS);
		filter.addAction(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		service = Robolectric.buildService(MusicPlayService.class).create();
		// The progress thread waits for its first play, as it does long before a user taps.
		while (progressThread().getState() != Thread.State.WAITING) {
			Thread.sleep(5);
		}
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	private Thread progressThread() {
		return ReflectionHelpers.getField(service.get(), "workThread");
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(String path) {
		send(new Intent(GlobalConsts.ACTION_PLAY).putExtra(GlobalConsts.EXTRA_NEW_MEDIA, true)
				.putExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH, path));
	}

	private void seekTo(int millis) {
		send(new Intent(GlobalConsts.ACTION_SEEKTO).putExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, millis));
	}

	private void advance(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private Intent last(String action) {
		for (int i = received.size() - 1; i >= 0; i--) {
			if (action.equals(received.get(i).getAction())) {
				return received.get(i);
			}
		}
		return null;
	}

	/** Lets the progress thread run until its broadcast has come. */
	private Intent awaitProgress() throws InterruptedException {
		for (int i = 0; i < 300 && last(GlobalConsts.ACTION_UPDATE_PROGRESS) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return last(GlobalConsts.ACTION_UPDATE_PROGRESS);
	}

	@Test
	public void localFilePlaysWithItsDurationAndProgress() throws InterruptedException {
		play(LOCAL);
		assertTrue(player.isPlaying());
		Intent state = last(GlobalConsts.ACTION_PLAY_STATE);
		assertEquals(GlobalConsts.STATE_PLAYING, state.getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
		assertEquals(10000, state.getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0));
		assertEquals(0, awaitProgress().getIntExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, -1));
	}

	@Test
	public void networkPathPlaysOncePrepared() throws InterruptedException {
		play(NETWORK);
		assertFalse(player.isPlaying());
		advance(500);
		assertTrue(player.isPlaying());
		assertEquals(10000, last(GlobalConsts.ACTION_PLAY_STATE).getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0));
		assertEquals(0, awaitProgress().getIntExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, -1));

		play(SECURE); // prepared off the main thread as well
		assertFalse(player.isPlaying());
		advance(500);
		assertTrue(player.isPlaying());
	}

	@Test
	public void analysisExcerptStartsAtItsStartMills() {
		send(new Intent(GlobalConsts.ACTION_PLAY).putExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH, LOCAL)
				.putExtra(GlobalConsts.EXTRA_FROM_ANALY, true).putExtra(GlobalConsts.EXTRA_PLAY_DURATION, 3000)
				.putExtra(GlobalConsts.EXTRA_PLAY_STARTMILLS, 4000));
		assertTrue(player.isPlaying());
		assertEquals(4000, player.getCurrentPosition());
		Intent state = last(GlobalConsts.ACTION_PLAY_STATE);
		assertEquals(GlobalConsts.STATE_PLAYING, state.getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
		assertFalse(state.hasExtra(GlobalConsts.EXTRA_PLAY_DURATION));
	}

	@Test
	public void pausedAudioResumesWhereItStopped() {
		play(LOCAL);
		advance(2000);
		send(new Intent(GlobalConsts.ACTION_PAUSE));
		assertFalse(player.isPlaying());
		advance(2000);
		send(new Intent(GlobalConsts.ACTION_PLAY).putExtra(GlobalConsts.EXTRA_NEW_MEDIA, false));
		assertTrue(player.isPlaying());
		assertEquals(2000, player.getCurrentPosition());
	}

	@Test
	public void stopEndsPlaying() {
		play(LOCAL);
		send(new Intent(GlobalConsts.ACTION_STOP));
		assertFalse(player.isPlaying());
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void localSeekStaysInsideTheDurationAndResumes() {
		play(LOCAL);
		send(new Intent(GlobalConsts.ACTION_PAUSE));
		seekTo(10000);
		assertEquals(0, player.getCurrentPosition());
		assertFalse(player.isPlaying());
		seekTo(9000);
		assertEquals(9000, player.getCurrentPosition());
		assertTrue(player.isPlaying());
	}

	@Test
	public void networkSeekStaysInsideTheBufferedPart() {
		play(NETWORK);
		advance(500);
		buffered(50);
		seekTo(6000);
		assertEquals(0, player.getCurrentPosition());
		seekTo(4000);
		assertEquals(4000, player.getCurrentPosition());
	}

	/** The host reports how much of the network audio it has buffered. */
	private void buffered(int percent) {
		MediaPlayer.OnBufferingUpdateListener listener =
				ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		listener.onBufferingUpdate(player, percent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bufferingAndCompletionAreBroadcast() {
		play(NETWORK);
		advance(500);
		buffered(30);
		assertEquals(30, last(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED)
				.getIntExtra(GlobalConsts.EXTRA_CURRENT_SECONDARYPROGRESS, 0));
		advance(10000);
		assertEquals(GlobalConsts.STATE_OVER, last(GlobalConsts.ACTION_PLAY_STATE)
				.getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
	}

	@Test
	public void stopServiceReleasesThePlayerAndEndsTheProgressThread() throws InterruptedException {
		play(LOCAL);
		awaitProgress();
		send(new Intent(GlobalConsts.ACTION_STOP_SERVICE));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy(); // as Android does for a service that stopped itself
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		Thread progress = progressThread();
		service = null;
		progress.join(3000);
		assertFalse(progress.isAlive());
	}
}
