/*
 * Runs the booted app under Robolectric against the stub server, which serves articles from a
 * temporary folder. It checks that boot schedules one 15-minute alarm, that firing it notifies
 * only a new newest article, and that nothing is posted while push is not READY.
 */
package com.dormevio.zhiyue.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.dormevio.zhiyue.android.service.PushStat;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import stubs.ZhiyueServer;

/** The app as its host boots it, and its push alarm. */
@RunWith(RobolectricTestRunner.class)
public class ZhiyueApplicationTest {

	/**
	 * Exact log texts under tag ZhiyuePushService that mark the end of an alarm run; ends compares
	 * whole messages, so these must match character for character.
	 */
	static final String DONE = "after execute by the alarm...";
	static final String SKIPPED = "service do not need push, skip alarm";

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	final ZhiyueApplication app = (ZhiyueApplication) RuntimeEnvironment.getApplication();
	final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	File articlesFile;
	HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Laid out as the stub expects, folder/articles.json; the folder name must equal the app
		// id the api sends, or the stub answers 404.
		articlesFile = new File(data.newFolder(app.getString(R.string.app)), "articles.json");
		// The stub takes the port of the app's server_address, so the app's requests reach it only
		// if that address names localhost.
		server = ZhiyueServer.start(URI.create(app.getString(R.string.server_address)).getPort(), data.getRoot());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	void serve(String articles) throws Exception {
		Files.write(articlesFile.toPath(), articles.getBytes("UTF-8"));
	}

	/** Fires the app's own alarm and waits for the receiver's thread to log the given end. */
	void fireAlarm(String end) throws Exception {
		// Counted first so an end line left by an earlier firing isn't taken for this one.
		long before = ends(end);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Idling delivers the broadcast; the end line is then polled for up to 200 × 25 ms = 5 s.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 200 && ends(end) == before; i++) {
			Thread.sleep(25);
		}
		// Exactly one more end line: fewer means a timeout, and more means a second run.
		assertEquals(before + 1, ends(end));
	}

	long ends(String end) {
		return ShadowLog.getLogsForTag("ZhiyuePushService").stream().filter(log -> log.msg.equals(end)).count();
	}

	List<Notification> notifications() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	@Test
	public void bootSetsOneRepeatingAlarmAndPushIsReady() {
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms.peekNextScheduledAlarm().interval);
		assertEquals(PushStat.READY, app.getPushLoaded());
	}

	@Test
	public void alarmNotifiesOnlyANewArticle() throws Exception {
		serve("[{\"id\": \"1\", \"title\": \"First\"}]");
		fireAlarm(DONE);
		assertEquals(1, notifications().size());
		assertEquals("First", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Zhiyue", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

		// Clears the first notification so the next check sees only what that firing posts.
		app.getSystemService(NotificationManager.class).cancelAll();
		// The newest id is still 1, the same as in the stored copy, so no notification is posted.
		fireAlarm(DONE);
		assertEquals(0, notifications().size());

		serve("[{\"id\": \"2\", \"title\": \"Second\"}, {\"id\": \"1\", \"title\": \"First\"}]");
		fireAlarm(DONE);
		assertEquals("Second", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void alarmPostsNothingUntilPushIsReady() throws Exception {
		serve("[{\"id\": \"1\", \"title\": \"First\"}]");
		// Set directly, since the field is package-visible, to mimic an alarm that fires before
		// push is ready.
		app.pushLoaded = PushStat.UNLOADED;
		fireAlarm(SKIPPED);
		assertEquals(0, notifications().size());
	}
}
