/*
 * Shows one playlist category as a grid of thumbnails with checkboxes, where tapping a picture or
 * its checkbox toggles that file's enabled flag in the shared playlist and tapping a folder tile
 * opens this screen again one level deeper. onResume finds the category from the album path passed
 * in the intent, sizes the thumbnail and checkbox arrays, fills them with a loading picture and
 * starts a background thread. The adapter's getView queues positions still showing the loading
 * picture. The thread takes positions off that queue, loads a micro thumbnail from MediaStore for
 * local files or downscales the image over SMB for network shares, then has the UI thread refresh
 * the grid. onPause stops and joins that thread and saves the playlist, so onResume rebuilds the
 * arrays and the thread each time.
 */
package nils.com.slideshowtoolkit5000;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * For network shares the grid puts subcategories first and files after them; for local albums a
 * position maps straight to a file, so any position used to index m_Files must go through
 * GetFileIndexFromListIndex or IsSubCategory.
 */
public class IndividualImageSelectionActivity extends Activity {
    private static final String TAG = "SlideshowToolkit5000";

    /**
     * While this stays false, every Log call guarded by it is skipped; errors from the loader
     * thread and getView are still logged.
     */
    private Boolean m_DebugLog = false;

    private ImageAdapter imageAdapter;
    /**
     * Holds one slot per grid position; the loader thread writes it and getView reads it, and a
     * slot holding m_LoadingPicture means the thumbnail is not loaded yet or was recycled.
     */
    private Bitmap[] thumbnails;
    /**
     * Holds the checkbox currently bound to each file position, with null for folder positions, so
     * a tap on the picture can update the matching checkbox.
     */
    private CheckBox[] m_CheckBoxList;
    /**
     * Comes from the intent extra "albumName": element 0 is the album name used in the MediaStore
     * query, and later elements name nested subcategories.
     */
    private ArrayList<String> m_AlbumName;
    private CategorizedPlayList m_Playlist;
    private CategorizedPlayList.Category m_Category;
    private Bitmap m_LoadingPicture;
    private Bitmap m_FolderPicture;
    private Bitmap m_LoadErrorPicture;

    /**
     * The loader loop checks this flag on each pass, so setting it true lets the thread finish
     * after its current item.
     */
    private Boolean m_bAbortThumbnailLoading = false;
    /**
     * Starts at zero, so the first finished thumbnail always counts as more than a second since
     * the last refresh.
     */
    protected long m_LastDataSetRefreshTime = 0;
    private Thread m_BackgroundThumbnailLoader = null;
    /**
     * Holds the positions waiting for a thumbnail; getView adds to it on the UI thread and the
     * loader thread drains it.
     */
    private ThreadSafeBlockingThumbList m_QueuedThumbs = new ThreadSafeBlockingThumbList();
    private GridView m_Imagegrid = null;

    /**
     * Holds the position the loader is working on, or -1 when idle, so getView does not queue that
     * position again.
     */
    protected int m_CurrentlyLoadingImage = -1;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
         if(m_DebugLog){
          Log.i(TAG, "IndividualImageSelectionActivity:onCreate");
        }

         super.onCreate(savedInstanceState);

        setContentView(R.layout.imageselect);

        // The caller must supply the "albumName" string list, because onResume looks up the
        // category from it.
        m_AlbumName = getIntent().getExtras().getStringArrayList("albumName");
    }

    @Override
    public void onDestroy(){
         if(m_DebugLog){
          Log.i(TAG, "IndividualImageSelectionActivity:onDestroy");
        }
        super.onDestroy();

        m_bAbortThumbnailLoading = true;

        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public void onPause(){
         if(m_DebugLog){
          Log.i(TAG, "IndividualImageSelectionActivity:onPause");
        }

        // Raising the flag and interrupting ends the loop: the flag is checked on each pass, and
        // the interrupt makes a sleeping loader throw InterruptedException.
        m_bAbortThumbnailLoading = true;
        if(m_BackgroundThumbnailLoader != null)
            m_BackgroundThumbnailLoader.interrupt();

        SlideShowBaseApplication appState = ((SlideShowBaseApplication)getApplication());
	    // Saves the enabled flags toggled on this screen before it goes away.
	    appState.SavePlaylist();

	    try {
             if(m_DebugLog){
              Log.i(TAG, "IndividualImageSelectionActivity:onPause about to wait for thumbnail loader thread to stop");
            }
            // Waiting for the thread means no thumbnail is written into the arrays after pause;
            // onResume replaces them anyway.
            if(m_BackgroundThumbnailLoader != null)
                m_BackgroundThumbnailLoader.join();
             if(m_DebugLog){
              Log.i(TAG, "IndividualImageSelectionActivity:onPause thumbnail loader thread has stopped");
            }
        } catch (InterruptedException e) {}

        super.onPause();
    }

    @Override
    public void onResume(){
         if(m_DebugLog){
          Log.i(TAG, "IndividualImageSelectionActivity:onResume");
        }
        super.onResume();

        m_Playlist = ((SlideShowBaseApplication)getApplication()).m_PlayList;

         if(m_DebugLog){
          Log.i(TAG, "IndividualImageSelectionActivity:onResume, synchronising playlist");
        }
        // Runs before FindCategory so the lookup sees the synchronised playlist.
        m_Playlist.SynchroniseLocalFiles(this);

         if(m_DebugLog){
          Log.i(TAG, "IndividualImageSelectionActivity:onResume, category names passed in: ");
           for(int i=0; i<m_AlbumName.size(); i++)
               Log.i(TAG, "  " + m_AlbumName.get(i));
        }

        // Find the category named by the album path
        m_Category = m_Playlist.FindCategory(m_AlbumName);
        // With no matching category the grid still gets an adapter, but its getCount returns 0
        // because m_Category is null, and the dialog button closes the screen.
        if( m_Category == null ){
            new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("ERROR")
            .setMessage("Albumname passed that does not exist!")
            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
               }
            })
            .show();

            GridView imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
            imageAdapter = new ImageAdapter();
            imagegrid.setAdapter(imageAdapter);
        }
        else {
            // We need space to store each image of each file + each image of the subcategories
            int numItems = m_Category.m_Files.size();

            // Folder tiles exist only for network shares, matching getCount and IsSubCategory; for
            // example, 20 files and 3 subcategories give 23 slots.
            if(m_Category.m_bNetworkShare && m_Category.m_SubCategories != null)
                numItems += m_Category.m_SubCategories.size();

             if(m_DebugLog){
              Log.i(TAG, "IndividualImageSelectionActivity:onResume, numItems is " + Integer.toString(numItems));
            }

            m_CheckBoxList = new CheckBox[numItems];
            thumbnails = new Bitmap[numItems];

            // Load generic loading and folder images
            m_LoadingPicture = BitmapFactory.decodeResource( getResources(), R.raw.loading );
            m_FolderPicture = BitmapFactory.decodeResource( getResources(), R.raw.folderimage );
            m_LoadErrorPicture = BitmapFactory.decodeResource( getResources(), R.raw.load_error );

            // Setup the initial thumbnails as loading images
            for(int i=0; i<numItems; i++){
                // Folder positions also start as the loading picture, but they are never queued,
                // because SetupHolderForSubFolder shows m_FolderPicture instead.
                thumbnails[i] = m_LoadingPicture;
            }

            m_Imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
            imageAdapter = new ImageAdapter();
            m_Imagegrid.setAdapter(imageAdapter);

            // Start a thread that loads the queued thumbnails in the background
            m_QueuedThumbs.Clear();
            m_CurrentlyLoadingImage = -1;
            m_bAbortThumbnailLoading = false;
            // Each pass of the loop loads one queued position until the abort flag is set or the
            // thread is interrupted.
            m_BackgroundThumbnailLoader = new Thread(new Runnable() {
                public void run() {
                    try{
                        int numAdded = 0;
                        while(m_bAbortThumbnailLoading == false){
                            // Waits on the queue that getView fills; i is a grid position and is
                            // turned into a file index below.
                            int i = m_QueuedThumbs.BlockingGetFromBack();
                            m_CurrentlyLoadingImage = i;

                            // Network share loading
                            if(m_Category.m_bNetworkShare){
                                if(m_DebugLog){
                                  Log.i(TAG, "about to background load SMB image: ");
                                }
                                if(m_DebugLog){
                                  Log.i(TAG, "  " + m_Category.m_Files.get(GetFileIndexFromListIndex(i)).m_FileName);
                                }
                                // Credentials come from the category's share info with an empty
                                // domain, and a new object is built for each image.
                                NtlmPasswordAuthentication smbAuthorisation =
                                        new NtlmPasswordAuthentication("", m_Category.m_NetworkShareInfo.m_Username, m_Category.m_NetworkShareInfo.m_Password);

                                thumbnails[i] = LoadThumbnailImage(m_Category.m_Files.get(GetFileIndexFromListIndex(i)).m_FileName, smbAuthorisation);

                                // See if it loaded
                                if( thumbnails[i] == null ){
                                     if(m_DebugLog){
                                      Log.i(TAG, "Could not load image");
                                    }
                                    // Network failures are replaced here right away, so the null
                                    // check below only catches local lookups that returned no
                                    // bitmap.
                                    thumbnails[i] = m_LoadErrorPicture;
                                }
                                 if(m_DebugLog){
                                  Log.i(TAG, "Done closing stream");
                                }
                            }
                            else{
                                // Local file loading
                                int id = GetIdFromFilename(m_Category.m_Files.get(GetFileIndexFromListIndex(i)).m_FileName);
                                if(id != -1)
                                    thumbnails[i] = MediaStore.Images.Thumbnails.getThumbnail(
                                          getApplicationContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                            }

                            // Either we have processed the image or errored.
                            // All cases except for the ideal case we should have to sleep to ensure we don't spin
                            if (thumbnails[i] == null){
                                // Failed to get image, put in error image instead and sleep for 10 milliseconds
                                thumbnails[i] = m_LoadErrorPicture;
                                Thread.sleep(10);
                            }
                            else{
                                // Counts the thumbnails stored since the last grid refresh.
                                numAdded++;
                            }

                            if(m_DebugLog && thumbnails[i] == m_LoadErrorPicture){
                                Log.i(TAG, "thumbnails[i] is bad picture");
                            }

                            long now = System.currentTimeMillis();
                            // For example, 2500 ms since the last refresh gives 2.5 seconds.
                            double secondsSinceLastDataRefresh = ((double)(now - m_LastDataSetRefreshTime)) / 1000.0f;

                            // Refresh the dataset once every second, or once we know that there are no more thumbnails
                            if(m_QueuedThumbs.GetCount() == 0 || (secondsSinceLastDataRefresh >= 1.0f && numAdded > 0) ){
                                m_LastDataSetRefreshTime = System.currentTimeMillis();
                                numAdded = 0;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                       imageAdapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            // Reset after the slot is written, so a later getView may queue this
                            // position again if its thumbnail gets recycled.
                            m_CurrentlyLoadingImage = -1;
                        }
                    }
                    catch (InterruptedException e) {
                        if(m_DebugLog){
                          Log.i(TAG, "IndividualImageSelectionActivity:thread stopped by InterrupedException");
                        }
                    }
                    catch (Throwable e) {
                        Log.e(TAG, "IndividualImageSelectionActivity:thread stopped by uncaught exception!: " + e.getMessage());
                    }

                    if(m_DebugLog){
                      Log.i(TAG, "IndividualImageSelectionActivity:thread done");
                    }
                 }
            });
            m_BackgroundThumbnailLoader.start();
        }
    }

    /**
     * Finds the MediaStore _ID of a local image whose DATA column equals the full path and whose
     * bucket name equals the first album name, returning the first match or -1 when there is none;
     * sqlEscapeString quotes both values for the where clause.
     */
    private int GetIdFromFilename(String fileName){
       String[] columns = {MediaStore.Images.Media._ID};
       String where = new String(MediaStore.Images.Media.DATA + " = " + DatabaseUtils.sqlEscapeString(fileName) + " AND " +
               MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = " + DatabaseUtils.sqlEscapeString(m_AlbumName.get(0)));

        if(m_DebugLog){
          Log.i(TAG, String.format("IndividualImageSelectionActivity:getIdFromFilename: where '%s'", where));
        }

        Cursor imagecursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
               columns,
               where,
               null, null);

       int image_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);
       int count = imagecursor.getCount();

       if(count == 0){
           imagecursor.close();
           if(m_DebugLog){
              Log.i(TAG, "IndividualImageSelectionActivity:getIdFromFilename: count was 0");
           }
           return -1;
       }
       else {
           // If several images match, only the first row is used.
           imagecursor.moveToPosition(0);
           int id = imagecursor.getInt(image_column_index);
           imagecursor.close();

           if(m_DebugLog){
              Log.i(TAG, String.format("IndividualImageSelectionActivity:getIdFromFilename: id = %d", id));
           }
           return id;
       }
    }

    /**
     * Closing the screen runs onPause, which stops the loader and saves the playlist.
     */
    public void onDoneClicked(View v) {
        this.finish();
    }

    /**
     * Decodes an SMB image in two passes over two separate streams, because the bounds pass uses
     * up the first one. It returns a 96 by 96 bitmap, or the downsampled image if cropping fails,
     * or null when decoding fails or one of the caught SMB or IO exceptions occurs.
     */
    public Bitmap LoadThumbnailImage(String networkfilename, NtlmPasswordAuthentication smbAuthentication){
        Bitmap bitmap = null;
         if(m_DebugLog){
          Log.i(TAG, "About to decode stream");
        }

        try{
            // First time just HEADER DATA
            SmbFile imageFile = new SmbFile(networkfilename, smbAuthentication);
            InputStream iStream = imageFile.getInputStream();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the width and height, so no pixel memory is allocated on this pass.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(iStream, null, options);
            iStream.close();

            int inWidth = options.outWidth;
            int inHeight = options.outHeight;

            // Let's make it so that the maximum size it 96 in either dimensions (thumbnail is 96 x 96)
            SmbFile imageFile2 = new SmbFile(networkfilename, smbAuthentication);
            iStream = imageFile2.getInputStream();

            // Second time load all the data
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            // Using the larger ratio keeps the bigger side near 96 pixels: 4000 by 3000 gives
            // max(41, 31) = 41, while 80 by 60 gives 0, which BitmapFactory treats as no
            // subsampling.
            options2.inSampleSize = Math.max(inWidth/96, inHeight/96);

            Bitmap bmp = BitmapFactory.decodeStream(iStream, null, options2);
            if(bmp == null){
                 if(m_DebugLog){
                  Log.e(TAG, "decode stream returned null bitmap");
                }
                iStream.close();
            }
            else{
                 if(m_DebugLog){
                  Log.i(TAG, "Done Loading image, closing stream");
                }
                iStream.close();

                 if(m_DebugLog){
                  Log.i(TAG, "Converting bitmap to thumbnail");
                }
                // extractThumbnail scales and centre-crops the decoded image to exactly 96 by 96.
                Bitmap bmpThumb = ThumbnailUtils.extractThumbnail(bmp, 96, 96);

                if(bmpThumb == null){
                    if(m_DebugLog){
                      Log.e(TAG, "Thumbnail creation failed, returning original image. Memory issues could happen!");
                    }
                    bmpThumb = bmp;
                }
                bitmap = bmpThumb;
            }
        }
        catch(MalformedURLException e) { Log.e(TAG, e.getMessage()); }
        catch(SmbAuthException e) { Log.e(TAG, e.getMessage()); }
        catch(SmbException e) { Log.e(TAG, e.getMessage()); }
        catch(IOException e) { Log.e(TAG, e.getMessage()); }

        return bitmap;
    }

    /**
     * Network-share subcategories take grid positions 0 to size-1, so a position is a folder tile
     * only when it is below that count.
     */
    protected boolean IsSubCategory(int i){
        return (m_Category.m_bNetworkShare == true &&
           m_Category.m_SubCategories != null &&
           i < m_Category.m_SubCategories.size());
    }

    /**
     * Turns a grid position into an index into m_Files: with 3 subcategories, position 5 gives
     * file 2 and positions 0 to 2 give -1; for local albums, or when there are no subcategories,
     * the position is returned unchanged.
     */
    protected int GetFileIndexFromListIndex(int i){
        int fileIndex = i;

        if(m_Category.m_bNetworkShare == true &&
           m_Category.m_SubCategories != null){

            if(i < m_Category.m_SubCategories.size())
                fileIndex = -1;
            else
                fileIndex = i - m_Category.m_SubCategories.size();
        }

        return fileIndex;
    }

    /**
     * Supplies the grid cells, binding folder tiles or image tiles and queueing missing
     * thumbnails, and after many binds it resets off-screen bitmaps to the loading picture.
     */
    public class ImageAdapter extends BaseAdapter{
        /**
         * Counts the binds since the last recycling pass.
         */
        private int m_NumViewsUpdated = 0;
        /**
         * Holds the largest child count the grid has shown so far.
         */
        private int m_MaxVisibleViews = 0;
        private LayoutInflater mInflater;

        public ImageAdapter(){
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Gives the same count as numItems in onResume, so every position stays within the bounds
         * of thumbnails and m_CheckBoxList.
         */
        public int getCount() {
            if(m_Category != null){
                if(m_Category.m_bNetworkShare == true){
                    return (m_Category.m_SubCategories == null) ?
                        m_Category.m_Files.size() :  m_Category.m_Files.size()+m_Category.m_SubCategories.size();
                }
                else{
                    return m_Category.m_Files.size();
                }
            }
            return 0;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            try{
                ViewHolder holder;
                // Recycled cells reuse their ViewHolder, so the child views are looked up only
                // when a cell is first inflated.
                if (convertView == null) {
                    holder = new ViewHolder();

                    convertView = mInflater.inflate(R.layout.selectableimage_adaptor_content, null);
                    holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
                    holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
                    holder.filename = (TextView) convertView.findViewById(R.id.itemName);

                    convertView.setTag(holder);
                }
                else{
                    holder = (ViewHolder) convertView.getTag();
                }

                 if(m_DebugLog){
                  Log.d(TAG, "getView for position " + Integer.toString(position));
                }

                if(IsSubCategory(position)){
                    SetupHolderForSubFolder(holder, position);
                }
                else{
                    SetupHolderForImage(holder, position);
                }

                 if(m_DebugLog){
                    Log.d(TAG, "getView for position " + Integer.toString(position) + " done");
                }
            }
            catch(Throwable e) {
                Log.e(TAG, "View.getView exception: " + e.getMessage());
            }
            return convertView;
        } // end of getView

        private void SetupHolderForImage(ViewHolder holder, int position){
            // Checkbox
            holder.checkbox.setVisibility(View.VISIBLE);
            // The checkbox and image ids carry the grid position, which the click listeners turn
            // back into a file index.
            holder.checkbox.setId(position);
            m_CheckBoxList[position] = holder.checkbox;

            // Image
            holder.imageview.setId(position);

            // Label
            String filename = m_Category.m_Files.get(GetFileIndexFromListIndex(position)).m_FileName;
            // Only the part after the last slash is shown: "dir/photo.jpg" becomes "photo.jpg".
            int slashPos = filename.lastIndexOf("/");
            if(slashPos != -1) filename = filename.substring(slashPos+1);
            holder.filename.setText(filename);

            holder.checkbox.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    CheckBox cb = (CheckBox) v;

                    int id = GetFileIndexFromListIndex(cb.getId());

                    // The playlist's m_Enabled flag decides the new state, and the checkbox is set
                    // to match it, so the two stay in step.
                    if(m_Category.m_Files.get(id).m_Enabled){
                        cb.setChecked(false);
                        m_Category.m_Files.get(id).m_Enabled = false;
                    }
                    else{
                        cb.setChecked(true);
                        m_Category.m_Files.get(id).m_Enabled = true;
                    }
                }
            });

            holder.imageview.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    int id = GetFileIndexFromListIndex(v.getId());
                    // A tap on the picture toggles the same flag and updates the checkbox stored
                    // for this position.
                    CheckBox cb = m_CheckBoxList[v.getId()];

                    if(m_Category.m_Files.get(id).m_Enabled){
                        cb.setChecked(false);
                        m_Category.m_Files.get(id).m_Enabled = false;
                    }
                    else{
                        cb.setChecked(true);
                        m_Category.m_Files.get(id).m_Enabled = true;
                    }
                }
            });

            holder.imageview.setImageBitmap(thumbnails[position]);
            // Queues the position only if it still shows the loading picture and is not the one
            // the loader is working on now.
            if(thumbnails[position] == m_LoadingPicture &&
               (m_CurrentlyLoadingImage != position)){
                m_QueuedThumbs.AddToBack(position);
            }

            // Tick the checkbox if enabled
            holder.checkbox.setChecked(m_Category.m_Files.get(GetFileIndexFromListIndex(position)).m_Enabled);
            holder.id = position;

            // Make sure to recycle non visible views so we don't run out of memory!
            m_NumViewsUpdated++;

            // Reads how many cells the grid currently has on screen.
            int numVisibleChildren = m_Imagegrid.getChildCount();

            // We want to track the highest number of individual children, even if we use fewer recently
            // This lets us have as much as we want without running out of memory (all children are equal)
            if( numVisibleChildren > m_MaxVisibleViews){
                m_MaxVisibleViews = numVisibleChildren;
            }

            // To make sure that we try and solve memory issues gracefully only allow ten times the
            // visible view count of updates before recycling off-screen thumbnails
            if(m_NumViewsUpdated > m_MaxVisibleViews * 10){
                m_NumViewsUpdated = 0;
                int firstVisiblePosition = m_Imagegrid.getFirstVisiblePosition();
                boolean recycledOne = false;
                // At the top non visible block
                for(int i=0; i<firstVisiblePosition; i++){
                    // The shared placeholder bitmaps are kept; only per-image thumbnails are
                    // dropped.
                    if( thumbnails[i] != m_LoadingPicture &&
                        thumbnails[i] != m_FolderPicture &&
                        thumbnails[i] != m_LoadErrorPicture ){
                        thumbnails[i] = m_LoadingPicture;
                        recycledOne = true;
                    }
                }

                // At the bottom non visible block
                for(int i=(firstVisiblePosition + m_MaxVisibleViews + 1); i<thumbnails.length; i++){
                    if( thumbnails[i] != m_LoadingPicture &&
                        thumbnails[i] != m_FolderPicture &&
                        thumbnails[i] != m_LoadErrorPicture ){
                        thumbnails[i] = m_LoadingPicture;
                        recycledOne = true;
                    }
                }

                // Requests garbage collection only when at least one bitmap reference was dropped.
                if(recycledOne){
                    System.gc();
                }
            }
        }

        /**
         * Binds a folder tile, hiding the checkbox and clearing its listener, because a recycled
         * cell may still carry an image tile's listener.
         */
        private void SetupHolderForSubFolder(ViewHolder holder, int position){
            // Checkbox
            holder.checkbox.setVisibility(View.GONE);
            holder.checkbox.setId(position);
            // Folders have no checkbox to record.
            m_CheckBoxList[position] = null;

            // Image
            holder.imageview.setId(position);
            holder.checkbox.setOnClickListener(null);

            // Label
            holder.filename.setText(m_Category.m_SubCategories.get(position).m_CategoryName);

            holder.imageview.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    int id = v.getId();

                    // Opens this same screen for the tapped subfolder, passing the current album
                    // path with the subcategory name added: ["Photos", "Trip"] plus "Beach" gives
                    // ["Photos", "Trip", "Beach"].
                    Intent myIntent = new Intent(IndividualImageSelectionActivity.this, IndividualImageSelectionActivity.class);
                    Bundle bundle = new Bundle();

                    ArrayList<String> albumNameList = new ArrayList<String>();
                    int i;
                    for(i=0; i<m_AlbumName.size(); i++){
                        albumNameList.add(String.copyValueOf(m_AlbumName.get(i).toCharArray()));
                    }
                    albumNameList.add(m_Category.m_SubCategories.get(id).m_CategoryName);

                     if(m_DebugLog){
                      Log.i(TAG, "Starting subfolder explorer with names: ");
                       for(i=0; i<albumNameList.size(); i++)
                           Log.i(TAG, "  " + albumNameList.get(i));
                    }

                    bundle.putStringArrayList("albumName", albumNameList);
                    myIntent.putExtras(bundle);
                    startActivityForResult(myIntent, 1);
                }
            });

            holder.imageview.setImageBitmap(m_FolderPicture);
            holder.id = position;
        }
    } // END OF CLASS

    /**
     * Keeps the three child views of a grid cell in its tag, and id holds the position last bound
     * to that cell.
     */
    class ViewHolder{
        ImageView imageview;
        CheckBox checkbox;
        TextView filename;
        int id;
    }
}
