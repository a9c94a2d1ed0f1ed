package nils.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.EGL14;
import android.provider.MediaStore;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stands in for the recording parts of the device: the EGL_ANDROID_presentation_time extension
 * (keeps the stamped frame times), the H.264 encoder's input surface (each frame swapped on an EGL
 * window surface made from it becomes one output buffer of that encoder) and the system media
 * scanner (indexes each scanned file as a video in the media store and answers with its URI).
 */
public class RecordingDeviceStub
{
	public static final List<Long> s_PresentationTimes = new ArrayList<Long>();
	/** an encoder's input surface, and the EGL window surfaces made from it, to that encoder */
	private static final Map<Object, SurfaceEncoder> s_Encoders = new IdentityHashMap<Object, SurfaceEncoder>();

	@Implements(EGLExt.class)
	public static class PresentationTime
	{
		@Implementation
		protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs)
		{
			s_PresentationTimes.add(timeNs);
			SurfaceEncoder encoder = s_Encoders.get(surface);
			if (encoder != null)
				encoder.m_FrameTimeNs = timeNs;
			// Always reports success; the real extension can fail and return false.
			return true;
		}
	}

	/** EGL on the host, plus the link from an encoder's input surface to the frames swapped on it. */
	@Implements(EGL14.class)
	public static class Egl extends ShadowEGL14
	{
		@Implementation
		protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset)
		{
			EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
			SurfaceEncoder encoder = s_Encoders.get(window);
			if (encoder != null)
				s_Encoders.put(surface, encoder);
			return surface;
		}

		@Implementation
		protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
		{
			SurfaceEncoder encoder = s_Encoders.get(surface);
			if (encoder != null)
				encoder.EncodeFrame();
			return ShadowEGL14.eglSwapBuffers(display, surface);
		}
	}

	/**
	 * An encoder fed through its input surface. Robolectric's codec passes each queued input buffer
	 * through to an output buffer; here every frame swapped on the surface is queued as one input
	 * buffer holding the frame's index and time, stamped with that time.
	 */
	@Implements(MediaCodec.class)
	public static class SurfaceEncoder extends ShadowMediaCodec
	{
		@RealObject private MediaCodec m_Codec;
		private long m_FrameTimeNs;
		private int m_Frames;

		@Implementation
		protected Surface createInputSurface()
		{
			Surface surface = new Surface();
			s_Encoders.put(surface, this);
			return surface;
		}

		private void EncodeFrame()
		{
			long timeUs = m_FrameTimeNs / 1000;
			// Output buffers hold only these 12 bytes, the frame index and its time in
			// microseconds, not H.264 data.
			ByteBuffer frame = ByteBuffer.allocate(12).putInt(m_Frames++).putLong(timeUs);
			Queue(frame.array(), timeUs, 0);
		}

		@Implementation
		protected void signalEndOfInputStream()
		{
			Queue(new byte[0], m_FrameTimeNs / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		}

		private void Queue(byte[] data, long timeUs, int flags)
		{
			int index = m_Codec.dequeueInputBuffer(0);
			if (index < 0)
				throw new IllegalStateException("the encoder has no free input buffer");
			m_Codec.getInputBuffers()[index].put(data);
			m_Codec.queueInputBuffer(index, 0, data.length, timeUs, flags);
		}

		@Implementation
		protected void native_release()
		{
			s_Encoders.values().removeIf(encoder -> encoder == this);
		}
	}

	@Implements(MediaScannerConnection.class)
	public static class MediaScanner
	{
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback)
		{
			for (String path : paths)
			{
				Uri uri = Index(context, path);
				// The callback runs at once on the caller's thread; the real scanner calls back
				// later on another thread.
				if (callback != null)
					callback.onScanCompleted(path, uri);
			}
		}

		/** The file's row in the media store's videos, added unless it is there already; null without a media store. */
		private static Uri Index(Context context, String path)
		{
			Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String[] args = { path };
			try (Cursor c = context.getContentResolver().query(videos, new String[] { "_id" }, "_data = ?", args, null))
			{
				if (c == null)
					return null;
				if (c.moveToFirst())
					return ContentUris.withAppendedId(videos, c.getLong(0));
			}
			ContentValues v = new ContentValues();
			v.put("_data", path);
			return context.getContentResolver().insert(videos, v);
		}
	}
}
