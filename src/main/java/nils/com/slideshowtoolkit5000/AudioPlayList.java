/*
 * Holds a list of audio files from the device media store, each with an enabled flag, and counts,
 * toggles and extracts the enabled ones. The list is saved to a Bundle or to SharedPreferences
 * under a count key plus keys built from the list name, a field name and the index; loading
 * rebuilds m_Files from that count, so the save and load key schemes must match.
 * SynchroniseLocalFiles rescans the media store and carries enabled flags over by file path.
 * m_Files is null until a Load or Create method runs, so one of those must be called before the
 * others.
 */
package nils.com.slideshowtoolkit5000;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

public class AudioPlayList {

	public ArrayList<EnabledFile> m_Files;

	public int GetNumSelectedSongs()
	{
		int i, sum = 0;
		for ( i = 0; i < m_Files.size(); i++ )
		{
			if ( m_Files.get(i).m_Enabled )
				sum++;
		}
		
		return sum;
	}
	
	public void SetAllEnabled(boolean b)
	{
		for ( int i = 0; i < m_Files.size() ; i++)
		{
			m_Files.get(i).m_Enabled = b;
		}
	}
	
	/**
	 * One track with its display metadata and whether it is selected.
	 */
	public static class EnabledFile {
		public String m_FileName;
		public String m_SongName;
		public String m_AlbumName;
		public String m_ArtistName;
		public Boolean m_Enabled;
	}

	/**
	 * Writes "name_numFiles" and then one key per field per index. For example, listName "music"
	 * with two files gives music_fileName_0, music_fileName_1 and so on, and LoadFromBundle reads
	 * the same keys.
	 */
	public void SaveToBundle(String listName, Bundle bundle)
	{
		String keyStart = new String(listName + "_");
		bundle.putInt(keyStart + "numFiles", m_Files.size());
		for ( int i = 0; i < m_Files.size(); i++)
		{
			bundle.putString(keyStart + "fileName_" + Integer.toString(i), m_Files.get(i).m_FileName );
			bundle.putString(keyStart + "albumName_" + Integer.toString(i), m_Files.get(i).m_AlbumName );
			bundle.putString(keyStart + "artistName_" + Integer.toString(i), m_Files.get(i).m_ArtistName );
			bundle.putString(keyStart + "songName_" + Integer.toString(i), m_Files.get(i).m_SongName );
			bundle.putBoolean(keyStart + "fileEnabled_" + Integer.toString(i), m_Files.get(i).m_Enabled );
		}
	}

	public void LoadFromBundle(String listName, Bundle bundle)
	{
		String keyStart = new String(listName + "_");
		// A missing count reads as 0, which gives an empty list.
		int numFiles = bundle.getInt(keyStart + "numFiles", 0);
		m_Files = new ArrayList<EnabledFile>();
		for ( int i = 0; i < numFiles; i++)
		{
			EnabledFile file = new EnabledFile();
			
			file.m_FileName = bundle.getString(keyStart + "fileName_" + Integer.toString(i));
			// Missing strings are replaced with placeholder text so loaded entries never hold null
			// names; a missing enabled flag reads as false.
			if ( file.m_FileName == null )
				file.m_FileName = new String("Error reading file name");
			file.m_AlbumName = bundle.getString(keyStart + "albumName_" + Integer.toString(i));
			if ( file.m_AlbumName == null )
				file.m_AlbumName = new String("Error reading album name");
			file.m_ArtistName = bundle.getString(keyStart + "artistName_" + Integer.toString(i));
			if ( file.m_ArtistName == null )
				file.m_ArtistName = new String("Error reading artist name");
			file.m_SongName = bundle.getString(keyStart + "songName_" + Integer.toString(i));
			if ( file.m_SongName == null )
				file.m_SongName = new String("Error reading song name");
			file.m_Enabled = bundle.getBoolean(keyStart + "fileEnabled_" + Integer.toString(i), false);
			
			m_Files.add(file);
		}
	}

	/**
	 * Uses the same key scheme as SaveToBundle; the caller still has to commit or apply the editor
	 * for the values to be stored.
	 */
	public void SaveToPreferences(String listName, SharedPreferences.Editor editor)
	{
		String keyStart = new String(listName + "_");
		editor.putInt(keyStart + "numFiles", m_Files.size());
		for ( int i = 0; i < m_Files.size(); i++)
		{
			editor.putString(keyStart + "fileName_" + Integer.toString(i), m_Files.get(i).m_FileName );
			editor.putString(keyStart + "albumName_" + Integer.toString(i), m_Files.get(i).m_AlbumName );
			editor.putString(keyStart + "artistName_" + Integer.toString(i), m_Files.get(i).m_ArtistName );
			editor.putString(keyStart + "songName_" + Integer.toString(i), m_Files.get(i).m_SongName );
			editor.putBoolean(keyStart + "fileEnabled_" + Integer.toString(i), m_Files.get(i).m_Enabled );
		}
	}

	/**
	 * Mirrors LoadFromBundle, with the same placeholders and the same false default for the flag.
	 */
	public void LoadFromPreferences(String listName, SharedPreferences settings)
	{
		String keyStart = new String(listName + "_");
		int numFiles = settings.getInt(keyStart + "numFiles", 0);
		m_Files = new ArrayList<EnabledFile>();
	    for ( int i = 0; i < numFiles; i++)
		{
			EnabledFile file = new EnabledFile();
			
			file.m_FileName = settings.getString(keyStart + "fileName_" + Integer.toString(i), null);
			if ( file.m_FileName == null )
				file.m_FileName = new String("Error reading file name");
			file.m_AlbumName = settings.getString(keyStart + "albumName_" + Integer.toString(i), null);
			if ( file.m_AlbumName == null )
				file.m_AlbumName = new String("Error reading album name");
			file.m_ArtistName = settings.getString(keyStart + "artistName_" + Integer.toString(i), null);
			if ( file.m_ArtistName == null )
				file.m_ArtistName = new String("Error reading artist name");
			file.m_SongName = settings.getString(keyStart + "songName_" + Integer.toString(i), null);
			if ( file.m_SongName == null )
				file.m_SongName = new String("Error reading song name");
			file.m_Enabled = settings.getBoolean(keyStart + "fileEnabled_" + Integer.toString(i), false);
			
			m_Files.add(file);
		}
	}

	public void ExtractIntoFileList(FlatFileList fileList)
	{
		// Clears the target first, so afterwards it holds only this list's enabled paths, in list
		// order.
		fileList.m_TheList.clear();
		for ( int i = 0; i < m_Files.size(); i++ )
		{
			if ( m_Files.get(i).m_Enabled )
			{
				FlatFileList.FileEntry entry = new FlatFileList.FileEntry();
				entry.m_FileName = m_Files.get(i).m_FileName;
				fileList.m_TheList.add(entry);
			}
		}
	}
	
	/**
	 * Linear search by exact path that returns the first match, or null if none matches.
	 */
	public EnabledFile findFile(String fileName)
	{
		for(int i = 0; i < m_Files.size(); i++)
		{
			if (fileName.equals(m_Files.get(i).m_FileName))
				return m_Files.get(i);
		}
		return null; 
	}

	public int GetFileCount()
	{
		return (m_Files.size());
	}
	
	/**
	 * Copies flags from sourceList for paths present in both lists; files found only in this list
	 * keep their own flag.
	 */
	public void SyncEnabledFiles(AudioPlayList sourceList)
	{
		for(int i = 0; i < m_Files.size(); i++)
		{
			EnabledFile foundFile = sourceList.findFile(m_Files.get(i).m_FileName);
			if ( foundFile != null )
			{
				m_Files.get(i).m_Enabled = foundFile.m_Enabled;
			}
		}
	}
	
	public void CreateFromSystemAudio(Context context, Boolean defaultEnabledStatus)
	{
		m_Files = new ArrayList<EnabledFile>();
    	
		String [] columns = { MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TITLE };

		// Reads only rows flagged as music, sorted by artist; try-with-resources closes the
		// cursor.
		try (Cursor audiocursor = context.getContentResolver().query(
				    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
				    MediaStore.Audio.Media.IS_MUSIC + " != 0" , null, MediaStore.Audio.Media.ARTIST ))
		{
	
			int data_column_index = 0;
			int artist_column_index = 0;
			int album_column_index = 0;
			int title_column_index = 0;
			int count = 0;
	
		    // A null cursor leaves m_Files empty.
		    if ( audiocursor != null )
		    {
		    	data_column_index = audiocursor.getColumnIndex(MediaStore.Audio.Media.DATA);
		    	artist_column_index = audiocursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
		    	album_column_index = audiocursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
		    	title_column_index = audiocursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
	
		    	count = audiocursor.getCount();
	
		    	for ( int i = 0; i < count; i++ )
		    	{
		    		audiocursor.moveToPosition(i);
		    		String fileName = audiocursor.getString(data_column_index);
		    		String artistName = audiocursor.getString(artist_column_index);
		    		String albumName = audiocursor.getString(album_column_index);
		    		String songName = audiocursor.getString(title_column_index);
		    		
		    		AddItem(fileName, albumName, artistName, songName, defaultEnabledStatus);
		        }
		    }
		}
		catch (RuntimeException e)
		{
			Log.i("slideshow5000", "CreateFromSystemAudio: exception when reading from mediastore for audio, no permission to read from external storage?");
		}
	}
	
	private void AddItem(String fileName, String albumName, String artistName, String songName, Boolean defaultEnabledStatus)
	{
		EnabledFile enabledFile = new EnabledFile();
		enabledFile.m_FileName = new String(fileName);
		enabledFile.m_AlbumName = new String(albumName);
		enabledFile.m_ArtistName = new String(artistName);
		enabledFile.m_SongName = new String(songName);
		enabledFile.m_Enabled = defaultEnabledStatus;
		m_Files.add(enabledFile);
	}
	/**
	 * Rebuilds the list from a fresh scan in which new files default to disabled, while files seen
	 * before keep their old flag. For example, old [a on, b off] and scan [a, c] gives [a on, c
	 * off], and b is dropped.
	 */
	public void SynchroniseLocalFiles(Context context) 
	{
		AudioPlayList tmpList = new AudioPlayList();
		tmpList.CreateFromSystemAudio(context, false);
		
		for ( int j = 0; j < tmpList.m_Files.size(); j++)
		{
			EnabledFile newEnabledFile = tmpList.m_Files.get(j);
			EnabledFile oldEnabledFile = findFile(newEnabledFile.m_FileName);
			if ( oldEnabledFile != null )
			{
				newEnabledFile.m_Enabled = oldEnabledFile.m_Enabled;
			}
		}
		// Replaces the whole list, so entries whose files are no longer in the media store
		// disappear.
		m_Files = tmpList.m_Files;
	}
}
