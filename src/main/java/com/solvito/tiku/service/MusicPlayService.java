/*
 * Plays one audio source at a time with a MediaPlayer and is driven entirely by broadcasts. Play,
 * pause, stop, seek and shutdown requests arrive through InnerReceiver, and state, duration,
 * buffering and position go back out as broadcasts. Remote sources are prepared asynchronously and
 * started in the prepared callback; local files are prepared and started at once. A worker thread
 * sends the position every second while playing and otherwise waits on its own monitor. play,
 * seekTo, the prepared callback and onDestroy notify that monitor.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.solvito.newer.tiku.tools.GlobalConsts;

public class MusicPlayService extends Service {

	private MediaPlayer player;
	private Thread workThread;
	/**
	 * Set only by pause; play uses it to decide whether it can simply resume.
	 */
	private boolean isPause; // 暂停。
	private boolean isLooper; // 在创建的时候开启这个线程
	private boolean needUpdate;

	/**
	 * The latest buffering percent from the player; seekTo uses it to cap how far into a remote
	 * source a seek may go.
	 */
	private int currentPrecent = 0;
	private String currentPath = "";

	private int totalDuration = 0;
	/**
	 * Set from the play intent. When true, the duration and start offset come from the intent
	 * instead of the player, and playback begins at startMills.
	 */
	private boolean isFromAnaly = false;
	private int startMills = 0;

	public void play(boolean newMedia) { // 继续播放或加载新的音频，并唤醒进度线程

		// Only a paused request for the same media resumes in place. After stop, isPause is false,
		// so the same path is reset and prepared again from the start.
		if (isPause && newMedia == false) {
			player.start();
		} else {
			try {
				player.reset();
				// With no path set, this returns before isPause is cleared or the worker is
				// notified.
				if (currentPath.equals("")) {
					return;
				}
				currentPrecent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Any path containing "http" takes the async route, which onPrepared completes;
				// other paths block on prepare here.
				if (currentPath.contains("http")) // http: 与 https: 都异步准备
					player.prepareAsync();
				else {
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// 与出错后的 OnCompletion 一样告知界面播放结束
				Intent intentBroadcast = new Intent(GlobalConsts.ACTION_PLAY_STATE);
				intentBroadcast.putExtra(GlobalConsts.EXTRA_PLAY_STATE, GlobalConsts.STATE_OVER);
				sendBroadcast(intentBroadcast);
			}
		}
		isPause = false;

		// Wakes the worker to send positions. It only sends while isPlaying is true, so after an
		// async prepare the notify in onPrepared is the one that takes effect.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	public void seekTo(int time) {
		// Remote sources can only be sought within the buffered part. For example, totalDuration
		// 200000 ms at 50% buffered gives seekableEnd 100000, so a seek to 150000 is ignored. With
		// isFromAnaly, totalDuration 60000 and startMills 30000 at 50% give seekableEnd 45000 and
		// mediaEnd 90000.
		int seekableEnd = totalDuration * currentPrecent / 100;
		int mediaEnd = totalDuration;
		if (isFromAnaly) {
			seekableEnd = (totalDuration + startMills) * currentPrecent / 100;
			mediaEnd = totalDuration + startMills;
		}
		if (!currentPath.contains("http")) {
			//如果不是网络资源则不受限制
			seekableEnd = mediaEnd;
		}
		if (time >= 0 && time < mediaEnd && time < seekableEnd) {
			player.seekTo(time);

			// A seek while paused also resumes playback and wakes the worker.
			if (isPause) {
				player.start();
				isPause = false;
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		isPause = false;

		player = new MediaPlayer();

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				Intent intentBroadcast = new Intent(GlobalConsts.ACTION_PLAY_STATE);
				intentBroadcast.putExtra(GlobalConsts.EXTRA_PLAY_STATE, GlobalConsts.STATE_OVER);
				MusicPlayService.this.sendBroadcast(intentBroadcast);
			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			// Returns false for every code, which makes MediaPlayer call the OnCompletionListener,
			// so the interface still receives STATE_OVER after an error.
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case 0:

					break;
				case 1:
					break;
				case 100:
					break;
				default:
					return false;
				}
				return false;
			}
		});

		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			public void onPrepared(MediaPlayer mp) {
				// In analysis mode the player jumps to the start offset and no duration is
				// broadcast, since that value came from the intent.
				if (isFromAnaly) {
					player.seekTo(startMills);
				} else {
					totalDuration = player.getDuration();
				}
				player.start();

				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intentBroadcast = new Intent(GlobalConsts.ACTION_PLAY_STATE);
				intentBroadcast.putExtra(GlobalConsts.EXTRA_PLAY_STATE, GlobalConsts.STATE_PLAYING);
				if (!isFromAnaly) {
					intentBroadcast.putExtra(GlobalConsts.EXTRA_PLAY_DURATION, totalDuration);
				}
				MusicPlayService.this.sendBroadcast(intentBroadcast);
			}
		});

		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPrecent = percent;
				Intent intent = new Intent(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED);

				intent.putExtra(GlobalConsts.EXTRA_CURRENT_SECONDARYPROGRESS, percent);
				MusicPlayService.this.sendBroadcast(intent);
			}
		});

		needUpdate = true;
		isLooper = true;

		// This is an anonymous Thread subclass, so the synchronized(this) below locks the same
		// object that the other methods lock as workThread.
		workThread = new Thread() {

			public void run() {
				while (isLooper) { // 在创建播放器service的时候，创建子线程，如果循环标志位为真，sleep1s
					// 当子线程需要更新标志位为真的时候(service stop置为false),正在播放时每秒发送UPDATE_PROGRESS
					// 通知
					while (needUpdate) {
						if (player.isPlaying()) {
							Intent intent = new Intent(GlobalConsts.ACTION_UPDATE_PROGRESS);
							intent.putExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS,
									player.getCurrentPosition());
							MusicPlayService.this.sendBroadcast(intent);
						} else {
							break;
						}
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// 未在播放时等待被唤醒
					synchronized (this) {
						try {
							if (isLooper) // onDestroy 的唤醒可能已在休眠时发出
								this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};

		workThread.start(); // 开启子线程

		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(GlobalConsts.ACTION_PAUSE);
		filter.addAction(GlobalConsts.ACTION_STOP);
		filter.addAction(GlobalConsts.ACTION_PLAY);
		filter.addAction(GlobalConsts.ACTION_SEEKTO);

		filter.addAction(GlobalConsts.ACTION_STOP_SERVICE);

		filter.addAction(GlobalConsts.ACTION_ACTIVITY_STARTED);
		filter.addAction(GlobalConsts.ACTION_ACTIVITY_STOP);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flags are cleared before notify and interrupt so the worker leaves both loops
		// instead of waiting again.
		isLooper = false;
		needUpdate = false;

		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		workThread.interrupt(); // 结束休眠，等子线程退出后再释放播放器
		try {
			workThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Released only after the join, because the worker calls isPlaying and getCurrentPosition
		// on this player.
		player.release();
		unregisterReceiver(receiver);
	}

	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (GlobalConsts.ACTION_PLAY.equals(action)) {
				// EXTRA_NEW_MEDIA defaults to true, so a play intent without it loads a new path.
				boolean newMedia = intent.getBooleanExtra(GlobalConsts.EXTRA_NEW_MEDIA, true);
				if (newMedia) {
					player.reset();

				}
				if (newMedia) { // 如果下面是新的音频那么就设置新的音频播放地址，否则沿用原来的播放地址
					currentPath = intent.getStringExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH);
					isFromAnaly = intent.getBooleanExtra(GlobalConsts.EXTRA_FROM_ANALY, false);
					if (isFromAnaly) {
						currentPath = intent.getStringExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH);
						totalDuration = intent.getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0);
						startMills = intent.getIntExtra(GlobalConsts.EXTRA_PLAY_STARTMILLS, 0);
					}
				}
				play(newMedia);
			} else if (GlobalConsts.ACTION_PAUSE.equals(action)) {
				pause();
			}
			else if (GlobalConsts.ACTION_STOP.equals(action)) {
				stop();
			} else if (GlobalConsts.ACTION_SEEKTO.equals(action)) {
				int progress = intent.getIntExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, 0);
				seekTo(progress);
			} else if (GlobalConsts.ACTION_STOP_SERVICE.equals(action)) {
				// Stops the progress loop before stopSelf, which leads to onDestroy.
				needUpdate = false;
				stopSelf();
			}
		}

	}

	private InnerReceiver receiver;

}
