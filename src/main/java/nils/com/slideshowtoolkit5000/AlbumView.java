/*
 * Turns the categorized playlist into list rows. Each row shows a thumbnail, the album name and a
 * selected/total count, with buttons to enable all, disable all, open per-image selection or, for
 * network shares, open a refresh/remove dialog. Thumbnails are resolved once in the constructor
 * and indexed by category position, so getView only looks them up. Local albums use the
 * media-store micro thumbnail of their first file when that file is found, and a fallback bitmap
 * otherwise; network shares show the network icon. Button handlers change the shared playlist's
 * categories and call notifyDataSetChanged so visible rows redraw their counts.
 */
package nils.com.slideshowtoolkit5000;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AlbumView extends BaseAdapter
{
    private static final String TAG = "SlideshowToolkit5000";
    private Boolean     m_DebugLog = false;
    private LayoutInflater mInflater;
	private CategorizedPlayList m_CategorizedPlaylist;
	private AlbumSelectionActivity m_Activity;
	private Bitmap[] m_ThumbNails;
	private Context m_Context;
	
	/**
	 * Caches a row's child views on the row's tag so recycled rows skip findViewById; listPosition
	 * is rewritten on every getView call.
	 */
	static class ViewHolder {
		Button buttonPlus;
		Button buttonMinus;
		Button buttonSelect;
		Button buttonOptions;
		TextView albumname;
		TextView numSelected;
		int listPosition;
		ImageView albumThumb;
	}

	public AlbumView(Context context, CategorizedPlayList playList, AlbumSelectionActivity theActivity) { 
        m_Activity = theActivity;
		mInflater = LayoutInflater.from(context);
		m_Context = context;
		m_CategorizedPlaylist = playList;
		
		// Sized and filled by category position at construction; getView reads it by the same
		// position.
		m_ThumbNails = new Bitmap[m_CategorizedPlaylist.m_TheList.size()];
		
		// Now let's see if we can be smart about image loading..
		
		Bitmap badpic = BitmapFactory.decodeResource(m_Activity.getResources(), R.raw.badpic);
		Bitmap networkicon = BitmapFactory.decodeResource(m_Activity.getResources(), R.raw.network_icon);
		int id;
		
		for (int i = 0; i < m_CategorizedPlaylist.m_TheList.size(); i++)
		{
			CategorizedPlayList.Category cat = m_CategorizedPlaylist.m_TheList.get(i);
			
			if ( !cat.m_bNetworkShare )
			{
				// Fallback goes in first, so a category with no files, or whose first file is not
				// in the media store, keeps this bitmap.
				m_ThumbNails[i] = badpic;
				
				// Let's just take the first item in the album, and use that as the category icon.
				if ( (cat != null) && (cat.m_Files.size() > 0) )
				{
					id = GetIdFromFilename(cat.m_Files.get(0).m_FileName, cat.m_CategoryName);
					// -1 is GetIdFromFilename's not-found result.
					if ( id != -1 )
					{
						m_ThumbNails[i] = MediaStore.Images.Thumbnails.getThumbnail( m_Activity.getApplicationContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
					}
				}
			}
			else
			{
				m_ThumbNails[i] = networkicon;
			}
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if ( m_DebugLog )
		{
			Log.d("Slideshow5000", String.format("getView called, position = %d", position));
		}
		final ViewHolder holder;
		// A null convertView means no recycled row is available, so a new row is inflated and its
		// views are looked up once.
		if (convertView == null) 
		{
			if ( m_DebugLog )
				Log.d("Slideshow5000", "getView: convertView was null, creating entry");

		    convertView = mInflater.inflate(R.layout.album_adaptor_content, null);

			holder = new ViewHolder();
			holder.buttonMinus = (Button)convertView.findViewById(R.id.itemMinusButton);
			holder.buttonPlus = (Button)convertView.findViewById(R.id.itemPlusButton);
			holder.buttonSelect = (Button)convertView.findViewById(R.id.itemSelectButton);
			holder.buttonOptions = (Button)convertView.findViewById(R.id.itemOptionsButton);
			holder.albumname = (TextView)convertView.findViewById(R.id.itemName);
			holder.numSelected = (TextView)convertView.findViewById(R.id.numSelected);
			holder.listPosition = position;
			holder.albumThumb = (ImageView)convertView.findViewById(R.id.albumthumb);
			
			convertView.setTag(holder);

			UpdateOnClickListeners(position, convertView, holder);
		} 
		else 
		{
			if ( m_DebugLog )
				Log.d("Slideshow5000", "getView: convertView is null, reusing entry (but not updating fields or anything!)");
			holder = (ViewHolder)convertView.getTag();		
			holder.listPosition = position;

			// Listeners are re-attached on this path too because each closure captures the
			// position; otherwise a recycled row would act on the album it showed before.
			UpdateOnClickListeners(position, convertView, holder);
		}
		
		CategorizedPlayList.Category cat = m_CategorizedPlaylist.m_TheList.get(position);
		
		// Options is only for network shares; GONE hides it on local albums and also frees its
		// layout space.
		if ( cat.m_bNetworkShare )
		{
			holder.buttonOptions.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.buttonOptions.setVisibility(View.GONE);
		}
		
		holder.albumname.setText(String.format("%s",cat.m_CategoryName));
		// For example, 3 of 12 images selected shows "Selected: 3/12".
		holder.numSelected.setText(String.format("Selected: %d/%d", cat.GetNumSelectedImages(), cat.GetFileCount()));
		holder.albumThumb.setImageBitmap(m_ThumbNails[position]);

		return convertView;
	}

	/**
	 * Binds the four row buttons to the category at aPosition. Plus and Minus enable or disable
	 * every file and then refresh the list. Select launches the per-image screen, and Options
	 * shows the share dialog.
	 */
	protected void UpdateOnClickListeners(final int aPosition, View convertView, ViewHolder holder)
	{
		holder.buttonPlus.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
		if ( m_DebugLog )
			Log.d("Slideshow5000", "Plus-" + String.valueOf(aPosition)); 
		m_CategorizedPlaylist.m_TheList.get(aPosition).SetAllEnabled(true);

		notifyDataSetChanged();
		}});

		holder.buttonMinus.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
			if ( m_DebugLog )
				Log.d("Slideshow5000", "Minus-" + String.valueOf(aPosition)); 
			m_CategorizedPlaylist.m_TheList.get(aPosition).SetAllEnabled(false);

			notifyDataSetChanged();
		}});

		holder.buttonSelect.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
			if ( m_DebugLog )
				Log.d("Slideshow5000", "Select-" + String.valueOf(aPosition)); 

			 // Ok, now let's start the image selection activity.. and pass along the album
			Intent myIntent = new Intent(m_Context,
		            IndividualImageSelectionActivity.class);
			// The album name travels as a one-element string list under the "albumName" key, and
			// the result comes back to the activity with request code 1.
			Bundle bundle = new Bundle();
			ArrayList<String> albumNameList = new ArrayList<String>();
			albumNameList.add(m_CategorizedPlaylist.m_TheList.get(aPosition).m_CategoryName);
			bundle.putStringArrayList("albumName", albumNameList);
			myIntent.putExtras(bundle);
			m_Activity.startActivityForResult(myIntent, 1);
		}});		

		holder.buttonOptions.setOnClickListener(new View.OnClickListener() { public void onClick(View v) 
			{ 
				if ( m_DebugLog )
					Log.d("Slideshow5000", "Options-" + String.valueOf(aPosition));

				new AlertDialog.Builder(m_Context).setTitle( "Network Share Options" )
		            .setMessage( m_CategorizedPlaylist.m_TheList.get(aPosition).m_CategoryName ) 
		            .setCancelable(true) 
		            .setPositiveButton( "Refresh", new  DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
							m_Activity.StartResyncNetworkShare(aPosition);
						} 
		            }).setNeutralButton( "Remove", new  DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							// Removes by index from the shared list before the activity's Refresh,
							// so categories after aPosition shift down by one.
							m_CategorizedPlaylist.m_TheList.remove(aPosition);
							m_Activity.Refresh();
						} 
		            }).setNegativeButton( "Cancel", new  DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
						} 
		            }).show();
			}});	
	}	
	
	/**
	 * Row ids are just the positions.
	 */
	public long getItemId(int position) {
		return position;
	}

	public Object getItem(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return m_CategorizedPlaylist.m_TheList.size();
	}
	
	/**
	 * Looks up the media-store image id for a file path within the given bucket name, returning
	 * the first match's id or -1 when no row matches.
	 */
	private int GetIdFromFilename(String fileName, String albumName)
	{		
		// Read the images
		Cursor imagecursor;
		int image_column_index = 0;
		
		String [] columns = { MediaStore.Images.Media._ID };
		// Both values are escaped with sqlEscapeString because they are concatenated into the
		// selection text; a path containing an apostrophe would otherwise break the SQL.
		String whereString = new String(MediaStore.Images.Media.DATA + " = " + DatabaseUtils.sqlEscapeString(fileName) + " AND " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = " + DatabaseUtils.sqlEscapeString(albumName)); 

		if ( m_DebugLog )
			Log.i(TAG, String.format("AlbumView:getIdFromFilename: where '%s'", whereString));
		
		imagecursor = m_Activity.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
				whereString , null, null);

		image_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);

		int count = imagecursor.getCount();
		
		if ( count == 0 )
		{
			// oh dear.. the file was not in the media store
			if ( m_DebugLog )
				Log.i(TAG, "AlbumView:getIdFromFilename: count was 0");
			// The cursor is closed on both return paths.
			imagecursor.close();
			return -1;
		}
		
		imagecursor.moveToPosition(0);
		
		int id = imagecursor.getInt( image_column_index );
		
		imagecursor.close();

		if ( m_DebugLog )
			Log.i(TAG, String.format("AlbumView:getIdFromFilename: id = %d", id));
		
		return id;
	}
	
}
