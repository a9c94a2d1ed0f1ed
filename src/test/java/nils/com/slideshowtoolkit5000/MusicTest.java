/*
 * Tests the slideshow's background music. Songs are byte-filled files registered in the stubbed
 * media store, and Robolectric's media player shadow is told which ones play for one second and
 * which ones fail. The first test enables every song on the song screen and returns to the
 * launcher. It then follows the player through the list as songs end and skips the unplayable one,
 * and goes on through pause, resume and switching the music off. The second test builds the song
 * list directly and checks that a run of failing songs wraps back to the one that plays.
 */
package nils.com.slideshowtoolkit5000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import nils.slideshow.photoflightslideshow.SlideShowActivity;
import nils.stubs.MediaStoreStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicTest
{
	@Rule public TemporaryFolder m_Tmp = new TemporaryFolder();

	private ActivityController<SlideShowActivity> m_Main;

	/**
	 * The 256 zero bytes are never decoded: the shadow player looks the file up by its path as a
	 * data source, so a playable song gets a 1000 ms duration and any other throws when set as the
	 * player's source.
	 */
	private void Song(String name, String title, String artist, boolean playable) throws IOException
	{
		File f = m_Tmp.newFile(name);
		Files.write(f.toPath(), new byte[256]);
		MediaStoreStub.addAudio(f, title, artist, "Album");
		DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(f.getAbsolutePath()));
		if (playable)
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
		else
			ShadowMediaPlayer.addException(source, new IOException("unsupported format"));
	}

	/** File name and state of the player behind the slideshow. */
	private String Playing()
	{
		ShadowMediaPlayer player = shadowOf(m_Main.get().m_MusicManager.m_MediaPlayer);
		// The state is the one the shadow tracks, so a result reads like "a.mp3 STARTED".
		return player.getSourceUri().getLastPathSegment() + " " + player.getState();
	}

	private static String Text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void chosenSongsPlayInOrderBehindTheSlideshow() throws Exception
	{
		MediaStoreStub.install();
		Song("a.mp3", "Autumn", "Artist A", true);
		Song("b.mp3", "Broken", "Artist B", false);
		Song("c.mp3", "Calm", "Artist C", true);
		// With music shuffle off, songs play in list order: a, b, c.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("shuffleMusic", false).commit();

		m_Main = Robolectric.buildActivity(SlideShowActivity.class).setup();
		// Idling runs the startup work posted to the main looper, which shows the toast about the
		// empty song list.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No music selected."));

		ArrayList<View> buttons = new ArrayList<View>();
		// Finds the menu button by its visible text and takes the first match.
		m_Main.get().getWindow().getDecorView().findViewsWithText(buttons, "Music", View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		ShadowActivity.IntentForResult started = shadowOf(m_Main.get()).getNextStartedActivityForResult();
		// The song screen is opened under request code 4.
		assertEquals(4, started.requestCode);
		m_Main.pause();

		ActivityController<SongSelectionActivity> songs = Robolectric.buildActivity(SongSelectionActivity.class, started.intent).setup();
		ListView list = songs.get().getListView();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			shown.append(Text(row, R.id.itemSongTitle) + "/" + Text(row, R.id.itemSongArtist) + " ");
			// Clicking each row's checkbox enables all three songs, so three are saved.
			row.findViewById(R.id.itemSongEnabled).performClick();
		}
		assertEquals("Autumn/Artist A Broken/Artist B Calm/Artist C ", shown.toString());
		// By the time the screen finishes, the selection has been saved under the SoundList key.
		songs.get().findViewById(R.id.songSelectBackButton).performClick();
		assertTrue(songs.get().isFinishing());
		songs.pause().stop().destroy();
		AudioPlayList saved = new AudioPlayList();
		saved.LoadFromPreferences("SoundList", PreferenceManager.getDefaultSharedPreferences(m_Main.get()));
		assertEquals(3, saved.GetNumSelectedSongs());

		// The result comes back as cancelled with no intent, yet after resume the launcher plays
		// the new songs.
		shadowOf(m_Main.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		m_Main.resume();
		assertEquals("a.mp3 STARTED", Playing());

		// Autumn ends; Broken cannot be played and is skipped with a toast; Calm ends and Autumn follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// One second of looper time equals Autumn's 1000 ms duration; b fails at once, so c is
		// already playing when the clock stops.
		assertEquals("c.mp3 STARTED", Playing());
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Unable to play music file .*b\\.mp3"));
		// Another 1000 ms ends Calm, and playback wraps to the start of the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("a.mp3 STARTED", Playing());

		m_Main.pause();
		assertEquals("a.mp3 PAUSED", Playing());
		m_Main.resume();
		assertEquals("a.mp3 STARTED", Playing());

		// The shadow is kept here because the manager itself is released below.
		ShadowMediaPlayer player = shadowOf(m_Main.get().m_MusicManager.m_MediaPlayer);
		// With playMusic off, a pause and resume are enough for the launcher to drop its music
		// manager and release the player, which leaves it in state END.
		PreferenceManager.getDefaultSharedPreferences(m_Main.get()).edit().putBoolean("playMusic", false).commit();
		m_Main.pause().resume();
		assertNull(m_Main.get().m_MusicManager);
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	public void aPlayableSongEndsTheRunOfBadOnes() throws Exception
	{
		MediaStoreStub.install();
		Song("x.mp3", "Broken", "Artist 1", false);
		Song("a.mp3", "Calm", "Artist 2", true);
		Song("y.mp3", "Damaged", "Artist 3", false);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("shuffleMusic", false).commit();
		SlideShowBaseApplication app = (SlideShowBaseApplication) RuntimeEnvironment.getApplication();
		// Builds the song list straight from the stubbed store, so the song screen is skipped.
		app.m_SoundPlayList.CreateFromSystemAudio(app, true);

		m_Main = Robolectric.buildActivity(SlideShowActivity.class).setup();
		// x cannot be played, so a is already playing once setup ends.
		assertEquals("a.mp3 STARTED", Playing());
		// Calm ends; Damaged and then Broken fail, and Calm plays again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Seeing a.mp3 again shows that, within one second of looper time, the player went through
		// y and x and came back to a.
		assertEquals("a.mp3 STARTED", Playing());
	}
}
