/*
 * Stand-in for the recordings SDK's VodDownLoader. The recordings server is not here: the
 * system property vod.download.base gives a base URL on this machine (file: or
 * http://127.0.0.1:port/), and a recording is fetched from that base followed by its id into
 * the download folder, under its id. One worker thread downloads the queue in order; the
 * listener is called on the main thread.
 */
package com.gensee.download;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodDownLoader {
	public static final String BASE_PROPERTY = "vod.download.base";
	/** onDLError's code: the source can't be read. */
	public static final int ERROR_SOURCE = 4;

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int errorCode);
	}

	/** The entries of every instance, in order; also the lock. It outlives release(). */
	private static final List<VodDownLoadEntity> LIST = new ArrayList<VodDownLoadEntity>();

	private final OnDownloadListener listener;
	private final File dir;
	private final Handler handler;
	private final LinkedList<String> queue = new LinkedList<String>();
	private String current;
	private boolean cancel;
	private boolean autoNext = true;
	private Thread worker;
	private volatile boolean released;

	private VodDownLoader(Context context, OnDownloadListener listener, String dir) {
		this.listener = listener;
		this.dir = dir == null ? context.getFilesDir() : new File(dir);
		handler = new Handler(context.getMainLooper());
	}

	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(context, listener, dir);
	}

	public void setAutoDownloadNext(boolean autoNext) {
		synchronized (LIST) {
			this.autoNext = autoNext;
		}
	}

	public List<VodDownLoadEntity> getDownloadList() {
		synchronized (LIST) {
			return new ArrayList<VodDownLoadEntity>(LIST);
		}
	}

	/** 0 queued, 1 already waiting or downloading, 3 no download folder, 5 no id, 6 no source. */
	public int download(String vodId) {
		if (vodId == null || vodId.isEmpty()) {
			return 5;
		}
		if (System.getProperty(BASE_PROPERTY, "").isEmpty()) {
			return 6;
		}
		synchronized (LIST) {
			if (queue.contains(vodId) || vodId.equals(current)) {
				return 1;
			}
			if (!dir.isDirectory() && !dir.mkdirs()) {
				return 3;
			}
			VodDownLoadEntity entity = find(vodId);
			if (entity == null) {
				entity = new VodDownLoadEntity(vodId);
				LIST.add(entity);
			}
			entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
			entity.nPercent = 0;
			queue.add(vodId);
			if (worker == null) {
				worker = new Thread(this::work, "VodDownLoader");
				worker.start();
			}
		}
		return 0;
	}

	public void stop(String vodId) {
		synchronized (LIST) {
			if (vodId != null && vodId.equals(current)) {
				cancel = true; // the worker reports the stop
				return;
			}
			if (!queue.remove(vodId)) {
				return;
			}
			find(vodId).nStatus = VodDownLoadStatus.STOP.getStatus();
		}
		post(() -> listener.onDLStop(vodId));
	}

	/** Stops the downloads and removes them and their files, without a callback. */
	public void delete(List<String> vodIds) {
		synchronized (LIST) {
			for (String vodId : vodIds) {
				queue.remove(vodId);
				cancel |= vodId.equals(current);
				LIST.remove(find(vodId));
				new File(dir, vodId).delete();
			}
		}
	}

	/** Ends the worker; unfinished entries stay in the list for a new instance. */
	public void release() {
		synchronized (LIST) {
			released = true;
			queue.clear();
		}
	}

	private VodDownLoadEntity find(String vodId) {
		for (VodDownLoadEntity entity : LIST) {
			if (entity.getDownLoadId().equals(vodId)) {
				return entity;
			}
		}
		return null;
	}

	private void post(Runnable callback) {
		if (callback != null) {
			handler.post(() -> {
				if (!released) {
					callback.run();
				}
			});
		}
	}

	private void work() {
		for (boolean first = true; ; first = false) {
			VodDownLoadEntity entity;
			synchronized (LIST) {
				current = released || !(first || autoNext) ? null : queue.poll();
				cancel = false;
				if (current == null) {
					worker = null;
					return;
				}
				entity = find(current);
			}
			Runnable end = fetch(entity);
			synchronized (LIST) {
				current = null;
			}
			post(end);
		}
	}

	/** Downloads one entry; returns its last callback, or null when it is deleted or released. */
	private Runnable fetch(VodDownLoadEntity entity) {
		String id = entity.getDownLoadId();
		File file = new File(dir, id);
		entity.nStatus = VodDownLoadStatus.BEGIN.getStatus();
		post(() -> listener.onDLPrepare(id));
		try {
			URLConnection connection = new URL(System.getProperty(BASE_PROPERTY) + id).openConnection();
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file)) {
				entity.nLength = connection.getContentLengthLong();
				entity.nStatus = VodDownLoadStatus.START.getStatus();
				post(() -> listener.onDLStart(id));
				byte[] buffer = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buffer)) != -1; ) {
					synchronized (LIST) {
						if (released) {
							return null;
						}
						if (cancel) {
							if (!LIST.contains(entity)) {
								return null;
							}
							entity.nStatus = VodDownLoadStatus.STOP.getStatus();
							return () -> listener.onDLStop(id);
						}
					}
					out.write(buffer, 0, n);
					done += n;
					int percent = entity.nLength > 0 ? (int) (done * 100 / entity.nLength) : 0;
					if (percent != entity.nPercent) {
						entity.nPercent = percent;
						post(() -> listener.onDLPosition(id, percent));
					}
				}
			}
		} catch (IOException e) {
			entity.nStatus = VodDownLoadStatus.FAILED.getStatus();
			return () -> listener.onDLError(id, ERROR_SOURCE);
		}
		entity.nStatus = VodDownLoadStatus.FINISH.getStatus();
		entity.nPercent = 100;
		return () -> listener.onDLFinish(id, file.getPath());
	}
}
