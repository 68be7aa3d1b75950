/*
 * Runs the two TrackInfoTask subclasses end to end. StreamInfoTask is pointed at a local
 * HttpServer that records each requested path and answers with a fixed page; its ShoutcastInfo
 * result or error code arrives through a listener. FileInfoTask reads the tags that
 * ShadowMediaMetadataRetriever has registered for a DataSource. Both listener types add to one
 * shared results list, and run expects exactly one callback per task. The last test follows the
 * whole path from a book screen's context menu to the dialog showing the tags.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The "Track Info" fetches: stream statistics from 7.html, and file metadata. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Gives each test its own directory, so a path like missing.mp3 inside it names a file that
	 * does not exist.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by serve and stopped after each test; it stays null in tests that only read file tags.
	 */
	private HttpServer server;
	/**
	 * Paths the server was asked for, in order, so a test can check that the statistics page is
	 * the only request.
	 */
	private final List<String> requested = new ArrayList<>();
	/**
	 * Filled by both listeners, in callback order; an entry may be null when a file cannot be
	 * read.
	 */
	private final List<Object> results = new ArrayList<>();
	/**
	 * Each error is stored as "code url", the same form the tests compare against.
	 */
	private final List<String> errors = new ArrayList<>();

	/**
	 * Also passed to FileInfoTask, which then reports through onTrackInfo as well.
	 */
	private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
		@Override
		public void onTrackInfo(ShoutcastInfo info) {
			results.add(info);
		}

		@Override
		public void onError(String url, int code) {
			errors.add(code + " " + url);
		}
	};

	private final MetadataListener metadataListener = new MetadataListener() {
		@Override
		public void onMetadataLoaded(TrackMetadata metadata) {
			results.add(metadata);
		}
	};

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
		// Clears DataSource's static state, including the file-descriptor transform the asset test
		// installs, so it cannot reach later tests.
		DataSource.reset();
	}

	/** Serves one page with the given status on 127.0.0.1 and returns a stream URL there. */
	private String serve(final int status, final String page) throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requested.add(exchange.getRequestURI().getPath());
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer to send no body. For the empty page "" the length is
			// 0, so -1 is sent; passing 0 would mean a chunked body instead.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The task does not fetch this path: the first test shows that only /7.html on the same
		// host and port is requested.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	/**
	 * execute starts the background work, and get waits for it, throwing after 10 seconds. Idling
	 * the main looper then delivers the result to the listener. Exactly one result must arrive,
	 * and it may be null.
	 */
	private Object run(TrackInfoTask task, Object source) throws Exception {
		task.execute(source);
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		return results.get(0);
	}

	@Test
	public void streamInfoTaskReadsTheServersStatisticsPage() throws Exception {
		// Six numbers, then a title that itself contains a comma.
		String url = serve(200, "<html><head></head><body>5,1,20,100,4,128,Artist - Title, Live</body></html>");

		ShoutcastInfo info = (ShoutcastInfo) run(new StreamInfoTask(listener), url);

		assertEquals("[/7.html]", requested.toString());
		// The order of this string shows how the first six fields are read: current listeners,
		// status, peak, max, unique listeners, bitrate.
		assertEquals("5 1 20 100 4 128", info.currentListeners + " " + info.status + " " + info.peakListeners
				+ " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
		// Only the first six commas split fields; the rest of the body, comma included, is the
		// title.
		assertEquals("Artist - Title, Live", info.getSongTitle());
		assertEquals("[]", errors.toString());
	}

	@Test
	public void emptyPageGivesTheEmptyResultAndCodeMinus3() throws Exception {
		String url = serve(200, "");

		// empty() returns one shared instance, so assertSame can check for it. An empty body also
		// reports code -3 with the URL given to the task.
		assertSame(ShoutcastInfo.empty(), run(new StreamInfoTask(listener), url));
		assertEquals("[-3 " + url + "]", errors.toString());
	}

	@Test
	public void failedFetchGivesTheEmptyResultAndCodeMinus1() throws Exception {
		String url = serve(404, "not found");

		// A 404 gives code -1, while an empty 200 page gives -3.
		assertSame(ShoutcastInfo.empty(), run(new StreamInfoTask(listener), url));
		assertEquals("[-1 " + url + "]", errors.toString());
	}

	@Test
	public void pagesNotInThe7HtmlFormatParseToEmpty() {
		// Each input fails in its own way: a body with no comma fields, a word where the bitrate
		// belongs with no title after it, no body tag and a word as the status, and null.
		assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>Server is down</body></html>"));
		assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<body>5,1,20,100,4,title</body>"));
		assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("5,on,20,100,4,128,title"));
		assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse(null));
	}

	/**
	 * Registers artist, album and year for a source; the shadow retriever returns them once a
	 * retriever is pointed at that source.
	 */
	private static void addTags(DataSource source) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Narrator");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Genesis");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1611");
	}

	private static String tags(Object result) {
		TrackMetadata metadata = (TrackMetadata) result;
		return metadata.artist + ", " + metadata.album + ", " + metadata.year;
	}

	@Test
	public void fileInfoTaskReadsTheTagsAtAUri() throws Exception {
		// The URI only serves as a key for the registered tags; no server is started for it.
		String uri = "http://127.0.0.1:8000/chapter2.mp3";
		addTags(DataSource.toDataSource(uri));

		assertEquals("The Narrator, Genesis, 1611", tags(run(new FileInfoTask(metadataListener), uri)));
	}

	@Test
	public void unreadableFileGivesNullToTheMetadataListener() throws Exception {
		String uri = folder.getRoot() + "/missing.mp3";
		// The native retriever throws for a file it cannot open.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException());

		// When setDataSource fails, the metadata listener is expected to receive null.
		assertNull(run(new FileInfoTask(metadataListener), uri));
	}

	@Test
	public void trackInfoListenerGetsEmptyStatisticsForAReadableFileAndNullOtherwise() throws Exception {
		String uri = "http://127.0.0.1:8000/chapter3.mp3";
		addTags(DataSource.toDataSource(uri));
		// With a TrackInfoTask.Listener, a readable file gives ShoutcastInfo.empty() and not the
		// tags.
		assertSame(ShoutcastInfo.empty(), run(new FileInfoTask(listener), uri));

		// Cleared because run asserts that exactly one result is present.
		results.clear();
		String missing = folder.getRoot() + "/missing.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
		assertNull(run(new FileInfoTask(listener), missing));
		// An unreadable file comes through onTrackInfo as null; onError is never called.
		assertEquals("[]", errors.toString());
	}

	@Test
	public void aBookScreensTrackInfoShowsTheTagsOfItsAssetFile() throws Exception {
		// Every asset file descriptor stands for the one tagged file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Because of the transform above, tags registered under "asset" are what any asset file
		// descriptor reads.
		addTags(DataSource.toDataSource("asset"));
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, AudioService.class);
		// The service is created by hand and its binder registered, so the screen's bindService
		// connects to this instance.
		ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.get().onBind(bind));
		ActivityController<Audio39267> screen = Robolectric.buildActivity(Audio39267.class).setup();
		Activity activity = screen.get();
		// Runs the work posted during setup before the list's rows are read.
		shadowOf(Looper.getMainLooper()).idle();

		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
		MenuItem trackInfo = null;
		for (int i = 0; i < menu.size(); i++) {
			// The Track Info item is found by its title string.
			if (activity.getString(R.string.audio_context_menu_track_info).contentEquals(menu.getItem(i).getTitle())) {
				trackInfo = menu.getItem(i);
			}
		}
		activity.onContextItemSelected(trackInfo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The tags arrive later than the menu click, so the test polls for up to 500 rounds of 10
		// ms (about 5 seconds). Each round idles the main looper until an AlertDialog is the
		// latest dialog.
		for (int i = 0; i < 500 && !(dialog instanceof AlertDialog); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowDialog.getLatestDialog();
		}

		assertEquals("The Narrator, Genesis, 1611", ((TextView) dialog.findViewById(R.id.artist_text)).getText() + ", "
				+ ((TextView) dialog.findViewById(R.id.album_text)).getText() + ", "
				+ ((TextView) dialog.findViewById(R.id.year_text)).getText());
		// The screen is taken down before the service it is bound to.
		screen.pause().stop().destroy();
		service.destroy();
	}
}
