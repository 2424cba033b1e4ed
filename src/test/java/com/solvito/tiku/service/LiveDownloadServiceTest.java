package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	private static final byte[] RECORDING = "recorded lesson".getBytes(StandardCharsets.UTF_8);

	private Application app;
	private DatabaseUtil database;
	private ServiceController<LiveDownloadService> service;
	/** The recordings source on this machine: sends one byte, then the rest once hold is off. */
	private HttpServer server;
	private volatile boolean hold;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		database = new DatabaseUtil(app);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, RECORDING.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(RECORDING, 0, 1);
				out.flush();
				while (hold) {
					Thread.sleep(10);
				}
				out.write(RECORDING, 1, RECORDING.length - 1);
			} catch (Exception stoppedByTheClient) {
			}
		});
		server.start();
		System.setProperty(VodDownLoader.BASE_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		service = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void tearDown() {
		hold = false;
		service.destroy();
		server.stop(0);
	}

	/** The list screen's row for a recording. */
	private void listed(String vodId) {
		ContentValues row = new ContentValues();
		row.put("vodId", vodId);
		database.getWritableDatabase().insert(DatabaseUtil.TABLE_LIVE_VOD, null, row);
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void add(String vodId) {
		send(new Intent(GlobalConsts.ACTION_LIVE_ADD).putExtra("vodId", vodId));
	}

	/** Lets the worker run and the main thread take its callbacks until the row has the status. */
	private LiveVod awaitRow(String vodId, VodDownLoadStatus status) throws InterruptedException {
		String expected = String.valueOf(status.getStatus());
		for (int i = 0; i < 500 && !expected.equals(database.queryByVodId(vodId).status); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		LiveVod row = database.queryByVodId(vodId);
		assertEquals(expected, row.status);
		return row;
	}

	private Intent lastListBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (GlobalConsts.ACTION_LIVE_NOTIFYLIST.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		throw new AssertionError("no list broadcast");
	}

	@SuppressWarnings("unchecked")
	private List<VodDownEntity> lastList() {
		return (List<VodDownEntity>) lastListBroadcast().getSerializableExtra("vodentity");
	}

	private static VodDownEntity entry(List<VodDownEntity> list, String vodId) {
		for (VodDownEntity entity : list) {
			if (entity.getDownloadId.equals(vodId)) {
				return entity;
			}
		}
		return null;
	}

	@Test
	public void addedRecordingDownloadsToItsLocalPath() throws Exception {
		File source = Files.createTempDirectory("vod").toFile();
		Files.write(new File(source, "lesson1").toPath(), RECORDING);
		System.setProperty(VodDownLoader.BASE_PROPERTY, source.toURI().toString());
		listed("lesson1");
		add("lesson1");
		LiveVod row = awaitRow("lesson1", VodDownLoadStatus.FINISH);
		assertEquals("recorded lesson", Files.readString(new File(row.localPath).toPath()));
		VodDownEntity entity = entry(lastList(), "lesson1");
		assertEquals(VodDownLoadStatus.FINISH.getStatus(), entity.getnStatus);
		assertEquals(100, entity.getnPercent);
		assertEquals(RECORDING.length, entity.getnLength);
	}

	@Test
	public void emptyOrQueuedRecordingIsRefusedWithItsToast() throws Exception {
		add("");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());

		hold = true;
		listed("lesson2");
		add("lesson2");
		awaitRow("lesson2", VodDownLoadStatus.START);
		add("lesson2");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		hold = false;
		awaitRow("lesson2", VodDownLoadStatus.FINISH);
	}

	@Test
	public void stoppedRecordingResumesOnBegin() throws Exception {
		hold = true;
		listed("lesson3");
		add("lesson3");
		awaitRow("lesson3", VodDownLoadStatus.START);
		send(new Intent(GlobalConsts.ACTION_LIVE_STOP).putExtra("vodId", "lesson3"));
		hold = false;
		awaitRow("lesson3", VodDownLoadStatus.STOP);

		send(new Intent(GlobalConsts.ACTION_LIVE_BEGIN).putExtra("vodId", "lesson3"));
		awaitRow("lesson3", VodDownLoadStatus.FINISH);
	}

	@Test
	public void deletedRecordingLeavesTheListAndItsFile() throws Exception {
		listed("lesson4");
		add("lesson4");
		File file = new File(awaitRow("lesson4", VodDownLoadStatus.FINISH).localPath);
		send(new Intent(GlobalConsts.ACTION_LIVE_DELETE)
				.putStringArrayListExtra("vodlist", new ArrayList<>(Collections.singletonList("lesson4"))));
		assertEquals(null, entry(lastList(), "lesson4"));
		assertFalse(file.exists());
	}

	@Test
	public void listIsBroadcastOnRequest() throws Exception {
		listed("lesson5");
		add("lesson5");
		awaitRow("lesson5", VodDownLoadStatus.FINISH);
		shadowOf(app).clearBroadcastIntents();
		send(new Intent(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE));
		assertEquals("lesson5", entry(lastList(), "lesson5").getVodSubject);
		int index = lastListBroadcast().getIntExtra("index", -1);
		send(new Intent(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE));
		assertEquals(index + 1, lastListBroadcast().getIntExtra("index", -1));
	}

	@Test
	public void recordingThatCannotBeFetchedFails() throws Exception {
		System.setProperty(VodDownLoader.BASE_PROPERTY, Files.createTempDirectory("vod").toUri().toString());
		listed("missing");
		add("missing");
		awaitRow("missing", VodDownLoadStatus.FAILED);
	}

	@Test
	public void newServiceResumesUnfinishedDownloads() throws Exception {
		hold = true;
		listed("lesson6");
		add("lesson6");
		awaitRow("lesson6", VodDownLoadStatus.START);
		service.destroy();
		hold = false;

		service = Robolectric.buildService(LiveDownloadService.class).create();
		awaitRow("lesson6", VodDownLoadStatus.FINISH);
	}
}
