package nils.com.slideshowtoolkit5000;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes the frames drawn on its own EGL window surface to an H.264 MP4 file. All calls come
 * from the GL thread; the caller saves and restores its own EGL state around them.
 */
@TargetApi(18)
public class GameRecorder
{
	private static final String TAG = "SlideshowToolkit5000";
	private static final String MIME_TYPE = "video/avc";
	private static final int FRAME_RATE = 30;
	private static final int IFRAME_INTERVAL = 1;
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;
	private static final long DRAIN_TIMEOUT_US = 10000;
	// how many empty drains to wait for the end of stream before giving up
	private static final int MAX_EOS_WAITS = 50;

	private static GameRecorder m_Instance = new GameRecorder();

	private MediaCodec m_Encoder;
	private MediaMuxer m_Muxer;
	private Surface m_InputSurface;
	private MediaCodec.BufferInfo m_BufferInfo = new MediaCodec.BufferInfo();
	private int m_TrackIndex;
	private boolean m_bMuxerStarted;
	private boolean m_bRecording = false;
	private long m_PresentationTimeNs;

	private EGLDisplay m_EglDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext m_EglContext = EGL14.EGL_NO_CONTEXT;
	private EGLSurface m_EglSurface = EGL14.EGL_NO_SURFACE;

	public static GameRecorder getInstance()
	{
		return m_Instance;
	}

	public void prepareEncoder(Context context, int width, int height, String fileName)
	{
		m_bRecording = false;
		m_bMuxerStarted = false;
		m_TrackIndex = -1;
		try
		{
			m_Muxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

			MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

			m_Encoder = MediaCodec.createEncoderByType(MIME_TYPE);
			m_Encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			m_InputSurface = m_Encoder.createInputSurface();
			m_Encoder.start();

			PrepareEgl();
			m_bRecording = true;
		}
		catch (IOException | RuntimeException e)
		{
			Log.e(TAG, "GameRecorder: could not prepare the encoder for " + fileName, e);
			Release();
			// no movie comes of it, so leave no empty file behind
			new File(fileName).delete();
		}
	}

	private void PrepareEgl()
	{
		// the recorder's context shares textures with the renderer's current one
		EGLContext sharedContext = EGL14.eglGetCurrentContext();
		m_EglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		if (!EGL14.eglInitialize(m_EglDisplay, version, 0, version, 1))
			throw new RuntimeException("eglInitialize failed");

		int[] configAttribs = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		if (!EGL14.eglChooseConfig(m_EglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0)
			throw new RuntimeException("no recordable EGL config");

		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		m_EglContext = EGL14.eglCreateContext(m_EglDisplay, configs[0], sharedContext, contextAttribs, 0);
		CheckEglError("eglCreateContext");

		m_EglSurface = EGL14.eglCreateWindowSurface(m_EglDisplay, configs[0], m_InputSurface, new int[] { EGL14.EGL_NONE }, 0);
		CheckEglError("eglCreateWindowSurface");
	}

	private void CheckEglError(String op)
	{
		int error = EGL14.eglGetError();
		if (error != EGL14.EGL_SUCCESS)
			throw new RuntimeException(op + ": EGL error 0x" + Integer.toHexString(error));
	}

	public boolean isRecording()
	{
		return m_bRecording;
	}

	/**
	 * The movie's clock starts at zero with the first recorded frame.
	 */
	public void firstTimeSetup()
	{
		m_PresentationTimeNs = 0;
	}

	public void makeCurrent()
	{
		if (!EGL14.eglMakeCurrent(m_EglDisplay, m_EglSurface, m_EglSurface, m_EglContext))
			throw new RuntimeException("eglMakeCurrent failed");
	}

	/**
	 * Submits the frame drawn on the recorder's surface at the current movie time, then moves the
	 * clock on by timeDelta seconds.
	 */
	public void swapBuffers(double timeDelta)
	{
		EGLExt.eglPresentationTimeANDROID(m_EglDisplay, m_EglSurface, m_PresentationTimeNs);
		if (!EGL14.eglSwapBuffers(m_EglDisplay, m_EglSurface))
			throw new RuntimeException("eglSwapBuffers failed");
		m_PresentationTimeNs += (long) (timeDelta * 1000000000.0);
		DrainEncoder(false);
	}

	public void stopRecorder()
	{
		if (!m_bRecording)
			return;
		try
		{
			m_Encoder.signalEndOfInputStream();
			DrainEncoder(true);
			m_Encoder.stop();
			if (m_bMuxerStarted)
				m_Muxer.stop();
		}
		finally
		{
			Release();
		}
	}

	/**
	 * Moves the encoded output into the muxer. At the end of the stream it waits for the encoder's
	 * end-of-stream buffer, but not forever.
	 */
	private void DrainEncoder(boolean endOfStream)
	{
		int waits = 0;
		while (true)
		{
			int index = m_Encoder.dequeueOutputBuffer(m_BufferInfo, DRAIN_TIMEOUT_US);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
			{
				if (!endOfStream || ++waits > MAX_EOS_WAITS)
					break;
			}
			else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				m_TrackIndex = m_Muxer.addTrack(m_Encoder.getOutputFormat());
				m_Muxer.start();
				m_bMuxerStarted = true;
			}
			else if (index >= 0)
			{
				// getOutputBuffer(int) needs API 21, recording starts at 18
				ByteBuffer data = m_Encoder.getOutputBuffers()[index];
				// the codec config went into the format already
				if ((m_BufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && m_BufferInfo.size != 0 && m_bMuxerStarted)
				{
					data.position(m_BufferInfo.offset);
					data.limit(m_BufferInfo.offset + m_BufferInfo.size);
					m_Muxer.writeSampleData(m_TrackIndex, data, m_BufferInfo);
				}
				m_Encoder.releaseOutputBuffer(index, false);
				if ((m_BufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					break;
			}
		}
	}

	/**
	 * Frees whatever exists. The display is not terminated because the renderer shares it.
	 */
	private void Release()
	{
		m_bRecording = false;
		if (m_Encoder != null)
		{
			m_Encoder.release();
			m_Encoder = null;
		}
		if (m_Muxer != null)
		{
			m_Muxer.release();
			m_Muxer = null;
		}
		if (m_EglSurface != EGL14.EGL_NO_SURFACE)
			EGL14.eglDestroySurface(m_EglDisplay, m_EglSurface);
		if (m_EglContext != EGL14.EGL_NO_CONTEXT)
			EGL14.eglDestroyContext(m_EglDisplay, m_EglContext);
		m_EglSurface = EGL14.EGL_NO_SURFACE;
		m_EglContext = EGL14.EGL_NO_CONTEXT;
		m_EglDisplay = EGL14.EGL_NO_DISPLAY;
		if (m_InputSurface != null)
		{
			m_InputSurface.release();
			m_InputSurface = null;
		}
	}
}
