/*
 * Runs as an unbound background service that drives a VodDownLoader for recorded sessions and
 * keeps a local database row for each download in step with it. On creation it resumes unfinished
 * entries and registers a receiver for add, delete, begin, stop and refresh requests. Each
 * downloader callback writes the matching row's status, and the file path on finish, through
 * DatabaseUtil. notifyData then rebuilds the whole queue as VodDownEntity objects and broadcasts
 * it with an increasing index. The downloader is created in onCreate and released and cleared in
 * onDestroy, so every request and callback depends on that order.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements
		VodDownLoader.OnDownloadListener {
	private static final String TAG = "DownloadService";
	/**
	 * Passed as the Toast duration in download.
	 */
	private static final int DURTIME = 2000;
	private VodDownLoader mVodDownLoader;
	private IntentFilter filter;
	private DatabaseUtil baseUtil;
	private LiveReceiver receiver;
	/**
	 * Holds the id last reported by onDLPrepare.
	 */
	private String currentVodId;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil = new DatabaseUtil(LiveDownloadService.this);  

		// 点播初始化工作
		ChatResource.initChatResource(LiveDownloadService.this);
		// 创建实例
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		// Lets the downloader continue with the next queued entry after one ends; download sets
		// this again on every request.
		mVodDownLoader.setAutoDownloadNext(true);
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		for (int i = 0; i < downloadList.size(); i++) {
			// Entries left in START, BEGIN, WAIT or DENY are handed back to the downloader so
			// interrupted work resumes; finished, stopped and failed entries stay as they are.
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START
	                .getStatus() || downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
	                .getStatus() || downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT
	                .getStatus() || downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY
	                .getStatus()) {
	            // 恢复未完成的下载
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
	        }
		}
		// 注册广播接受者
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction(GlobalConsts.ACTION_LIVE_ADD);
		filter.addAction(GlobalConsts.ACTION_LIVE_DELETE);
		filter.addAction(GlobalConsts.ACTION_LIVE_BEGIN);
		filter.addAction(GlobalConsts.ACTION_LIVE_STOP);
		filter.addAction(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE);
		// From API 33 a runtime receiver must declare whether it is exported; NOT_EXPORTED limits
		// these actions to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * 广播接受者（接收添加、删除、开始、停止及刷新列表请求）。
	 * 
	 */
	protected class LiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every branch reads the id from "vodId" except delete, which takes a string list
			// under "vodlist". Every branch except add rebroadcasts the queue at once; add relies
			// on later downloader callbacks to do that.
			String action = intent.getAction();
			Log.v("LiveLoad", "action: " + action);
			if (GlobalConsts.ACTION_LIVE_ADD.equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
				
			}else if(GlobalConsts.ACTION_LIVE_DELETE.equals(action)){
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
				notifyData(1);
			}else if(GlobalConsts.ACTION_LIVE_BEGIN.equals(action)){
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			}else if(GlobalConsts.ACTION_LIVE_STOP.equals(action)){
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			}else if(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE.equals(action)){
				notifyData(4);
			}
		}

	}

	/**
	 * 下载状态，下载成功回调函数，传入此次下载点播的id，以及下载完成后存放的路径
	 */
	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// The row is looked up by the download id and dereferenced, so a row must already exist.
		// The FINISH status and the local path are written together before the queue is
		// rebroadcast.
		LiveVod vodBean=baseUtil.queryByVodId(downLoadId);
		vodBean.status=VodDownLoadStatus.FINISH.getStatus() + "";
		vodBean.localPath=localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status+", localPath= "+localPath);
	}

	/**
	 * 进度回调
	 */
	@Override
	public void onDLPosition(String downLoadId, int percent) {
		// Progress only triggers a rebroadcast; listeners get the percent from each entry's
		// getnPercent in notifyData, not from this argument.
		notifyData(6);
	}

	/**
	 * 初始化(准备)回调
	 */
	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;
		LiveVod vodBean=baseUtil.queryByVodId(downLoadId);
		// Stores the literal "100" instead of a VodDownLoadStatus value while the download is
		// being prepared.
		vodBean.status="100";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);

	}

	/**
	 * 点播开始下载
	 */
	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean=baseUtil.queryByVodId(downLoadId);
		vodBean.status=VodDownLoadStatus.START.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	/**
	 * 点播停止下载
	 */
	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean=baseUtil.queryByVodId(downLoadId);
		// The row is updated and the queue rebroadcast only when its stored status is non-empty.
		if(!"".equals(vodBean.status)){
			vodBean.status=VodDownLoadStatus.STOP.getStatus() + "";
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
			
		}
	}

	/**
	 * 点播下载出错
	 */
	@Override
	public void onDLError(String downLoadId, int errorCode) {
		// 标记为下载失败并更新列表状态
		LiveVod vodBean=baseUtil.queryByVodId(downLoadId);
		vodBean.status=VodDownLoadStatus.FAILED.getStatus() + ""; 
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}

	@Override
	public void onDestroy() {
		// Unregisters first so that no request reaches the downloader after it has been released
		// and nulled.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	/**
	 * Static, so the counter keeps running across service instances in one process; each broadcast
	 * carries the next value, letting receivers tell successive updates apart.
	 */
	private static int index =0;
	private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);
		// 下载请求
		int ret;
		// Codes 0, 2 and any unlisted value show no message.
		synchronized (this) {
			ret = mVodDownLoader.download(vodId);
			switch (ret) {
			case 0: // 开始下载
				break;
			case 1: // 已在下载队列中
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 3: // sd卡异常
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			case 4: // 目标不存在
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			case 5: // 传入参数为空
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 6: // 下载地址为空
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			default:
				break;
			}
		}
	}

	/*
	 * 通知等待队列数据更新
	 */
	private void notifyData(int tag) {
		// The tag only matters when it is 5 (sent from onDLFinish), which logs the queue size and
		// each nickname; every call broadcasts the same full snapshot.
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist=new ArrayList<VodDownEntity>();
		if(5==tag){
			Log.v("LiveLoad", "downloadList : "+downloadList.size());
			for(int i=0;i<downloadList.size();i++){
				Log.v("LiveLoadDownload", "downloadList : "+downloadList.get(i).getNickName());
			}
		}
		// Copies five fields of each downloader entry into a VodDownEntity so the list can travel
		// as a Serializable extra; for example, a queue of three entries yields a three-element
		// list under "vodentity".
		for(int i=0;i<downloadList.size();i++){
			VodDownEntity entity=new VodDownEntity();
			entity.getnStatus=downloadList.get(i).getnStatus();
			entity.getVodSubject=downloadList.get(i).getVodSubject();
			entity.getnPercent=downloadList.get(i).getnPercent();
			entity.getDownloadId=downloadList.get(i).getDownLoadId();
			entity.getnLength=downloadList.get(i).getnLength();
			downlist.add(entity);
		}

		Intent intent=new Intent(GlobalConsts.ACTION_LIVE_NOTIFYLIST);
		intent.putExtra("vodentity", (Serializable)downlist);
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}
}
