package nils.com.slideshowtoolkit5000;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Holds the picture and song playlists for every activity, renderer and the wallpaper; they are
 * loaded from the default preferences at start and written back by SavePlaylist.
 */
public class SlideShowBaseApplication extends Application
{
	private static final String PICTURE_LIST_NAME = "PictureList";
	private static final String SOUND_LIST_NAME = "SoundList";

	public static StringEncryptionHelper m_StringEncryptionHelper = new StringEncryptionHelper();

	public CategorizedPlayList m_PlayList;
	public AudioPlayList m_SoundPlayList;

	protected String m_AbortedMovie = null;
	protected BackgroundArrayAdaptor m_ArrayAdaptor = null;

	@Override
	public void onCreate()
	{
		super.onCreate();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		m_PlayList = new CategorizedPlayList();
		m_PlayList.LoadFromPreferences(PICTURE_LIST_NAME, settings);
		m_SoundPlayList = new AudioPlayList();
		m_SoundPlayList.LoadFromPreferences(SOUND_LIST_NAME, settings);
	}

	public void SavePlaylist()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		m_PlayList.SaveToPreferences(PICTURE_LIST_NAME, editor);
		m_SoundPlayList.SaveToPreferences(SOUND_LIST_NAME, editor);
		editor.commit();
	}

	public boolean IsFreeVersion()
	{
		return false;
	}

	public void SetAbortedMovie(String fileName)
	{
		m_AbortedMovie = fileName;
	}

	public String GetAbortedMovie()
	{
		return m_AbortedMovie;
	}

	public void setArrayAdaptor(BackgroundArrayAdaptor adaptor)
	{
		m_ArrayAdaptor = adaptor;
	}
}
