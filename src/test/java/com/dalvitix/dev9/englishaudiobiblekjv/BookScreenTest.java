/*
 * Runs the same user jobs on every book screen in the build, one run per screen. screens() reads
 * the values XML, keeps the items of activity_000_classes named Audio followed by digits whose
 * class can be loaded, and passes each name to the constructor. Before each run a real
 * AudioService is created and registered as the target of bindService; tracks report 2:05, every
 * asset descriptor maps to one source name for tag reads, and AsyncTask bodies run at once.
 * Commands the screen sends with startService wait in Robolectric's queue until deliverCommands
 * hands them to the service, so tests call it after each tap.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The jobs of every book screen, run as a user runs them. The screens are the AudioNNNNN entries of
 * R.array.activity_000_classes whose class is part of the build. Each screen binds the real
 * AudioService (built by Robolectric); the play/pause/stop... intents the screen sends are handed
 * to that service, whose MediaPlayer is Robolectric's ShadowMediaPlayer.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BookScreenTest {
	/**
	 * Prefix used to turn a screen name into its class name.
	 */
	private static final String PACKAGE = "com.dalvitix.dev9.englishaudiobiblekjv";
	/** 2:05 per track. */
	private static final int DURATION = 125000;

	/**
	 * The display name of each run is the screen name, for example Audio39249.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() throws Exception {
		List<Object[]> screens = new ArrayList<>();
		// Read straight from the source tree, relative to the working directory, before any
		// Robolectric environment exists.
		File[] values = new File("src/main/res/values").listFiles((dir, file) -> file.endsWith(".xml"));
		for (File file : values) {
			NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getElementsByTagName("string-array");
			for (int i = 0; i < arrays.getLength(); i++) {
				Element array = (Element) arrays.item(i);
				// Only the screen list array matters; every other string-array is skipped.
				if (!array.getAttribute("name").equals("activity_000_classes")) continue;
				NodeList items = array.getElementsByTagName("item");
				for (int j = 0; j < items.getLength(); j++) {
					String name = items.item(j).getTextContent().trim();
					// matches needs the whole name to fit, so "Audio" must be followed only by
					// digits; names whose class is not in the build add no run.
					if (name.matches("Audio\\d+") && loads(name)) screens.add(new Object[] {name});
				}
			}
		}
		return screens;
	}

	private static boolean loads(String name) {
		try {
			// initialize is false, so the check does not run the class's static initialisers.
			Class.forName(PACKAGE + "." + name, false, BookScreenTest.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private final String name;
	private Application app;
	private ServiceController<AudioService> serviceController;
	private AudioService service;
	private int startId;
	/**
	 * Every screen a test opened, so the test can close them all afterwards.
	 */
	private final List<ActivityController<Activity>> opened = new ArrayList<>();
	/**
	 * Name returned for every asset file descriptor; tags are registered under this name, and a
	 * test switches it to route reads to a failing source.
	 */
	private String assetSource = "asset";

	public BookScreenTest(String name) {
		this.name = name;
	}

	@Before
	public void bindTheRealService() {
		app = RuntimeEnvironment.getApplication();
		// Every track the player opens lasts 125000 ms, which the screens show as 2:05.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// Every asset file descriptor stands for one tagged file.
		DataSource.setFileDescriptorTransform((fd, offset) -> assetSource);
		// The track-info tasks run at once, their result comes on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// create() runs onCreate only; commands reach the service later through deliverCommands.
		serviceController = Robolectric.buildService(AudioService.class).create();
		service = serviceController.get();
		// A screen's bindService for AudioService now gets this service's binder and a connection
		// callback on the main looper.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(new Intent(app, AudioService.class)));
	}

	@After
	public void closeTheScreensAndTheService() {
		for (ActivityController<Activity> screen : opened) {
			// Screens a test already destroyed are skipped, so none is destroyed twice.
			if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
		}
		// Destroyed after the screens, which are bound to it.
		serviceController.destroy();
	}

	private ActivityController<Activity> open() throws Exception {
		return open(null);
	}

	/** Opens the screen with the given launch intent, or the plain one when it is null. */
	@SuppressWarnings("unchecked")
	private ActivityController<Activity> open(Intent intent) throws Exception {
		ActivityController<Activity> controller = Robolectric
				.buildActivity((Class<Activity>) Class.forName(PACKAGE + "." + name), intent).setup();
		opened.add(controller);
		// Delivers the service connection and any work the screen posted while starting.
		idle();
		return controller;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the commands the screen sent with startService to the running AudioService. */
	private void deliverCommands() {
		Intent intent;
		// Takes every intent started since the last call, in order; intents for other components
		// are dropped unhandled.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, ++startId);
			}
		}
		// Lets the service's broadcasts reach the screen and its views update before the test
		// checks them.
		idle();
	}

	private int id(String resName, String type) {
		// getIdentifier returns 0 when the resource is missing; the assertion message names it.
		int id = app.getResources().getIdentifier(resName, type, app.getPackageName());
		assertTrue(resName, id != 0);
		return id;
	}

	private String[] tracks(String part) {
		// Resource names follow the screen, for example Audio39249_track_titles for part "titles".
		return app.getResources().getStringArray(id(name + "_track_" + part, "array"));
	}

	private static View row(Activity activity, int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Null for a position the list has not laid out.
		return list.getLayoutManager().findViewByPosition(position);
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Only visible TextViews count, but the walk enters every ViewGroup whatever its
		// visibility, depth first.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Long press on a row: the context menu the screen builds for it, and the item titled so. */
	private static MenuItem contextItem(Activity activity, int position, int titleId) {
		// The row fills this menu through the context menu handler the screen registered for the
		// list, as a long press would.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		String title = activity.getString(titleId);
		for (int i = 0; i < menu.size(); i++) {
			// Titles are CharSequences, hence contentEquals.
			if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
		}
		// A screen without such an item fails the test here.
		throw new AssertionError("no context menu item " + title);
	}

	@Test
	public void opensWithItsTitleAndListsItsBooksTracks() throws Exception {
		Activity activity = open().get();

		String title = activity.getString(id(name + "_activity_title", "string"));
		// The window title and a text in the toolbar both carry the book's title.
		assertEquals(title, activity.getTitle().toString());
		assertTrue(texts(activity.findViewById(R.id.andromo_toolbar)).contains(title));
		String[] titles = tracks("titles");
		assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			// Each row shows its own title from the screen's title array.
			assertTrue(titles[i], texts(row(activity, i)).contains(titles[i]));
		}
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsActOnThePlayback() throws Exception {
		Activity activity = open().get();
		String[] titles = tracks("titles");

		// Tapping row 1 queues a play command; nothing plays until deliverCommands.
		row(activity, 1).performClick();
		deliverCommands();
		assertTrue(service.isPlaying());
		assertEquals(titles[1], service.getCurrentItem().title);
		assertEquals(titles[1], text(activity, R.id.track_title));
		// 125000 ms is 125 s, which is 2 min 5 s.
		assertEquals("2:05", text(activity, R.id.time_total));
		assertTrue(shown(activity, R.id.pause));
		assertFalse(shown(activity, R.id.play));

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(DURATION, seekBar.getMax());
		// A change made by the user, as fromUser is true, is a seek: 30000 ms is shown as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(activity, R.id.time_current));

		click(activity, R.id.pause);
		deliverCommands();
		assertTrue(service.isPaused());
		assertTrue(shown(activity, R.id.play));
		// Paused, the current time blinks.
		List<Integer> visibility = new ArrayList<>();
		// Four samples half a second apart over 2 s must see the time both hidden and shown.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			visibility.add(activity.findViewById(R.id.time_current).getVisibility());
		}
		assertTrue(visibility.toString(), visibility.contains(View.INVISIBLE) && visibility.contains(View.VISIBLE));

		click(activity, R.id.play);
		deliverCommands();
		assertTrue(service.isPlaying());
		// After resuming the time must be shown once the clock has run on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(shown(activity, R.id.time_current));
		assertEquals(titles[1], service.getCurrentItem().title);

		click(activity, R.id.next);
		deliverCommands();
		assertEquals(titles[2], service.getCurrentItem().title);
		assertEquals(titles[2], text(activity, R.id.track_title));

		click(activity, R.id.prev);
		deliverCommands();
		assertEquals(titles[1], service.getCurrentItem().title);

		// From off, the shuffle indicator turns shuffle on and the repeat indicator moves to
		// repeating one track; both act without a queued command.
		click(activity, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(activity, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		shadowOf(activity).clickMenuItem(R.id.stop);
		deliverCommands();
		assertTrue(service.isStopped());
		assertTrue(shown(activity, R.id.play));
		// Stopping rewinds the shown time to 0:00.
		assertEquals("0:00", text(activity, R.id.time_current));
	}

	@Test
	public void theLaunchTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
		// AutoPlayTrack names index 1 to play on launch.
		ActivityController<Activity> screen = open(new Intent().putExtra("AutoPlayTrack", 1));
		deliverCommands();
		String[] titles = tracks("titles");
		assertTrue(service.isPlaying());
		assertEquals(titles[1], service.getCurrentItem().title);

		// Turning the device recreates the screen with the same launch intent: the track the user
		// went on to keeps playing, and a stopped player stays stopped.
		click(screen.get(), R.id.next);
		deliverCommands();
		// Recreation reuses the launch intent with AutoPlayTrack; the launch track must not
		// restart, so index 2 keeps playing.
		screen.recreate();
		idle();
		deliverCommands();
		assertTrue(service.isPlaying());
		assertEquals(titles[2], service.getCurrentItem().title);
		shadowOf(screen.get()).clickMenuItem(R.id.stop);
		deliverCommands();
		// After a stop, recreation must not start the launch track again.
		screen.recreate();
		idle();
		deliverCommands();
		assertTrue(service.isStopped());
	}

	@Test
	public void aScreenClosedWhilePausedStopsBlinkingItsTime() throws Exception {
		ActivityController<Activity> screen = open();
		row(screen.get(), 0).performClick();
		deliverCommands();
		click(screen.get(), R.id.pause);
		deliverCommands();
		View time = screen.get().findViewById(R.id.time_current);

		// The time view is kept so it can still be read once the screen is gone.
		screen.pause().stop().destroy();
		idle();
		List<Integer> visibility = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			visibility.add(time.getVisibility());
		}
		// Fails only when both states are seen, that is when the blink kept running.
		assertTrue(visibility.toString(), !visibility.contains(View.INVISIBLE) || !visibility.contains(View.VISIBLE));
	}

	@Test
	public void trackInfoShowsTheTracksTitleDescriptionAndTagsOrTheToastWithoutAnItem() throws Exception {
		Activity activity = open().get();
		// The screen's asset is a tagged file of its own.
		String[] tags = {name + " artist", name + " album", name.substring(5)};
		// Registered under "asset", the name the descriptor transform gives every asset file.
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, name + " title");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, tags[0]);
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, tags[1]);
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, tags[2]);

		activity.onContextItemSelected(contextItem(activity, 0, R.string.audio_context_menu_track_info));
		idle();
		// Dialog 2 is the track info dialog.
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		// The title shown is either the track's title or its title tag.
		assertTrue(title, title.startsWith(tracks("titles")[0]) || title.equals(name + " title"));
		assertEquals(tracks("descriptions")[0], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		int[] tagViews = {R.id.artist_text, R.id.album_text, R.id.year_text};
		for (int i = 0; i < tags.length; i++) {
			TextView text = dialog.findViewById(tagViews[i]);
			assertTrue(tags[i], text.getVisibility() == View.VISIBLE);
			assertEquals(tags[i], text.getText().toString());
		}

		// Dialog 3 (the progress of the fetch) with no item: it goes, with the screen's toast.
		Activity again = open().get();
		int toasts = ShadowToast.shownToastCount();
		// Showing dialog 3 with no item selected must dismiss it and show a toast instead: one
		// more toast, no dialog.
		again.showDialog(3);
		idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertTrue(shadowOf(again).getDialogById(3) == null);
	}

	@Test
	public void trackInfoOnAnUnreadableChapterShowsNoneOfTheEarlierChaptersTags() throws Exception {
		Activity activity = open().get();
		String[] tags = {name + " artist", name + " album", name.substring(5)};
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, tags[0]);
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, tags[1]);
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, tags[2]);
		activity.onContextItemSelected(contextItem(activity, 0, R.string.audio_context_menu_track_info));
		idle();
		Dialog dialog = shadowOf(activity).getDialogById(2);
		// The first chapter's tags are shown before the second read.
		assertTrue(texts(dialog.getWindow().getDecorView()).contains(tags[0]));
		dialog.cancel();
		// The framework prepares dialog 2 on every show; Robolectric's shadow only when it builds it.
		activity.removeDialog(2);
		idle();

		// The next chapter's file is one the reader can't read.
		assetSource = "unreadable";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("unreadable"), new IllegalArgumentException());
		activity.onContextItemSelected(contextItem(activity, 1, R.string.audio_context_menu_track_info));
		idle();
		// The fetch progress dialog must not stay up after the failure.
		assertTrue(shadowOf(activity).getDialogById(3) == null || !shadowOf(activity).getDialogById(3).isShowing());
		// The screen shows the dialog, a toast or nothing, but never the earlier chapter's tags.
		dialog = shadowOf(activity).getDialogById(2);
		// Texts of the info dialog if it is showing, otherwise an empty list.
		List<String> shown = dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
		// None of the first chapter's tags may remain.
		for (String tag : tags) assertTrue(tag + " in " + shown, !shown.contains(tag));
	}

	@Test
	public void shareOnATrackSendsItsText() throws Exception {
		Activity activity = open().get();

		// Share on row 1 starts a plain-text send of the listening-to text with that track's
		// title.
		activity.onContextItemSelected(contextItem(activity, 1, R.string.audio_context_menu_share));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals(activity.getString(R.string.listening_to, tracks("titles")[1]), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void closingAndReopeningKeepsThePlaylistShuffleAndRepeat() throws Exception {
		ActivityController<Activity> first = open();
		String[] titles = tracks("titles");
		row(first.get(), 2).performClick();
		// Row 2 is playing, with shuffle and repeat one track then switched on.
		deliverCommands();
		click(first.get(), R.id.indicator_shuffle);
		click(first.get(), R.id.indicator_repeat);
		// Only the screen is closed; the service keeps the playlist, the modes and playback.
		first.pause().stop().destroy();
		idle();

		Activity activity = open().get();
		for (int i = 0; i < titles.length; i++) {
			assertTrue(titles[i], texts(row(activity, i)).contains(titles[i]));
		}
		// The reopened screen shows the track still playing and the pause control.
		assertEquals(titles[2], text(activity, R.id.track_title));
		assertTrue(shown(activity, R.id.pause));
		Menu menu = ((Toolbar) activity.findViewById(R.id.andromo_toolbar)).getMenu();
		// The toolbar menu shows the kept shuffle and repeat modes as checked.
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}
}
