package nils.com.slideshowtoolkit5000;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import nils.engine5000.OpenGLhelper;
import nils.engine5000.ShaderCache;
import nils.livewallpaperbase.GLWallpaperService;

	/**
	 * GL renderer base class: keeps frame timing, an optional 33 ms frame cap, and movie recording
	 * that is started and stopped from the render thread.
	 */
	public class BaseRenderer implements GLSurfaceView.Renderer
	{

		
		private static final String TAG = "SlideshowToolkit5000";
		protected boolean m_bDrawFPS = false;

		protected boolean m_bLimitFrameRate = true;

		protected long m_LastTime = 0;
		protected long m_StartTime = 0; // track real-world time between each RenderScene call

		protected double m_TotalElapsed;

		private double m_FPSelapsed;

		private int m_FPSnumFrames;

		private float m_CurrentFPS;

		protected Paint m_FPSpaint;

		private float m_PrevFps = 0;
		// placeholder screen size until onSurfaceChanged reports the real one
		protected int m_RealScreenWidth = 666;
		protected int m_RealScreenHeight = 666;
		
		public Context m_Context;

		protected Bundle m_PendingRestoreBundle = null;

		protected boolean m_bIsFree = true;

		protected boolean m_bOpenGLAssetsLoaded = false;

		protected boolean m_bIsLiveWallpaper = false;

		public static final boolean debugLog = BuildConfig.DEBUG;

		protected ShaderCache m_ShaderCache;
		
		protected String m_MoviePath = "/sdcard";

		protected boolean m_bRecordToMovie = false;

		protected float m_RecordFps = 30.0f;

		protected int m_RenderWidth;

		protected int m_RenderHeight;

		protected RecordingHUDRenderer m_RecordingHUDRenderer;
		
		protected String	m_MovieFileName;
		
		// Because GameRecorder gets its own GL context we must make sure to switch back to our default context after
		// initiating the recorder and after stopping the recorder, so we store these to have a quick way to switch back.

		protected EGLDisplay mSavedEglDisplay;
		protected EGLSurface mSavedEglDrawSurface;
		protected EGLSurface mSavedEglReadSurface;
		protected EGLContext mSavedEglContext;
		
		protected volatile boolean m_bStartRecordRequested = false; // this is true when we are supposed to start recording to movie, this is obeyed during onDrawFrame
		protected volatile boolean m_bStopRecordRequested = false; // this is true when we are supposed to stop recording to movie, this is obeyed during onDrawFrame		

		protected SlideshowBaseActivity m_MainActivity;
		protected Application m_Application;
		
		protected GLWallpaperService m_LiveWallpaperService;
		
		// this one is used to just count the number of instances to make logging messages 
		// unique if we are running multiple instances
		protected static int m_NumInstances = 0;

		
		protected int m_MyInstance = 0;
		
		public BaseRenderer(Context context, SlideshowBaseActivity mainActivity, GLWallpaperService liveWallpaperService)
		{
			// don't make any Opengl calls here, the GL context is not available yet
			m_NumInstances++;
			m_MyInstance = m_NumInstances;
			
			m_MainActivity = mainActivity;
			m_LiveWallpaperService = liveWallpaperService;
			m_Context = context;
			
			if (m_MainActivity != null)
			{
				m_Application = m_MainActivity.getApplication();
				m_bIsLiveWallpaper = false;
			}
			else if (m_LiveWallpaperService != null)
			{
				m_Application = m_LiveWallpaperService.getApplication();
				m_bIsLiveWallpaper = true;
			}
			else
			{
				// neither an activity nor a wallpaper service was passed
				m_Application = null;
				m_bIsLiveWallpaper = false;
			}
			
			// Throws NullPointerException when neither an activity nor a wallpaper service is
			// passed, because m_Application is then null.
			m_bIsFree = ((SlideShowBaseApplication)m_Application).IsFreeVersion();
		}
		
		private void UpdateFPS(double elapsed)
		{

			m_FPSnumFrames++;
			m_FPSelapsed += elapsed;

			// Averages over windows longer than 2.5 s, e.g. 80 frames in 2.6 s gives about 30.8
			// FPS.
			if (m_FPSelapsed > 2.5)
			{
				m_CurrentFPS = (float) (m_FPSnumFrames / m_FPSelapsed);
				m_FPSelapsed = 0;
				m_FPSnumFrames = 0;
			}
		}

		private void DrawFPS()
		{
			if (m_bDrawFPS)
			{
				String text = String.format( "FPS: %f", m_CurrentFPS );
				// this is the poor man's FPS counter
				if (m_CurrentFPS != m_PrevFps)
					Log.i( TAG, String.format( "(instance %d): %s", m_MyInstance, text ) );

				m_PrevFps = m_CurrentFPS;
			}

		}

		public boolean onTouch( View v, MotionEvent event )
		{
			// implement this in a derived class!
			return true;
		}
		
		public void onDrawFrame( GL10 gl )
		{
			synchronized (this)// guard against shutdown events from Android
			{
				final long now = System.currentTimeMillis();
				double elapsed = (now - m_LastTime) / 1000.0;

				m_LastTime = now;

				m_TotalElapsed += elapsed;

				// Time since the last frame started; sleeping for the rest of 33 ms caps the rate
				// near 30 FPS.
				long dt = now - m_StartTime;// compensation for render speed
				if (m_bLimitFrameRate && dt < 33)
				{
					try
					{
						Thread.sleep( 33 - dt );
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				m_StartTime = System.currentTimeMillis();
				
				try
				{

					if (m_PendingRestoreBundle != null)
					{
						ReallyRestoreSavedInstanceState( m_PendingRestoreBundle );
						m_PendingRestoreBundle = null;
					}
					
					// Recording is only started or stopped here, on the render thread where the GL
					// context is current; the request methods just set flags.
					if (m_bStartRecordRequested && m_bRecordToMovie == false)
					{
						try
						{
							StartRecording();
						}
						catch (RuntimeException e)
						{
							Log.i( TAG, String.format( "(instance %d):VisualiserViewOGLRenderer: runtime exception during StartRecording (%s)", m_MyInstance,
							                                              e.getMessage() ) );
							// m_MainActivity is null for a live wallpaper, so recording must only
							// be requested from the activity.
							m_MainActivity.RequestToastLong( "An error occurred when trying to start recording! Please contact us at support@mail.example (see about box for a clickable link) for help" );
						}
						m_bStartRecordRequested = false;
					}
					else if (m_bStopRecordRequested && m_bRecordToMovie == true)
					{
						try
						{
							StopRecording();
						}
						catch (RuntimeException e)
						{
							Log.i( TAG, String.format( "(instance %d):VisualiserViewOGLRenderer: runtime exception during StopRecording (%s)", m_MyInstance,
							                                              e.getMessage() ) );
							m_MainActivity.RequestToastLong( "An error occurred when trying to stop recording! Please contact us at support@mail.example (see about box for a clickable link) for help" );
						}
						m_bStopRecordRequested = false;
					}
					
					if (m_bRecordToMovie)
					{
						// while recording, advance by a fixed time step per frame instead of real time
						double local_elapsed = (1.0/m_RecordFps);
						
						RenderScene(local_elapsed);
						
						m_RecordingTime += local_elapsed;
					}
					else
						RenderScene(elapsed);

				}
				catch (RuntimeException e)
				{
					Log.i( TAG, String.format( "(instance %d):VisualiserViewOGLRenderer: runtime exception during RenderScene (%s)", m_MyInstance, e.getMessage() ) );
				}

				// Uses the real elapsed time, so the FPS shown while recording is the real rate,
				// not the recording rate.
				UpdateFPS( elapsed );
				DrawFPS();
			}
		}

		@Override
		public void onSurfaceChanged( GL10 gl, int width, int height )
		{
			synchronized (this) // guard against shutdown events from Android
			{
				// before we do anything.. get the vendor string ... we may need it!
				OpenGLhelper.FillVendorInfo();

				m_RealScreenHeight = height;
				m_RealScreenWidth = width;

				m_RenderWidth = m_RealScreenWidth;
				m_RenderHeight = m_RealScreenHeight;
				
				// Resets the clocks so the first frame after a surface change does not count the
				// gap as elapsed time.
				m_TotalElapsed = 0;

				m_LastTime = System.currentTimeMillis();
				m_StartTime = System.currentTimeMillis();

				try
				{
					LoadAllOpenGLAssets();
				}
				catch (RuntimeException e)
				{
					Log.d( TAG, String.format( "(instance %d):VisualiserViewOGLRenderer: runtime exception during LoadOpenGLAssets (%s)", m_MyInstance, e.getMessage() ) );
				}
			}

		}

		protected void LoadPreferences()
		{
			if (m_LiveWallpaperService != null)
			{
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( m_Context );
				
				m_bLimitFrameRate = sharedPrefs.getBoolean( "limitFrameRate", true );
			}
			else
			{
				// full screen rendering has no frame rate limit
				m_bLimitFrameRate = false;
				
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( m_Context );
				
				
				// Below API 18 the movie path is left at its default; the check uses SDK_INT
				// alone.
				if (Build.VERSION.SDK_INT < 18)
					return; // movie recording needs API 18 (4.3)

				// first figure out where to save the movies
				String FileLoc = sharedPrefs.getString( "movieRecordingLocation", "1" );
				
				if (FileLoc.equals("0"))
				{	
					// internal store save if the user wants that
					File InternalFolderFile = m_Context.getFilesDir();
					m_MoviePath = InternalFolderFile.getAbsolutePath();
				}
				else
				{
					// external store save is the default
					if (!Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ))
					{
						// no external storage available.
						Log.i("Slideshow5000", String.format("External storage not mounted (state is '%s', switching movie recording folder to internal storage", Environment.getExternalStorageState()));
						if (m_MainActivity != null)
							m_MainActivity.RequestToast("External storage not available, switching to internal storage for movie recording");
						
						File InternalFolderFile = m_Context.getFilesDir();
						m_MoviePath = InternalFolderFile.getAbsolutePath();
					}
					else
					{
						File ExternalStorageFolder = Environment.getExternalStorageDirectory();
						m_MoviePath = ExternalStorageFolder.getAbsolutePath() + "/PhotoFlightSlideShow";
	
						File MoviePathAsFile = new File( m_MoviePath );
						// The mkdir result is ignored; the exists check that follows decides the
						// fallback.
						MoviePathAsFile.mkdir();
	
						if (!MoviePathAsFile.exists())
						{
							Log.i("Slideshow5000", "External storage not mounted, switching movie recording folder to internal storage");
							if (m_MainActivity != null)
								m_MainActivity.RequestToast("External storage not available, switching to internal storage for movie recording");
							
							File InternalFolderFile = m_Context.getFilesDir();
							m_MoviePath = InternalFolderFile.getAbsolutePath();
						}
						else
						{
							// make trivial write access to folder
							String testfilename = m_MoviePath + "/testfile.tst";
	
							File testfile = new File( testfilename );
							FileOutputStream stream;
							try
							{
								stream = new FileOutputStream( testfile );
								// The finally block closes and deletes the test file even when the
								// write fails; a failure is only logged and the path is kept.
								try
								{
									stream.write( "dummy file written to test if we have write access".getBytes() );
								}
								finally
								{
									stream.close();
									testfile.delete();
	
								}
							}
							catch (IOException e)
							{
								Log.i("Slideshow5000", "Could not create or write to testfile in recording folder!");
							}
	
						}
					}
				}
					
				
				if (m_MoviePath.endsWith("/")) // avoid a double slash when the file name is appended
					m_MoviePath = m_MoviePath.substring(0, m_MoviePath.length()-1);
				

			}
		}

		@Override
		public void onSurfaceCreated( GL10 gl, EGLConfig config )
		{
			synchronized (this) // guard against shutdown events from Android
			{
				m_RenderWidth = 666;
				m_RenderHeight = 666;
				// will be overwritten during surfaceChanged later
				m_RealScreenWidth = 666;
				m_RealScreenHeight = 666;
	
				LoadPreferences();
	
				LoadAllNonOpenGLAssets();
			}
		}

		protected void LoadAllNonOpenGLAssets()
		{
			if (m_bIsLiveWallpaper == false)
			{
				m_RecordingHUDRenderer = new RecordingHUDRenderer();
				m_RecordingHUDRenderer.Init(m_Context);
			}

		}
		
		
		protected void LoadAllOpenGLAssets()
		{
			// A second surface change frees the earlier GL resources first, so they are not
			// created twice.
			if (m_bOpenGLAssetsLoaded == true)
				FreeOpenGLAssets();

			OpenGLhelper.checkGlError( "LoadAllOpenGLAssets BEGIN", true, true );

			m_ShaderCache = new ShaderCache();

			int maxTextureSizeBuf[] = new int[1];
			GLES20.glGetIntegerv( GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSizeBuf, 0 );

			if (m_bIsLiveWallpaper == false)
			{
				m_RecordingHUDRenderer.InitOpenGL( m_Context, m_ShaderCache );
			}

		}

		protected void FreeOpenGLAssets()
		{
			m_bOpenGLAssetsLoaded = false;
			
			if (m_bIsLiveWallpaper == false)
			{
				m_RecordingHUDRenderer.ReleaseOpenGLData();
			}
			
			if (m_ShaderCache != null)
			{
				m_ShaderCache.ReleaseOpenGLResources();
				m_ShaderCache = null;
			}
			
			// clear pending errors so they don't leak to the next opengl call
			int error = GLES20.glGetError ();
			// Loops until glGetError returns GL_NO_ERROR, since there may be several error flags
			// to clear.
			while(error != GLES20.GL_NO_ERROR)
			{
				error = GLES20.glGetError();
			}

		}

		public int getRealScreenWidth()
		{
			return m_RealScreenWidth;
		}
	
		public int getRealScreenHeight()
		{
			return m_RealScreenHeight;
		}

		protected void RenderScene(double elapsed)
		{
			// implement this in your derived class!
		}
		
		public void CloseAllNonOpenglAssets()
		{
			// implement this in your derived class!
		}
		
		public void onSaveInstanceState(Bundle savedInstanceState)
		{
			
		}

		public void onRestoreInstanceState( Bundle savedInstanceState )
		{
			synchronized (this) // guard against shutdown events from Android
			{
				// applied later on the render thread
				m_PendingRestoreBundle = savedInstanceState;
			}
			
		}

		protected void ReallyRestoreSavedInstanceState(Bundle savedInstanceState)
		{
			// implement this in the derived class!
		}

		public void RefreshPlayList()
		{
			// implement in the derived class
		}
		
		protected void SaveCurrentOpenGLframeBufferToBitmap(Bitmap tmpBitmap)
		{
			// copy the frame buffer into a direct RGBA buffer, then swap red and blue
			// for each pixel and draw it into the bitmap

			IntBuffer intBuffer = ByteBuffer.allocateDirect( tmpBitmap.getWidth() * tmpBitmap.getHeight() * 4 ).order( ByteOrder.nativeOrder() ).asIntBuffer();

			GLES20.glReadPixels( 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer );

			int pix = 0;

			Canvas tmpCanvas = new Canvas( tmpBitmap );
			Paint tmpPaint = new Paint();

			for (int y = 0; y < tmpBitmap.getHeight(); y++)
				for (int x = 0; x < tmpBitmap.getWidth(); x++)
				{
					pix = intBuffer.get( y * tmpBitmap.getWidth() + x );

					// swap red and blue
					pix = (pix & 0xff00ff00) | ((pix & 0x00ff0000) >> 16) | ((pix & 0x000000ff) << 16);

					intBuffer.put( y * tmpBitmap.getWidth() + x, pix );

					tmpPaint.setColor( pix );
					// the frame buffer is vertically flipped, so flip it back while drawing
					tmpCanvas.drawPoint( x, tmpBitmap.getHeight() - y - 1, tmpPaint );

				}
		}
		
		protected void StartRecording()
		{
			m_MovieFileName = CreateUniqueName(m_MoviePath);

			
			// The encoder size comes from the render size set in onSurfaceChanged.
			GameRecorder.getInstance().prepareEncoder( m_Context, m_RenderWidth, m_RenderHeight, m_MovieFileName );
			GameRecorder recorder = GameRecorder.getInstance();
			if (recorder.isRecording())
			{
				Log.d("Slideshow5000","configuring GL for recorder");
				// Record everything that OpenGL draws.
				saveRenderState();
				recorder.firstTimeSetup();
				recorder.makeCurrent();
				restoreRenderState();
			}
			m_bRecordToMovie = true;
			m_RecordingTime = 0;
			m_MainActivity.notifyRecordingStarted();
		}

		protected void StopRecording()
		{
			saveRenderState();
			GameRecorder.getInstance().stopRecorder();
			restoreRenderState();

			m_bRecordToMovie = false;
			
			m_MainActivity.notifyRecordingStopped();
		}

		@TargetApi(18)
		protected void saveRenderState()
		{
			mSavedEglDisplay = EGL14.eglGetCurrentDisplay();
			mSavedEglDrawSurface = EGL14.eglGetCurrentSurface( EGL14.EGL_DRAW );
			mSavedEglReadSurface = EGL14.eglGetCurrentSurface( EGL14.EGL_READ );
			mSavedEglContext = EGL14.eglGetCurrentContext();
		}
		
		@TargetApi(18)
		protected void restoreRenderState()
		{
	        if (!EGL14.eglMakeCurrent(mSavedEglDisplay,
	                mSavedEglDrawSurface,
	                mSavedEglReadSurface,
	                mSavedEglContext))
	        {
	            throw new RuntimeException("eglMakeCurrent failed");
	        }
		}
	
		public void requestStartRecording()
		{
			Log.i("SlideshowToolkit5000", "requestStartRecording called");
			m_bStartRecordRequested = true;
		}

		public void requestStopRecording()
		{
			m_bStopRecordRequested = true;
		}

		/**
		 * Names have a one-second resolution, so two recordings started in the same second get the
		 * same file name.
		 */
		protected String CreateUniqueName(String path)
		{
			Calendar calendar = Calendar.getInstance();
		    return String.format("%s/SlideShow%04d-%02d-%02d_%02d-%02d-%02d.mp4", 
					path, 
					calendar.get(Calendar.YEAR), 
					calendar.get(Calendar.MONTH) + 1, 
					calendar.get(Calendar.DAY_OF_MONTH), 
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE),
					calendar.get(Calendar.SECOND));
		}
		
		public String getLastRecordedFilename()
		{
			return m_MovieFileName;
		}
		
		protected double m_RecordingTime = 0.0;
		
		public boolean isRecording()
		{
			return m_bRecordToMovie;
		}

	}
