package nils.com.slideshowtoolkit5000;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import nils.engine5000.MathHelper;
import nils.engine5000.OpenGLhelper;
import nils.engine5000.Texture;

public class PicturePlaylist extends Thread
{	
	private static final String TAG = "SlideshowToolkit5000";
	static final boolean debugLog = false;

	protected int m_NumImagesBetweenAds = 5;
	protected int m_AdNumber = 0;
	protected FlatFileList m_FileList = new FlatFileList();	// The files being played
	protected int m_NextImageToLoad = 0;     // index in the filelist
	
	protected LinkedBlockingQueue<FlatFileList.FileEntry> m_QueuedFiles = new LinkedBlockingQueue<FlatFileList.FileEntry>();   // queue of filenames for background thread to process
	protected LinkedBlockingQueue<BitmapLoadResult> m_BackgroundLoadedBitmaps = new LinkedBlockingQueue<BitmapLoadResult>();  // queue of bitmaps (or null if error occurred) loaded by background thread

	protected int m_ScreenWidth = 0;
	protected int m_ScreenHeight = 0;
	protected int m_MaxTextureSize = 0;
	protected boolean m_16bitTextures = false;
	protected boolean m_bPolaroids = false;
	protected boolean m_bShuffle = false;
	protected boolean m_bAdInserted = false;
	
	protected boolean m_bAbortReqested = false;
		
    protected Context m_Context = null;
    protected SlideShowBaseApplication m_Application = null;
    
    protected Random m_Random = new Random();
    
    public PicturePlaylist(Context ctx, FlatFileList ffl, boolean b16BitTextures, boolean randomize, boolean polaroids, SlideShowBaseApplication app)
    {
    	m_Application = app;
    	m_bShuffle = randomize;
    	m_bPolaroids = polaroids;
    	m_FileList = ffl;
    	m_NextImageToLoad = 0;
    	m_16bitTextures = b16BitTextures;
    	m_Context = ctx;
    	
    	if(m_bShuffle)
    	{
    		Shuffle(false);
    	}    	
    }

    public void SetupScreenDependentProperties(int scrW, int scrH, int maxTextureSize)
    {
		m_ScreenWidth = scrW;
		m_ScreenHeight = scrH;
		m_MaxTextureSize = maxTextureSize;
    }
    
	public void StartPreloaderThread()
	{
		m_bAbortReqested = false;
		// Thread.start may be called only once. After StopPreloaderThread, the same instance
		// cannot be restarted.
		this.start();
	}
	
	public void StopPreloaderThread()
	{
		// Get the thread to stop
		m_bAbortReqested = true;
		// The interrupt wakes the thread if it is blocked in take(). m_bAbortReqested covers the
		// case where it is between loads. join() waits until run() has returned before the queues
		// are cleared.
		this.interrupt();
		try {
			this.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Clear recorded state
		m_QueuedFiles.clear();
		m_BackgroundLoadedBitmaps.clear();
	}
	
	/**
	 * Queues the next file (or ad / "no pictures" entry) for the background thread
	 * @return the queued file name with any password masked
	 */
	public String RequestBackgroundLoadNextImage(Context ct)
	{
		// An empty playlist queues an entry with an empty name. run() decodes the "no pictures"
		// resource for it, and this method returns an empty string.
		if( m_FileList.m_TheList.size() == 0 )
		{
			FlatFileList.FileEntry fileEntry = new FlatFileList.FileEntry();
			fileEntry.m_FileName = new String("");
			fileEntry.m_NetworkedFile = false;
			fileEntry.m_NetworkShareInfo = null;
			m_QueuedFiles.add(fileEntry);			
			return new String("");
		}
		else 
		{
			FlatFileList.FileEntry fileEntry = new FlatFileList.FileEntry();
			
			if(m_Application.IsFreeVersion())
			{

				// With 5 images between ads, an ad is queued when the index leaves remainder 4.
				// The index does not advance on an ad. m_bAdInserted makes the next call at that
				// same index load the real image instead of a second ad.
				if((m_NextImageToLoad % m_NumImagesBetweenAds == (m_NumImagesBetweenAds-1)) && !m_bAdInserted)
				{
					if(m_AdNumber == 0)
					{
						// Load the "buy pro" picture
						fileEntry.m_FileName = new String("buypro");
					}
					else
					{
						// Load visualisator picture
						fileEntry.m_FileName = new String("visualisator");
					}
					fileEntry.m_NetworkedFile = false;
					fileEntry.m_NetworkShareInfo = null;
					m_bAdInserted = true;
					// Alternates between the two ad pictures on every ad.
					m_AdNumber = (m_AdNumber + 1) % 2;
				}
				else 
				{
					// Regular behaviour: do not insert ad but regular image
					m_bAdInserted = false;
					
					fileEntry = m_FileList.m_TheList.get(m_NextImageToLoad);
					
					m_NextImageToLoad++;
					// After the last entry, the index wraps to 0 and the list is reshuffled. The
					// first element is kept, so it is not reshuffled into the current position.
					if(m_NextImageToLoad >= m_FileList.m_TheList.size())
					{
						m_NextImageToLoad = 0;
			    		if(m_bShuffle)
			    		{
			    			Shuffle(true);
			    		}						
					}					
				}
			}
			else
			{
				// Regular behaviour: do not insert ad but regular image
				fileEntry = m_FileList.m_TheList.get(m_NextImageToLoad);

				m_NextImageToLoad++;
				if(m_NextImageToLoad >= m_FileList.m_TheList.size())
				{
					m_NextImageToLoad = 0;
		    		if(m_bShuffle)
		    		{
		    			Shuffle(true);
		    		}						
				}
			}

			// Add the FileEntry to queue
			m_QueuedFiles.add(fileEntry);
			return MaskPassword( fileEntry.m_FileName);								
		}		
	}
	
	private String MaskPassword(String src)
	{
		String dstString = String.copyValueOf(src.toCharArray());
		// Circumstances for masking:
		// 1. networked image
		// 2. password is in smb url
		
		if(dstString.startsWith("smb://"))
		{
			int pwdStart = dstString.indexOf(":", 6);
			if(pwdStart != -1)
			{
				// confirm passwd found using the fact that there's an '@' somewhere after
				int pwdEnd = dstString.indexOf("@");
				if(pwdEnd != -1 && pwdEnd > pwdStart)
				{
					dstString = src.substring(0, pwdStart +1) + "********"  + src.substring(pwdEnd);											
				}
			}			
		}
		return dstString;
	}
	
	/**
	 * @return true if an image is currently loaded and ready for use
	 */
	public boolean isImageLoaded()
	{
		return m_BackgroundLoadedBitmaps.size() > 0;
	}
	
	/**
	 * Supposed to only be run by Renderer -thread (OpenGL context dependant)
	 */
	public Texture GetNextLoadedImage()
	{	
		Texture retVal = null;
		
		if(m_BackgroundLoadedBitmaps.size() > 0)
		{
			// Get next bitmap
			Bitmap bmp = m_BackgroundLoadedBitmaps.poll().m_Bitmap;
			if(bmp != null)
			{			
				OpenGLhelper.checkGlError("Before texture creation", true, true);
				
				retVal = new Texture();
				retVal.Create(bmp, true, true);
				
				OpenGLhelper.checkGlError("After creating texture", true, true);
				
				// Cleanup bitmap
				bmp.recycle();
				bmp = null;
				System.gc();
			}
		}
		
		return retVal;		
	}
	
	public int GetNumImages()
	{
		return m_FileList.m_TheList.size();
	}

	protected boolean isPowerOfTwo (int x)
	{
	   // -x & x keeps only the lowest set bit, so this holds for 0 and for exact powers of two.
	   // The sample-size loops start at 2 or more, so 0 never reaches this check.
	   return (-x & x) == x;
	}

	
	/**
	 * @param bmp
	 * @return A converted bitmap in RGBA format
	 */
	protected Bitmap ConvertToRGBA(Bitmap bmp)
	{
		Bitmap bmp2 = null;
		if(m_16bitTextures)
		{
			bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_4444);
		}
		else
		{
			bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		}
		
		// The pixels are copied one by one so the new bitmap gets its ARGB config. This is slow
		// for large images.
		for(int y=0; y < bmp.getHeight(); y++)
		{
			for(int x=0; x < bmp.getWidth(); x++)
			{
				int c = bmp.getPixel(x, y);
				bmp2.setPixel(x, y, c);
			}
		}
		return bmp2;
	}
	
    public void run()
    {   
    	setPriority(Thread.MIN_PRIORITY);

    	// Loop until aborted, loading whatever the main thread requests in 'm_QueuedFiles'
    	// When loaded results are put into 'm_BackgroundLoadedBitmaps'
    	try
    	{
			while(true)
		    {
				try
				{
					if(m_bAbortReqested)
						return;
					
			    	// take() blocks until an entry is queued. An interrupt from
			    	// StopPreloaderThread ends the wait with InterruptedException.
			    	FlatFileList.FileEntry fileEntry = m_QueuedFiles.take();
			    	
			    	// Synchronize with saving/restoring of the playlist state
			    	synchronized (this)
					{
			    		// Try to load image
			    		NtlmPasswordAuthentication smbAuthorisation = null;
			    		float rotationAngle = 0.0f;

			    		BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
			    		
				    	// Equal densities stop BitmapFactory from applying density scaling, so the
				    	// outWidth and outHeight values match the file's pixels.
				    	bmpOptions.inDensity = 300;
				    	bmpOptions.inScreenDensity = 300;
				    	bmpOptions.inTargetDensity = 300;
				    	// The first pass reads only dimensions and returns no pixels. The second
				    	// pass reads the same source again, and for network files that means a
				    	// second SMB stream.
				    	bmpOptions.inJustDecodeBounds = true;  // We check image dimensions before loading it properly
			    		bmpOptions.inInputShareable = true;
		    			bmpOptions.inPurgeable = true;
		    			
    					if(m_16bitTextures)
    					{
    						bmpOptions.inPreferredConfig = Bitmap.Config.RGB_565;					
	    					bmpOptions.inDither = true;
    					}
    					else
    					{
    						bmpOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    					}
		    			
		    			boolean bSkipPolaroid = false;		    			
		    			if( fileEntry.m_FileName.length() == 0)
				    	{
				    		// Empty playlist: show the "no pictures" image
							BitmapFactory.decodeResource(m_Context.getResources(), R.raw.nopics, bmpOptions);
							bSkipPolaroid = true;
				    	}
		    			else if(fileEntry.m_FileName.equals("buypro"))
		    			{
		    				BitmapFactory.decodeResource(m_Context.getResources(), R.raw.buypro, bmpOptions);
		    				bSkipPolaroid = true;
		    			}
		    			else if(fileEntry.m_FileName.equals("visualisator"))
		    			{
		    				BitmapFactory.decodeResource(m_Context.getResources(), R.raw.visualisator_ad, bmpOptions);
		    				bSkipPolaroid = true;
		    			}
		    			else
						{
		    				if(fileEntry.m_NetworkedFile)
				    		{
		    					smbAuthorisation = new NtlmPasswordAuthentication("", fileEntry.m_NetworkShareInfo.m_Username, fileEntry.m_NetworkShareInfo.m_Password);
				    	       	try (InputStream is = new SmbFile(fileEntry.m_FileName, smbAuthorisation).getInputStream())
				    	       	{
				    	       		BitmapFactory.decodeStream(is, null, bmpOptions);
				    	       	}
				    		}
				    		else
				    		{
				    			BitmapFactory.decodeFile(fileEntry.m_FileName, bmpOptions);
				    			
				    			try {
				    				ExifInterface exif = new ExifInterface(fileEntry.m_FileName);
				    				// EXIF orientation 6, 3 and 8 map to 90, 180 and 270 degrees.
				    				// Any other value, including a missing tag, leaves the image
				    				// unrotated.
				    				int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
				    				if(ori == 6) rotationAngle = 90.0f;
				    				else if(ori == 3) rotationAngle = 180.0f;
				    				else if(ori == 8) rotationAngle = 270.0f;
				    			}
				    			catch (IOException ioe)
				    			{
				    				Log.e(TAG, String.format("PicturePlaylist: IO exception when trying to load exif information for file: '%s'", fileEntry.m_FileName));
				    			}

				    		}		    			
						}
	    			
	    			int originalBmpWidth = bmpOptions.outWidth;
	    			int originalBmpHeight = bmpOptions.outHeight;
	    			
			    	// outWidth and outHeight are -1 when the bounds decode fails.
			    	if(originalBmpWidth >= 0 && originalBmpHeight >= 0)
			    	{			    		
			    		int scalerSize = m_MaxTextureSize;
						// The decode target is the smaller of the texture limit and the longer
						// screen side. Until SetupScreenDependentProperties has run, both are 0,
						// so every image counts as oversized.
						scalerSize = Math.min(scalerSize, Math.max(m_ScreenWidth, m_ScreenHeight));

			    		bmpOptions.inJustDecodeBounds = false;  // Load actual image.
				    	bmpOptions.inSampleSize = 1;    // 1= Load entire image at original size, 2 = load at 1/2 size, 4=1/4 size etc
			    		// Make sure the sample size is a power of two
			    		if(originalBmpWidth >= originalBmpHeight && originalBmpWidth > scalerSize)
			    		{
					    	// Sample size is 1 + original/target truncated, then raised to the
					    	// next power of two. Example: 3000 px wide with a 1024 limit gives 1 +
					    	// 2.93 = 3, raised to 4, so the decoded width is 750. An exact
					    	// multiple such as 2048 against 1024 gives 3, raised to 4.
					    	bmpOptions.inSampleSize = (int) (1.0f + (float)originalBmpWidth / (float)scalerSize);
							while(!isPowerOfTwo(bmpOptions.inSampleSize))
							{
								bmpOptions.inSampleSize++;
							}							
			    		}
			    		else if(originalBmpHeight > originalBmpWidth && originalBmpHeight > scalerSize)
			    		{		    			
					    	bmpOptions.inSampleSize = (int) (1.0f + (float)originalBmpHeight / (float)scalerSize);
							while(!isPowerOfTwo(bmpOptions.inSampleSize))
							{
								bmpOptions.inSampleSize++;
							}			    			
			    		}
			    		// Load image
			    		Bitmap bmpResult = null;				    		
			    		
			    		if( fileEntry.m_FileName.length() == 0)
				    	{
			    			bmpResult = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.nopics, bmpOptions);
				    	}
			    		else if(fileEntry.m_FileName.equals("buypro"))
			    		{
			    			bmpResult = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.buypro, bmpOptions);
			    		}
			    		else if(fileEntry.m_FileName.equals("visualisator"))
			    		{
			    			bmpResult = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.visualisator_ad, bmpOptions);
			    		}
		    			else
		    			{
		    			
				    		if(fileEntry.m_NetworkedFile)
				    		{
				    	       	try (InputStream is = new SmbFile(fileEntry.m_FileName, smbAuthorisation).getInputStream())
				    	       	{
					    			bmpResult = BitmapFactory.decodeStream(is, null, bmpOptions);
				    	       	}
				    		}
				    		else
				    		{
					    		bmpResult = BitmapFactory.decodeFile(fileEntry.m_FileName, bmpOptions);				
				    		}
		    			}
	    				
	    				if(bmpResult == null)  // Did we manage to load a useful-looking bitmap?
			    		{    					
			    			Log.e(TAG, "PicturePlaylist: Error loading image! (decodeFile returned null)");			    			
			    			
			    			// Inform main thread about error
			    			BitmapLoadResult errorResult = new BitmapLoadResult();
			    			errorResult.m_bLoadedOK = false;
			    			errorResult.m_Bitmap = null;
			    			// Every dequeued entry produces exactly one result, even on failure,
			    			// so the consumer's count of requests and results stays matched.
			    			m_BackgroundLoadedBitmaps.add(errorResult);
			    		}
			    		else if(bmpResult.getWidth() > 0 && bmpResult.getHeight() > 0)
				    	{
			    			try
			    			{
			    				// The return value is discarded here. Either call throwing
			    				// triggers the RGBA conversion.
			    				GLUtils.getInternalFormat(bmpResult);
			    				// Throws if the bitmap has no matching OpenGL type
			    				GLUtils.getType(bmpResult);
			    			}
			    			catch(IllegalArgumentException exception) 
			    			{
			    				Log.e(TAG, String.format("PicturePlaylist: IllegalArgumentException when determining image OpenGL type: %s", exception.getMessage()));
			    				
			    				Bitmap bmpNew = ConvertToRGBA(bmpResult);
			    				bmpResult.recycle();
			    				bmpResult = null;
			    				System.gc();
			    				bmpResult = bmpNew;
			    			}

			    			// Make both dimensions even
			    			if( ((bmpResult.getWidth()%2) == 1 ) || ((bmpResult.getHeight()%2) == 1 ) )
			    			{
							    int newW = bmpResult.getWidth() + bmpResult.getWidth() % 2;
							    int newH = bmpResult.getHeight() + bmpResult.getHeight() % 2;
							    Bitmap bmpResized = Bitmap.createScaledBitmap(bmpResult, newW, newH, true/* filter*/);
			    				bmpResult.recycle();
			    				bmpResult = null;
							    System.gc();
			    				bmpResult = bmpResized;			    				
			    			}
			    			
			    			// Make polaroid if wanted
			    			if(m_bPolaroids && !bSkipPolaroid)
			    			{
			    				// MakePolaroid may recycle the bitmap it receives, so only its
			    				// return value may be used afterwards.
			    				bmpResult = MakePolaroid(bmpResult);
			    			}
			    			// Perform rotation if image was spotted carrying exif information saying so
			    			if(rotationAngle != 0.0f)
			    			{
			    				Matrix rotateMatrix = new Matrix();
			    				rotateMatrix.postRotate(rotationAngle);
			    				// The rotated copy replaces the reference, and the source bitmap
			    				// is not recycled here.
			    				bmpResult = Bitmap.createBitmap(bmpResult, 0, 0, bmpResult.getWidth(), bmpResult.getHeight(), rotateMatrix, false);
			    			}
			    			
			    			// Inform main thread about a valid loaded image
			    			BitmapLoadResult successfulResult = new BitmapLoadResult();
			    			successfulResult.m_bLoadedOK = true;
			    			successfulResult.m_Bitmap = bmpResult;
			    			m_BackgroundLoadedBitmaps.add(successfulResult);
				    	}
				    	else
				    	{
			    			Log.e(TAG, String.format("PicturePlaylist: Loaded image, has invalid dimensions! (%d,%d)", bmpResult.getWidth(), bmpResult.getHeight()));
			    			
			    			// Inform main thread about error
			    			BitmapLoadResult errorResult = new BitmapLoadResult();
			    			errorResult.m_bLoadedOK = false;
			    			errorResult.m_Bitmap = null;
			    			m_BackgroundLoadedBitmaps.add(errorResult);
				    	}
			    	}				    	
			    	else
			    	{
		    			Log.e(TAG, "PicturePlaylist: Error loading image! (decodeFile could not get image dimensions)");		    			
		    			
		    			// Inform main thread about error
		    			BitmapLoadResult errorResult = new BitmapLoadResult();
		    			errorResult.m_bLoadedOK = false;
		    			errorResult.m_Bitmap = null;
		    			m_BackgroundLoadedBitmaps.add(errorResult);
			    	}		    			
				}
				}
				catch(InterruptedException ie)
				{
					// Rethrown so the outer handler ends the loop. Without this, the catch
					// (Exception) below would swallow the interrupt.
					throw(ie);
				}
		    	catch(OutOfMemoryError oome)
		    	{
    				// On OutOfMemoryError an error result is still queued, and the loop continues
    				// with the next file.
    				Log.e(TAG, String.format("PicturePlaylist: OutOfMemoryError when loading image: %s", oome.getMessage()));

			    	// Inform main thread about error
			    	BitmapLoadResult errorResult = new BitmapLoadResult();
			    	errorResult.m_bLoadedOK = false;
			    	errorResult.m_Bitmap = null;
			    	m_BackgroundLoadedBitmaps.add(errorResult);
			    	
		            System.gc();
		    	}
		        catch (Exception e)
		        {
			    	Log.e(TAG, String.format("PicturePlaylist: Unhandled exception when loading image: %s", e.getMessage()));
			    	
			    	// Inform main thread about error
			    	BitmapLoadResult errorResult = new BitmapLoadResult();
			    	errorResult.m_bLoadedOK = false;
			    	errorResult.m_Bitmap = null;
			    	m_BackgroundLoadedBitmaps.add(errorResult);
		        }
		        catch (Throwable t)
		        {
		        	Log.e(TAG, String.format("PicturePlaylist: Unhandled throwable when loading image: %s", t.getMessage()));

		        	// Inform main thread about error
			    	BitmapLoadResult errorResult = new BitmapLoadResult();
			    	errorResult.m_bLoadedOK = false;
			    	errorResult.m_Bitmap = null;
			    	m_BackgroundLoadedBitmaps.add(errorResult);
		        }
		    }
    	}
    	catch(InterruptedException ie)
    	{
    		// Extremely bad way of doing it, but this is how we're gonna bail out! (Call interrupt on a thread and it gets an InterruptedException)
    	}

    }
       	    
	/**
	 * Save playlist state to bundle
	 */
	public void onSaveInstanceState(Bundle savedInstanceState)
	{	
		synchronized (this)
		{
			m_FileList.SaveToBundle("m_FileList", savedInstanceState);
			savedInstanceState.putInt("m_NextImageToLoad", m_NextImageToLoad);
			Log.i(TAG, String.format("PicturePlaylist: SAVING m_NextImageToLoad: %d", m_NextImageToLoad));
		}
	}
	
	/**
	 * Restore playlist state from bundle
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{	
		synchronized (this)
		{
			m_QueuedFiles.clear();
			m_BackgroundLoadedBitmaps.clear();
			m_FileList.LoadFromBundle("m_FileList", savedInstanceState);
			m_NextImageToLoad = savedInstanceState.getInt("m_NextImageToLoad", 0);
			Log.i(TAG, String.format("PicturePlaylist: RESTORING m_NextImageToLoad: %d", m_NextImageToLoad));
		}
	}
	
	public static PicturePlaylist CreateFromCategorisedPlayList(Context ctx,
			                                                    CategorizedPlayList catPlayList,
			                                                    Boolean b16BitTextures, boolean bShuffle, boolean bPolaroids,
			                                                    SlideShowBaseApplication app)
	{
		FlatFileList ffl = new FlatFileList();
		catPlayList.ExtractIntoFileList(ffl);	
		return new PicturePlaylist(ctx, ffl, b16BitTextures, bShuffle, bPolaroids, app);
	}

	public int getCurrentFileId()
	{
		return m_NextImageToLoad;
	}
	
	public void setCurrentFileId(int fid)
	{	
		// Setting the flag skips one ad check, so the image chosen here is loaded next even if its
		// index falls on an ad slot.
		m_bAdInserted = true;  // block ad insertion, will mess stuff up otherwise
		m_NextImageToLoad = fid;
		// An index past the end wraps to the first entry. Negative values are not checked.
		if(m_NextImageToLoad >= m_FileList.m_TheList.size())
		{
			m_NextImageToLoad = 0;
		}
	}
    
    class BitmapLoadResult
    {
    	public boolean m_bLoadedOK = true;
    	public Bitmap m_Bitmap = null;
    }
    
    protected void Shuffle(boolean keepFirstTheSame)
    {
    	for(int i=0; i<m_FileList.m_TheList.size(); i++)
    	{
    		int ii;
    		if(keepFirstTheSame)
    		{
    			if(i==0) continue;  // Never shuffle away first element
    			// Targets come only from 1..size-1, so element 0 stays in place. A list of one
    			// element skips the loop body entirely, so nextInt(0) is never reached.
    			ii = m_Random.nextInt(m_FileList.m_TheList.size()-1) +1;
    		}
    		else
    		{
    			// Each position swaps with any index, including itself.
    			ii = m_Random.nextInt(m_FileList.m_TheList.size());
    		}
    		
    		// Swap.
    		FlatFileList.FileEntry tmpFileEntry = m_FileList.m_TheList.get(i);
    		m_FileList.m_TheList.set(i, m_FileList.m_TheList.get(ii));
    		m_FileList.m_TheList.set(ii, tmpFileEntry);    		
    	}
    }
    
    // Make the image look like a damn polaroid, should the user choose so :-)
    protected Bitmap MakePolaroid(Bitmap inBmp)
    {
    	Bitmap outBmp = null;
    	long timeStart = System.currentTimeMillis();
    	
    	///// Crop out the image, we don't wanna deal with non-square images
    	if(inBmp.getWidth() > inBmp.getHeight())
    	{
    		// A wide image is center-cropped to a square of height by height. The outer
    		// createBitmap makes a separate copy before the input is recycled.
    		outBmp = Bitmap.createBitmap(Bitmap.createBitmap(inBmp, (inBmp.getWidth() - inBmp.getHeight())/2, 0, inBmp.getHeight(), inBmp.getHeight()));
    		inBmp.recycle();
			inBmp = null;
		    System.gc();
    		inBmp = outBmp;
    	}
    	else if(inBmp.getWidth() < inBmp.getHeight())
    	{
    		outBmp = Bitmap.createBitmap(Bitmap.createBitmap(inBmp, 0, (inBmp.getHeight() - inBmp.getWidth())/2, inBmp.getWidth(), inBmp.getWidth()));
    		inBmp.recycle();
			inBmp = null;
		    System.gc();
    		inBmp = outBmp;
    	}
    	
    	///// Read the pixels to apply blur, color filter and vignette
    	int[] pixels = new int[inBmp.getWidth()*inBmp.getHeight()];
    	inBmp.getPixels(pixels, 0, inBmp.getWidth(), 0, 0, inBmp.getWidth(), inBmp.getHeight());

    	///// Blur the image, lighter or stronger depending on the image side vs screen size
		int screenMinDim = Math.min(m_ScreenHeight, m_ScreenWidth);
    	// The blur radius is 1 per 300 px of the shorter screen side. Example: a 720 px screen
    	// gives radius 2. Below 300 px it gives 0, and blurfast then does nothing.
    	int blurSize = screenMinDim / 300;
    	
    	// Blur is applied only when the square is wider than 75% of the shorter screen side.
    	if(inBmp.getWidth() > screenMinDim * 75 / 100)
    	{
   			blurfast( pixels, inBmp.getWidth(), inBmp.getHeight(), blurSize );	
    	}

    	///// Apply filter to simulate old faded colors
    	// Randomize a color-filter
	    float redFilt = (float)(1.0 + ( Math.random() * 0.2 - 0.1 ));
	    float greenFilt = (float)(1.0 + ( Math.random() * 0.2 - 0.1 ));
	    float blueFilt = (float)(1.0 + ( Math.random() * 0.2 - 0.1 ));
    	
    	int halfDistance = inBmp.getWidth()/2;
    	// After the crop the image is square, so width is used for both loop bounds.
    	for(int y=0; y<inBmp.getWidth(); y++)
    	{
    		for(int x=0; x<inBmp.getWidth(); x++)
    		{
    			int iPix = pixels[ y*inBmp.getWidth() + x ];
    			float r,g,b; //range 0..1
    			r = (float)((iPix >> 16) & 0xff) / 255.0f;
				g = (float)((iPix >> 8) & 0xff) / 255.0f;
				b = (float)((iPix >> 0) & 0xff) / 255.0f;
				
				// Make it more grayscale
				float c = Math.max(Math.max(r, g), b) * 0.6f;
				r = c + 0.4f * r;
				g = c + 0.4f * g;
				b = c + 0.4f * b;
    			
    			// Apply color-filter
    			r *= redFilt;
    			g *= greenFilt;
    			b *= blueFilt;
    			    			    			
    			// Make it darker based on distance from center, ie, invert equation for distance from center
    			float _x = (float)x - halfDistance, _y=(float)y-halfDistance;
    			float distFromCenterSq = _x*_x+_y*_y;
    			float distFromCenter = (float)Math.sqrt(distFromCenterSq) / inBmp.getWidth();    			
    			// Darkening grows with the fourth power of the distance from center, relative to
    			// the side. Example: at the middle of an edge, d = 0.5, which gives 1 - 0.0625 *
    			// 2.5 = 0.84. A corner, at about 0.707, gives 0.375.
    			float col = (1.0f - distFromCenter*distFromCenter*distFromCenter*distFromCenter*2.5f);
    			
    			// Apply darkness on each comp separately
    			r *= col;
    			g *= col;
    			b *= col;

    			// Clamp nicely
    			r = MathHelper.clamp(r,0,1);
    			g = MathHelper.clamp(g,0,1);
    			b = MathHelper.clamp(b,0,1);
    			
    			// Result is in range 0..1, convert back into 8 bits
    			iPix = 0xff000000 + (((int)(r*255.0f))<<16) + (((int)(g*255.0f))<<8) + (((int)(b*255.0f))<<0);

    			// Write back result into pixels in-place
    			pixels[ y*inBmp.getWidth() + x ] = iPix;
    		}
    	}    	    	

    	///// Copy back into a bitmap; decoded and cropped bitmaps are immutable, so a new mutable one takes the pixels
    	outBmp = Bitmap.createBitmap(inBmp.getWidth(), inBmp.getHeight(), inBmp.getConfig());
    	outBmp.setPixels(pixels, 0, inBmp.getWidth(), 0, 0, inBmp.getWidth(), inBmp.getHeight());
    	inBmp.recycle();
    	inBmp = outBmp;

    	long timeEnd = System.currentTimeMillis();
    	long dt = timeEnd - timeStart;
    	Log.i(TAG, String.format("Polaroid conversion took %f seconds", ((double)dt)/1000.0));
    	
    	// Return the modified image; the bitmap that was passed in has been recycled
    	return inBmp;
	}
    

	/*
	    fast blur method: averages the 8 neighbours at halving distances
	*/

	static void blurfast( int[] pix, int w, int h, int radius )
	{
		// The pass radius halves each time, from the given radius down to 1. A radius of 0 skips
		// blurring.
		for(int i=radius; i >= 1; i = i / 2) 
		{
			// Here x is the row and y is the column. The border of width i is left unblurred. The
			// image is changed in place, so later pixels average values that were already blurred.
			for(int x= i; x < h - (i); x++) 
			{
			    for(int y= i; y < w - (i); y++) 
			    {                	
			        final int tl = pix[ (x - i) * w + y - i];
			        final int tr = pix[ (x - i) * w + y + i];
			        final int tc = pix[ (x - i) * w + y];
			        final int bl = pix[ (x + i) * w + y - i];
			        final int br = pix[ (x + i) * w + y + i];
			        final int bc = pix[ (x + i) * w + y];
			        final int cl = pix[ x * w + y - i];
			        final int cr = pix[ x * w + y + i];
			        
			        // Each channel is the sum of 8 neighbours shifted right by 3, which is their
			        // mean, masked to the channel's bits. Alpha is set to opaque.
			        pix[ x * w + y] = 0xff000000 |
			                      (((tl & 0xff) + (tr & 0xff) + (tc & 0xff) + (bl & 0xff) + (br & 0xff) + (bc & 0xff) + (cl & 0xff) + (cr & 0xff)) >> 3) & 0xff |
			                    ((((tl & 0xff00) + (tr & 0xff00) + (tc & 0xff00) + (bl & 0xff00) + (br & 0xff00) + (bc & 0xff00) + (cl & 0xff00) + (cr & 0xff00)) >> 3) & 0xff00) |
			                    ((((tl & 0xff0000) + (tr & 0xff0000) + (tc & 0xff0000) + (bl & 0xff0000) + (br & 0xff0000) + (bc & 0xff0000) + (cl & 0xff0000) + (cr & 0xff0000)) >> 3) & 0xff0000);
			    }
			}	
		}
	}
}
