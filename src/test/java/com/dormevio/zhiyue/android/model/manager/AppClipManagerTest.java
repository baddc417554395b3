/*
 * Exercises the app's clip manager against the stub server, which serves clips.json from a
 * temporary folder. It covers remote and local queries, change detection, startup and built-in
 * clips, the exception for each failure, and an unwritable stored copy.
 */
package com.dormevio.zhiyue.android.model.manager;

import static com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType.LOCAL;
import static com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType.REMOTE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.model.exception.GetAppClipsFailedException;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMetaList;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.apache.http.HttpException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.ZhiyueServer;

@RunWith(RobolectricTestRunner.class)
public class AppClipManagerTest {

	static final String NEWS = "[{\"id\": \"1\", \"name\": \"News\"}]";

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	final ZhiyueApplication app = (ZhiyueApplication) RuntimeEnvironment.getApplication();
	/**
	 * Taken from the booted app, so it uses the app's ZhiyueApi and cache dir.
	 */
	final AppClipManager manager = app.getZhiyueModel().getAppClipManager();
	File clipsFile;
	HttpServer server;

	@Before
	public void startServer() throws Exception {
		clipsFile = new File(data.newFolder(app.getString(R.string.app)), "clips.json");
		// Written before the server starts, so the first request already finds NEWS.
		serve(NEWS);
		server = ZhiyueServer.start(URI.create(app.getString(R.string.server_address)).getPort(), data.getRoot());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	void serve(String clips) throws Exception {
		Files.write(clipsFile.toPath(), clips.getBytes("UTF-8"));
	}

	/**
	 * Builds a list from id, name pairs: clips("1", "News", "2", "Sports") gives two clips, and an
	 * odd count throws ArrayIndexOutOfBoundsException.
	 */
	static ClipMetaList clips(String... idsAndNames) {
		ClipMetaList list = new ClipMetaList();
		for (int i = 0; i < idsAndNames.length; i += 2) {
			list.add(new ClipMetaList.ClipMeta(idsAndNames[i], idsAndNames[i + 1]));
		}
		return list;
	}

	@Test
	public void remoteQueryAsksTheServerOnce() throws Exception {
		assertEquals(clips("1", "News"), manager.queryAppClips(REMOTE, true));
		// With the file gone the stub answers 404, so the second equal result must come without a
		// fresh successful request.
		clipsFile.delete();
		assertEquals(clips("1", "News"), manager.queryAppClips(REMOTE, true));
	}

	@Test
	public void localQueryNeedsAStoredCopy() throws Exception {
		// No copy is stored yet, so the api's LOCAL read gives null and the manager is expected to
		// throw.
		assertThrows(GetAppClipsFailedException.class, () -> manager.queryAppClips(LOCAL, false));
		app.getZhiyueModel().getZhiyueApi().getAppClips(REMOTE, false);
		// Changing the served list after the copy is stored shows that LOCAL reads the copy, not
		// the server.
		serve("[]");
		assertEquals(clips("1", "News"), manager.queryAppClips(LOCAL, false));
	}

	@Test
	public void checkAndUpdateReportsOnlyChanges() throws Exception {
		// True for the first list, false for an identical one, and true again once Sports is
		// added.
		assertTrue(manager.checkAndUpdateAppClips(false));
		assertFalse(manager.checkAndUpdateAppClips(false));
		serve("[{\"id\": \"1\", \"name\": \"News\"}, {\"id\": \"2\", \"name\": \"Sports\"}]");
		assertTrue(manager.checkAndUpdateAppClips(false));
		assertEquals(clips("1", "News", "2", "Sports"), manager.getAppClips());

		// The test expects false here, then expects the next check to report a change and keep the
		// startup list as the current clips.
		assertFalse(manager.setStartupAppClips(clips("9", "Startup")));
		assertTrue(manager.checkAndUpdateAppClips(false));
		assertEquals(clips("9", "Startup"), manager.getAppClips());
	}

	@Test
	public void complierClipsFillOnlyAnEmptyManager() {
		manager.setComplierAppClips(clips("5", "Built in"));
		// Ignored, since the manager already holds clips.
		manager.setComplierAppClips(clips("6", "Other"));
		assertEquals(clips("5", "Built in"), manager.getAppClips());
	}

	@Test
	public void failuresGiveTheirExceptions() throws Exception {
		// Not JSON, so parsing fails.
		serve("<html>");
		assertThrows(DataParserException.class, () -> manager.queryAppClips(REMOTE, false));
		clipsFile.delete();
		// The missing file gives 404, so an HttpException is thrown.
		assertThrows(HttpException.class, () -> manager.queryAppClips(REMOTE, false));
		// No active network makes netWorkable false, so the request is refused before connecting.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertThrows(NetworkUnusableException.class, () -> manager.queryAppClips(REMOTE, false));
	}

	@Test
	public void unwritableCopyIsTracedAndTheClipsStillGiven() throws Exception {
		// A directory at the copy's path makes the write fail with IOException; excute traces it
		// as "clips" and still returns the parsed list.
		new File(app.getSystemManager().getAppCacheDir(), "clips.json").mkdir();
		assertEquals(clips("1", "News"), manager.queryAppClips(REMOTE, false));
		assertEquals("write provider IOException: clips", ShadowLog.getLogsForTag("ZhiyueEventTrace").get(0).msg);
	}
}
