/*
 * Builds the rows of a background picker list, where each row's label and thumbnail are chosen by
 * its list position and its view id is parsed from the item text. A radio button marks the
 * preselected position, and tapping a row passes that row's id to the BackgroundSelector. The row
 * at position 19 also shows a button that opens an image picker. That button registers this
 * adapter on the application object so the picker result can be routed back to it, and onClick
 * clears the registration.
 */
package nils.com.slideshowtoolkit5000;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BackgroundArrayAdaptor extends ArrayAdapter<CharSequence> implements View.OnClickListener
{
	/**
	 * Must be an Activity, because the picker button and onClick cast it to one.
	 */
	Context m_Context;

	/**
	 * Request code given to startActivityForResult for the image picker.
	 */
	private static final int SELECT_PHOTO = 100;

	/**
	 * Position whose radio button is shown checked.
	 */
	int index;

	/**
	 * Receives the chosen row id from onClick.
	 */
	public BackgroundSelector ts;
	
	public BackgroundArrayAdaptor( Context context, int textViewResourceId,
											 CharSequence[] objects, int selected, BackgroundSelector ts ) 
	{
		super( context, textViewResourceId, objects );
		m_Context = context;		
		index = selected;
		this.ts = ts;
	}
					
	public View getView( int position, View convertView, ViewGroup parent ) 
	{
		CharSequence themeId = getItem( position );

		
		// A fresh row is inflated on every call and convertView is never reused, so no state
		// carries over from a previous row.
		LayoutInflater inflater = ( (Activity) getContext() ).getLayoutInflater();
		View row = inflater.inflate( R.layout.preferences_image_list_entry, parent,
		                             false );
		
		// Each item's text must be an integer string, or parseInt throws NumberFormatException;
		// the id set here is what onClick later hands to SetResult.
		row.setId( Integer.parseInt( themeId.toString() ) );
		row.setOnClickListener( this );
		
		TextView tv = (TextView) row.findViewById( R.id.themename );
				
		ImageView iv = (ImageView) row.findViewById( R.id.imageThumb );
		
		Button bv = (Button) row.findViewById( R.id.selectImageId );
		// Hidden by default; only the custom entry at position 19 makes it visible again.
		bv.setVisibility( View.GONE );		
		
		// Position, not item text, picks the label and thumbnail, so the objects array must be
		// ordered to match this chain; positions above 19 keep the layout's own text and image.
		if (position == 0)
		{
			tv.setText( "Old wood" );
			iv.setImageResource( R.raw.oldfence_thumb );
		}
		else if (position == 1)
		{
			tv.setText( "Autumn leaves" );
			iv.setImageResource( R.raw.background_autumn_thumb );
		}
		else if (position == 2)
		{
			tv.setText( "Checkerboard" );
			iv.setImageResource( R.raw.background_checkerboard_thumb );
		}
		else if (position == 3)
		{
			tv.setText( "Tartan" );
			iv.setImageResource( R.raw.background_cloth_tartan_thumb );
		}
		else if (position == 4)
		{
			tv.setText( "Computer" );
			iv.setImageResource( R.raw.background_computer_thumb );
		}
		else if (position == 5)
		{
			tv.setText( "Concrete" );
			iv.setImageResource( R.raw.background_concrete_thumb );
		}
		else if (position == 6)
		{
			tv.setText( "Tiles" );
			iv.setImageResource( R.raw.background_floortiles_thumb );
		}
		else if (position == 7)
		{
			tv.setText( "Grass" );
			iv.setImageResource( R.raw.background_grass_thumb );
		}
		else if (position == 8)
		{
			tv.setText( "Kitchen table" );
			iv.setImageResource( R.raw.background_kitchen_thumb );
		}
		else if (position == 9)
		{
			tv.setText( "Metal" );
			iv.setImageResource( R.raw.background_metal_thumb );
		}
		else if (position == 10)
		{
			tv.setText( "Roses" );
			iv.setImageResource( R.raw.background_romantic_thumb );
		}
		else if (position == 11)
		{
			tv.setText( "Rusty metal" );
			iv.setImageResource( R.raw.background_rustymetal_thumb );
		}
		else if (position == 12)
		{
			tv.setText( "Sand" );
			iv.setImageResource( R.raw.background_sand_thumb );
		}
		else if (position == 13)
		{
			tv.setText( "Cloth" );
			iv.setImageResource( R.raw.background_tablecloth1_thumb );
		}
		else if (position == 14)
		{
			tv.setText( "White cloth" );
			iv.setImageResource( R.raw.background_tablecloth_white_thumb );
		}
		else if (position == 15)
		{
			tv.setText( "Marble 1" );
			iv.setImageResource( R.raw.background_whitemarble_thumb );
		}
		else if (position == 16)
		{
			tv.setText( "Marble 2" );
			iv.setImageResource( R.raw.background_whitemarble2_thumb );
		}
		else if (position == 17)
		{
			tv.setText( "New wood" );
			iv.setImageResource( R.raw.background_woodenboards_thumb );
		}
		else if (position == 18)
		{
			tv.setText( "Solid Black" );
			iv.setImageResource( R.raw.background_black_thumb );
		}
		else if (position == 19)
		{
			tv.setText( "Custom (user)" );
			bv.setVisibility( View.VISIBLE );
			
			bv.setOnClickListener( new View.OnClickListener()
			{
				   
						
						public void onClick( View v )
						{
							Intent photoPickerIntent = new Intent( Intent.ACTION_PICK );
							photoPickerIntent.setType( "image/*" );
							( (Activity) m_Context ).startActivityForResult( photoPickerIntent,
							                                                 SELECT_PHOTO );
							// whenever the file picker intent comes back, we want it to be routed into our
							// actual application here, so set the global public variable in our application object to the arrayadaptor,
							// we now have a path to get from our mainview or whatever hits onActivityResult to our specific arrayadaptor/intent context
							( (SlideShowBaseApplication) ( (Activity) m_Context ).getApplication() ).setArrayAdaptor( BackgroundArrayAdaptor.this );
						}
					
			} );

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( m_Context );
			
			// An unset preference yields the string "none", which is still parsed as a Uri below.
			String sCustomBackgroundImage = sharedPrefs.getString( "customBackgroundUri", "none" );

			try
			{
				Bitmap yourSelectedImage;
				// Decode image size
				java.io.InputStream imageStream = m_Context.getContentResolver().openInputStream( Uri.parse( sCustomBackgroundImage ) );							
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// The first pass reads only the dimensions, without allocating pixels; the stream
				// is consumed, so it is closed and reopened for the real decode.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeStream( imageStream, null, opt );
				imageStream.close();

				int scale = 1;

				// Finds the smallest integer scale with width*height/scale² no greater than 4096;
				// for 640x480 (307200 pixels), scale 8 gives 4800 and scale 9 gives about 3793, so
				// the loop stops at 9.
				while ((opt.outWidth * opt.outHeight * ( 1.0 / Math.pow(scale,2.0) )) > 4096.0 )
					scale++;
				
				imageStream = m_Context.getContentResolver().openInputStream( Uri.parse( sCustomBackgroundImage ) );

				if (scale > 1)
				{
					// we have to scale the image
					scale--;
					BitmapFactory.Options opt1 = new BitmapFactory.Options(); 
					// The sample size is one less than the loop's result, so for the 640x480
					// example it is 8.
					opt1.inSampleSize = scale;
					yourSelectedImage = BitmapFactory.decodeStream( imageStream, null, opt1 );
				}
				else
					yourSelectedImage = BitmapFactory.decodeStream( imageStream );

				imageStream.close();
				iv.setImageBitmap( yourSelectedImage );
			}
			catch (FileNotFoundException e)
			{
				// A missing or unreadable picture shows the system gallery icon instead of a
				// thumbnail.
				iv.setImageResource( android.R.drawable.ic_menu_gallery );
			}
			catch (IOException e)
			{
				iv.setImageResource( android.R.drawable.ic_menu_gallery );
			}
					
		}

		RadioButton tb = (RadioButton) row.findViewById( R.id.ckbox );

		// The button is only ever set checked, never cleared, which relies on every row being
		// freshly inflated.
		if (position == index)
			tb.setChecked( true );

		// Making the button unclickable lets taps fall through to the row's click listener.
		tb.setClickable( false );
		return row;
	}

	public void onClick( View v )
	{
		// The view id is the integer parsed from the item text in getView.
		ts.SetResult( v.getId() );
		
		// make sure to remove our context from the global application object, so it doesn't keep referencing an activity 
		( (SlideShowBaseApplication) ( (Activity) m_Context ).getApplication() ).setArrayAdaptor( null );
	}
}
