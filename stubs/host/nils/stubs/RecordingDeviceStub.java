package nils.stubs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's EGL_ANDROID_presentation_time extension (keeps the stamped frame
 * times) and for the system media scanner (answers each scan with a content URI).
 */
public class RecordingDeviceStub
{
	public static final Uri SCANNED_URI = Uri.parse("content://media/external/video/media/1");
	public static final List<Long> s_PresentationTimes = new ArrayList<Long>();

	@Implements(EGLExt.class)
	public static class PresentationTime
	{
		@Implementation
		protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs)
		{
			s_PresentationTimes.add(timeNs);
			return true;
		}
	}

	@Implements(MediaScannerConnection.class)
	public static class MediaScanner
	{
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback)
		{
			if (callback != null)
				for (String path : paths)
					callback.onScanCompleted(path, SCANNED_URI);
		}
	}
}
