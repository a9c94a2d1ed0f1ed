/*
 * Plays the songs of the application's sound playlist one after another through a single
 * MediaPlayer, optionally in shuffled order. StartPlaying copies the playlist into a flat list,
 * shuffles it if asked, and starts the entry at index 0. Each song's completion listener advances
 * the index, wraps to 0 after the last entry (reshuffling then) and starts the next song. Files
 * that cannot be opened are skipped until a playable one is found or every entry has failed.
 * Pause, resume and stop act on the current player and do nothing when none exists.
 */
package nils.com.slideshowtoolkit5000;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.Random;

// Manages the (background) playback of the selected music
public class MusicManager
{
    /**
     * Flat copy of the playlist, rebuilt by each StartPlaying; StartPlayingSingleFile and
     * ShufflePlayList index into it, so StartPlaying must run before them.
     */
    protected FlatFileList m_FileList;
    protected int m_CurrentPlayingFileIndex = 0;
    protected boolean m_bShuffle = true;
    /**
     * Null until a file opens, and null again after StopPlaying or after a run in which every file
     * failed.
     */
    protected MediaPlayer m_MediaPlayer = null;
    /**
     * Index where the current run of unopenable files began, or -1 when no such run is in
     * progress; reaching it again means every entry has failed.
     */
    protected int m_FirstBadIndex = -1;
    protected Random m_Random = new Random();
    protected Context m_Context;
    protected SlideshowBaseActivity m_BaseActivity;

    public MusicManager(Context context, SlideshowBaseActivity baseActivity, boolean bShuffle)
    {
        m_Context = context;
        m_BaseActivity = baseActivity;
        m_bShuffle = bShuffle;
    }

    /**
     * Always restarts from index 0 with a fresh copy of the playlist; an empty playlist only shows
     * a toast and creates no player.
     */
    public void StartPlaying()
    {
        AudioPlayList bigList = ((SlideShowBaseApplication) m_Context.getApplicationContext()).m_SoundPlayList;
        m_FileList = new FlatFileList();
        bigList.ExtractIntoFileList(m_FileList);
        m_CurrentPlayingFileIndex = 0;

        if (m_FileList.m_TheList.size() == 0)
        {
            m_BaseActivity.RequestToastLong("No music selected. Please select songs to play in the music menu, or disable music playback in the settings");
        }
        else
        {
            if (m_bShuffle)
            {
                // Passing false lets entry 0 be swapped too, so the first song is random as well.
                ShufflePlayList(false);
            }

            StartPlayingSingleFile(m_CurrentPlayingFileIndex);
        }
    }

    public void ResumePlaying()
    {
        if (m_MediaPlayer != null)
        {
        	m_MediaPlayer.start();
        }
    }

    public void StopPlaying()
    {
        if (m_MediaPlayer != null)
        {
            m_MediaPlayer.stop();
            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }

        m_CurrentPlayingFileIndex = 0;
    }

    public void PausePlaying()
    {
        if (m_MediaPlayer != null)
        {
        	m_MediaPlayer.pause();
        }
    }

    protected void StartPlayingSingleFile(int NextIndexToPlay)
    {
        // The previous player is released before a new one is made, so at most one MediaPlayer is
        // held at a time.
        if (m_MediaPlayer != null)
        {
            m_MediaPlayer.stop();
            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }

        // MediaPlayer.create returns null instead of throwing when the file cannot be opened and
        // prepared; the entry's name is parsed as a URI.
        m_MediaPlayer = MediaPlayer.create(m_Context, Uri.parse(m_FileList.m_TheList.get(NextIndexToPlay).m_FileName));

        if (m_MediaPlayer == null)
        {
            m_BaseActivity.RequestToast("Unable to play music file " + m_FileList.m_TheList.get(NextIndexToPlay).m_FileName);
            // There is some file error. Find the next file to play. If all files are tried, stop.
            if (m_FirstBadIndex == -1)
            { // This is a new 'first bad index'
                m_FirstBadIndex = NextIndexToPlay;
            }
            // Example with three unopenable files starting at 0: the first bad index becomes 0,
            // the recursive calls try 1 and 2, the index wraps to 0, matches the first bad index,
            // and the recursion stops with no player.
            m_CurrentPlayingFileIndex++;
            if ( m_CurrentPlayingFileIndex >= m_FileList.m_TheList.size())
            {
                m_CurrentPlayingFileIndex = 0;
            }
            // Now if we are not at the first bad index again, keep on trying
            if (m_FirstBadIndex != m_CurrentPlayingFileIndex)
            {
                StartPlayingSingleFile(m_CurrentPlayingFileIndex);
            }
        }
        else
        {
            // a playable file ends the run of bad ones
            m_FirstBadIndex = -1;
            m_MediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    // When the last entry finishes, the index wraps to 0 and the list is
                    // reshuffled with entry 0 held in place before the next round starts.
                    m_CurrentPlayingFileIndex++;
                    if (m_CurrentPlayingFileIndex >= m_FileList.m_TheList.size())
                    {
                        m_CurrentPlayingFileIndex = 0;

                        if (m_bShuffle)
                        {
                            ShufflePlayList(true);
                        }
                    }

                    StartPlayingSingleFile(m_CurrentPlayingFileIndex);
                }
            });
            m_MediaPlayer.setLooping(false);

            m_MediaPlayer.start();
        }
    }

    /**
     * Walks every position once and swaps it with a randomly chosen position. With
     * bKeepCurrentFirst, position 0 is skipped and partners come from 1 to size-1, so entry 0
     * never moves; with a size of 1 the loop only skips position 0, so nextInt never gets a bound
     * of 0.
     */
    protected void ShufflePlayList(boolean bKeepCurrentFirst)
    {
        for (int SwapIndex = 0; SwapIndex < m_FileList.m_TheList.size(); SwapIndex++)
        {
            int CorrespondingIndex;
            if (bKeepCurrentFirst)
            {
                if (SwapIndex == 0)
                {
                    continue;
                }
                else
                {
                    CorrespondingIndex = m_Random.nextInt(m_FileList.m_TheList.size()-1) + 1; // From 1 to size-1
                }
            }
            else
            {
                CorrespondingIndex = m_Random.nextInt(m_FileList.m_TheList.size());
            }

            // Exchange SwapIndex with CorrespondingIndex
            FlatFileList.FileEntry tmpEntry = m_FileList.m_TheList.get(SwapIndex);
            m_FileList.m_TheList.set(SwapIndex, m_FileList.m_TheList.get(CorrespondingIndex));
            m_FileList.m_TheList.set(CorrespondingIndex, tmpEntry);
        }
    }
}
