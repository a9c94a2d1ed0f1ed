package nils.com.slideshowtoolkit5000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import nils.slideshow.photoflightslideshow.SlideShowActivity;
import nils.stubs.RecordingDeviceStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RecordingDeviceStub.PresentationTime.class, RecordingDeviceStub.MediaScanner.class })
public class RecordingTest
{
	private ActivityController<SlideShowActivity> m_Controller;
	private SlideShowActivity m_Activity;
	private BaseRenderer m_Renderer;

	@Before
	public void SetUp()
	{
		RecordingDeviceStub.s_PresentationTimes.clear();
		m_Controller = Robolectric.buildActivity(SlideShowActivity.class).setup();
		m_Activity = m_Controller.get();
		m_Renderer = m_Activity.m_OpenGLView.m_Renderer;
	}

	private void Encoder(ShadowMediaCodec.CodecConfig.Codec codec)
	{
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, codec));
	}

	private void Click(int layoutId)
	{
		((ViewGroup) m_Activity.findViewById(layoutId)).getChildAt(0).performClick();
	}

	private void Frames(int count)
	{
		for (int i = 0; i < count; i++)
			m_Renderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void RecordThreeFrames()
	{
		m_Renderer.onSurfaceCreated(null, null);
		m_Renderer.onSurfaceChanged(null, 320, 480);
		Click(R.id.start_recording);
		Frames(3);
	}

	@Test
	public void RecordStopAndShare()
	{
		Encoder((in, out) -> out.put(in));
		PreferenceManager.getDefaultSharedPreferences(m_Activity).edit().putString("movieRecordingLocation", "0").commit();
		RecordThreeFrames();

		assertTrue(m_Renderer.isRecording());
		assertEquals(View.GONE, m_Activity.findViewById(R.id.start_recording).getVisibility());
		assertEquals(View.VISIBLE, m_Activity.findViewById(R.id.stop_recording).getVisibility());
		assertEquals(View.INVISIBLE, m_Activity.m_adView.getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, m_Activity.getRequestedOrientation());
		// each recorded frame is stamped 1/30 s after the previous one
		assertEquals(Arrays.asList(0L, 33333333L, 66666666L), RecordingDeviceStub.s_PresentationTimes);

		Click(R.id.stop_recording);
		Frames(1);
		assertFalse(m_Renderer.isRecording());
		assertEquals(View.VISIBLE, m_Activity.findViewById(R.id.start_recording).getVisibility());
		File movie = new File(m_Renderer.getLastRecordedFilename());
		assertTrue(movie.exists());
		assertEquals(m_Activity.getFilesDir(), movie.getParentFile());
		assertTrue(movie.getName().matches("SlideShow\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.mp4"));

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Recording Done", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("watermark"));
		assertEquals("Keep", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		shadowOf(m_Activity.getApplication()).clearNextStartedActivities();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(m_Activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(RecordingDeviceStub.SCANNED_URI, send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void PauseWhileRecordingOffersAbortedMovieOnResume()
	{
		Encoder((in, out) -> out.put(in));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RecordThreeFrames();

		m_Controller.pause();
		// the render thread stops the recording on its next frame
		Frames(1);
		assertFalse(m_Renderer.isRecording());
		File movie = new File(m_Renderer.getLastRecordedFilename());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "PhotoFlightSlideShow"), movie.getParentFile());
		assertTrue(movie.exists());

		m_Controller.resume();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Recording Aborted", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(movie.exists());
	}

	@Test
	public void MissingEncoderLeavesNoMovie()
	{
		Encoder(new ShadowMediaCodec.CodecConfig.Codec()
		{
			public void process(ByteBuffer in, ByteBuffer out) {}

			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags)
			{
				throw new IllegalArgumentException("no H.264 encoder");
			}
		});
		AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		RecordThreeFrames();
		assertFalse(GameRecorder.getInstance().isRecording());
		assertTrue(RecordingDeviceStub.s_PresentationTimes.isEmpty());

		Click(R.id.stop_recording);
		Frames(1);
		assertFalse(new File(m_Renderer.getLastRecordedFilename()).exists());
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, m_Activity.findViewById(R.id.start_recording).getVisibility());
	}
}
