package nils.com.slideshowtoolkit5000;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Song list from the media store with a checkbox per song; the choice is saved on pause.
 */
public class SongSelectionActivity extends ListActivity
{
	private AudioPlayList m_PlayList;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songselect);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		m_PlayList = ((SlideShowBaseApplication)getApplication()).m_SoundPlayList;
		m_PlayList.SynchroniseLocalFiles(this);

		setListAdapter(new ArrayAdapter<AudioPlayList.EnabledFile>(this, R.layout.song_adaptor_content, m_PlayList.m_Files)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.song_adaptor_content, parent, false);

				final AudioPlayList.EnabledFile song = getItem(position);
				((TextView)convertView.findViewById(R.id.itemSongTitle)).setText(song.m_SongName);
				((TextView)convertView.findViewById(R.id.itemSongArtist)).setText(song.m_ArtistName);

				// The listener is cleared first so binding a recycled row does not change the previous song.
				CheckBox enabled = (CheckBox)convertView.findViewById(R.id.itemSongEnabled);
				enabled.setOnCheckedChangeListener(null);
				enabled.setChecked(song.m_Enabled);
				enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						song.m_Enabled = isChecked;
					}
				});
				return convertView;
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		((SlideShowBaseApplication)getApplication()).SavePlaylist();
	}

	public void onDoneClicked(View v)
	{
		finish();
	}
}
