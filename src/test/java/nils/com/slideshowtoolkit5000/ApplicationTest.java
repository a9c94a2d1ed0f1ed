/*
 * Checks that the application object keeps its playlists across a restart. A network share
 * category with one enabled and one disabled picture, plus one song, are saved to the default
 * shared preferences. A second application instance is then attached to the same base context and
 * created, and its loaded lists are compared field by field. The test also checks that the share
 * password never appears in plain text in any saved value, and that the string encryption helper
 * round-trips both text and null.
 */
package nils.com.slideshowtoolkit5000;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

import nils.slideshow.photoflightslideshow_free.SlideShowFreeApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest
{
	/**
	 * Builds a playlist entry from a file name and an enabled flag; every other field keeps its
	 * default.
	 */
	private static CategorizedPlayList.EnabledFile Picture(String name, boolean enabled)
	{
		CategorizedPlayList.EnabledFile file = new CategorizedPlayList.EnabledFile();
		file.m_FileName = name;
		file.m_Enabled = enabled;
		return file;
	}

	@Test
	public void playlistsAndSharePasswordSurviveARestart()
	{
		SlideShowBaseApplication app = (SlideShowBaseApplication) RuntimeEnvironment.getApplication();
		// Under Robolectric the application instance is the class named in the manifest, here the
		// free edition.
		assertTrue(app instanceof SlideShowFreeApplication);
		assertTrue(app.IsFreeVersion());

		CategorizedPlayList.Category share = new CategorizedPlayList.Category();
		share.m_CategoryName = "photos";
		share.m_Files = new ArrayList<CategorizedPlayList.EnabledFile>();
		share.m_Files.add(Picture("smb://127.0.0.1/photos/a.png", true));
		share.m_Files.add(Picture("smb://127.0.0.1/photos/b.png", false));
		share.m_bNetworkShare = true;
		share.m_NetworkShareInfo = new NetworkShareInfo();
		share.m_NetworkShareInfo.m_ipAddress = "127.0.0.1/photos";
		share.m_NetworkShareInfo.m_Username = "slideuser";
		share.m_NetworkShareInfo.m_Password = "s3cret-pass";
		app.m_PlayList.m_TheList.add(share);

		AudioPlayList.EnabledFile song = new AudioPlayList.EnabledFile();
		song.m_FileName = "/music/song.mp3";
		song.m_SongName = "Song";
		song.m_AlbumName = "Album";
		song.m_ArtistName = "Artist";
		song.m_Enabled = true;
		app.m_SoundPlayList.m_Files.add(song);

		app.SavePlaylist();

		// Checks every saved value whatever its key, so the test does not depend on which key
		// holds the password.
		for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(app).getAll().entrySet())
			assertFalse(entry.getKey(), String.valueOf(entry.getValue()).contains("s3cret-pass"));

		// A fresh instance attached to the same base context reads the same preferences, as after
		// a process restart; onCreate is then called by hand, as the system would call it.
		SlideShowBaseApplication restarted = new SlideShowFreeApplication();
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
				ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
		restarted.onCreate();

		CategorizedPlayList.Category loaded = restarted.m_PlayList.m_TheList.get(0);
		assertEquals("photos", loaded.m_CategoryName);
		assertTrue(loaded.m_Files.get(0).m_Enabled);
		assertFalse(loaded.m_Files.get(1).m_Enabled);
		assertEquals("smb://127.0.0.1/photos/b.png", loaded.m_Files.get(1).m_FileName);
		// The share's login comes back through its getters, and the password reads in plain text
		// again even though it was stored encrypted.
		assertEquals("127.0.0.1/photos", loaded.m_NetworkShareInfo.GetIPaddress());
		assertEquals("slideuser", loaded.m_NetworkShareInfo.GetUserName());
		assertEquals("s3cret-pass", loaded.m_NetworkShareInfo.GetPassword());

		AudioPlayList.EnabledFile loadedSong = restarted.m_SoundPlayList.m_Files.get(0);
		assertEquals("/music/song.mp3", loadedSong.m_FileName);
		assertEquals("Artist", loadedSong.m_ArtistName);
		assertTrue(loadedSong.m_Enabled);
	}

	@Test
	public void encryptionRoundTrip()
	{
		StringEncryptionHelper helper = new StringEncryptionHelper();
		String stored = helper.Encrypt("pässword");
		assertNotEquals("pässword", stored);
		assertEquals("pässword", helper.Decrypt(stored));
		// Encrypt must accept null, and Decrypt must turn its output back into null.
		assertNull(helper.Decrypt(helper.Encrypt(null)));
	}
}
