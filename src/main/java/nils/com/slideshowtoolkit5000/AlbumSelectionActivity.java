/*
 * Shows the application's categorized playlist as a list, with a footer entry for adding an SMB
 * network share, and scans such shares for image files. On resume the playlist's local files are
 * synchronised and the list adapter is rebuilt. Adding a share goes through
 * NewNetworkShareActivity; its result becomes a new top-level category, which is then filled by a
 * background thread that walks the share recursively with jcifs. The worker and the UI thread
 * share the scan fields: the worker builds a separate result category and posts progress, results
 * or errors through runOnUiThread. The abort flag is set by cancelling the progress dialog or by
 * onPause, which also saves the playlist.
 */
package nils.com.slideshowtoolkit5000;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import java.net.MalformedURLException;
import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import nils.com.slideshowtoolkit5000.CategorizedPlayList.Category;
import nils.com.slideshowtoolkit5000.CategorizedPlayList.EnabledFile;

public class AlbumSelectionActivity  extends ListActivity
{
	private static final String TAG = "SlideshowToolkit5000";
    private boolean m_DebugLog = false;
    private AlbumView m_AlbumView = null;
	
	/**
	 * Request code for NewNetworkShareActivity; onActivityResult handles a result only when its
	 * code matches this value.
	 */
	static private int m_NewNetworkShareActivityResult = 1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		if (m_DebugLog) {Log.i(TAG, "AlbumSelectionActivity:onCreate");}
		if (m_DebugLog && (savedInstanceState != null)) {Log.i(TAG, "AlbumSelectionActivity:onCreate WITH savedInstance");}


		super.onCreate(savedInstanceState);
		
       	setContentView(R.layout.albumselect);

       	ListView list = (ListView)findViewById(android.R.id.list);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer layout is expected to hold the control wired to onAddNetworkLocationClicked,
        // so adding a share stays reachable at the end of the list.
        View footerView = inflater.inflate(R.layout.album_add_networkshare, null, false);
        list.addFooterView(footerView);      
    }
    
    public void onDestroy()
    {
		if (m_DebugLog) {Log.i(TAG, "AlbumSelectionActivity:onDestroy");}

    	super.onDestroy();
    	

    }
    
    public void onPause()
    {
    	super.onPause();
		if (m_DebugLog) {Log.i(TAG, "AlbumSelectionActivity:onPause");}

		// Abort possible network scan thread
		if (m_ScanThread != null)
		{
			// The worker checks this flag before each folder and after each entry, so join()
			// blocks until it reaches the next check. Any result it posts afterwards sees the flag
			// set and leaves the playlist unchanged.
			m_bAbortScanRequested = true;
			try 
			{
				m_ScanThread.join();
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();  
			}
			m_ScanThread = null;
		}

		
    	((SlideShowBaseApplication)this.getApplication()).SavePlaylist();

    }
    public void onResume()
    {
		if (m_DebugLog) {Log.i(TAG, "AlbumSelectionActivity:onResume");}

    	super.onResume();
		if (m_DebugLog) {Log.i(TAG, "AlbumSelectionActivity: Synchronising playlist");}
    	CategorizedPlayList catList = ((SlideShowBaseApplication)this.getApplication()).m_PlayList;    	
    	// Runs before the adapter is built, so the list reflects files that changed while the
    	// screen was away.
    	catList.SynchroniseLocalFiles(this);

        m_AlbumView = new AlbumView(this, catList, this);
        setListAdapter(m_AlbumView);     	
    }
    
    /**
     * Rebuilds the adapter from the current playlist after local synchronisation. It is called
     * after a share is added and after a scan result is merged, so changes appear at once.
     */
    protected void Refresh()
    {
    	CategorizedPlayList catList = ((SlideShowBaseApplication)this.getApplication()).m_PlayList;
    	catList.SynchroniseLocalFiles(this);
    	
    	// This loop only writes debug logging when m_DebugLog is on.
    	for (int i=0; i<catList.m_TheList.size(); i++)
    	{
	    	if (m_DebugLog) {Log.i(TAG, String.format("Category found: '%s'", catList.m_TheList.get(i).m_CategoryName));}    		
    	}

        m_AlbumView = new AlbumView(this, catList, this);
        setListAdapter(m_AlbumView); 
    }
    
	public void onDoneClicked(View v) 
	{
		finish();
	}

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        // Results from other request codes, and cancelled results, are ignored. On success the
        // share is added first and the returned category is scanned right away.
        if (requestCode == m_NewNetworkShareActivityResult) 
        {
            if (resultCode == Activity.RESULT_OK) 
            {
                 String IPaddress = data.getStringExtra("IPaddress");
                 String User      = data.getStringExtra("User");
                 String Pwd       = data.getStringExtra("Pwd");
                 
                 CategorizedPlayList.Category newcat = AddNewNetworkShare(IPaddress, User, Pwd);
                 StartNetworkSynchronisation(newcat);
            }
        }
	}
	
    public void onAddNetworkLocationClicked(View view) 
    {
        Intent myIntent = new Intent(this, NewNetworkShareActivity.class);
        startActivityForResult(myIntent, m_NewNetworkShareActivityResult);
    }
    
    /**
     * The new category starts with empty file and subcategory lists, status eUnsynchronised, and
     * the address as both its name and share address. Refresh shows it before the scan fills it.
     */
    protected  CategorizedPlayList.Category AddNewNetworkShare(String ipAddress, String username, String password)
    {
    	CategorizedPlayList.Category cat = new CategorizedPlayList.Category();
		cat.m_bNetworkShare		= true;
		cat.m_CategoryName		= new String (ipAddress);
		cat.m_Files 				= new ArrayList<CategorizedPlayList.EnabledFile>();
		cat.m_SubCategories		= new ArrayList<CategorizedPlayList.Category>();
		cat.m_SyncStatus	    = CategorizedPlayList.Category.SynchronisationStatus.eUnsynchronised; 
		cat.m_NetworkShareInfo	= new NetworkShareInfo();
		
		// Remember the networkshare info
		cat.m_NetworkShareInfo.m_ipAddress = new String(ipAddress);
		cat.m_NetworkShareInfo.m_Username  = new String(username);
		cat.m_NetworkShareInfo.m_Password  = new String(password);
		
		// Add to playlist!
	    CategorizedPlayList catList = ((SlideShowBaseApplication)this.getApplication()).m_PlayList;
	    catList.m_TheList.add(cat); 
    	
	    Refresh();
    	
	    return cat;
	}

	/**
	 * The scan fields below are shared between the UI thread and the worker. m_ScanThread stays
	 * non-null from start until a UI-thread completion runnable or onPause clears it.
	 */
	protected ProgressDialog    m_ScanningDialog   = null;
	protected Thread            m_ScanThread       = null;
	protected Category          m_CategoryToUpdateAfterScan = null;
	protected Category          m_CategoryScanResult        = null;
	protected boolean           m_bAbortScanRequested       = false;
	protected int               m_NumFilesAdded		 = 0;

	protected String            m_LastSMBerror = "";
    /**
     * The dialog is shown and the flag and counter are reset before the thread starts, so the
     * worker never sees an abort left over from an earlier scan. The target category stays
     * untouched until the scan ends, because the worker fills a separate category.
     */
    protected void StartNetworkSynchronisation(Category cat)
    {
    	m_CategoryToUpdateAfterScan = cat;
    	m_CategoryScanResult       = null;
    	
    	m_ScanningDialog = new ProgressDialog(this);
    	m_ScanningDialog.setTitle("Network Share");
    	m_ScanningDialog.setMessage("Finding all images on network share (this may take a while)");
    	m_ScanningDialog.setIndeterminate(true);
    	m_ScanningDialog.setCancelable(true);
    	// Pressing back cancels the dialog. The worker stops at its next flag check and then posts
    	// its normal completion, which skips the merge.
    	m_ScanningDialog.setOnCancelListener(new OnCancelListener()
    	{
		    @Override
		    public void onCancel(DialogInterface dialog) 
		    {
		        m_bAbortScanRequested = true;
		       	m_ScanningDialog.setMessage("Aborting, please wait");
		    }    		
    	});
    	    
    	m_ScanningDialog.show();
    	
    	m_bAbortScanRequested = false;
      	m_NumFilesAdded = 0;
    	
    	// Create a new thread to perform the actual scanning
    	m_ScanThread = new Thread(new Runnable()
    	{
			@Override
			public void run()
			{
				String ipAddress = m_CategoryToUpdateAfterScan.m_NetworkShareInfo.m_ipAddress;
				String username  = m_CategoryToUpdateAfterScan.m_NetworkShareInfo.m_Username;
				String pwd       = m_CategoryToUpdateAfterScan.m_NetworkShareInfo.m_Password;
				
				NtlmPasswordAuthentication smbAuthentication = new NtlmPasswordAuthentication("", username, pwd); // init smb authentication object
		    	String sambaPrefixString = "smb://" + ipAddress; // create "root" samba address string; the share path ends with a slash

				Category cat = new CategorizedPlayList.Category();
				cat.m_bNetworkShare		= true;
				cat.m_CategoryName		= new String (ipAddress);
				cat.m_Files 			= new ArrayList<CategorizedPlayList.EnabledFile>();
				cat.m_SubCategories		= new ArrayList<CategorizedPlayList.Category>();
				cat.m_SyncStatus	    = CategorizedPlayList.Category.SynchronisationStatus.eUnsynchronised; 
				cat.m_NetworkShareInfo	= new NetworkShareInfo();
				
				// Remember the networkshare info
				cat.m_NetworkShareInfo.m_ipAddress = new String(ipAddress);
				cat.m_NetworkShareInfo.m_Username  = new String(username);
				cat.m_NetworkShareInfo.m_Password  = new String(pwd);

				try 
				{
					// This also returns normally when the scan is aborted part way, leaving a
					// partial category. The completion runnable's flag check keeps that partial
					// result out of the playlist.
					FillCategoryFromNetworkFolder(cat, sambaPrefixString, smbAuthentication);
					
					// Set before posting so that the UI runnable can read the finished category.
					m_CategoryScanResult = cat;
					
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
					       	if (null != m_ScanningDialog)
					       	{
					       		m_ScanningDialog.dismiss();
					       	}		
							if (!m_bAbortScanRequested)
							{
						        // Only update content if we didn't abort!
								m_CategoryScanResult.SyncEnabledFiles(m_CategoryToUpdateAfterScan);				
								m_CategoryToUpdateAfterScan.m_Files         = m_CategoryScanResult.m_Files;
								m_CategoryToUpdateAfterScan.m_SubCategories = m_CategoryScanResult.m_SubCategories;
								Refresh();
							}
							m_ScanThread = null;
						}				
					});
				}
				catch (SmbAuthException e)
				{
					if (m_DebugLog) { Log.e(TAG, "Login error: " + e.getMessage()); }
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
					       	if (null != m_ScanningDialog)
					       	{
					       		m_ScanningDialog.dismiss();
					       	}					       	
		    				new AlertDialog.Builder(AlbumSelectionActivity.this)  
		    			    .setMessage("Login error")  
		    			    .setTitle("Network Share Find Files Error")  
		    			    .setPositiveButton("Close", null)
		    			    .show();  // Display alert dialog box  
		    				m_ScanThread = null;
						}				
					});					
				}
				catch (MalformedURLException e)
				{
					if (m_DebugLog) { Log.e(TAG, e.getMessage()); }
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
					       	if (null != m_ScanningDialog)
					       	{
					       		m_ScanningDialog.dismiss();
					       	}		
		    				new AlertDialog.Builder(AlbumSelectionActivity.this)  
		    			    .setMessage("Network address error")  
		    			    .setTitle("Network Share Find Files Error")  
		    			    .setPositiveButton("Close", null)
		    			    .show();  // Display alert dialog box  
		    				m_ScanThread = null;
						}				
					});
					
				}
				catch (SmbException e)
				{
					if (m_DebugLog) { Log.e(TAG, e.getMessage()); }
					// Stored in a field because the message is read later by the UI-thread
					// runnable that shows the alert.
					m_LastSMBerror = e.getMessage();  // Remember this error here and display it from the GUI thread in runOnUiThread(...)
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
					       	if (null != m_ScanningDialog)
					       	{
					       		m_ScanningDialog.dismiss();
					       	}		
		    				new AlertDialog.Builder(AlbumSelectionActivity.this)  
		    			    .setMessage(m_LastSMBerror)  
		    			    .setTitle("Network Share Find Files Error")  
		    			    .setPositiveButton("Close", null)
		    			    .show();  // Display alert dialog box  
		    				m_ScanThread = null;
						}				
					});
				}
			}
    	});
    	
    	m_ScanThread.start();
    }
    
    /**
     * Walks one folder depth-first: matching files are added to cat, and each subfolder gets its
     * own subcategory filled by recursion. A missing root only logs, so cat stays empty and no
     * exception is thrown. jcifs failures propagate to the worker's handlers.
     */
    protected void FillCategoryFromNetworkFolder(Category cat, String sambaPrefixString, NtlmPasswordAuthentication smbAuthentication) throws MalformedURLException, SmbException
    {    	
		Log.i(TAG, "About to try: '" + sambaPrefixString + "'");

		if (m_bAbortScanRequested)
		{
			Log.i(TAG, "Aborting scan");
			return;
		}
		
		if (!sambaPrefixString.endsWith("/"))
		{
			sambaPrefixString += "/";
		}
		// The SmbFile is built on the slash-terminated path, so the folder is listed rather than
		// treated as a file.
		SmbFile root = new SmbFile(sambaPrefixString, smbAuthentication);
		
		if (root.exists())
		{
			SmbFile[] subFiles = root.listFiles();
            Log.i(TAG, "share exists. Number of files/shares found: " + Integer.toString(subFiles.length));
            
            for (int i=0; i<subFiles.length; i++)
            {
    			Log.i(TAG, "File or folder found: " + subFiles[i].getName());
    			
    			if (subFiles[i].isFile())
    			{
    				if (hasKnownImageExtension(subFiles[i].getName()))
    				{      				
    					EnabledFile f = new EnabledFile();
    					// Newly found files start disabled, so a scan adds nothing to the show
    					// until files are enabled.
    					f.m_Enabled  = false;
    					f.m_FileName = sambaPrefixString + subFiles[i].getName();
    					cat.m_Files.add(f);
      					// Counts across the whole recursion and is reset only in
      					// StartNetworkSynchronisation, so the progress text shows the running
      					// total for the share.
      					m_NumFilesAdded++;
    	        		Log.i(TAG, "Added File: " + subFiles[i].getName());
    				}
    			}
    			else if (subFiles[i].isDirectory())
    			{
		    		// Recursively scan
      				String subSambaPrefixString = sambaPrefixString + subFiles[i].getName();
	      			
    				Category subCat = new CategorizedPlayList.Category();
    				subCat.m_bNetworkShare	= true;
    				subCat.m_CategoryName	= new String (subFiles[i].getName());
    				subCat.m_Files 			= new ArrayList<CategorizedPlayList.EnabledFile>();
    				subCat.m_SubCategories	= new ArrayList<CategorizedPlayList.Category>();
    				subCat.m_SyncStatus	    = CategorizedPlayList.Category.SynchronisationStatus.eUnsynchronised; 
    				// The subcategory holds the same NetworkShareInfo object as its parent rather
    				// than a copy.
    				subCat.m_NetworkShareInfo	= cat.m_NetworkShareInfo;
    				
	      			FillCategoryFromNetworkFolder(subCat, subSambaPrefixString, smbAuthentication);
	      			
	      			// The subcategory is added even if it ends up empty or partly filled by an
	      			// abort.
	      			cat.m_SubCategories.add(subCat);
    			}		
    				
    			if (m_bAbortScanRequested)
    			{
    				Log.i(TAG, "Aborting scan");
    				// Breaking here skips the remaining entries of this folder. Each caller up the
    				// recursion then checks the flag after this entry and stops too.
    				break;
    			}
            }
            
    		// Posted once per completed folder, after its subfolders are done, so the count
    		// includes images found in nested folders.
    		runOnUiThread(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    		       	if (null != m_ScanningDialog)
    		       	{
    		       		m_ScanningDialog.setMessage("Finding all images on network share (this may take a while, press back to abort). " +
    		       									"Found " + m_NumFilesAdded + " images so far.\n\n" +
    		       									"Warning: don't let the app go to the background " +
    		       									"(or the phone to standby) as this will abort " +
    		       									"scanning (we'll fix this in a next version)!");
    		       	}    		
    			}
    		});
		}
		else
		{
			Log.e(TAG, "share/server root does not exist");
		}
    }
    
    /**
     * Case-insensitive match on the text after the last dot. "Photo.JPG" gives "jpg" (true),
     * "a.tar.gz" gives "gz" (false), and "README" has no dot (false).
     */
    protected boolean hasKnownImageExtension(String filename)
    {
    	boolean retval = false;
    	int dotPos = filename.lastIndexOf(".");
    	if (dotPos == -1) {retval = false;}
    	else
    	{
    		String extension = filename.substring(dotPos + 1).toLowerCase();

    		if      ( extension.equals("png"))  { retval = true; }
    		else if ( extension.equals("jpg"))  { retval = true; }
    		else if ( extension.equals("jpeg")) { retval = true; }
    		else if ( extension.equals("gif"))  { retval = true; }
    		else if ( extension.equals("bmp"))  { retval = true; }
    		else                                { retval = false;}
    	}
    	
    	return retval;
    }

    /**
     * aPosition indexes the top-level playlist. The category there must carry NetworkShareInfo,
     * because the worker reads its address, user and password fields.
     */
    public void StartResyncNetworkShare(int aPosition)
    {
    	CategorizedPlayList catList = ((SlideShowBaseApplication)this.getApplication()).m_PlayList;
    	
    	Category catToResync = catList.m_TheList.get(aPosition);
    	
    	StartNetworkSynchronisation(catToResync);
    }

}
