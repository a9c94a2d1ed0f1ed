package nils.com.slideshowtoolkit5000;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.InputStream;

/**
 * Loads images into bitmaps for use as OpenGL textures. All methods are static, and every load
 * failure is logged and returns null rather than throwing.
 */
public class TextureLoader
{
	final static boolean debugLog = false;
	private static final String TAG = "SlideshowToolkit5000";
	
	/*
	 * Loads and returns a bitmap from the host filesystem specified by filename (if not null)
	 * or from the content file path specified by fileUri
	 * that is ready to be used with OpenGL(ES):<br>
	 * For example, properly scaled and sampled.<br>
	 * 
	 * Returns null, if file unavailable, etc. pp.<br>
	 * If OpenGL can't determine a type for the loaded bitmap, it is converted to ARGB_8888 (or ARGB_4444 when loadAs16bit is set).
	 * 
	 * Can internally downsample and scale image (as per maxSizeX, maxSizeY, maxOpenGLTextureSize).
	 * Thus, can be very slow, do it in thread!
	 * 
	 * maxSizeX, maxSizeY, maxOpenGLTextureSize tell us the maximum size of the image to load, coming from viewport size, and the max Texture size the GLES renderer supports.
	 * forcePOT tells it to shrink dimensions to the next power of two down.
	 * Also, it will resize the image to be an even number of pixels in width AND height.
	 * 
	 */
	public static Bitmap LoadOpenGLReadyBitmap(String filename, Uri fileUri, boolean loadAs16bit, Context context, final int maxSizeX, final int maxSizeY, final int maxOpenGLTextureSize, final boolean forcePOT)
	{
		// OutOfMemoryError and every Exception end in the catches below, so callers only ever see
		// a bitmap or null.
		try
		{
			// A non-null filename takes priority; fileUri is ignored in that case, even if it is
			// set.
			if(filename != null)
			{
				// Filename -> Load from OS filesystem (normal "files")
			   	if(filename.length() == 0)
	        		return null;
			}
			else
			{
				// Load via content URI
		    	if(fileUri == null)
		    		return null;
		    	if(fileUri.toString().length() == 0)
		    		return null;
			}
			
			// *** Load Bitmap
	    	final BitmapFactory.Options opts = new BitmapFactory.Options();
	    	// The same density on all three sides keeps BitmapFactory from rescaling by screen
	    	// density, so the only size change comes from inSampleSize.
	    	opts.inDensity = 300;
	    	opts.inScreenDensity = 300;
	    	opts.inTargetDensity = 300;
	    	// The first pass only fills outWidth/outHeight; no pixel memory is allocated.
	    	opts.inJustDecodeBounds = true;
	    	opts.inInputShareable = true;
	    	opts.inPurgeable = true;
	    	if(loadAs16bit)
	    	{
	    		opts.inPreferredConfig = Bitmap.Config.RGB_565;
	    		opts.inDither = true;
	    	}
	    	else
	    		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    	if(filename != null)
		    	BitmapFactory.decodeFile(filename,opts);
	    	else
	    	{
	        	try (InputStream iStream = context.getContentResolver().openInputStream(fileUri))
	        	{
	        		// Only decode image bounds
	        		BitmapFactory.decodeStream(iStream, null, opts);
	        	}
	    	}
	    	int imageWidth = opts.outWidth;
	    	int imageHeight = opts.outHeight;
	    	// Scale down to the max image size, set by the max OpenGL texture size, as well, as the max screen size
	    	final int maxDimension = Math.min(maxOpenGLTextureSize, Math.max(maxSizeX,maxSizeY));
	    	// Subsample by a power of two, if need be
	    	opts.inJustDecodeBounds = false;
	    	opts.inSampleSize = 1;
	    	if (imageWidth > imageHeight)
	        {
	    		if (imageWidth > maxDimension)
	    	    {
	    			// The +1 makes the sample size one larger than the integer ratio, even when
	    			// the ratio divides exactly. Example: width 3000 and maxDimension 1024 gives
	    			// 2.93+1, truncated to 3, which is then raised to 4, for a width of 750. Width
	    			// 2048 gives 3, which becomes 4.
	    			opts.inSampleSize = (int)(imageWidth/(float)(maxDimension)+1.0f);
	    			// Counting upward means the result is always at least the computed value.
	    			while(!isPowerOfTwo(opts.inSampleSize))
	    				opts.inSampleSize += 1;
	    	    }
	        }
	        else
	        {
	    		if (imageHeight > maxDimension)
	    	    {
	    			// Same rule as the width branch, applied when the image is portrait or square.
	    			opts.inSampleSize = (int)(imageHeight/(float)(maxDimension)+1.0f);
	    			while(!isPowerOfTwo(opts.inSampleSize))
	    				opts.inSampleSize += 1;
	    	    }
	        }
	    	// Actually load Bitmap in correct size now
	    	Bitmap image = null;
	    	if(filename != null)
	    		image = BitmapFactory.decodeFile(filename,opts);
	    	else
	    	{
	        	// The first stream has been read for the bounds, so a fresh one is opened for the
	        	// real decode.
	        	try (InputStream iStream = context.getContentResolver().openInputStream(fileUri))
	        	{
		        	image = BitmapFactory.decodeStream(iStream, null, opts);
	        	}
	    	}
	    	if (image == null)
	    	{
	        	Log.e("SlideshowToolkit5000","Error loading image! (decodeFile returned null)");
	            return null;
	    	}
	    	if (image.getWidth() <= 0 || image.getHeight() <= 0)
	        {
			    String error = String.format("Loaded image, has invalid dimensions! (%d,%d)",image.getWidth(),image.getHeight());
	            Log.e("SlideshowToolkit5000",error);
				return null;
	        }
	        // Check for a valid OpenGL type, convert the image if there is none
	        try
	        {
	        	GLUtils.getInternalFormat(image);
	        	// getType throws IllegalArgumentException for configs GLUtils cannot map, and that
	        	// exception is the conversion trigger.
	        	GLUtils.getType(image);
	        }
	        catch (IllegalArgumentException iae)
	        {
	        	String error2 = String.format("IllegalArgumentException when determining image OpenGL type: %s",iae.getMessage());
	        	Log.e("SlideshowToolkit5000",error2);
	        	// Convert
	        	Bitmap temp = ConvertToRGBA(image, loadAs16bit);
	        	// Delete and replace old image
	        	image.recycle();
	        	System.gc();
	        	image = temp;
	        }

	    	// Determine image size for later efficiency
	        int new_image_width = image.getWidth();
	        // Rounds an odd size up by one. Example: 511 becomes 512, and 640 stays 640.
	        new_image_width += new_image_width % 2;
	        int new_image_height = image.getHeight();
	        new_image_height += new_image_height % 2;
	        // If need be, find power of two
	        if(forcePOT)
	        {
		        // Counts down to the power of two at or below the size. Example: 600 becomes 512.
		        // The >1 guard stops the loop at 1.
		        while(!isPowerOfTwo(new_image_width) && new_image_width > 1)
		        	new_image_width--;
		        while(!isPowerOfTwo(new_image_height) && new_image_height > 1)
		        	new_image_height--;
	        }
	        // If the image is not optimal size, replace then!
			if(image.getWidth() != new_image_width || image.getHeight() != new_image_height)
			{
		        // Create a scaled version of the image, & remove the original from memory
		        Bitmap temp = Bitmap.createScaledBitmap(image, new_image_width, new_image_height, true);
		        // Delete and replace old image
	            image.recycle();
	            System.gc();
	            image = temp;
			}
	        return image;
		}
		catch (OutOfMemoryError e)
	    {
	    	String errorString = String.format("OutOfMemoryError when loading image: %s",e.getMessage());
	        Log.e("SlideshowToolkit5000",errorString);
	        // GC
	        System.gc();
	        return null;
	    }
	    catch (Exception e)
	    {
	    	String errorString = String.format("Unhandled exception when loading image: %s",e.getMessage());
	        Log.e("SlideshowToolkit5000",errorString);
	        return null;
	    }
	}
	
    /**
     * Uses two's complement. 0 also returns true, and negative values other than Integer.MIN_VALUE
     * return false.
     */
    protected static boolean isPowerOfTwo(int n)
	{
	    return (-n & n) == n;
	}
	
	/**
	 * Copies pixel by pixel into a new bitmap of the same size. The ARGB_4444 path halves memory
	 * at the cost of colour depth. The caller must recycle the source bitmap.
	 */
	protected static Bitmap ConvertToRGBA(Bitmap image, boolean loadAs16bit)
	{
	    Bitmap temp;
	    if (loadAs16bit)
	        temp = Bitmap.createBitmap(image.getWidth(),image.getHeight(),Bitmap.Config.ARGB_4444);
	    else
	        temp = Bitmap.createBitmap(image.getWidth(),image.getHeight(),Bitmap.Config.ARGB_8888);
        for(int y=0;y<image.getHeight();y++)
        {
            for(int x=0;x<image.getWidth();x++)
            {
            	int color = image.getPixel(x, y);
                temp.setPixel(x, y, color);
            }
        }
        return temp;
	}
}
