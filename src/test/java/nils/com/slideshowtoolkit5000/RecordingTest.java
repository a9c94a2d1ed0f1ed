/*
 * Exercises the slideshow activity's movie recording under Robolectric. Each test builds the
 * activity, gives its renderer a surface by hand, clicks the start-recording button and pumps
 * frames through onDrawFrame. It then checks the buttons, the written movie file and the dialog
 * that follows. The shadows listed in @Config swap presentation-time, EGL, surface-encoder and
 * media-scanner calls for RecordingDeviceStub versions. Their s_PresentationTimes list is static
 * and shared by all tests, so SetUp clears it before each one.
 */
package nils.com.slideshowtoolkit5000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import nils.slideshow.photoflightslideshow.SlideShowActivity;
import nils.stubs.MediaStoreStub;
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

/**
 * Every shadow listed here is active for each test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RecordingDeviceStub.PresentationTime.class, RecordingDeviceStub.Egl.class,
		RecordingDeviceStub.SurfaceEncoder.class, RecordingDeviceStub.MediaScanner.class })
public class RecordingTest
{
	// Kept so tests can drive pause and resume on the same activity.
	private ActivityController<SlideShowActivity> m_Controller;
	private SlideShowActivity m_Activity;
	// Taken from the activity's GL view once per test, so all frames go through the activity's own
	// renderer.
	private BaseRenderer m_Renderer;

	@Before
	public void SetUp()
	{
		// Without this clear, timestamps from an earlier test would remain, and
		// MissingEncoderLeavesNoMovie expects the list to be empty.
		RecordingDeviceStub.s_PresentationTimes.clear();
		// Installed before setup() runs the activity's lifecycle.
		MediaStoreStub.install();
		m_Controller = Robolectric.buildActivity(SlideShowActivity.class).setup();
		m_Activity = m_Controller.get();
		m_Renderer = m_Activity.m_OpenGLView.m_Renderer;
	}

	// Clicks the first child of the given layout, where the button sits; a layout with no children
	// makes getChildAt return null and this throws NullPointerException.
	private void Click(int layoutId)
	{
		((ViewGroup) m_Activity.findViewById(layoutId)).getChildAt(0).performClick();
	}

	// Draws count frames synchronously on the test thread with a null GL context, then drains the
	// main looper so UI work posted by the renderer runs before the next assertion.
	private void Frames(int count)
	{
		for (int i = 0; i < count; i++)
			m_Renderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void RecordThreeFrames()
	{
		// No GL thread runs, so the surface callbacks are made here, before the start click, at
		// 320 × 480.
		m_Renderer.onSurfaceCreated(null, null);
		m_Renderer.onSurfaceChanged(null, 320, 480);
		Click(R.id.start_recording);
		Frames(3);
	}

	@Test
	public void RecordStopAndShare() throws Exception
	{
		// Location "0" puts the movie in the app's files directory, as the parent-directory assert
		// shows; the pause test keeps the default and gets external storage instead.
		PreferenceManager.getDefaultSharedPreferences(m_Activity).edit().putString("movieRecordingLocation", "0").commit();
		RecordThreeFrames();

		assertTrue(m_Renderer.isRecording());
		assertEquals(View.GONE, m_Activity.findViewById(R.id.start_recording).getVisibility());
		assertEquals(View.VISIBLE, m_Activity.findViewById(R.id.stop_recording).getVisibility());
		assertEquals(View.INVISIBLE, m_Activity.m_adView.getVisibility());
		// The orientation is locked to portrait while a recording runs.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, m_Activity.getRequestedOrientation());

		// The stop only takes effect once a frame is drawn, hence the single frame after the
		// click.
		Click(R.id.stop_recording);
		Frames(1);
		assertFalse(m_Renderer.isRecording());
		assertEquals(View.VISIBLE, m_Activity.findViewById(R.id.start_recording).getVisibility());
		File movie = new File(m_Renderer.getLastRecordedFilename());
		assertEquals(m_Activity.getFilesDir(), movie.getParentFile());
		// The name is SlideShow plus a yyyy-MM-dd_HH-mm-ss timestamp and .mp4, for example
		// SlideShow2000-01-31_12-00-00.mp4.
		assertTrue(movie.getName().matches("SlideShow\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.mp4"));
		// one sample per recorded frame (the encoder stand-in's frame index and time in µs), each
		// frame stamped 1/30 s after the previous one
		ByteBuffer samples = ByteBuffer.wrap(Files.readAllBytes(movie.toPath()));
		// Each sample is a 4-byte int plus an 8-byte long, so 12 bytes, and three frames give 36.
		assertEquals(3 * 12, samples.remaining());
		for (int frame = 0; frame < 3; frame++)
		{
			assertEquals(frame, samples.getInt());
			// 33333 µs is 1/30 s truncated, so frame 2 is expected at 66666.
			assertEquals(frame * 33333L, samples.getLong());
		}

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Recording Done", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("watermark"));
		assertEquals("Keep", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		// Cleared so that the next started activity read below can only be the share chooser.
		shadowOf(m_Activity.getApplication()).clearNextStartedActivities();
		// The positive button shares the movie and the neutral one keeps it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(m_Activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// the movie's row in the media store
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared URI must resolve to a row whose _data is this exact file path.
		try (Cursor row = m_Activity.getContentResolver().query(shared, new String[] { "_data" }, null, null, null))
		{
			assertTrue(row.moveToFirst());
			assertEquals(movie.getPath(), row.getString(0));
		}
	}

	@Test
	public void PauseWhileRecordingOffersAbortedMovieOnResume()
	{
		// With mounted storage the default location applies, and the movie lands in
		// PhotoFlightSlideShow under the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RecordThreeFrames();

		m_Controller.pause();
		// the render thread stops the recording on its next frame
		Frames(1);
		assertFalse(m_Renderer.isRecording());
		File movie = new File(m_Renderer.getLastRecordedFilename());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "PhotoFlightSlideShow"), movie.getParentFile());
		// The partial movie stays on disk until the user decides on resume.
		assertTrue(movie.exists());

		m_Controller.resume();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Recording Aborted", shadowOf(dialog).getTitle());
		// The negative button discards the movie, so the file is gone afterwards.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(movie.exists());
	}

	@Test
	public void MissingEncoderLeavesNoMovie()
	{
		// Registers an AVC encoder whose configure step throws, so the recorder fails as soon as
		// it configures the codec.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec()
		{
			public void process(ByteBuffer in, ByteBuffer out) {}

			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags)
			{
				throw new IllegalArgumentException("no H.264 encoder");
			}
		}));
		// Captured before recording so the last assert can prove that no new dialog appeared.
		AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		RecordThreeFrames();
		assertFalse(GameRecorder.getInstance().isRecording());
		// No presentation time was ever set, so no frame reached the encoder.
		assertTrue(RecordingDeviceStub.s_PresentationTimes.isEmpty());

		// Stopping still runs its normal path: the start button returns, no file exists under the
		// last name and no dialog is shown.
		Click(R.id.stop_recording);
		Frames(1);
		assertFalse(new File(m_Renderer.getLastRecordedFilename()).exists());
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, m_Activity.findViewById(R.id.start_recording).getVisibility());
	}
}
