/*
 * Defines shared int codes and string keys for intents. The int groups are player states (1 to 4)
 * and play modes (0 to 2). The strings are broadcast action names, which a sender and a receiver
 * must match exactly, and extra keys used to read values back out of those intents. AlarmReceiver
 * sends ACTION_MoKao_Match and builds ACTION_LIVE intents from these.
 */
package com.solvito.newer.tiku.tools;

/**
 * 常量定义
 *
 */
public class GlobalConsts {

	/**
	 * The four state codes are distinct values starting at 1, so a 0 read from an int extra with
	 * default 0 matches none of them.
	 */
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_OTHERS = 3;
	public static final int STATE_OVER = 4;

	/**
	 * PLAY_MODE_LOOP is 0, the same value a missing int extra yields when read with a default of
	 * 0.
	 */
	public static final int PLAY_MODE_LOOP = 0;
	public static final int PLAY_MODE_RAND = 1;
	public static final int PLAY_MODE_single = 2;

	/**
	 * Intent filters compare action strings exactly, so changing one here changes which receivers
	 * match it.
	 */
	public static final String ACTION_ACTIVITY_STARTED = "com.solvito.KSBxiaofang.tiku.action.ACTIVITY_STARTED";
	public static final String ACTION_ACTIVITY_STOP = "com.solvito.KSBxiaofang.tiku.action.ACTIVITY_STOP";

	public static final String ACTION_PLAY = "com.solvito.KSBxiaofang.tiku.action.PLAY";
	public static final String ACTION_PAUSE = "com.solvito.KSBxiaofang.tiku.action.PAUSE";
	public static final String ACTION_STOP = "com.solvito.KSBxiaofang.tiku.action.STOP";
	public static final String ACTION_STOP_SERVICE = "com.solvito.KSBxiaofang.tiku.action.PLAY_STOP_SERVICE";
	public static final String ACTION_SEEKTO = "com.solvito.KSBxiaofang.tiku.action.SEEKTO";
	public static final String ACTION_CURRENT_MUSIC_CHANGED = "com.solvito.KSBxiaofang.tiku.action.CURRENT_MUSIC_CHANGED";
	public static final String ACTION_UPDATE_PROGRESS = "com.solvito.KSBxiaofang.tiku.action.PLAY_UPDATE_PROGRESS";
	public static final String ACTION_PLAY_STATE ="com.solvito.KSBxiaofang.tiku.action.PLAY_STATE";
	/**
	 * Extra keys pair with the actions above: the sender puts a value under the key and the
	 * receiver reads it back with the same key.
	 */
	public static final String EXTRA_PLAY_STATE ="playState";
	public static final String EXTRA_CURRENT_PROGRESS = "currentProgress";
	public static final String EXTRA_CURRENT_SECONDARYPROGRESS = "secondaryProgress";
	public static final String EXTRA_PLAY_MODE = "playMode";
	
	
	/**
	 * AlarmReceiver broadcasts this action with a LivePlayInfo stored under the key LivePlayInfo.
	 */
	public static final String ACTION_LIVE = "com.solvito.KSBxiaofang.tiku.live.live";

	public static final String ACTION_CHAPTER_NOTIFYLIST = "com.solvito.KSBxiaofang.tiku.chapter.folder.notifyKJlist";
	public static final String ACTION_LIVE_NOTIFYLIST = "com.solvito.KSBxiaofang.tiku.live.vod.notifyWTKlist";
	public static final String ACTION_LIVE_NOTIFYLIST_SERVICE = "com.solvito.KSBxiaofang.tiku.live.vod.notifylist.service";

	public static final String ACTION_LIVE_ADD = "com.solvito.KSBxiaofang.tiku.live.vod.add";
	public static final String ACTION_LIVE_DELETE = "com.solvito.KSBxiaofang.tiku.live.vod.delete";
	public static final String ACTION_LIVE_STOP = "com.solvito.KSBxiaofang.tiku.live.vod.stop";
	public static final String ACTION_LIVE_BEGIN = "com.solvito.KSBxiaofang.tiku.live.vod.begin";

	/**
	 * AlarmReceiver broadcasts this action carrying the serialized MoKaoInfo under the key
	 * MoKaoInfo.
	 */
	public static final String ACTION_MoKao_Match = "com.solvito.KSBxiaofang.tiku.MoKao_Match";
	
	public static final String EXTRA_NEW_MEDIA = "newmedia";
	public static final String EXTRA_NEW_MEDIAPATH = "newmediapath";
	public static final String EXTRA_PLAY_STARTMILLS = "playstartmills";
	public static final String EXTRA_PLAY_DURATION = "playduration";
	public static final String EXTRA_FROM_ANALY = "fromanaly";
}
