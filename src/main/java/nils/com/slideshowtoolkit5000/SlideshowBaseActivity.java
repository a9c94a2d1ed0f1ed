/*
 * Hosts a full-screen OpenGL slideshow with an overlay menu, background music, optional banner ads
 * and movie recording, leaving app-specific pieces to subclasses. onCreate builds the view tree
 * through CreateOpenGLViewAndMenu, and the pause/resume pair saves view state into m_PausedBundle,
 * pauses or resumes music and ads, and manages the wake lock. Recording start and stop arrive from
 * other threads as messages to m_AsyncCallsHandler, which swaps the record buttons, locks
 * orientation and, after a stop, offers Share/Keep/Delete for the file. A recording cut short by
 * onPause is stashed in the application object so that the next onResume can offer the same
 * choices.
 */
package nils.com.slideshowtoolkit5000;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Video;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import nils.engine5000.OpenGLhelper;

/**
 * Subclasses supply the settings and about screens, the analytics ID, the app name, the market URI
 * for the paid version and, through CreateOpenGLView, the actual renderer view.
 */
public abstract class SlideshowBaseActivity extends Activity
{
	private static final String TAG = "SlideshowToolkit5000";
    /**
     * Stays false, so every Log call guarded by it is skipped; only the two recording-stop
     * messages in onPause are logged unconditionally.
     */
    private boolean     m_DebugLog = false;
	
	/**
	 * Tracks whether m_MenuView is visible; ToggleMenu and the disappear timer always change the
	 * flag and the visibility together.
	 */
	protected Boolean m_bMenuShowing = false;
	protected View m_MenuView = null;
	protected OpenGLView m_OpenGLView;
	/**
	 * A single Toast is kept and reused, so a new request replaces the text on screen instead of
	 * queuing another popup.
	 */
	protected Toast m_Toast = null;

	/**
	 * Holds the view state captured in onPause; onResume feeds it back to the view and clears it,
	 * and a rebuild or framework restore clears it so stale state is not applied.
	 */
	protected Bundle m_PausedBundle = null;
	/**
	 * Created in onCreate but held only between onResume and onPause.
	 */
	protected PowerManager.WakeLock m_WakeLock = null;
	
	public AdView m_adView = null;
	/**
	 * Highest versionCode for which the what's-new dialog has been handled, persisted under the
	 * "DialogShown" preference.
	 */
	protected int m_NewDialogShown = 0;
		
	protected CountDownTimer m_MenuDisappearTimer = null;
	/**
	 * Used as both the total time and the tick interval of the menu timer, so the menu hides 4
	 * seconds after it was last shown.
	 */
	protected int m_MenuOnScreenMilliseconds = 4000;

	protected MusicManager m_MusicManager;
	/**
	 * Both flags are reloaded from preferences by UpdateSoundPreferences before music is started
	 * on resume.
	 */
	protected boolean m_bPlayMusic = true;
	protected boolean m_bShuffleMusic = true;	
	/**
	 * Null after onCreate finishes, because the tracker is started, used once and stopped there.
	 */
	public GoogleAnalyticsTracker m_AnalyticsTracker;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		if (m_DebugLog)
			Log.i(TAG, "SlideshowBaseActivity:onCreate");
		
		if (m_DebugLog && (savedInstanceState != null))
			Log.i(TAG, "onCreate WITH savedInstance");
    	
		super.onCreate(savedInstanceState);
		// Cleared so a new activity instance never treats its first recording stop as forced by
		// onPause.
		m_bForcedRecordingStop = false;
		
        PowerManager powerManager = (PowerManager)this.getSystemService(POWER_SERVICE);  
        // The screen-bright lock keeps the display on during playback; it is not acquired until
        // GetWakeLock runs in onResume.
        m_WakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "SlideshowToolKit5000");
        
        m_PausedBundle = null;
        
        // Check if we have permission to read/write external storage
        CheckPermissions();
        
		// Workaround for problem with menu bar on API 14 and up
		HideMenuBar();        
		
        // Sets m_OpenGLView, which onDestroy, onPause, onResume and the state methods all
        // dereference, so it must run during onCreate.
        CreateOpenGLViewAndMenu();
        
        // Create the Google Analytics tracker.
        m_AnalyticsTracker = GoogleAnalyticsTracker.getInstance();

        // Start the tracker
        m_AnalyticsTracker.start(GetAnalyticsID(), this);
        
        // One page view is recorded per launch and dispatched at once; the tracker is then stopped
        // and dropped, so no later code can use it.
        m_AnalyticsTracker.trackPageView("/OnCreate");
        	                
        m_AnalyticsTracker.dispatch();
        m_AnalyticsTracker.stop();
        m_AnalyticsTracker = null;        	
		
        // A null bundle means a fresh launch rather than recreation after rotation or process
        // death, so the what's-new check runs only then.
        if (savedInstanceState == null)
        {
        	// If it's a new launch instead of resume, check if we need to show the What's new screen
	        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// Defaults to 0, so on a first install any positive versionCode (say 12) passes the
			// check below, shows the dialog and stores 12; later launches compare 12 < 12 and skip
			// it.
			m_NewDialogShown = settings.getInt("DialogShown", 0);
			
			try
			{
				PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
				
				int versionNumber = pinfo.versionCode;

				if (m_NewDialogShown < versionNumber)
				{
					ShowWhatsNewDialog();
					
		            m_NewDialogShown = versionNumber;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// The stored value read above is then written back unchanged, so the dialog is
				// retried on the next fresh launch.
				e.printStackTrace();
			}
	
	        // Save to shared preferences so we won't show the dialog again until next version
	        settings = PreferenceManager.getDefaultSharedPreferences(this);
	        // Written on every fresh launch, even when the value did not change.
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putInt("DialogShown", m_NewDialogShown);
	        editor.commit();
        }

        
    }
	
	// Handle results for permission (only READ/WRITE EXTERNAL STORAGE expected for now)
	private static final int REQUEST_PERMISSIONS = 1;
    /**
     * Asks for both storage permissions together whenever either one is not already granted.
     */
    private void CheckPermissions()
    {
        // Request both READ and WRITE external storage unless both are already granted
    	if ((PermissionsHelper.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
    		(PermissionsHelper.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
    	{
			if (m_DebugLog)
				Log.i("Slideshow5000","CheckPermissions: READ/WRITE EXTERNAL STORAGE permissions OK");
    	}
    	else
    	{
			if (m_DebugLog)
				Log.i("Slideshow5000","CheckPermissions: READ/WRITE EXTERNAL STORAGE permissions not granted, requesting permissions");
    		
    		// The answer comes back in onRequestPermissionsResult with REQUEST_PERMISSIONS as the
    		// request code.
    		PermissionsHelper.requestPermissions(this, new String [] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_PERMISSIONS);
    	}
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	switch (requestCode)
    	{
            case REQUEST_PERMISSIONS:
                // Results arrive in the order requested, so index 0 is READ and index 1 is WRITE;
                // both must be granted to count as success.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
               		if (m_DebugLog)
               			Log.i("Slideshow5000", "onRequestPermissionsResult: user gave permission");
                } else
                {
                	if (m_DebugLog)
               			Log.i("Slideshow5000", "onRequestPermissionsResult: user did NOT give permission");
                }
                // The outcome is only logged; the activity carries on the same way whether or not
                // access was granted.
                return;
    	}
    }    
    
    /**
     * Called with request code 2 for settings and 3 for about; onActivityResult rebuilds the view
     * only for code 2.
     */
    abstract protected void StartSettingsActivity(int RequestCode);
    abstract protected void StartAboutActivity(int RequestCode);
    abstract public String GetAnalyticsID();
    
    /**
     * The base returns null, and CreateOpenGLViewAndMenu calls setRenderMode on the result
     * straight away, so the renderer view comes from this override.
     */
    protected OpenGLView CreateOpenGLView(Context context, SlideshowBaseActivity slideShowActivity)
    {
    	return null;
    }
    
    /**
     * Shows the what's-new layout with a single Close button that only dismisses the dialog.
     */
    protected void ShowWhatsNewDialog()
    {
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("What's New")
			.setView(this.getLayoutInflater().inflate(R.layout.whatsnewdialog, null))
			.setPositiveButton("Close", null)
			.show()
		;
    }

    /**
     * BuyPro parses this string as the URI of a view intent.
     */
    abstract protected String GetGooglePlaySearchStringForProVersion();
    
    @Override
    public void onDestroy()
    {
        if (m_DebugLog)
            Log.i(TAG, "SlideshowBaseActivity:onDestroy");
        
        // The GL view is closed and music stopped before super.onDestroy, and the ad view is
        // destroyed and cleared so it is not reused.
        m_OpenGLView.Close();
        m_PausedBundle = null;
        
        StopMusic();
        
        if (m_adView != null)
        {
	        m_adView.destroy();
	        m_adView = null;
        }

        
    	super.onDestroy();
    }
    
    /**
     * Message kinds are carried in msg.arg1, not msg.what; the toast kinds also carry their text
     * under the "toastmessage" key.
     */
    private static final int MSG_TOAST = 1;
    private static final int MSG_TOAST_LONG = 2;
    private static final int MSG_RECORDING_STARTED = 3;
    private static final int MSG_RECORDING_STOPPED = 4;
    
    /**
     * A no-argument Handler binds to the looper of the thread that creates it; the activity is
     * built on the main thread, so worker threads can use it to reach the UI.
     */
    private Handler m_AsyncCallsHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	if (msg.arg1 == MSG_TOAST)
        	{
        		String s = msg.getData().getString("toastmessage");

        		// Created on first use with the application context, then only the text and
        		// duration change on later requests.
        		if (m_Toast == null)
        		{
        			m_Toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
        		}
        		else
        		{
        			m_Toast.setText(s);
        			m_Toast.setDuration(Toast.LENGTH_SHORT);
        		}
        		
        		m_Toast.show();
        	}
        	else
        	if (msg.arg1 == MSG_TOAST_LONG)
        	{
        		String s = msg.getData().getString("toastmessage");

        		if (m_Toast == null)
        		{
        			m_Toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG);
        		}
        		else
        		{
        			m_Toast.setText(s);
        			m_Toast.setDuration(Toast.LENGTH_LONG);
        		}
        		
        		m_Toast.show();
        	}
        	else
        	if (msg.arg1 == MSG_RECORDING_STARTED)
        	{
        		// Show stop Recording button when recording has started
        		LinearLayout startRecordingLayout = (LinearLayout) findViewById(R.id.start_recording);
        		// Shows the stop button in place of the start button, then hides ads, pins the
        		// current orientation and closes the menu so nothing overlays or rotates the
        		// recording.
        		startRecordingLayout.setVisibility(View.GONE);
        		LinearLayout stopRecordingLayout = (LinearLayout) findViewById(R.id.stop_recording);
        		stopRecordingLayout.setVisibility(View.VISIBLE);
        		
        		// Disable ads
        		DisableAds();
        		
        		// Disable orientation change 
        		LockOrientation();
        		
				// Hide the menu
				if (m_bMenuShowing == true)
					ToggleMenu();        				        
        	}
        	else
        	if (msg.arg1 == MSG_RECORDING_STOPPED)
        	{
				// Hide the menu
				if (m_bMenuShowing == true)
					ToggleMenu();

        		// Show start Recording button
        		LinearLayout startRecordingLayout = (LinearLayout) findViewById(R.id.start_recording);
        		// Reverses the recording-start changes, and only then hands the file to
        		// ProcessRecordedFile, which may open a dialog.
        		startRecordingLayout.setVisibility(View.VISIBLE);
        		LinearLayout stopRecordingLayout = (LinearLayout) findViewById(R.id.stop_recording);
        		stopRecordingLayout.setVisibility(View.GONE);
        		
        		// Enable ads (if needed)
        		EnableAds();
        		
        		// Re-enable orientation changes
        		UnlockOrientation();
        		
        		// Process movie
        		ProcessRecordedFile();
        	}
        }
    };
    
    @Override
    public void onPause()
    {
        if (m_DebugLog)
            Log.i(TAG, "SlideshowBaseActivity:onPause");
        
		// A timer left running while paused could fire against a hidden activity; onResume
		// restarts it if the menu is still shown.
		if (m_MenuDisappearTimer != null)
		{
			m_MenuDisappearTimer.cancel();
			m_MenuDisappearTimer = null;
		}
		
		// Released here and taken again in onResume, so the screen can turn off while the activity
		// is in the background.
		ReleaseWakeLock();

		PauseMusic();
		
		// If we're currently recording then stop it
		if (m_OpenGLView.isRecording() == true)
		{
			Log.i(TAG, "onPause called when still recording, requesting recording to stop");

            // The file name is kept in the application object because this activity may be gone
            // before it resumes; onResume reads it and offers the aborted-movie dialog.
            SlideShowBaseApplication theApp = (SlideShowBaseApplication) this.getApplication();
            theApp.SetAbortedMovie(m_OpenGLView.getLastRecordedFilename());

            // The stop request returns before recording has ended, so isRecording is polled below.
            m_OpenGLView.stopRecording();
        	boolean bSuccess = true;
			// Set before waiting so that, when the stop message reaches the handler,
			// ProcessRecordedFile skips its dialog; the aborted-movie dialog on resume covers that
			// file.
			m_bForcedRecordingStop = true;
        	int numTimesWaited = 0;
        	// Each pass sleeps 16 ms and the loop gives up once the counter passes 35, i.e. after
        	// 36 passes or about 576 ms.
        	while (m_OpenGLView.isRecording() == true)
        	{
        		try
        		{
        			Thread.sleep(16);
        		} catch (InterruptedException e) {}

        		// Don't wait forever, just give up after about half a second
        		if (++numTimesWaited > 35)
        		{
        			bSuccess = false;
        			break;
        		}
        	}
        	
        	if (bSuccess == false)
        		Log.i(TAG, "Stop record is taking too long, not waiting for it anymore!");
		}
        
    	// Runs only after the recording stop has been requested and waited on.
    	m_OpenGLView.onPause();

    	// Save the state of this activity so we can re-use it when we return from an activity
        m_PausedBundle = new Bundle();
        // Captured into a private bundle so onResume can put the same view state back when
        // returning from another activity.
        mySaveInstanceState(m_PausedBundle);
        
		if (m_adView != null)
			m_adView.pause();
        
    	super.onPause();
    }
    
    
    @Override
    public void onResume()
    {
        if (m_DebugLog)
            Log.i(TAG, "SlideshowBaseActivity:onResume");
        
        super.onResume();
        // A new resume starts a normal session, so the next recording stop shows the full dialog
        // again.
        m_bForcedRecordingStop = false;
        
        // Restore the state we defined when pausing
        if (m_PausedBundle != null)
        {
        	// Cleared right after use so the same state is not applied twice.
        	myRestoreInstanceState(m_PausedBundle);
        	m_PausedBundle = null;
        }
       
        // The view is resumed before the menu timer, music and wake lock are started.
        m_OpenGLView.onResume();
        
        // A menu still showing hides itself again after the full period (onPause cancelled its timer)
        if (m_bMenuShowing == true)
        	StartMenuDisappearTimer();
        
        // Preferences are reread first because the settings screen may have changed them while
        // paused.
        UpdateSoundPreferences();
        StartMusic();
      
        // The isHeld check inside keeps acquire and release balanced across repeated resumes.
        GetWakeLock();

        // Any recording was stopped in onPause, so the orientation lock taken at recording start
        // is lifted.
        UnlockOrientation();
        
		if (m_adView != null)
			m_adView.resume();
			
        {
        // Check if we come from a recording that was aborted
        SlideShowBaseApplication theApp = (SlideShowBaseApplication) this.getApplication();
        // Non-null only when onPause had to cut a recording short.
        String abortedmovie = theApp.GetAbortedMovie();
        if (abortedmovie != null)
        {
        	ShowAbortedMovieDialog(abortedmovie);
            // Cleared after the dialog opens so it appears only once for that movie.
            theApp.SetAbortedMovie(null);
        }
        }
        
    }
    
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		boolean returnvalue;
		
		// Handle back button to hide the menu
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// While the menu is visible, Back only hides it and the key is consumed; otherwise
			// Back keeps its normal behavior.
			if (m_bMenuShowing == true)
			{
				ToggleMenu();
				returnvalue = true;
			}
			else
			{
				returnvalue = super.onKeyDown( keyCode, event );
			}
		}
		else
			returnvalue = super.onKeyDown( keyCode, event );
		
		return returnvalue;
	}
    
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        if (m_DebugLog)
            Log.i(TAG, "SlideshowBaseActivity:onSaveInstanceState");
        
        super.onSaveInstanceState(savedInstanceState);

        // Same path as onPause, so both framework saves and pause saves store the view state the
        // same way.
        mySaveInstanceState(savedInstanceState);
    }
    
    protected void mySaveInstanceState (final Bundle savedInstanceState)
    {
        if (m_DebugLog)
            Log.i(TAG, "SlideshowBaseActivity:mySaveInstanceState");
    	// Only the GL view's own state is saved; subclasses may override this to add more.
    	m_OpenGLView.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (m_DebugLog)
            Log.i(TAG, "SlideshowBaseActivity:onRestoreInstanceState");
        
    	// The view restores itself from the framework bundle before super runs.
    	myRestoreInstanceState(savedInstanceState);

    	super.onRestoreInstanceState(savedInstanceState);
    	
        // Dropping the pause bundle stops onResume from applying older state over what was just
        // restored.
        m_PausedBundle = null;
	}
    
    protected void myRestoreInstanceState (final Bundle savedIinstanceState)
    {
    	m_OpenGLView.onRestoreInstanceState(savedIinstanceState);
	}
    
    abstract public String GetAppName();
    
    /**
     * Safe to call from any thread: the text travels in a Message and the Toast is built on the
     * handler's thread.
     */
    public void RequestToast(String message)
    {
    	Message msg = new Message();
    	msg.arg1 = MSG_TOAST;
    	
    	Bundle b = new Bundle();
    	b.putString("toastmessage", message);
    	msg.setData(b);
    	
    	m_AsyncCallsHandler.sendMessage(msg);
    }
    
    public void MailLogCat()
    {
        try
        {
            // "logcat -d" prints the current log buffer and exits, so the read loop below ends at
            // end of stream.
            Process process = Runtime.getRuntime().exec("logcat -d");
            StringBuilder log = new StringBuilder();
            try (BufferedReader bufferedReader = new BufferedReader(
            new InputStreamReader(process.getInputStream())))
            {
                String line;
                while ((line = bufferedReader.readLine()) != null)
                {
                  // readLine strips line breaks, so each line gets one back before it is appended.
                  line += "\n";
                  log.append(line);
                }
            }
            finally
            {
            	// Destroys the logcat process even if reading fails.
            	process.destroy();
            }

			// Kept as "Unknown" when the package lookup fails.
			String appVersionName = new String("Unknown");
			
			try
			{
				appVersionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {}

			String PhoneModel = android.os.Build.MODEL;
			String AndroidVersion = android.os.Build.VERSION.RELEASE;

			// The app name is joined into the format string, then the log, version name, device
			// model, Android release and OpenGL strings fill the seven placeholders in order; a
			// null OpenGL field is reported as "Unknown".
			String mailBody = String.format(
					 GetAppName() + " - Automated error report\n\nLogCat: '%s'\n\nVersion name: %s\n\nPhone model: %s\n\nAndroid version: %s\n\nOpenGL Vendor: %s\nOpenGL Renderer: %s\nOpenGL Version: %s",
					 log.toString(),
					 appVersionName,
					 PhoneModel,
					 AndroidVersion,
					 (OpenGLhelper.glVendor == null ? new String("Unknown") : OpenGLhelper.glVendor),
					 (OpenGLhelper.glRenderer == null ? new String("Unknown") : OpenGLhelper.glRenderer),
					 (OpenGLhelper.glVersion == null ? new String("Unknown") : OpenGLhelper.glVersion)
					 );
			
			// The report always goes to this single fixed recipient.
			String [] recipients = { new String("reports@mailbox.example") };

        	Intent email = new Intent(android.content.Intent.ACTION_SEND);
        	email.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        	email.putExtra(android.content.Intent.EXTRA_TEXT, mailBody);
        	email.putExtra(android.content.Intent.EXTRA_SUBJECT, "DEBUG report " + GetAppName());
        	
        	//need this to prompts email client only
        	email.setType("message/rfc822");

        	// An IOException from starting logcat or reading its output skips the mail and shows
        	// an error toast instead.
        	startActivity(email);
        }
        catch (IOException e)
        {
           e.printStackTrace();

           Toast toast = Toast.makeText(this, "Error getting the logcat!", Toast.LENGTH_LONG);
           toast.show();
        }
    }
    
	public void BuyPro()
	{
		if (m_DebugLog)
			Log.i(TAG, "BuyPro called, starting market");
		
		Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
		// Uses whatever URI the subclass returns; no check is made before the market is launched.
		marketLaunch.setData( Uri.parse( GetGooglePlaySearchStringForProVersion() ) );
		startActivity(marketLaunch);
	}
	
	public void BuyVisualisator5000()
	{
		if (m_DebugLog)
			Log.i(TAG, "BuyVisualisator5000 called, starting market");
		
		Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
		// Searches the market for one fixed package name, independent of the subclass.
		marketLaunch.setData( Uri.parse( "market://search?q=pname:nils.visualisator5000.pro" ) );
		startActivity(marketLaunch);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 1 is the album picker started by OnPicturesClicked; code 3 from the about screen
		// falls through every branch unhandled.
		if (requestCode == 1)	// The availability of tracks may have changed so refresh the playlist
			m_OpenGLView.RefreshPlayList();
		
		// This is a request to refresh the OpenGL view in order to load changed local images
		if (requestCode == 2)
		{			
			// Clearing the application's adapter forces the list to be rebuilt when the new view
			// loads its images.
			SlideShowBaseApplication theApp = (SlideShowBaseApplication) this.getApplication();
			theApp.setArrayAdaptor(null);

	        m_PausedBundle = null;
	        
			if (m_OpenGLView != null)
			{
				// Closing the old view frees its textures so the new view reloads changed images
				// from disk.
				m_OpenGLView.Close();	// Flush textures from memory so they can be re-loaded with any changes
			}
			
			// setContentView inside replaces the entire hierarchy, including the old ad container,
			// and a new ad view is created afterwards.
			CreateOpenGLViewAndMenu();
				
			// Settings may have changed the music preferences, so the player is rebuilt as well.
			RestartMusicPlayer();
		}
		
		// Code 4 is the song picker from OnMusicClicked; the playlist may have changed.
		if (requestCode == 4)
		{
			RestartMusicPlayer();
		}
		
	}
	
	protected void CreateOpenGLViewAndMenu()
	{
        FrameLayout rootlayout = new FrameLayout(this);
        rootlayout.setLayoutParams(new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // The application context is passed as the view's context and the activity separately, so
        // the view can call back into it.
        m_OpenGLView = CreateOpenGLView(getApplicationContext(), this);
        // Continuous mode redraws every frame, which the slideshow needs to animate.
        m_OpenGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        m_OpenGLView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootlayout.addView(m_OpenGLView);
                
        LayoutInflater inflater = getLayoutInflater();
        // Free and paid builds inflate different menu layouts, so their buttons can differ.
        if (((SlideShowBaseApplication)getApplicationContext()).IsFreeVersion())
        	m_MenuView = inflater.inflate(R.layout.menu_ui_layout_free, null);
        else
        	m_MenuView = inflater.inflate(R.layout.menu_ui_layout, null);
        
        // Added after the GL view, so the FrameLayout draws the menu on top of it.
        rootlayout.addView(m_MenuView);

		// Show the menu by default and set hiding timer
		m_bMenuShowing = true;
		// Every rebuild shows the menu and restarts its 4-second countdown.
		StartMenuDisappearTimer();
        
        setContentView(rootlayout);

        // Comes after setContentView because the ad container is appended with addContentView.
        CreateAdView();	
	}

	
	/**
	 * Only acquires when not already held, so one release in ReleaseWakeLock is enough.
	 */
	public void GetWakeLock()
	{
		// Keep device awake
		if (m_WakeLock.isHeld() == false)
			m_WakeLock.acquire();
	}
	
	public void ReleaseWakeLock()
	{
		// We stopped keeping the device awake
		if (m_WakeLock.isHeld() == true)
			m_WakeLock.release();
	}	
	
	private void CreateAdView()
	{
        // Only the free version gets a banner; in the paid version m_adView stays null.
        if ( ((SlideShowBaseApplication)getApplicationContext()).IsFreeVersion())
        {
        
	        // Create the adView
			m_adView = new AdView(this);
			m_adView.setAdUnitId(getAdUnitID());
			m_adView.setAdSize(AdSize.BANNER);
			
			RelativeLayout rl = new RelativeLayout( this );
	        rl.addView(m_adView);
			rl.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			// Keeps the banner container above the content added before it.
			rl.bringToFront();
			// The container is as wide as the screen and only as tall as the banner, and gravity
			// pins the banner to the top center.
			this.addContentView(rl, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ));
			
			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest.Builder().build();
			m_adView.loadAd(adRequest);
	
			// Make the ad's background transparent
			m_adView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }		
	}

	public void EnableAds()
	{
		if ( ((SlideShowBaseApplication)getApplicationContext()).IsFreeVersion())
		{
			if (m_adView == null) // the banner made at start is shown again, not added once more
				CreateAdView();
			// In the free version m_adView is never null at this point, because it was created
			// above if missing.
			m_adView.setVisibility(View.VISIBLE);
		}
	}    
    
	public void DisableAds()
	{
		if ( ((SlideShowBaseApplication)getApplicationContext()).IsFreeVersion())
			m_adView.setVisibility(View.INVISIBLE);
	}
	
	protected String getAdUnitID()
	{
		return "Invalid ad unit ID!";
	}
	
    public void ToggleMenu()
    {
		if (m_bMenuShowing == true)
		{
			m_bMenuShowing = false;
			// Hiding also cancels the countdown, so a stale timer cannot act after the menu is
			// reopened.
			m_MenuView.setVisibility( View.GONE );
			
			if (m_MenuDisappearTimer != null)
			{
				m_MenuDisappearTimer.cancel();
				m_MenuDisappearTimer = null;
			}
		}
		else
		{
			// Showing restarts the full countdown, so each reopen stays visible for
			// m_MenuOnScreenMilliseconds.
			StartMenuDisappearTimer();
	        m_bMenuShowing = true;
			m_MenuView.setVisibility( View.VISIBLE );
		}
    }
    
    protected void StartMenuDisappearTimer()
    {
		// Any older timer is cancelled first, so only one countdown can hide the menu at a time.
		if (m_MenuDisappearTimer != null)
		{
			m_MenuDisappearTimer.cancel();
			m_MenuDisappearTimer = null;
		}

		// Automatically hide menu again when it's on screen for x seconds
		m_MenuDisappearTimer = new CountDownTimer(m_MenuOnScreenMilliseconds, m_MenuOnScreenMilliseconds)
		{
		     // With the interval equal to the total time, ticks carry no useful progress and are
		     // ignored.
		     public void onTick(long millisUntilFinished) {}

		     public void onFinish()
		     {
		    	 // Runs on the thread that started the timer; here that is the UI thread, so the
		    	 // view can be changed directly.
		    	 m_MenuView.setVisibility( View.GONE );
		    	 m_bMenuShowing = false;
		     }
		}.start();
    }
    
	// Workaround for getting rid of menu bar in API 14 and up
	@TargetApi(14)
	protected void HideMenuBar()
	{
		// setSystemUiVisibility and its listener exist only from API 14, so older devices skip
		// this.
		if (Build.VERSION.SDK_INT >= 14)
		{                
			View rootView = getWindow().getDecorView();
			
			// Low profile dims the system bars instead of removing them.
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			
			rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
			{
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					// System bars have been revealed
					if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
					{
						View rootView = getWindow().getDecorView();
						// When the bars come back fully visible, low profile is applied again, so
						// touching the bars dims them only briefly.
						rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
						rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}
			});
		}
	}
	
	/**
	 * A null manager with music enabled builds and starts one; an existing manager resumes when
	 * music is on and is stopped and dropped when it is off; null with music off does nothing.
	 */
	protected void StartMusic()
	{
		if (m_MusicManager == null)
		{
			if (m_bPlayMusic == true)
			{
				// The shuffle flag is passed only at construction, so a changed shuffle setting
				// needs the manager to be rebuilt, as RestartMusicPlayer does.
				m_MusicManager = new MusicManager(this, this, m_bShuffleMusic);
				m_MusicManager.StartPlaying();
			}
		}
		else
		{
			if (m_bPlayMusic == true)
			{
				m_MusicManager.ResumePlaying();
			}
			else
			{
				m_MusicManager.StopPlaying();
				m_MusicManager = null;
			}
		}
	}
	
	protected void StopMusic()
	{
		if (m_MusicManager != null)
		{
			m_MusicManager.StopPlaying();
			// Dropping the reference makes the next StartMusic build a fresh manager.
			m_MusicManager = null;
		}
	}	
	
	protected void PauseMusic()
	{
		// Keeps the manager, so StartMusic on resume continues the same playback.
		if (m_MusicManager != null)
			m_MusicManager.PausePlaying();
	}	
	
	protected void RestartMusicPlayer()
	{
		// Stopping first forces StartMusic into its create branch with the freshly read
		// preferences.
		StopMusic();
		UpdateSoundPreferences();
		StartMusic();
	}	
	
    public void RequestToastLong(String message)
    {
    	Message msg = new Message();
    	msg.arg1 = MSG_TOAST_LONG;
    	
    	Bundle b = new Bundle();
    	b.putString("toastmessage", message);
    	msg.setData(b);
    	
    	// Same path as RequestToast except that the handler uses the long duration.
    	m_AsyncCallsHandler.sendMessage(msg);
    }
    
    protected void UpdateSoundPreferences()
    {
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);    	
    	// Both settings default to true when the user never set them.
    	m_bPlayMusic = sharedPrefs.getBoolean("playMusic", true);
    	m_bShuffleMusic = sharedPrefs.getBoolean("shuffleMusic", true);
    }    

    public void OnRecordClicked(View v)
    {
    	// API 18 is the lowest level accepted for recording; below it the user only sees the
    	// dialog.
    	if (Build.VERSION.SDK_INT < 18)
    	{
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Not Supported")
			.setMessage( "Movie recording is not supported by your version of Android. You need to have at least Android 4.3. This is something we are very unhappy about, but it's out of our control. We apologise sincerely on Android's behalf!")
			.setPositiveButton("OK", null)
			.show()
			;    		
    	}
    	else
    	{
    		// The button swap, ad hiding and orientation lock happen later, when
    		// notifyRecordingStarted posts its message.
    		m_OpenGLView.startRecording();
    	}
    }
    
    public void OnStopRecordingClicked(View v)
    {
		// The UI is restored and the file processed only once notifyRecordingStopped posts its
		// message.
		m_OpenGLView.stopRecording();
    }

    public void OnPicturesClicked(View v)
    {
    	// Request code 1 makes onActivityResult refresh the playlist.
    	startActivityForResult(new Intent(this, AlbumSelectionActivity.class), 1);
    }

    public void OnMusicClicked(View v)
    {
    	// Request code 4 makes onActivityResult restart the music player.
    	startActivityForResult(new Intent(this, SongSelectionActivity.class), 4);
    }

    public void OnSettingsClicked(View v)
    {
    	StartSettingsActivity(2);
    }

    public void OnAboutClicked(View v)
    {
    	StartAboutActivity(3);
    }

    public void OnReportClicked(View v)
    {
    	MailLogCat();
    }

    public void OnBuyProClicked(View v)
    {
    	BuyPro();
    }

    public void notifyRecordingStarted()
    {
    	// Since we're starting recording from a non-main thread we relay the message via Handler

    	Message msg = new Message();
    	msg.arg1 = MSG_RECORDING_STARTED;
    	// Only the kind is sent; the handler looks up the views itself.
    	m_AsyncCallsHandler.sendMessage(msg);    	
    }
    
    public void notifyRecordingStopped()
    {
    	// Since we're stopping recording from a non-main thread we relay the message via Handler
    	
    	Message msg = new Message();
    	msg.arg1 = MSG_RECORDING_STOPPED;
    	m_AsyncCallsHandler.sendMessage(msg);
    }
    
    /**
     * Read by the dialog buttons when clicked, not when the dialog opens, so the later assignment
     * in ShowAbortedMovieDialog also changes which file they act on.
     */
    protected String m_LastRecordedMovieFile;
    /**
     * True from the wait in onPause until the next onCreate or onResume, and checked by
     * ProcessRecordedFile.
     */
    protected boolean m_bForcedRecordingStop;
    
    protected void ProcessRecordedFile()
    {
    	// Get the filename 
    	m_LastRecordedMovieFile = m_OpenGLView.getLastRecordedFilename();
    	
    	// The name comes from the view at the time the stop message is handled.
    	File movie = new File(m_LastRecordedMovieFile);
    	// A missing file is only logged and no dialog is shown.
    	if (!movie.exists())
    	{
        	if (m_DebugLog)
        		Log.i(TAG, "Recording done, but file does not exist! Aborting...");
    	}
    	else
    	{
        	// If forced stopped we don't need the other options
        	if (m_bForcedRecordingStop == false)
        	{
        		{
        			String message;
        			// The free version's message adds a note about the watermark ahead of the
        			// question.
        			if (((SlideShowBaseApplication)getApplicationContext()).IsFreeVersion())
        				message = new String( "The free version of this app draws a watermark logo at the bottom left of the video. To create slideshow movies without this watermark, please buy the Pro version!\n\n" + 
        						"What would you like to do with the recorded movie?");
        			else
        				message = new String( "What would you like to do with the recorded movie?" );
        			
			    	// Bring up the option dialog
			        new AlertDialog.Builder(SlideshowBaseActivity.this)
			        .setIcon(android.R.drawable.ic_dialog_info)
			        .setTitle("Recording Done")
			        .setMessage(message)
			        .setPositiveButton("Share", new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int which)
			            {
			            	// Share registers the file with the media scanner and opens the share
			            	// chooser once the scan succeeds.
			            	RegisterMovieWithMediaScannerAndShare(m_LastRecordedMovieFile, true);
			            }
			        })
			        .setNeutralButton("Keep", new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int which)
			            {
			            	// Keep only registers the file so it shows up in the gallery.
			            	RegisterMovieWithMediaScannerAndShare(m_LastRecordedMovieFile, false);
			            }
			        })
			        .setNegativeButton("Delete", new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int which)
			            {
			            	// Delete the file
			            	File movie = new File(m_LastRecordedMovieFile);
			            	// The result of delete is ignored, so a failed delete is not reported.
			            	movie.delete();
			            }
			        })
			        .show()
			        ;
        		}
			}
    	}
    }

    
    /**
     * Sends the content URI from the media scanner as the stream of a video share intent through a
     * chooser.
     */
    private void ShareMovie(Uri lastRecordedMovieFileURI)
    {
		if (m_DebugLog)
		{
			Log.i(TAG, "Sharing movie (URI)'" + lastRecordedMovieFileURI.toString() + "'");
		}
		
    	// and share
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);      
		
		// Add data to the intent, the receiving app will decide
		// what to do with it.
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "SlideShow");

		// EXTRA_STREAM carries the URI itself; the receiving app reads the file through it.
		sharingIntent.putExtra(Intent.EXTRA_STREAM, lastRecordedMovieFileURI);
		sharingIntent.setType("video/*");
		
		// Start the Android share intent
		startActivity(Intent.createChooser(sharingIntent, "share:"));    
    }
    
    /**
     * Instead of scanning, builds a content URI by inserting a MediaStore row for the file, then
     * shares it the same way.
     */
    private void ShareMovie(String lastRecordedMovieFile)
    {
		if (m_DebugLog)
		{
			Log.i(TAG, "Sharing movie '" + lastRecordedMovieFile + "'");
		}
		
    	// Need to get the URI of the file so we can send it
		ContentValues content = new ContentValues(4);
		content.put(Video.VideoColumns.TITLE, "Slideshow");
		// MediaStore expects seconds here, hence the division of the millisecond clock by 1000.
		content.put(Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		content.put(Video.Media.MIME_TYPE, "video/mp4");
		content.put(Video.Media.DATA, lastRecordedMovieFile);
		ContentResolver resolver = getContentResolver();
		// The returned URI names the new row and is what the share intent sends.
		Uri uri = resolver.insert(Video.Media.EXTERNAL_CONTENT_URI, content);
		
		if (m_DebugLog)
		{
			Log.i(TAG, "Sending content uri: '" + uri.toString() + "'");
		}
			 
		// and share
    	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);      
		// Add data to the intent, the receiving app will decide
		// what to do with it.
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "SlideShow");
		sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sharingIntent.setType("video/*");
		
		// Start the Android share intent
		startActivity(Intent.createChooser(sharingIntent, "share:"));    
    }
    
    public void RegisterMovieWithMediaScannerAndShare(String lastRecordedMovieFile, boolean shareAfterRegistering)
    {
		if (m_DebugLog)
		{
			Log.i(TAG, "Registering movie file with MediaScanner: " + lastRecordedMovieFile);
		}

		// Stays null when only registering, so no callback runs after the scan.
		MediaScannerConnection.OnScanCompletedListener scanCompletedListener = null;
		
		if (shareAfterRegistering == true)
		{
	    	scanCompletedListener = new MediaScannerConnection.OnScanCompletedListener()
	    	{
	    	    @Override
	    	    public void onScanCompleted(String path, Uri uri)
	    	    {
	    			// A null URI means the scan could not register the file; an error dialog
	    			// replaces the share.
	    			if (uri == null)
	    			{
	    				new AlertDialog.Builder(SlideshowBaseActivity.this)
	    				.setIcon(android.R.drawable.ic_dialog_alert)
	    				.setTitle("Error")
	    				.setMessage( "Unable to register movie with MediaScanner, can't share automatically. Please try through the gallery or a file manager!")
	    				.setPositiveButton("OK", null)
	    				.show()
	    				;
	    			}
	    			else
	    			{
	    				ShareMovie(uri);	    				
	    			}
	    	    }
	    	};
		}

		// With null MIME types the scanner works out the type from the file extension.
		MediaScannerConnection.scanFile(this, new String[] { lastRecordedMovieFile }, null, scanCompletedListener);
    }
    
    public void LockOrientation()
    {
    	// Square or undefined orientations match neither case, and no lock is set.
    	switch(getResources().getConfiguration().orientation)
    	{
    	case Configuration.ORIENTATION_PORTRAIT:
    	    // Reverse orientations exist only from API 8, so older devices lock to plain portrait.
    	    if (Build.VERSION.SDK_INT < 8)
    	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	    else
    	    {
    	        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
    	        // Rotations 90 and 180 are taken as upside-down portrait; for example rotation 0
    	        // locks to normal portrait.
    	        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
    	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    	        else
    	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	    }
    	    break;
    	case Configuration.ORIENTATION_LANDSCAPE:
    	    if (Build.VERSION.SDK_INT < 8)
    	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	    else
    	    {
    	        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
    	        // Rotations 0 and 90 keep normal landscape; rotation 270, for example, locks to
    	        // reverse landscape.
    	        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
    	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	        else
    	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    	    }
    	    break;
    	}    	
    }
    
    public void  UnlockOrientation()
    {
		// USER hands orientation back to the user's rotation setting.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
    
    public void ShowAbortedMovieDialog(String abortedmovie)
    {
    	// Stored in the shared field so the Share, Keep and Delete handlers act on this file.
    	m_LastRecordedMovieFile = abortedmovie;
    	
    	File movie = new File(m_LastRecordedMovieFile);
    	// If the file no longer exists, nothing is shown.
    	if (movie.exists())
    	{
   			String message = new String( "Movie recording was stopped because the app lost focus. What would you like to do with the recorded movie?" );
			    	
			// Bring up the option dialog
		        new AlertDialog.Builder(SlideshowBaseActivity.this)
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .setTitle("Recording Aborted")
		        .setMessage(message)
		        .setPositiveButton("Share", new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int which)
		            {
		            	RegisterMovieWithMediaScannerAndShare(m_LastRecordedMovieFile, true);
		            }
		        })
		        .setNeutralButton("Keep", new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int which)
		            {
		            	RegisterMovieWithMediaScannerAndShare(m_LastRecordedMovieFile, false);
		            }
		        })
		        .setNegativeButton("Delete", new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int which)
		            {
		            	// Delete the file
		            	File movie = new File(m_LastRecordedMovieFile);
		            	movie.delete();
		            }
		        })
		        .show()
		        ;		
    	}
    }
}
